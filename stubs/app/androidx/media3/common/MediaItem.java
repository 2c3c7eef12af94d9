package androidx.media3.common;

import android.net.Uri;

/** Stand-in for AndroidX Media3, which no registry here serves: a media item is its URI. */
public final class MediaItem {
    public final Uri uri;

    private MediaItem(Uri uri) { this.uri = uri; }

    public static MediaItem fromUri(Uri uri) { return new MediaItem(uri); }
}
