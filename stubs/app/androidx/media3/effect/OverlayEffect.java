package androidx.media3.effect;

import androidx.media3.common.Effect;

import com.google.common.collect.ImmutableList;

/** Stand-in for AndroidX Media3, which no registry here serves: overlays drawn over the video. */
public final class OverlayEffect implements Effect {
    public final ImmutableList<BitmapOverlay> overlays;

    public OverlayEffect(ImmutableList<BitmapOverlay> overlays) { this.overlays = overlays; }
}
