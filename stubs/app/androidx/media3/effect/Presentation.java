package androidx.media3.effect;

import androidx.media3.common.Effect;

/** Stand-in for AndroidX Media3, which no registry here serves: the output frame size; the
 *  video is scaled to fit inside it and padded. */
public final class Presentation implements Effect {
    public static final int LAYOUT_SCALE_TO_FIT = 0;
    public final int width, height;

    private Presentation(int width, int height) { this.width = width; this.height = height; }

    public static Presentation createForWidthAndHeight(int width, int height, int layout) {
        return new Presentation(width, height);
    }
}
