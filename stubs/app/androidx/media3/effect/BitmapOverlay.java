package androidx.media3.effect;

import android.graphics.Bitmap;

/** Stand-in for AndroidX Media3, which no registry here serves: a picture laid over each frame. */
public abstract class BitmapOverlay {
    public abstract Bitmap getBitmap(long presentationTimeUs);
}
