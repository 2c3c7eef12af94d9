package androidx.media3.common.audio;

/** Stand-in for AndroidX Media3, which no registry here serves: an audio processor (marker). */
public interface AudioProcessor {}
