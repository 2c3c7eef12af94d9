package androidx.media3.common;

/** Stand-in for AndroidX Media3, which no registry here serves: a video effect (marker). */
public interface Effect {}
