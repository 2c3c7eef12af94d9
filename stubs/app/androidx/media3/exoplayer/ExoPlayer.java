package androidx.media3.exoplayer;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for AndroidX Media3's ExoPlayer, which no registry here serves. It decodes nothing: it
 * keeps the media item and the video effects, and a position that seekTo sets and that moves on
 * with the clock while playing. PlayerView draws the effects' overlays at that position.
 */
public final class ExoPlayer {
    public static final class Builder {
        public Builder(Context context) {}

        public ExoPlayer build() { return new ExoPlayer(); }
    }

    private List<Effect> videoEffects = Collections.emptyList();
    private MediaItem mediaItem;
    private long positionMs, playingSince;
    private boolean playing;
    private View view;

    private ExoPlayer() {}

    public void setVideoEffects(List<Effect> effects) { videoEffects = effects; repaint(); }

    public List<Effect> getVideoEffects() { return videoEffects; }

    public void setMediaItem(MediaItem item) { mediaItem = item; }

    public void prepare() {}

    public void seekTo(long ms) {
        positionMs = ms;
        playingSince = SystemClock.uptimeMillis();
        repaint();
    }

    public long getCurrentPosition() {
        return playing ? positionMs + SystemClock.uptimeMillis() - playingSince : positionMs;
    }

    public boolean isPlaying() { return playing; }

    public void play() {
        if (playing) return;
        playingSince = SystemClock.uptimeMillis();
        playing = true;
        repaint();
    }

    public void pause() {
        positionMs = getCurrentPosition();
        playing = false;
        repaint();
    }

    public void release() { pause(); view = null; }

    /** The view that shows this player; it is redrawn when the position jumps. */
    public void setView(View view) { this.view = view; repaint(); }

    private void repaint() { if (view != null) view.invalidate(); }
}
