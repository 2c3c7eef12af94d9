package androidx.media3.transformer;

/** Stand-in for AndroidX Media3, which no registry here serves: what a Transformer exported. */
public final class Composition {
    Composition() {}
}
