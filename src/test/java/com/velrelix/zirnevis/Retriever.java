/*
 * Answers the app's width, height and duration queries by running ffprobe on the path that
 * setDataSource stored; any other key gives null.
 */
package com.velrelix.zirnevis;

import android.media.MediaMetadataRetriever;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Shadow: what the phone's retriever reads from a video, here read by ffprobe. */
@Implements(MediaMetadataRetriever.class)
public class Retriever {
    private String path;

    @Implementation protected void setDataSource(String path) { this.path = path; }

    @Implementation protected String extractMetadata(int key) throws Exception {
        String entry = key == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH ? "stream=width"
                : key == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT ? "stream=height"
                : key == MediaMetadataRetriever.METADATA_KEY_DURATION ? "format=duration" : null;
        if (entry == null) return null;
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entry,
                "-of", "csv=p=0", path).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // ffprobe prints the duration in seconds, so 2.5 becomes "2500", the milliseconds the
        // platform reports; width and height pass through as printed.
        return entry.startsWith("format") ? String.valueOf(Math.round(Double.parseDouble(out) * 1000)) : out;
    }

    @Implementation protected void release() {}
}
