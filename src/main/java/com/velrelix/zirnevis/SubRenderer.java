/*
 * Turns one subtitle cue into a tightly sized ARGB Bitmap. draw picks the visible string: the
 * whole cue, only the current word, or only the second line. build adds spans for a karaoke
 * highlight of the current word (located by wordRange) and a smaller appended second line. layout
 * wraps the result into centred lines no wider than 86% of the frame. An optional black stroke
 * layout is built from the same text without colour spans and painted under the fill layout, while
 * watermark makes a separate pill-shaped credit badge.
 */
package com.velrelix.zirnevis;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

/**
 * رسم زیرنویس روی Bitmap با سبک‌های مختلف: اندازه، رنگ، فونت، کادر، سایه،
 * حاشیه، درخشش و حالت نمایش.
 * چند خط + RTL با StaticLayout.
 */
final class SubRenderer {
    private SubRenderer() {}

    /** نگاشت گزینهٔ فونت Style به Typeface آماده. */
    static Typeface face(int font) {
        // Font option 0 maps to the bold asset face, 2 to the platform bold face and any other
        // value to the regular asset face; Ui.font returns null for the asset faces until Ui.init
        // has run.
        switch (font) {
            case 0:  return Ui.font(true);
            case 2:  return Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
            default: return Ui.font(false);
        }
    }

    /** بازهٔ شروع/پایان کلمهٔ شمارهٔ idx در متن؛ null در نبود. */
    private static int[] wordRange(String text, int idx) {
        // Counts only non-empty whitespace-separated tokens, so leading or repeated spaces do not
        // shift indices; the pair is [start, end) with end exclusive. Example: for "  ab cd", idx
        // 0 gives [2,4] and idx 1 gives [5,7]; idx 2, or an empty string, yields null.
        int len = text.length(), wi = 0, i = 0;
        while (i < len) {
            while (i < len && Character.isWhitespace(text.charAt(i))) i++;
            int start = i;
            while (i < len && !Character.isWhitespace(text.charAt(i))) i++;
            if (i > start) {
                if (wi == idx) return new int[]{start, i};
                wi++;
            }
        }
        return null;
    }

    /**
     * متن نهایی شامل خط دوم و رنگ‌آمیزی کلمهٔ جاری.
     */
    private static SpannableStringBuilder build(String text, String text2, Model.Style s,
                                                int wordIdx, boolean applyHi, int textOpaque) {
        SpannableStringBuilder b = new SpannableStringBuilder(text);
        // Highlighting applies only in karaoke mode, only in the fill pass (applyHi), only for a
        // real word index, and not when only the translation is shown, since the index counts
        // words of text.
        if (applyHi && s.mode == Model.MODE_KARAOKE && wordIdx >= 0
                && s.lines != Model.LINES_TRANSLATION) {
            int[] r = wordRange(text, wordIdx);
            if (r != null) {
                if (s.hiBox) {
                    // OR-ing in 0xFF000000 forces the highlight colour opaque; box style paints a
                    // filled background behind the word and draws the word itself in white.
                    b.setSpan(new BackgroundColorSpan(0xFF000000 | s.hi), r[0], r[1],
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    b.setSpan(new ForegroundColorSpan(Color.WHITE), r[0], r[1],
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    b.setSpan(new ForegroundColorSpan(0xFF000000 | s.hi), r[0], r[1],
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // In both-lines mode the second text goes on a new line at 66% of the main size, so 54 px
        // text gives about 35.6 px. The size span is added in both passes so stroke and fill wrap
        // identically, while the colour (text RGB with alpha 0xE6) is added only in the fill pass.
        if (s.lines == Model.LINES_BOTH && text2 != null && !text2.isEmpty()) {
            int start = b.length();
            b.append("\n").append(text2);
            b.setSpan(new RelativeSizeSpan(0.66f), start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (applyHi) {
                b.setSpan(new ForegroundColorSpan(0xE6000000 | (textOpaque & 0x00FFFFFF)),
                        start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return b;
    }

    private static StaticLayout layout(CharSequence cs, TextPaint tp, int width) {
        // Lines are centred within width, base direction comes from the first strong character
        // with LTR as fallback, line height is 1.08 times normal, and no extra font padding is
        // added, so getHeight covers just the text lines.
        return StaticLayout.Builder.obtain(cs, 0, cs.length(), tp, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                .setLineSpacing(0, 1.08f).setIncludePad(false).build();
    }

    /** رسم زیرنویس؛ برای متن خالی null برمی‌گرداند. */
    static Bitmap draw(String text, String text2, Model.Style s, int wordIdx, int resW) {
        // Text size is a fraction of the frame width with an 8 px floor: s.size 0.05 at resW 1080
        // gives 54 px.
        float size = Math.max(8f, s.size * resW);
        String shown = text == null ? "" : text;
        if (s.mode == Model.MODE_WORD && wordIdx >= 0) {             // حالت «فقط کلمه‌ی جاری»
            String[] w = shown.trim().split("\\s+");
            // An index past the last word keeps the full text instead of failing.
            shown = wordIdx < w.length ? w[wordIdx] : shown;
        }
        if (s.lines == Model.LINES_TRANSLATION && text2 != null && !text2.isEmpty()) shown = text2; // فقط خط دوم
        // A null or all-whitespace result gives no bitmap, so callers must handle null.
        if (shown.trim().isEmpty()) return null;

        int textOpaque = 0xFF000000 | s.text;
        // Wrap width is 86% of the frame, e.g. 928 px at resW 1080.
        int maxW = (int) (resW * 0.86f);

        TextPaint fill = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        fill.setTypeface(face(s.font));
        fill.setTextSize(size);
        fill.setColor(textOpaque);
        // Glow takes precedence over shadow: a wide unoffset blur in the highlight colour,
        // otherwise a dark blur shifted down by 6% of the size.
        if (s.glow) {
            fill.setShadowLayer(size * 0.5f, 0, 0, 0xFF000000 | s.hi); // درخشش به رنگ هایلایت
        } else if (s.shadow) {
            fill.setShadowLayer(size * 0.2f, 0, size * 0.06f, 0xC0000000);
        }
        StaticLayout layFill = layout(build(shown, text2, s, wordIdx, true, textOpaque), fill, maxW);

        StaticLayout layStroke = null;
        if (s.stroke) {                                              // حاشیهٔ مشکی دور متن
            TextPaint st = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            st.setTypeface(face(s.font));
            st.setTextSize(size);
            st.setColor(Color.BLACK);
            st.setStyle(Paint.Style.STROKE);
            st.setStrokeJoin(Paint.Join.ROUND);
            st.setStrokeWidth(size * 0.13f);
            // The stroke copy uses wordIdx -1 and applyHi false, so no colour or background span
            // overrides the black stroke paint, yet it keeps the same size spans and width so its
            // lines match the fill layout.
            layStroke = layout(build(shown, text2, s, -1, false, textOpaque), st, maxW);
        }

        float w = 0;
        // The bitmap is sized to the widest wrapped line rather than maxW, plus a pad of 40% of
        // the text size on every side.
        for (int i = 0; i < layFill.getLineCount(); i++) w = Math.max(w, layFill.getLineWidth(i));
        float pad = size * 0.4f;
        int bw = (int) Math.ceil(w + pad * 2), bh = (int) Math.ceil(layFill.getHeight() + pad * 2);
        // Both dimensions are clamped to at least 1 because Bitmap.createBitmap rejects zero
        // sizes.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, bw), Math.max(1, bh), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        if (s.boxOn) {
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            // boxAlpha in 0..1 becomes the alpha byte placed above the box colour's RGB, e.g. 0.5
            // gives 127.
            int a = (int) (s.boxAlpha * 255);
            bg.setColor(s.box | (a << 24));
            c.drawRoundRect(new RectF(0, 0, bw, bh), size * 0.32f, size * 0.32f, bg);
        }
        // Centred lines start (maxW - lineWidth)/2 into the layout, so shifting left by (maxW -
        // w)/2 puts the widest line at x = pad. Example: maxW 928, w 500, size 54 gives pad 21.6
        // and an x offset of 21.6 - 214 = -192.4.
        c.translate(pad - (maxW - w) / 2f, pad);
        // The stroke goes first so the fill covers its inner half, leaving only an outline around
        // each glyph.
        if (layStroke != null) layStroke.draw(c);
        layFill.draw(c);
        return bmp;
    }

    /** واترمارک اعتباری سازنده. */
    static Bitmap watermark(int resW) {
        // Badge text is 3% of frame width with a 10 px floor; resW 1000 gives 30 px text, 15 px
        // pad and a 63 px tall bitmap.
        float size = Math.max(10f, resW * 0.03f);
        TextPaint t = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        t.setTypeface(Ui.font(true));
        t.setTextSize(size);
        t.setColor(0xD9FFFFFF);
        String s = "ساخته‌شده با زیرنویس‌ساز رها";
        float tw = t.measureText(s);
        float pad = size * 0.5f;
        Bitmap b = Bitmap.createBitmap((int) (tw + pad * 2), (int) (size * 1.6f + pad), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(0x59000000);
        // A corner radius of half the height turns the background into a pill.
        c.drawRoundRect(new RectF(0, 0, b.getWidth(), b.getHeight()), b.getHeight() / 2f, b.getHeight() / 2f, bg);
        // Subtracting the average of ascent and descent from the middle height places the baseline
        // so the glyphs sit vertically centred.
        c.drawText(s, pad, b.getHeight() / 2f - (t.descent() + t.ascent()) / 2f, t);
        return b;
    }
}
