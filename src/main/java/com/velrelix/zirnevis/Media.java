/*
 * Wraps Android media APIs for one video editing flow: reading a clip's size and duration,
 * grabbing a preview frame, choosing an output frame size, running Media3 Transformer jobs and
 * copying the result into the public Movies folder. probe feeds outSize, whose size goes with a
 * caption overlay into effects, and export applies that chain. extractAudio and export both start
 * an asynchronous job and report back through the Done callback, never by return value. export
 * also polls progress on the main thread until its listener marks the job finished.
 */
package com.velrelix.zirnevis;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Media work: probe, thumbnails, effects, Media3 Transformer jobs and saving to the gallery. */
final class Media {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Media() {}

    /** Video width, height (swapped for rotated clips) and duration in ms, via the metadata retriever. Zeros on failure. */
    static long[] probe(File video) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            // Any failure here or in extraction lands in the catch below and yields all zeros.
            r.setDataSource(video.getAbsolutePath());
            long w = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            long h = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            long rot = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            long dur = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // A 1920x1080 clip tagged with rotation 90 is reported as 1080x1920, the size it shows
            // on screen.
            if (rot == 90 || rot == 270) { long t = w; w = h; h = t; }  // portrait clips
            return new long[]{w, h, dur};
        } catch (Exception e) {
            return new long[]{0, 0, 0};
        } finally {
            // Release runs on success and failure alike; a failing release is swallowed so it
            // cannot replace the result.
            try { r.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Missing (null) or non-numeric metadata becomes 0 instead of throwing.
     */
    private static long parse(String s) { try { return Long.parseLong(s); } catch (Exception e) { return 0; } }

    /** A small frame ~0.5s in, used as the preview thumbnail. Null on failure. */
    static Bitmap thumb(File video) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(video.getAbsolutePath());
            // The time is in microseconds, so 500000 is half a second.
            Bitmap frame = r.getFrameAtTime(500_000);
            if (frame == null) return null;
            // Width is fixed at 180 and height keeps the aspect ratio; a 1080x1920 frame gives
            // 1920*180/1080 = 320. The max(1, …) guards stop a divide by zero and a zero height.
            int w = 180, h = Math.max(1, frame.getHeight() * w / Math.max(1, frame.getWidth()));
            return Bitmap.createScaledBitmap(frame, w, h, true);
        } catch (Exception e) {
            return null;
        } finally {
            try { r.release(); } catch (Exception ignored) {}
        }
    }

    /** Output frame size for a style, scaled down to at most 1920 on the long edge, never upscaling, even dimensions. */
    static int[] outSize(long[] probe, Model.Style style) {
        // Floors of 2 keep the math finite when probe returned zeros.
        float w = Math.max(2, probe[0]), h = Math.max(2, probe[1]);
        float ratio = style.ratio();
        float frameW = w, frameH = h;
        float longEdge = Math.max(w, h);
        if (ratio > 0) {                 // fixed aspect: the source's long edge becomes the frame's long edge
            // Example: a 1920x1080 source with ratio 0.5625 gives frameH 1920 and frameW 1080, a
            // portrait frame. A ratio of 0 or less keeps the source's own shape.
            if (ratio < 1) { frameH = longEdge; frameW = frameH * ratio; }
            else { frameW = longEdge; frameH = frameW / ratio; }
        }
        // Only shrinks: 3840x2160 with no fixed ratio gives a scale of 0.5 and a 1920x1080 output.
        float scale = Math.min(1f, 1920f / Math.max(frameW, frameH));
        // Rounding half the size and doubling forces an even number; 1001 becomes 1002.
        int ow = Math.max(2, Math.round(frameW * scale / 2f) * 2);
        int oh = Math.max(2, Math.round(frameH * scale / 2f) * 2);
        return new int[]{ow, oh};
    }

    /** Presentation-then-overlay chain: scale to the frame, then burn the caption. */
    static ImmutableList<Effect> effects(int[] outSize, SubOverlay overlay) {
        // Order matters: scaling runs first, so the overlay is drawn on the final output-sized
        // frame. SCALE_TO_FIT keeps the clip's aspect inside that frame.
        return ImmutableList.of(
                Presentation.createForWidthAndHeight(outSize[0], outSize[1], Presentation.LAYOUT_SCALE_TO_FIT),
                new OverlayEffect(ImmutableList.of(overlay)));
    }

    /** Extract the audio track to an .m4a (AAC). */
    static Transformer extractAudio(Context ctx, File src, File outM4a, Done done) {
        EditedMediaItem item = new EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(src)))
                .setRemoveVideo(true).build();
        Transformer t = new Transformer.Builder(ctx)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(new Transformer.Listener() {
                    @Override public void onCompleted(Composition c, ExportResult r) { done.run(outM4a, null); }
                    @Override public void onError(Composition c, ExportResult r, ExportException e) {
                        // A failure passes a null file and a fixed user-facing message.
                        done.run(null, "صدای ویدیو جدا نشد؛ شاید این ویدیو صدا ندارد.");
                    }
                }).build();
        // start returns at once; the outcome arrives later through the listener.
        t.start(item, outM4a.getAbsolutePath());
        return t;
    }

    /** Build the final video into {@code out}. Calls done with the file or an error message. */
    static Transformer export(Context ctx, File src, int[] outSize, SubOverlay overlay, File out,
                              Progress progress, Done done) {
        EditedMediaItem item = new EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(src)))
                .setEffects(new Effects(ImmutableList.of(),
                        effects(outSize, overlay))).build();
        Handler h = new Handler(Looper.getMainLooper());
        // A one-element array lets the listener and the polling runnable share a mutable flag that
        // both anonymous classes can capture.
        final boolean[] finished = {false};
        Transformer t = new Transformer.Builder(ctx)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(new Transformer.Listener() {
                    @Override public void onCompleted(Composition c, ExportResult r) {
                        finished[0] = true;
                        done.run(out, null);
                    }
                    @Override public void onError(Composition c, ExportResult r, ExportException e) {
                        finished[0] = true;
                        // The error code name from the exception is embedded in the message.
                        done.run(null, "ساختِ ویدیو کامل نشد (" + e.getErrorCodeName() + ").");
                    }
                }).build();
        t.start(item, out.getAbsolutePath());
        final ProgressHolder holder = new ProgressHolder();
        // Polls on the main looper: it reports progress only when the job can supply a value, then
        // reposts itself every 300 ms until finished is set.
        h.post(new Runnable() {
            @Override public void run() {
                if (finished[0]) return;   // stop polling once the export is done
                if (t.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) progress.run(holder.progress);
                h.postDelayed(this, 300);
            }
        });
        return t;
    }

    /** Insert the exported MP4 into the public Movies/Zirnevis folder. */
    static boolean saveToGallery(Context ctx, File src) {
        // The current time in milliseconds keeps repeated saves from reusing a file name.
        String name = "zirnevis-" + System.currentTimeMillis() + ".mp4";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Zirnevis");
                // On Android 10 and later, an insert with a relative path places the file under
                // Movies/Zirnevis without using a direct file path; a null Uri counts as failure.
                Uri u = ctx.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                if (u == null) return false;
                try (OutputStream o = ctx.getContentResolver().openOutputStream(u); InputStream in = new FileInputStream(src)) {
                    copy(in, o);
                }
                return true;
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Zirnevis");
                // Fails if the folder is missing and cannot be created.
                if (!dir.exists() && !dir.mkdirs()) return false;
                File dst = new File(dir, name);
                try (InputStream in = new FileInputStream(src); OutputStream o = new FileOutputStream(dst)) { copy(in, o); }
                // A scan is needed so the directly written file shows up in the gallery.
                MediaScannerConnection.scanFile(ctx, new String[]{dst.getAbsolutePath()}, new String[]{"video/mp4"}, null);
                return true;
            }
        } catch (Exception e) {
            // Any exception, including I/O errors during the copy, is reported as false.
            return false;
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies through a 64 KiB buffer until read returns end of stream; neither stream is
        // closed here.
        byte[] buf = new byte[65536]; int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    interface Progress { void run(int percent); }
    /**
     * In the shown calls, success passes the file with a null error, and failure passes null with
     * a message.
     */
    interface Done { void run(File file, String error); }
}
