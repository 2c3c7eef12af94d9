/*
 * Serves files from the cache share folder to other apps over content URIs, read only. A file
 * written into dir gets a URI from uri, with its name as the single path segment, and is handed
 * out by send. openFile, getType and query then map that segment back into the same folder.
 * insert, update and delete change nothing.
 */
package com.velrelix.zirnevis;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Крошечный read-only провайдер для отдачи файлов (mp4/srt) из {@code cacheDir/share} в другие
 *  приложения через {@code content://} URI. */
public final class ShareProvider extends ContentProvider {
    static final String AUTH = "com.velrelix.zirnevis.share";

    /**
     * Creates the folder on every call, so callers can write into it straight away.
     */
    static File dir(Context ctx) { File d = new File(ctx.getCacheDir(), "share"); d.mkdirs(); return d; }

    static Uri uri(File file) {
        // имя кодируем целиком как один сегмент пути
        return Uri.parse("content://" + AUTH + "/" + Uri.encode(file.getName()));
    }

    /** Поделиться {@code file} через системный выбор приложения с правом чтения URI. */
    static void send(Context ctx, File file, String mime, String title) {
        // The read grant is set on both the send intent and the chooser, so whichever app is
        // picked can open the stream.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri(file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(Intent.createChooser(send, title)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    @Override public boolean onCreate() { return true; }

    private File file(Uri uri) throws FileNotFoundException {
        // отсекаем возможные «../» — попрошенный файл обязан лежать строго в share/.
        String seg = new File(uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment()).getName();
        File f = new File(dir(getContext()), seg);
        if (!f.exists()) throw new FileNotFoundException(uri.toString());
        return f;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is not consulted; the descriptor is always opened read only.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        String n = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
        // The type is chosen by extension: clip.srt gives application/x-subrip, and any name not
        // ending in .mp4 or .srt gives application/octet-stream.
        return n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".srt") ? "application/x-subrip" : "application/octet-stream";
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        try {
            File f = file(uri);
            // Answers with one row of display name and byte size, whatever projection, selection
            // or sort was asked for.
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (FileNotFoundException e) { return null; }
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
}
