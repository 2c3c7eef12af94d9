/*
 * Plain JUnit checks, without Robolectric, of Model's static helpers and Media.outSize. They cover
 * SRT writing and parsing, finding the cue and word at a time, presets, Persian number and time
 * text, and the output frame size. CUES feeds the SRT and lookup checks, while the others build
 * their own inputs.
 */
package com.velrelix.zirnevis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules under the jobs: SRT, lookups, presets, formats and the output size. */
public class ModelTest {
    /**
     * The second cue ends at 3661.5 s, which is 1 h 1 min 1.5 s, to exercise the hours field.
     */
    private static final List<Model.Cue> CUES = Arrays.asList(
            new Model.Cue(0, 1.5, "یک دو سه", "one two three"), new Model.Cue(1.5, 3661.5, "چهار", null));

    @Test public void srtIsWrittenWithOriginalOrTranslationAndReadBack() {
        // With true, a cue's translation is written where it has one. The second cue has none, so
        // its own text is written instead.
        String srt = Model.srt(CUES, true);
        assertEquals("1\n00:00:00,000 --> 00:00:01,500\none two three\n\n"
                + "2\n00:00:01,500 --> 01:01:01,500\nچهار\n\n", srt);
        // Written without translations and parsed back, so tr comes back null.
        List<Model.Cue> back = Model.parseSrt(Model.srt(CUES, false));
        assertEquals(2, back.size());
        assertEquals("یک دو سه", back.get(0).t);
        assertEquals(3661.5, back.get(1).e, 1e-9);
        assertNull(back.get(0).tr);
    }

    @Test public void srtReadingToleratesAndSkips() {
        // The input carries a BOM, CRLF endings, a dot before the milliseconds, extra text after
        // the end time, tags and a text split over two lines. The parser strips the tags and joins
        // the lines with a space.
        List<Model.Cue> cues = Model.parseSrt("\uFEFF1\r\n00:00:01.000 --> 00:00:02,500 X1:10\r\n<i>خطِ</i>\r\nدوم\r\n \r\n"
                + "00:00:03,000 --> 00:00:04,000\nبی‌شماره\n\n"
                + "3\n00:05,000 --> 00:00:06,000\nزمانِ بد\n\n"
                + "4\n00:00:07,000 --> 00:00:08,000\n<b></b>\n\n"
                + "بی‌زمان\n");
        // Only two cues survive. The block without a number is kept, but three are dropped: the
        // one whose start lacks its hours, the one whose text is empty once tags are removed, and
        // the trailing text without times.
        assertEquals(2, cues.size());
        assertEquals("خطِ دوم", cues.get(0).t);
        assertEquals(1, cues.get(0).s, 1e-9);
        assertEquals(2.5, cues.get(0).e, 1e-9);
        assertEquals("بی‌شماره", cues.get(1).t);
    }

    @Test public void cueAndWordLookup() {
        assertEquals(0, Model.cueIndex(CUES, 0));
        // A cue's start belongs to it and its end does not. 1.5 s is therefore the second cue, and
        // 3661.5 s, the last end, is no cue.
        assertEquals(1, Model.cueIndex(CUES, 1.5));
        assertEquals(-1, Model.cueIndex(CUES, 3661.5));
        // A time before the only cue's start also gives -1.
        assertEquals(-1, Model.cueIndex(CUES.subList(1, 2), 1.0));
        Model.Cue c = new Model.Cue(0, 10, "ab abcd ab", null);   // shares 3, 5 and 3 of 11
        // Word boundaries fall at 10 × 3/11 ≈ 2.73 s and 10 × 8/11 ≈ 7.27 s. So 2.7 s is the first
        // word, 2.8 s the second and 7.3 s the third.
        assertEquals(0, Model.wordIndex(c, 2.7));
        assertEquals(1, Model.wordIndex(c, 2.8));
        assertEquals(2, Model.wordIndex(c, 7.3));
        // The cue's end still maps to the last word.
        assertEquals(2, Model.wordIndex(c, 10));
        assertEquals(0, Model.wordIndex(new Model.Cue(0, 1, "تنها", null), 0.9));
    }

    @Test public void presetsKeepTheLayoutAndNothingElse() {
        Model.Style s = new Model.Style().applying("neon");
        // Layout fields are changed after neon is applied, to see which of them the next preset
        // keeps.
        s.size = 0.12f; s.y = 0.3f; s.aspect = 2; s.lines = Model.LINES_BOTH;
        Model.Style t = s.applying("minimal");
        assertEquals(0.052f, t.size, 1e-6);   // minimal caps the size
        assertEquals(0.3f, t.y, 1e-6);
        assertEquals(2, t.aspect);
        assertEquals(Model.LINES_BOTH, t.lines);
        // Applying minimal clears the glow that neon set.
        assertEquals(false, t.glow);
        Model.Style pop = new Model.Style().applying("pop");
        assertEquals(0.10f, pop.size, 1e-6);
        assertEquals(Model.MODE_WORD, pop.mode);
        // copy() gives an independent style, so moving the copy leaves t unchanged.
        Model.Style copy = t.copy();
        copy.y = 0.9f;
        assertEquals(0.3f, t.y, 1e-6);
        assertEquals("minimal", copy.preset);
    }

    @Test public void numbersAndTimesInPersian() {
        // Digits come out in Persian script, with a separator for thousands.
        assertEquals("۱۲٬۳۴۵", Model.num(12345));
        // 59.6 s rounds up to one minute.
        assertEquals("۱ دقیقه", Model.minutes(59.6));
        assertEquals("۲ دقیقه و ۵ ثانیه", Model.minutes(125));
        assertEquals("۴۵ ثانیه", Model.minutes(45));
        // clock does not roll minutes into hours, so 3725 s is shown as 62:05.
        assertEquals("۶۲:۰۵", Model.clock(3725));
        // Negative times show as zero.
        assertEquals("۰:۰۰", Model.clock(-3));
        assertEquals("۱:۰۵.۳", Model.clockFine(65.3));
        // ts writes the SRT time format, with Latin digits and a comma before the milliseconds.
        assertEquals("01:01:01,500", Model.ts(3661.5));
    }

    @Test public void outputSizeKeepsTheLongEdgeScalesDownAndStaysEven() {
        Model.Style s = new Model.Style();
        // A 3840 × 2160 source is scaled down to 1920 × 1080, while 1280 × 720 stays as it is.
        assertArrayEquals(new int[]{1920, 1080}, Media.outSize(new long[]{3840, 2160, 0}, s));
        assertArrayEquals(new int[]{1280, 720}, Media.outSize(new long[]{1280, 720, 0}, s));
        s.aspect = 1;
        // Aspect 1 turns 1920 × 1080 upright and keeps 1920 as the long edge.
        assertArrayEquals(new int[]{1080, 1920}, Media.outSize(new long[]{1920, 1080, 0}, s));
        s.aspect = 3;
        // Aspect 3 keeps 160 as the height and makes the width 128.
        assertArrayEquals(new int[]{128, 160}, Media.outSize(new long[]{160, 120, 0}, s));
        s.aspect = 0;
        // A zero source size still gives 2 × 2.
        assertArrayEquals(new int[]{2, 2}, Media.outSize(new long[]{0, 0, 0}, s));
        // 99 × 177 becomes 100 × 178, with each odd side rounded up to an even number.
        assertArrayEquals(new int[]{100, 178}, Media.outSize(new long[]{99, 177, 0}, s));
    }
}
