package androidx.media3.transformer;

/** Stand-in for AndroidX Media3, which no registry here serves: a failed export. */
public final class ExportException extends Exception {
    private final String codeName;

    ExportException(String codeName, String detail) { super(detail); this.codeName = codeName; }

    public String getErrorCodeName() { return codeName; }
}
