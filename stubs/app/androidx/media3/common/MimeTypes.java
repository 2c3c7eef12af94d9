package androidx.media3.common;

/** Stand-in for AndroidX Media3, which no registry here serves: the MIME types the app asks for. */
public final class MimeTypes {
    public static final String AUDIO_AAC = "audio/mp4a-latm";
    public static final String VIDEO_H264 = "video/avc";

    private MimeTypes() {}
}
