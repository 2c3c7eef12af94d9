package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

import java.util.Collections;

/** Stand-in for AndroidX Media3, which no registry here serves: a media item with its edits. */
public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final boolean removeVideo;
    public final Effects effects;

    private EditedMediaItem(Builder b) {
        mediaItem = b.mediaItem; removeVideo = b.removeVideo; effects = b.effects;
    }

    /**
     * Media3's builder also has setRemoveAudio and more; this stub keeps only item, video removal,
     * effects.
     */
    public static final class Builder {
        private final MediaItem mediaItem;
        private boolean removeVideo;
        private Effects effects = new Effects(Collections.emptyList(), Collections.emptyList());

        public Builder(MediaItem mediaItem) { this.mediaItem = mediaItem; }

        public Builder setRemoveVideo(boolean removeVideo) { this.removeVideo = removeVideo; return this; }

        public Builder setEffects(Effects effects) { this.effects = effects; return this; }

        public EditedMediaItem build() { return new EditedMediaItem(this); }
    }
}
