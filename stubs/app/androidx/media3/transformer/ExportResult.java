package androidx.media3.transformer;

/** Stand-in for AndroidX Media3, which no registry here serves: the result of an export. */
public final class ExportResult {
    ExportResult() {}
}
