package androidx.media3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import androidx.media3.common.Effect;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Stand-in for AndroidX Media3's PlayerView, which no registry here serves: black, with the
 * player's overlay pictures at the current position scaled to fit, so the preview shows the
 * subtitle of that moment. No video is decoded.
 */
public final class PlayerView extends View {
    private static final long FRAME_MS = 100;
    private ExoPlayer player;

    public PlayerView(Context context) { super(context); }

    public void setPlayer(ExoPlayer player) {
        this.player = player;
        player.setView(this);
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (player == null) return;
        long us = player.getCurrentPosition() * 1000;
        for (Effect e : player.getVideoEffects()) {
            if (!(e instanceof OverlayEffect)) continue;
            for (BitmapOverlay o : ((OverlayEffect) e).overlays) {
                Bitmap b = o.getBitmap(us);
                if (b == null) continue;
                float scale = Math.min(getWidth() / (float) b.getWidth(), getHeight() / (float) b.getHeight());
                float w = b.getWidth() * scale, h = b.getHeight() * scale;
                float left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
                canvas.drawBitmap(b, null, new RectF(left, top, left + w, top + h), null);
            }
        }
        if (player.isPlaying()) postInvalidateDelayed(FRAME_MS);
    }
}
