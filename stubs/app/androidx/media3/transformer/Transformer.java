package androidx.media3.transformer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Effect;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.Presentation;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for AndroidX Media3's Transformer, which no registry here serves. The work goes to
 * Debian's ffmpeg and ffprobe on a background thread; listeners are called on the main thread.
 * With the video removed: the audio track alone, tags kept. Otherwise: the source scaled to fit
 * the Presentation's frame and padded, each overlay's picture asked every 100 ms of the clip and
 * laid over it.
 */
public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_AVAILABLE = 2;
    private static final long OVERLAY_STEP_US = 100_000;
    private static final Map<String, String> ENCODERS =
            Map.of(MimeTypes.AUDIO_AAC, "aac", MimeTypes.VIDEO_H264, "libx264");

    public interface Listener {
        void onCompleted(Composition composition, ExportResult exportResult);

        void onError(Composition composition, ExportResult exportResult, ExportException exportException);
    }

    public static final class Builder {
        private String audioMimeType = MimeTypes.AUDIO_AAC, videoMimeType = MimeTypes.VIDEO_H264;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {}

        /**
         * Media3 rejects a MIME type that is not audio here with IllegalArgumentException; this
         * stub takes any string without checking.
         */
        public Builder setAudioMimeType(String mimeType) { audioMimeType = mimeType; return this; }

        public Builder setVideoMimeType(String mimeType) { videoMimeType = mimeType; return this; }

        public Builder addListener(Listener listener) { listeners.add(listener); return this; }

        public Transformer build() { return new Transformer(this); }
    }

    private final Builder config;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile Process process;
    private volatile boolean running, cancelled;
    private volatile long durationUs, doneUs;

    private Transformer(Builder config) { this.config = config; }

    /**
     * No check of the calling thread or of an export already running: Media3 throws
     * IllegalStateException in those cases, while here a second call starts another ffmpeg.
     */
    public void start(EditedMediaItem item, String path) {
        running = true;
        new Thread(() -> export(item, new File(path)), "transformer").start();
    }

    public int getProgress(ProgressHolder holder) {
        // Media3 also has waiting-for-availability and unavailable states; this stub only answers
        // not started or available, and says not started until ffprobe has given a duration.
        if (!running || durationUs <= 0) return PROGRESS_STATE_NOT_STARTED;
        holder.progress = (int) Math.min(100, doneUs * 100 / durationUs);
        return PROGRESS_STATE_AVAILABLE;
    }

    /** Stops ffmpeg and removes the partial file; no listener is called. */
    public void cancel() {
        cancelled = true;
        running = false;
        Process p = process;
        if (p != null) p.destroy();
    }

    private void export(EditedMediaItem item, File out) {
        ExportException error;
        try {
            error = run(item, out);
        } catch (IOException | InterruptedException e) {
            error = new ExportException("ERROR_CODE_IO_UNSPECIFIED", e.toString());
        }
        running = false;
        if (cancelled) { out.delete(); return; }
        Composition composition = new Composition();
        ExportException e = error;
        main.post(() -> {
            for (Listener l : config.listeners) {
                if (e == null) l.onCompleted(composition, new ExportResult());
                else l.onError(composition, new ExportResult(), e);
            }
        });
    }

    private ExportException run(EditedMediaItem item, File out) throws IOException, InterruptedException {
        File src = new File(item.mediaItem.uri.getPath());
        if (!src.isFile()) return new ExportException("ERROR_CODE_IO_FILE_NOT_FOUND", src.getPath());
        durationUs = durationUs(src);
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-v", "error",
                "-progress", "pipe:1", "-stats_period", "0.1", "-i", src.getPath()));
        Presentation frame = null;
        List<BitmapOverlay> overlays = new ArrayList<>();
        for (Effect e : item.effects.videoEffects) {
            if (e instanceof Presentation) frame = (Presentation) e;
            else if (e instanceof OverlayEffect) overlays.addAll(((OverlayEffect) e).overlays);
        }
        if (item.removeVideo) {
            cmd.addAll(Arrays.asList("-vn", "-map_metadata", "0", "-c:a", ENCODERS.get(config.audioMimeType)));
        } else {
            String size = frame.width + ":" + frame.height;
            cmd.addAll(Arrays.asList("-f", "image2pipe", "-framerate", String.valueOf(1_000_000 / OVERLAY_STEP_US),
                    "-c:v", "png", "-i", "pipe:0", "-filter_complex",
                    "[0:v]scale=" + size + ":force_original_aspect_ratio=decrease,pad=" + size
                            + ":-1:-1,setsar=1[v];[v][1:v]overlay=eof_action=repeat[o]",
                    "-map", "[o]", "-map", "0:a?", "-c:v", ENCODERS.get(config.videoMimeType),
                    "-pix_fmt", "yuv420p", "-c:a", ENCODERS.get(config.audioMimeType)));
        }
        cmd.add(out.getPath());
        Process p = process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        if (cancelled) p.destroy();
        Thread progress = new Thread(() -> readProgress(p));
        progress.start();
        try (OutputStream pipe = p.getOutputStream()) {
            if (!item.removeVideo) feedOverlays(pipe, overlays, frame.width, frame.height);
        } catch (IOException ignored) {
            // ffmpeg stopped reading: its exit code tells why
        }
        int code = p.waitFor();
        progress.join();
        return code == 0 ? null : new ExportException("ERROR_CODE_ENCODING_FAILED", "ffmpeg exit " + code);
    }

    /** One PNG per step of the clip; an overlay that hands back the same bitmap is not encoded again. */
    private void feedOverlays(OutputStream pipe, List<BitmapOverlay> overlays, int w, int h) throws IOException {
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Bitmap[] last = new Bitmap[overlays.size()];
        byte[] png = null;
        for (long t = 0; t <= durationUs && !cancelled; t += OVERLAY_STEP_US) {
            Bitmap[] now = new Bitmap[overlays.size()];
            boolean same = png != null;
            for (int i = 0; i < now.length; i++) {
                now[i] = overlays.get(i).getBitmap(t);
                same &= now[i] == last[i];
            }
            if (!same) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                for (Bitmap b : now) if (b != null) canvas.drawBitmap(b, null, new Rect(0, 0, w, h), null);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                png = bytes.toByteArray();
                last = now;
            }
            pipe.write(png);
        }
    }

    private void readProgress(Process p) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.startsWith("out_time_us=")) {
                    try { doneUs = Long.parseLong(line.substring(12)); } catch (NumberFormatException ignored) {}
                }
            }
        } catch (IOException ignored) {
            // the process was stopped
        }
    }

    private static long durationUs(File src) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", src.getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        try { return (long) (Double.parseDouble(out) * 1_000_000); } catch (NumberFormatException e) { return 0; }
    }
}
