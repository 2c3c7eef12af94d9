/*
 * Tests SubOverlay's bitmap caching and its placement of the line and watermark, with two cues at
 * 0–1 s and 2–3 s and times given in microseconds.
 */
package com.velrelix.zirnevis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubOverlayTest {
    private final List<Model.Cue> cues = Arrays.asList(new Model.Cue(0, 1, "یک دو", null), new Model.Cue(2, 3, "سه", null));
    private final Model.Style style = new Model.Style();

    @Before public void fonts() { Ui.init(Phone.app()); }

    private static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    @Test public void redrawsOnlyWhenTheCueTheWordOrTheSnapshotChanges() {
        SubOverlay o = new SubOverlay(new SubOverlay.Snap(cues, style, false), 320, 240);
        // 100 000 and 300 000 µs fall in the first cue's first word and 800 000 in its second, so
        // only that call draws again.
        Bitmap first = o.getBitmap(100_000);
        assertSame(first, o.getBitmap(300_000));   // same word
        Bitmap second = o.getBitmap(800_000);   // next word
        assertNotSame(first, second);
        int[] shown = pixels(second);
        // Going back draws into a new bitmap rather than reusing the one last handed out, whose
        // pixels must still match the copy taken before.
        Bitmap again = o.getBitmap(100_000);
        assertNotSame(second, again);
        assertArrayEquals(shown, pixels(second));   // the picture handed out last stays as it was
        // 1.5 s and 3.5 s lie outside both cues and share one fully transparent bitmap.
        Bitmap gap = o.getBitmap(1_500_000);
        assertSame(gap, o.getBitmap(3_500_000));
        assertEquals(0, Phone.count(gap, 0, 0, 320, 240, c -> c != 0));
        Bitmap before = o.getBitmap(2_500_000);
        // A new snapshot forces a redraw even when its cues and style are equal.
        o.update(new SubOverlay.Snap(cues, style, false));
        assertNotSame(before, o.getBitmap(2_500_000));
    }

    @Test public void lineSitsAtTheStyleHeightInsideTheFrameAndTheWatermarkTopRight() {
        style.boxOn = true;
        style.boxAlpha = 1;
        style.y = 1;
        Bitmap low = new SubOverlay(new SubOverlay.Snap(cues, style, false), 320, 240).getBitmap(2_500_000);
        // With y = 1 the opaque box is pushed up to end on the last row, 239, leaving rows 0–179
        // untouched.
        assertEquals(255, Color.alpha(low.getPixel(160, 239)));   // pushed up to end at the bottom edge
        assertEquals(0, Phone.count(low, 0, 0, 320, 180, c -> c != 0));
        style.y = 0.5f;
        Bitmap mid = new SubOverlay(new SubOverlay.Snap(cues, style, true), 320, 240).getBitmap(2_500_000);
        assertEquals(255, Color.alpha(mid.getPixel(160, 120)));
        assertEquals(0, Color.alpha(mid.getPixel(160, 239)));
        // The true flag adds the watermark in the top-right band while the top-left corner stays
        // empty.
        assertTrue(Phone.count(mid, 250, 19, 310, 30, c -> Color.alpha(c) > 0) > 100);   // watermark
        assertEquals(0, Phone.count(mid, 0, 0, 60, 19, c -> c != 0));
    }
}
