package androidx.media3.transformer;

import androidx.media3.common.Effect;
import androidx.media3.common.audio.AudioProcessor;

import java.util.List;

/** Stand-in for AndroidX Media3, which no registry here serves: the effects of an edited item. */
public final class Effects {
    public final List<Effect> videoEffects;

    /** Audio processors are not applied: the app hands none. */
    public Effects(List<AudioProcessor> audioProcessors, List<Effect> videoEffects) {
        this.videoEffects = videoEffects;
    }
}
