/*
 * Holds a project's data: subtitle cues, a display style and job metadata. Each part can be
 * written to JSON and read back, with defaults filling in missing keys. It also has helpers for
 * Persian digits and durations, SRT export and import, and finding the active cue or word at a
 * playback time. Project.json nests each Cue.json and Style.json, and Project.of rebuilds them in
 * the same shape.
 */
package com.velrelix.zirnevis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** دادهٔ پروژه‌ها + ساختار زیرنویس + تنظیمات ظاهر + ابزارهای عمومی. */
final class Model {
    private Model() {}

    /**
     * Status codes kept in Project.status and saved as plain ints.
     */
    static final int ST_READY = 0, ST_PREPARING = 1, ST_UPLOADING = 2,
        ST_PROCESSING = 3, ST_FAILED = 4;

    /**
     * s and e are start and end times in seconds, t the original text and tr the optional
     * translation; srt, parseSrt and cueIndex all read them this way.
     */
    static final class Cue {
        double s, e;
        String t;
        String tr; // ترجمهٔ این جمله (اختیاری)

        Cue(double s, double e, String t, String tr) {
            this.s = s; this.e = e; this.t = t; this.tr = tr;
        }

        String[] words() {
            // An empty or blank t gives a one-element array holding an empty string, never a
            // zero-length array.
            return t.trim().split("\\s+");
        }

        JSONObject json() throws JSONException {
            JSONObject o = new JSONObject().put("s", s).put("e", e).put("t", t);
            // The translation key is left out when tr is null or empty, and of maps a missing or
            // empty value back to null, so a round trip keeps tr null.
            if (tr != null && !tr.isEmpty()) o.put("tr", tr);
            return o;
        }

        static Cue of(JSONObject o) {
            String tr = o.optString("tr", "");
            // Missing times become 0 and missing text becomes an empty string.
            return new Cue(o.optDouble("s", 0), o.optDouble("e", 0),
                o.optString("t", ""), tr.isEmpty() ? null : tr);
        }

        Cue copy() { return new Cue(s, e, t, tr); }
    }

    static final class Style {
        String preset = "karaoke";
        int font = 0;        // 0 ضخیم، 1 ساده
        int mode = MODE_KARAOKE; // 0 جمله، 1 کاراوکه، 2 کلمه‌به‌کلمه
        int lines = LINES_ORIGINAL; // 0 اصلی، 1 ترجمه، 2 هر دو
        int aspect = 0;      // 0 اصلی(حفظ)، 1 ۹:۱۶، 2 ۱:۱، 3 ۴:۵
        float size = 0.068f, y = 0.76f;
        float boxAlpha = 0.6f;
        int text = 0xFFFFFF, hi = 0xFFD60A, box = 0x000000;
        /**
         * boxOn, hiBox and glow start false.
         */
        boolean stroke = true, shadow = true, boxOn, hiBox, glow;

        /** الگوی جدید + چیدمان فعلی (متن و نحوهٔ نمایش) را نگه می‌دارد. */
        Style applying(String p) {
            // Starts from a fresh Style, so every color, flag and font not set by the preset falls
            // back to its default. The user's size, y, aspect and lines are copied over first, and
            // then some presets override them.
            Style t = new Style();
            // چیدمان کاربر حفظ می‌شود
            t.size = size; t.y = y; t.aspect = aspect; t.lines = lines;
            t.preset = p;
            switch (p) {
                case "pop": // کلمه‌به‌کلمه، درشت، بالای صفحه
                    t.mode = MODE_WORD;
                    t.text = 0xFFD60A; t.hi = 0xFFD60A;
                    // Keeps a larger user size: 0.068 becomes 0.10, but 0.12 stays 0.12. The
                    // vertical position is always reset here.
                    t.size = Math.max(t.size, 0.10f); t.y = 0.60f;
                    break;
                case "box": // نوار رنگی پشت متن
                    t.mode = MODE_KARAOKE;
                    t.boxOn = true; t.box = 0xDB2777; t.boxAlpha = 0.95f;
                    t.hi = 0xFFE27A; t.stroke = false; t.shadow = false;
                    break;
                case "neon": // درخشان
                    t.mode = MODE_KARAOKE; t.glow = true;
                    t.text = 0xE0FBFF; t.hi = 0x22D3EE;
                    t.stroke = false; t.shadow = false;
                    break;
                case "bold": // حجیم در وسط
                    t.mode = MODE_PHRASE;
                    t.size = Math.max(t.size, 0.095f); t.y = 0.50f;
                    break;
                case "minimal": // ساده
                    t.mode = MODE_PHRASE; t.stroke = false; t.font = 1;
                    // Caps the size instead, so the default 0.068 shrinks to 0.052.
                    t.size = Math.min(t.size, 0.052f);
                    break;
                case "classic": // زیرنویس کلاسیک
                    t.mode = MODE_PHRASE; t.stroke = false; t.shadow = false;
                    t.boxOn = true; t.boxAlpha = 0.55f; t.font = 1;
                    break;
                case "wordbox": // کلمهٔ درحال خواندن در جعبهٔ رنگی
                    t.mode = MODE_KARAOKE; t.hiBox = true; t.hi = 0xFF2D7A; t.stroke = false;
                    break;
                case "karaoke":
                // An unknown name gets the karaoke defaults, but preset still stores the name as
                // given.
                default: // هایلایت رنگی روی متن سفید
                    t.mode = MODE_KARAOKE;
                    break;
            }
            return t;
        }

        JSONObject json() {
            try {
                // put rejects NaN or infinite floats; in that case the whole result becomes an
                // empty object.
                return new JSONObject().put("preset", preset).put("font", font)
                    .put("mode", mode).put("lines", lines).put("aspect", aspect)
                    .put("size", size).put("y", y).put("boxAlpha", boxAlpha)
                    .put("text", text).put("hi", hi).put("box", box)
                    .put("boxOn", boxOn).put("hiBox", hiBox)
                    .put("stroke", stroke).put("shadow", shadow).put("glow", glow);
            } catch (JSONException e) { return new JSONObject(); }
        }

        /**
         * Each field keeps its current value when its key is missing, so partial JSON overlays
         * this style. A null argument changes nothing.
         */
        void read(JSONObject o) {
            if (o == null) return;
            preset = o.optString("preset", preset);
            font = o.optInt("font", font); mode = o.optInt("mode", mode);
            lines = o.optInt("lines", lines); aspect = o.optInt("aspect", aspect);
            size = (float) o.optDouble("size", size); y = (float) o.optDouble("y", y);
            boxAlpha = (float) o.optDouble("boxAlpha", boxAlpha);
            text = o.optInt("text", text); hi = o.optInt("hi", hi);
            box = o.optInt("box", box);
            boxOn = o.optBoolean("boxOn", boxOn); hiBox = o.optBoolean("hiBox", hiBox);
            stroke = o.optBoolean("stroke", stroke); shadow = o.optBoolean("shadow", shadow);
            glow = o.optBoolean("glow", glow);
        }

        /**
         * The copy goes through json and read, so a new field must be added to both methods or
         * copies will silently drop it.
         */
        Style copy() { Style c = new Style(); c.read(json()); return c; }

        /**
         * Width over height, matching the aspect indices in ASPECT_LABELS. 0 tells callers to keep
         * the source video's shape.
         */
        float ratio() { // 0 = همان نسبت ویدئوی اصلی
            switch (aspect) {
                case 1: return 9f / 16f;
                case 2: return 1f;
                case 3: return 4f / 5f;
                default: return 0f;
            }
        }

        /**
         * Each pair is a key accepted by applying and its display label.
         */
        static final String[][] PRESETS = {
            {"karaoke", "کاراوکه"}, {"wordbox", "جعبهٔ کلمه"}, {"pop", "کلمه‌به‌کلمه"},
            {"classic", "کلاسیک"}, {"box", "نوارِ رنگی"}, {"neon", "نئون"},
            {"bold", "تیترِ درشت"}, {"minimal", "مینیمال"}
        };
    }

    static final class Project {
        /**
         * A new random id is made on construction; of replaces it with the stored id when there is
         * one.
         */
        String id = UUID.randomUUID().toString();
        String title = "", video = "", lang = "fa", to = "";
        /**
         * These may be null in memory. They are saved as "" and restored to null through
         * emptyNull.
         */
        String jobId, error, shareUrl;
        long created = System.currentTimeMillis();
        double duration, progress;
        int status = ST_READY;
        List<Cue> cues = new ArrayList<>();
        Style style = new Style();

        boolean hasTranslation() {
            for (Cue c : cues) if (c.tr != null && !c.tr.isEmpty()) return true;
            return false;
        }

        String plainText() {
            StringBuilder sb = new StringBuilder();
            for (Cue c : cues) sb.append(c.t).append(' ');
            // Cue texts joined by single spaces, with the outer whitespace trimmed.
            return sb.toString().trim();
        }

        JSONObject json() throws JSONException {
            JSONArray arr = new JSONArray();
            for (Cue c : cues) arr.put(c.json());
            return new JSONObject()
                .put("id", id).put("title", title).put("video", video)
                .put("jobId", jobId == null ? "" : jobId)
                .put("error", error == null ? "" : error)
                .put("shareUrl", shareUrl == null ? "" : shareUrl)
                .put("lang", lang).put("to", to).put("created", created)
                .put("duration", duration).put("progress", progress)
                .put("status", status).put("cues", arr).put("style", style.json());
        }

        static Project of(JSONObject o) {
            Project p = new Project();
            p.id = o.optString("id", p.id);
            // Missing title or video become empty strings; a missing created keeps the
            // construction time.
            p.title = o.optString("title"); p.video = o.optString("video");
            p.jobId = emptyNull(o.optString("jobId"));
            p.error = emptyNull(o.optString("error"));
            p.shareUrl = emptyNull(o.optString("shareUrl"));
            p.lang = o.optString("lang", "fa"); p.to = o.optString("to", "");
            p.created = o.optLong("created", p.created);
            p.duration = o.optDouble("duration", 0);
            p.progress = o.optDouble("progress", 0);
            p.status = o.optInt("status", ST_READY);
            JSONArray arr = o.optJSONArray("cues");
            if (arr != null) for (int i = 0; i < arr.length(); i++)
                p.cues.add(Cue.of(arr.optJSONObject(i)));
            // read ignores a null style, leaving the defaults in place.
            p.style.read(o.optJSONObject("style"));
            return p;
        }
    }

    // ---- ابزارهای عمومی ----

    static String emptyNull(String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }

    static String fa(String s) {
        StringBuilder sb = new StringBuilder();
        // Only ASCII 0 to 9 are mapped, onto U+06F0 to U+06F9; every other character passes
        // through, so "1:05" becomes "۱:۰۵".
        for (char c : s.toCharArray())
            sb.append(c >= '0' && c <= '9' ? (char) (0x06F0 + (c - '0')) : c);
        return sb.toString();
    }

    static String num(long n) {
        // US locale gives comma grouping, which is then swapped for the Arabic thousands
        // separator: 12345 becomes "12,345", then "۱۲٬۳۴۵".
        return fa(String.format(Locale.US, "%,d", n).replace(',', '٬'));
    }

    static String minutes(double s) {
        // Rounds to whole seconds: 125.4 becomes 125, which reads as 2 minutes and 5 seconds. 120
        // drops the seconds part.
        int t = (int) Math.round(s);
        if (t < 60) return num(t) + " ثانیه";
        int m = t / 60, sec = t % 60;
        return sec == 0 ? num(m) + " دقیقه" : num(m) + " دقیقه و " + num(sec) + " ثانیه";
    }

    static String clock(double s) {
        // Negative times clamp to 0, and minutes are not wrapped into hours, so 3725 becomes
        // "62:05".
        int t = (int) Math.max(0, Math.round(s));
        return fa(String.format(Locale.US, "%d:%02d", t / 60, t % 60));
    }

    static String clockFine(double s) {
        double t = Math.max(0, s);
        // Seconds carry one decimal and are zero-padded to width 4, so 65.2 becomes "1:05.2".
        return fa(String.format(Locale.US, "%d:%04.1f", (int) (t / 60), t - 60 * (int) (t / 60)));
    }

    static String ts(double s) { // SRT
        // Rounds to whole milliseconds: 3661.5 gives 3661500, printed as 01:01:01,500.
        long ms = Math.round(s * 1000);
        return String.format(Locale.US, "%02d:%02d:%02d,%03d",
            ms / 3_600_000, (ms / 60_000) % 60, (ms / 1000) % 60, ms % 1000);
    }

    static String srt(List<Cue> cues, boolean transl) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cues.size(); i++) {
            Cue c = cues.get(i);
            // The translation is used only when it is non-null; otherwise the original text is
            // exported. Entries are numbered from 1.
            String txt = transl && c.tr != null ? c.tr : c.t;
            sb.append(i + 1).append('\n')
                .append(ts(c.s)).append(" --> ").append(ts(c.e)).append('\n')
                .append(txt).append("\n\n");
        }
        return sb.toString();
    }

    static List<Cue> parseSrt(String raw) { // خواندن ساده و تحمل‌پذیر
        List<Cue> out = new ArrayList<>();
        // Line endings are normalized first so that blank lines, even ones holding only
        // whitespace, split the blocks.
        for (String block : raw.replace("\r\n", "\n").split("\n\\s*\n")) {
            String[] lines = block.trim().split("\n");
            int ti = -1;
            // The first line containing the arrow is taken as the timing line. Lines above it,
            // such as the index, are ignored, so numbering may be missing or wrong.
            for (int i = 0; i < lines.length; i++) if (lines[i].contains("-->")) { ti = i; break; }
            if (ti < 0) continue;
            String[] t = lines[ti].split("-->");
            if (t.length != 2) continue;
            // Only the first token after the arrow is kept, so trailing position settings on the
            // timing line do not break parsing.
            double s = sec(t[0]), e = sec(t[1].trim().split("\\s+")[0]);
            if (s < 0 || e < 0) continue;
            StringBuilder txt = new StringBuilder();
            for (int i = ti + 1; i < lines.length; i++)
                txt.append(txt.length() > 0 ? " " : "").append(lines[i].trim());
            // Markup tags such as <i> are removed; a block left with no text is skipped.
            String cleaned = txt.toString().replaceAll("<[^>]+>", "");
            if (!cleaned.isEmpty()) out.add(new Cue(s, e, cleaned, null));
        }
        return out;
    }

    private static double sec(String ts) {
        // Needs exactly hours, minutes and seconds, with a comma or dot before the fraction:
        // "00:01:02,500" gives 62.5. Any other shape returns -1, which parseSrt treats as a
        // rejected block.
        String[] p = ts.trim().replace(',', '.').split(":");
        if (p.length != 3) return -1;
        try {
            return Double.parseDouble(p[0]) * 3600 + Double.parseDouble(p[1]) * 60
                + Double.parseDouble(p[2]);
        } catch (NumberFormatException ex) { return -1; }
    }

    /** پیدا کردن جملهٔ فعال در لحظهٔ t (جست‌وجوی دودویی). */
    static int cueIndex(List<Cue> cues, double t) {
        // Treats each cue as the half-open range [s, e), and needs the list sorted by start with
        // no overlaps. Returns -1 for an empty list or a time in a gap.
        int lo = 0, hi = cues.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            Cue c = cues.get(mid);
            if (t < c.s) hi = mid - 1;
            else if (t >= c.e) lo = mid + 1;
            else return mid;
        }
        return -1;
    }

    /**
     * Values for Style.mode and Style.lines.
     */
    static final int MODE_PHRASE = 0, MODE_KARAOKE = 1, MODE_WORD = 2;
    static final int LINES_ORIGINAL = 0, LINES_TRANSLATION = 1, LINES_BOTH = 2;
    /**
     * Indexed by Style.aspect, in the same order as the cases in ratio.
     */
    static final String[] ASPECTS = {"original", "portrait", "square", "fourFive"};
    static final String[] ASPECT_LABELS = {"اصلی", "۹:۱۶", "۱:۱", "۴:۵"};
    static final String[][] LANGS = {
        {"fa", "فارسی"}, {"en", "انگلیسی"}, {"ar", "عربی"}, {"tr", "ترکی"}};

    /** کدام lyric-word در لحظهٔ t فعال است، بر اساس نسبت طول کلمه‌ها. */
    static int wordIndex(Cue cue, double t) {
        // Each word's weight is its length plus one, and the cue's span is shared out by weight.
        // For a cue from 0 to 3 with words "ab" and "cde", the weights are 3 and 4 of 7. The first
        // edge falls near 1.29, so t=1 gives 0 and t=2 gives 1.
        String[] words = cue.words();
        // A single word, or a cue whose end is not after its start, always gives word 0.
        if (words.length <= 1 || cue.e <= cue.s) return 0;
        int total = 0;
        for (String w : words) total += w.length() + 1;
        double edge = cue.s;
        for (int i = 0; i < words.length; i++) {
            edge += (cue.e - cue.s) * (words[i].length() + 1) / total;
            if (t < edge) return i;
        }
        // Times at or past the last edge, including rounding at the end, land on the last word.
        return words.length - 1;
    }
}
