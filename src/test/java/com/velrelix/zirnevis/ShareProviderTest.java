/*
 * Tests the app's provider for shared files through the application's ContentResolver: a file in
 * ShareProvider.dir is served with its type, display name and size, while a path escaping that
 * folder is refused.
 */
package com.velrelix.zirnevis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {
    private final ContentResolver resolver = Phone.app().getContentResolver();

    @Test public void servesAFileOfTheShareFolderReadOnly() throws Exception {
        File srt = new File(ShareProvider.dir(Phone.app()), "زیرنویس من.srt");
        Files.writeString(srt.toPath(), "1\n");
        Uri uri = ShareProvider.uri(srt);
        // The file is opened with mode rw, yet writing to the descriptor throws, so access stays
        // read-only whatever mode is asked for.
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "rw")) {
            assertEquals("1\n", new String(new FileInputStream(fd.getFileDescriptor()).readAllBytes(), StandardCharsets.UTF_8));
            assertThrows(Exception.class, () -> new FileOutputStream(fd.getFileDescriptor()).write(1));
        }
        assertEquals("application/x-subrip", resolver.getType(uri));
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("زیرنویس من.srt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // Two bytes: the digit and the newline.
            assertEquals(2, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test public void pathsOutsideTheFolderAndMissingFilesAreNotServed() throws Exception {
        Files.writeString(new File(Phone.app().getCacheDir(), "secret.txt").toPath(), "x");
        // An encoded ../ reaches above the share folder; the provider must refuse it with
        // FileNotFoundException, a null cursor and the fallback octet-stream type.
        Uri escape = Uri.parse("content://" + ShareProvider.AUTH + "/..%2Fsecret.txt");
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(escape, "r"));
        assertNull(resolver.query(escape, null, null, null, null));
        // a.mp4 never exists: the type comes from the name's extension alone.
        assertEquals("video/mp4", resolver.getType(Uri.parse("content://" + ShareProvider.AUTH + "/a.mp4")));
        assertEquals("application/octet-stream", resolver.getType(escape));
        assertFalse(new File(ShareProvider.dir(Phone.app()), "secret.txt").exists());
    }
}
