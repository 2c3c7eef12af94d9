package androidx.media3.transformer;

/** Stand-in for AndroidX Media3, which no registry here serves: export progress in percent. */
public final class ProgressHolder {
    public int progress;
}
