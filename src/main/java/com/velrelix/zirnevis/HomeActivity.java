/*
 * Home screen that lists saved projects and turns each way of starting work (a picked video, a
 * shared video, an SRT file, a share link) into a new project. Intents and picker results go
 * through handle() or onActivityResult() to addVideo(), readSrt() or openCode(). readSrt() and
 * openCode() park cues in the static pendingCues and reopen the video picker, so the next
 * addVideo() attaches them and goes straight to the editor instead of setup(). setup() gathers
 * options, checks length and quota, then calls store.process(). The screen listens to the Store
 * only between onResume and onPause, and render() rebuilds the quota line and rows from
 * store.projects.
 */
package com.velrelix.zirnevis;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * فهرستِ پروژه‌ها و شروعِ کار: انتخابِ ویدیو، ویدیوی اشتراک‌گذاری‌شده، فایلِ SRT
 * و لینکِ زیرنویس. ساختِ زیرنویس پس از تأییدِ گزینه‌های setup() شروع می‌شود.
 */
public final class HomeActivity extends Activity implements Store.Listener {

    /**
     * Request codes let onActivityResult tell the two pickers apart; the SRT picker is launched
     * only from the overflow menu.
     */
    private static final int REQ_VIDEO = 1;
    private static final int REQ_SRT = 2;
    /** زیرنویسی که منتظرِ انتخابِ ویدیوی خودش است. */
    private static List<Model.Cue> pendingCues;

    private Store store;
    private TextView quota;
    private LinearLayout list;
    /**
     * Thumbnails keyed by project id, kept for this activity's lifetime, so the full row rebuild
     * in render() does not decode each video frame again.
     */
    private final Map<String, Bitmap> thumbs = new HashMap<>();

    /**
     * Builds the whole view tree in code; quota and list are assigned here, and render() skips its
     * work while they are still null.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        store = Store.get(this);

        LinearLayout col = Ui.column(this);

        // ── سربرگ: عنوان + اشتراک + سه‌نقطه ──────────────────────────────
        LinearLayout top = Ui.row(this);
        TextView t = Ui.text(this, "زیرنویس‌ساز", 24, true, Ui.TEXT);
        top.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView sub = Ui.text(this, "اشتراک", 13, true, Ui.PRIMARY);
        sub.setPadding(Ui.px(this, 12), Ui.px(this, 8), Ui.px(this, 12), Ui.px(this, 8));
        sub.setBackground(Ui.shape(Ui.SOFT, 16, this));
        sub.setOnClickListener(v -> startActivity(new Intent(this, PlansActivity.class)));
        top.addView(sub);
        TextView more = Ui.text(this, "⋮", 22, true, Ui.TEXT);
        more.setPadding(Ui.px(this, 12), 0, Ui.px(this, 4), 0);
        more.setOnClickListener(this::menu);
        top.addView(more);
        col.addView(top, Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 8));

        // ── راهنمای سریع ──────────────────────────────────────────────────
        LinearLayout how = Ui.column(this);
        how.setBackground(Ui.gradient(Ui.PRIMARY_2, Ui.PRIMARY, 24, this));
        how.setPadding(Ui.px(this, 20), Ui.px(this, 20), Ui.px(this, 20), Ui.px(this, 20));
        how.addView(Ui.text(this, "زیرنویسِ متحرک، در چند ثانیه", 19, true, Color.WHITE));
        how.addView(Ui.text(this,
                "ویدیو را انتخاب کن؛ گفتار با زمانِ دقیق به زیرنویسِ فارسیِ شیک تبدیل می‌شود. ترجمه، رنگ، فونت و خروجیِ ریلز هم هست.",
                13, false, 0xEEFFFFFF), Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 8));
        TextView pick = Ui.text(this, "🎬  انتخابِ ویدیو", 15, true, Ui.PRIMARY);
        pick.setGravity(Gravity.CENTER);
        pick.setPadding(Ui.px(this, 22), Ui.px(this, 12), Ui.px(this, 22), Ui.px(this, 12));
        pick.setBackground(Ui.shape(Color.WHITE, 24, this));
        pick.setOnClickListener(v -> pickVideo());
        how.addView(pick, Ui.lp(WRAP_CONTENT, WRAP_CONTENT, this, 14));
        col.addView(how, Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 12));

        // ── سهمی که برای شما مانده ────────────────────────────────────────
        quota = Ui.text(this, "…", 13, true, Ui.TEXT);
        quota.setPadding(Ui.px(this, 14), Ui.px(this, 12), Ui.px(this, 14), Ui.px(this, 12));
        quota.setBackground(Ui.shape(Ui.CARD, 16, this));
        quota.setElevation(Ui.px(this, 1));
        quota.setOnClickListener(v -> startActivity(new Intent(this, PlansActivity.class)));
        col.addView(quota, Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 12));

        // ── پروژه‌های ذخیره‌شده ───────────────────────────────────────────
        TextView sec = Ui.text(this, "پروژه‌ها", 15, true, Ui.TEXT);
        col.addView(sec, Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 18));
        list = Ui.column(this);
        col.addView(list, Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 8));

        Ui.page(this, null, col);

        BazaarUpdate.check(this, "زیرنویس‌ساز", true);
        // The store is resumed before handle(getIntent()), so a video shared at launch is added to
        // a running store.
        store.resume();
        handle(getIntent());
    }

    /**
     * An intent delivered to an existing instance takes the same path as the launch intent.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); handle(i); }

    @Override protected void onResume() {
        super.onResume();
        // Listening starts before render() so no change between the two is missed; Quota.refresh
        // calls render() again once fresh quota data arrives.
        store.listen(this);
        render();
        Quota.refresh(store, this::render);
    }

    /**
     * Stops listening so a paused screen shows no toasts and does no re-rendering.
     */
    @Override protected void onPause() { super.onPause(); store.unlisten(this); }

    @Override public void changed() {
        // lastMessage is consumed once: it is shown as a toast and then cleared, so the next
        // change does not repeat it.
        if (store.lastMessage != null) { Ui.toast(this, store.lastMessage); store.lastMessage = null; }
        render();
    }

    private void menu(View v) {
        // Item positions map to the branches below: 0 picks a video, 1 opens the SRT picker, 2
        // asks for a link, 3 shows help, and any other index opens the support page, so reordering
        // this array must be mirrored there.
        String[] items = {"ویدیو از فایل‌ها", "واردکردنِ فایلِ SRT",
                "بازکردنِ لینکِ زیرنویس", "راهنما", "پشتیبانی"};
        new AlertDialog.Builder(this).setItems(items, (d, i) -> {
            if (i == 0) pickVideo();
            else if (i == 1) startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQ_SRT);
            else if (i == 2) askLink();
            else if (i == 3) help();
            else startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://zirnevis.example/support/")));
        }).show();
    }

    private void help() {
        new AlertDialog.Builder(this).setTitle("راهنما")
                .setMessage("۱. ویدیو را انتخاب کن (فقط صدایش فرستاده می‌شود).\n"
                        + "۲. زبانِ گفتار و ترجمه را بگو.\n"
                        + "۳. هر خط را لمس کن تا ویدیو همان‌جا برود؛ متن، زمان و شکستن/یکی کردنِ خط‌ها.\n"
                        + "۴. قالب، رنگ، فونت، جایگاه و نسبتِ تصویر (۹:۱۶، ۱:۱، ۴:۵).\n"
                        + "۵. ویدیو روی همین گوشی با کیفیتِ اصلی ساخته می‌شود؛ ذخیره کن یا بفرست.\n\n"
                        + "دقیقه‌ها به‌اندازهٔ طولِ ویدیو کم می‌شود (ترجمه ۳۰٪ بیشتر). "
                        + "اگر کاری ناموفق شود چیزی کم نمی‌شود.")
                .setPositiveButton("باشه", null).show();
    }

    // ── ورودی‌ها ──────────────────────────────────────────────────────────

    private void pickVideo() {
        // Any video MIME type through a system chooser; the result returns to onActivityResult
        // under REQ_VIDEO.
        startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("video/*").addCategory(Intent.CATEGORY_OPENABLE), "انتخابِ ویدیو"), REQ_VIDEO);
    }

    @Override protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // Cancelled pickers and results without a Uri are ignored with no message.
        if (code != RESULT_OK || data == null || data.getData() == null) return;
        if (req == REQ_VIDEO) addVideo(data.getData());
        else if (req == REQ_SRT) readSrt(data.getData());
    }

    /** ویدیوی اشتراک‌گذاری‌شده، یا باز کردنِ لینکِ زیرنویس، فایلِ SRT یا ویدیو. */
    private void handle(Intent i) {
        // ACTION_SEND reads the stream extra; ACTION_VIEW tries a share code first, then a ".srt"
        // suffix (case-insensitive), then a video MIME type; a view intent matching none of these
        // does nothing.
        if (i == null) return;
        if (Intent.ACTION_SEND.equals(i.getAction())) {
            Uri u = i.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) addVideo(u);
        } else if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null) {
            Uri u = i.getData();
            String code = shareCode(u.toString());
            if (code != null) openCode(code);
            else if (u.toString().toLowerCase().endsWith(".srt")) readSrt(u);
            else if (i.getType() != null && i.getType().startsWith("video/")) addVideo(u);
        }
        // Replaces the stored intent so that later getIntent() calls in this instance no longer
        // return the action just handled.
        setIntent(new Intent());
    }

    /** کدِ کوتاه از لینکِ زیرنویس: …/z/XXXXXX یا rahazirnevis://z/XXXXXX . */
    static String shareCode(String s) {
        // find() searches anywhere in the text, so extra prefixes or query strings are tolerated,
        // and group 2 is the code. "…/z/Ab12Cd?x=1" yields "Ab12Cd", while a 5-character code
        // yields null. A 13-character run yields its first 12 characters, because the quantifier
        // stops at 12. The pattern is compiled on every call.
        Matcher m = Pattern
                .compile("(zirnevis\\.example/z/|rahazirnevis://z/)([A-Za-z0-9]{6,12})").matcher(s);
        return m.find() ? m.group(2) : null;
    }

    private void askLink() {
        EditText e = new EditText(this);
        e.setHint("zirnevis.example/z/…");
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        new AlertDialog.Builder(this)
                .setTitle("لینکِ زیرنویس")
                .setMessage("لینکی که از زیرنویس‌ساز گرفته‌ای را وارد کن؛ بعد ویدیوی همان را انتخاب کن.")
                .setView(e)
                .setPositiveButton("باز کن", (d, w) -> {
                    String code = shareCode(e.getText().toString());
                    // An unrecognised link only shows a toast; the dialog still closes as a
                    // standard positive button does.
                    if (code == null) { Ui.toast(this, "لینک معتبر نیست."); return; }
                    openCode(code);
                })
                .setNegativeButton("انصراف", null).show();
    }

    private void openCode(String code) {
        // The request and the parsing run on store.bg, and UI work returns through store.ui. A
        // response without a "cues" array gives an empty list. Any failure, network or JSON,
        // becomes a toast built by Api.say.
        store.bg(() -> {
            try {
                JSONObject r = Api.post("/share/get", new JSONObject().put("code", code));
                List<Model.Cue> cues = new ArrayList<>();
                JSONArray arr = r.optJSONArray("cues");
                if (arr != null) for (int i = 0; i < arr.length(); i++)
                    cues.add(Model.Cue.of(arr.getJSONObject(i)));
                store.ui(() -> {
                    // The list is stored even when empty, so the next added video skips setup()
                    // and opens the editor with no cues.
                    pendingCues = cues;
                    Ui.toast(this, "زیرنویسِ «" + r.optString("title") + "» آمد؛ حالا ویدیوی آن را انتخاب کن");
                    pickVideo();
                });
            } catch (Exception e) { store.ui(() -> Ui.toast(this, Api.say(e))); }
        });
    }

    private void readSrt(Uri uri) {
        // Runs on the calling (UI) thread. The whole file is buffered and then decoded as UTF-8.
        // Failures to open, read or parse all end in the same toast.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            Media.copy(in, b);
            List<Model.Cue> cues = Model.parseSrt(b.toString("UTF-8"));
            // An empty parse result is rejected here, so this path never leaves an empty list in
            // pendingCues.
            if (cues.isEmpty()) { Ui.toast(this, "این فایل زیرنویسِ معتبری ندارد."); return; }
            pendingCues = cues;
            Ui.toast(this, "حالا ویدیوی همین زیرنویس را انتخاب کن");
            pickVideo();
        } catch (Exception e) { Ui.toast(this, "فایل خوانده نشد."); }
    }

    private void addVideo(Uri uri) {
        Ui.toast(this, "در حالِ آماده‌سازیِ ویدیو…");
        // The default title is "ویدیو" plus the current hour and minute; Locale.US fixes the digit
        // set that the formatter writes.
        String title = "ویدیو " + new SimpleDateFormat("HH:mm", Locale.US)
                .format(new Date());
        // The callback gets the new project, or null if the video could not be read. Pending cues
        // are assigned directly and cleared before the editor opens, and store.changed() follows
        // the direct assignment.
        store.addVideo(uri, Model.fa(title), p -> {
            if (p == null) { Ui.toast(this, "ویدیو خوانده نشد."); return; }
            if (pendingCues != null) {
                p.cues = pendingCues; pendingCues = null; store.changed();
                startActivity(new Intent(this, EditorActivity.class).putExtra("id", p.id));
                return;
            }
            setup(this, store, p, () -> startActivity(
                    new Intent(this, EditorActivity.class).putExtra("id", p.id)));
        });
    }

    // ── setup: انتخابِ زبان، ترجمه و سبکِ ساخت، و بررسیِ سهمیه ───────────

    static void setup(Activity act, Store store, Model.Project p, Runnable after) {
        // Static so other activities can reuse it. Options fields change only when a chip is
        // tapped, so the defaults inside Store.Options must match the chips highlighted at first
        // ("fa", no translation, 4 words) or the dialog will show one value and send another.
        Store.Options opt = new Store.Options();
        LinearLayout v = Ui.column(act);
        v.setPadding(Ui.px(act, 20), Ui.px(act, 8), Ui.px(act, 20), 0);

        EditText title = new EditText(act);
        title.setText(p.title); title.setTypeface(Ui.font(false));
        v.addView(title);

        v.addView(Ui.text(act, "زبانِ گفتار", 13, true, Ui.MUTED), Ui.lp(MATCH_PARENT, WRAP_CONTENT, act, 10));
        v.addView(chips(act, Model.LANGS, "fa", s -> opt.lang = s));

        String[][] targets = {{"", "بدونِ ترجمه"}, {"fa", "فارسی"}, {"en", "انگلیسی"},
                {"ar", "عربی"}, {"tr", "ترکی"}};
        v.addView(Ui.text(act, "زیرنویسِ ترجمه‌شده", 13, true, Ui.MUTED), Ui.lp(MATCH_PARENT, WRAP_CONTENT, act, 10));
        v.addView(chips(act, targets, "", s -> opt.to = s));

        // تعدادِ کلمه در هر خط؛ پیش‌فرض ۴.
        String[][] wordCounts = {{"1", "۱ کلمه"}, {"2", "۲"}, {"3", "۳"}, {"4", "۴ (پیشنهادی)"},
                {"6", "۶"}, {"8", "۸"}};
        v.addView(Ui.text(act, "کلمه در هر خط", 13, true, Ui.MUTED), Ui.lp(MATCH_PARENT, WRAP_CONTENT, act, 10));
        // The values are fixed digit strings, so parseInt cannot throw here.
        v.addView(chips(act, wordCounts, "4", s -> opt.words = Integer.parseInt(s)));

        CheckBox clean = new CheckBox(act);
        clean.setText("حذفِ «اِ… اوم…» و تکرارها"); clean.setTypeface(Ui.font(false));
        clean.setChecked(true);
        v.addView(clean, Ui.lp(MATCH_PARENT, WRAP_CONTENT, act, 8));

        CheckBox emoji = new CheckBox(act);
        emoji.setText("ایموجیِ خودکار"); emoji.setTypeface(Ui.font(false));
        v.addView(emoji);

        double dur = p.duration;
        v.addView(Ui.text(act, "طولِ ویدیو: " + Model.minutes(dur)
                + " · باقی‌ماندهٔ تو: " + Model.minutes(Quota.usable()), 12, false, Ui.MUTED),
                Ui.lp(MATCH_PARENT, WRAP_CONTENT, act, 10));

        ScrollView sc = new ScrollView(act); sc.addView(v);
        AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle("زیرنویسِ تازه").setView(sc)
                .setPositiveButton("ساختِ زیرنویس", (d, w) -> {
                    if (!TextUtils.isEmpty(title.getText()))
                        p.title = title.getText().toString();
                    opt.clean = clean.isChecked(); opt.emoji = emoji.isChecked();
                    // ترجمه ۳۰٪ دقیقهٔ بیشتری می‌برد
                    double cost = Math.ceil(dur * (opt.to.isEmpty() ? 1.0 : 1.3));
                    // Both the plan's length limit and the remaining quota must hold. When the
                    // length check fails, its message wins over the quota message, and the
                    // free-trial text includes the maximum length.
                    boolean canRun = dur <= Quota.maxVideo() && cost <= Quota.usable();
                    if (!canRun) {
                        store.changed();
                        String why = dur > Quota.maxVideo()
                                ? (Quota.paid() ? "این ویدیو از سقفِ طولِ پلنت بلندتر است."
                                        : "در نسخهٔ آزمایشی ویدیو باید حداکثر "
                                                + Model.minutes(Quota.maxVideo()) + " باشد.")
                                : "برای این ویدیو " + Model.minutes(cost) + " لازم است.";
                        // A blocked run opens the plans screen with the reason instead;
                        // store.process is not called and after never runs.
                        act.startActivity(new Intent(act, PlansActivity.class)
                                .putExtra("reason", why));
                        return;
                    }
                    store.process(p, opt);
                    // The work is started before after runs, so the editor opens on a project that
                    // is already processing.
                    if (after != null) after.run();
                })
                .setNegativeButton("بعداً", null).create();
        dlg.show();
        // The layout direction is set after show(), once the dialog window and its decor view
        // exist, so the whole dialog lays out right-to-left.
        if (dlg.getWindow() != null)
            dlg.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    interface Pick { void run(String value); }

    static View chips(Activity act, String[][] items, String def, Pick cb) {
        // Ui.chipRow receives a one-slot array as an out-parameter: it returns the inner row for
        // the chips and hands back the scroll container, which is the view returned here.
        HorizontalScrollView[] box = new HorizontalScrollView[1];
        LinearLayout row = Ui.chipRow(act, box);
        TextView[] views = new TextView[items.length];
        for (int i = 0; i < items.length; i++) {
            String value = items[i][0];
            TextView t = Ui.chip(act, items[i][1], value.equals(def));
            views[i] = t;
            t.setOnClickListener(v -> {
                // The views array is complete before any click can happen. A click repaints every
                // chip so that only the tapped one is highlighted, then reports that chip's value.
                for (TextView o : views) Ui.paintChip(o, o == v);
                cb.run(value);
            });
            Ui.addChip(row, t);
        }
        return box[0];
    }

    // ── رندر فهرست ────────────────────────────────────────────────────────

    private void render() {
        // Also called from the Quota.refresh callback, so both fields are null-checked.
        if (quota != null)
            quota.setText((Quota.paid() ? "👑  " : "🎁  ") + Quota.line());
        if (list == null) return;
        // Every call discards and rebuilds all rows; only thumbnails survive, through the cache.
        list.removeAllViews();
        if (store.projects.isEmpty()) {
            TextView e = Ui.text(this, "هنوز پروژه‌ای نساخته‌ای.\nیک ویدیو انتخاب کن تا زیرنویسش ساخته شود.",
                    14, false, Ui.MUTED);
            e.setGravity(Gravity.CENTER);
            list.addView(e, Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 40));
            return;
        }
        for (Model.Project p : store.projects)
            list.addView(row(p), Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 10));
    }

    private View row(Model.Project p) {
        LinearLayout row = Ui.row(this);
        row.setBackground(Ui.shape(Ui.CARD, 18, this));
        row.setElevation(Ui.px(this, 1));
        row.setPadding(Ui.px(this, 10), Ui.px(this, 10), Ui.px(this, 10), Ui.px(this, 10));

        // پیش‌نما
        ImageView thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackground(Ui.shape(Ui.SOFT, 12, this));
        thumb.setClipToOutline(true);
        Bitmap cached = thumbs.get(p.id);
        if (cached != null) thumb.setImageBitmap(cached);
        else store.bg(() -> {
            Bitmap bm = Media.thumb(store.videoFile(p));
            if (bm != null) store.ui(() -> { thumbs.put(p.id, bm); thumb.setImageBitmap(bm); });
        });
        row.addView(thumb, new LinearLayout.LayoutParams(Ui.px(this, 56), Ui.px(this, 72)));

        // متن
        LinearLayout txt = Ui.column(this);
        txt.setPadding(Ui.px(this, 12), 0, 0, 0);
        TextView t1 = Ui.text(this, p.title, 15, true, Ui.TEXT);
        t1.setSingleLine(true); t1.setEllipsize(TextUtils.TruncateAt.END);
        txt.addView(t1);

        txt.addView(Ui.text(this, Model.clock(p.duration), 12, false, Ui.MUTED),
                Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 3));
        String st; int col = Ui.MUTED;
        switch (p.status) {
            case Model.ST_PROCESSING:
                // progress is multiplied by 100. For example, 0.456 rounds to 46 in the label,
                // while the bar below truncates it to 45.
                st = "ساختِ زیرنویس… " + Model.num(Math.round(p.progress * 100.0)) + "٪";
                col = Ui.PRIMARY; break;
            case Model.ST_UPLOADING:
                st = "ارسالِ صدا…"; break;
            case Model.ST_PREPARING:
                st = "جدا کردنِ صدا…"; break;
            case Model.ST_FAILED:
                st = p.error == null ? "ناموفق" : p.error; col = Ui.DANGER; break;
            // Other statuses are worded from the cues: no cues means ready to build; otherwise the
            // line count is shown, with a note when the project has a translation.
            default:
                // وضعیت را از روی زیرنویس بفهم
                if (p.cues.isEmpty()) { st = "آمادهٔ ساختِ زیرنویس"; col = Ui.PRIMARY; }
                else { st = "✓ " + Model.num(p.cues.size()) + " خط"
                        + (p.hasTranslation() ? " + ترجمه" : ""); col = 0xFF059669; }
        }
        TextView s = Ui.text(this, st, 12, true, col);
        s.setSingleLine(true);
        s.setEllipsize(TextUtils.TruncateAt.END);
        txt.addView(s, Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 3));

        if (p.status == Model.ST_PROCESSING) {
            ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            pb.setMax(100); pb.setProgress((int) (p.progress * 100));
            txt.addView(pb, Ui.lp(MATCH_PARENT, Ui.px(this, 6), this, 4));
        }
        row.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(Ui.text(this, "‹", 22, true, Ui.MUTED));

        row.setOnClickListener(v -> startActivity(
                new Intent(this, EditorActivity.class).putExtra("id", p.id)));
        // Deletion asks for confirmation first; returning true consumes the long press so the
        // click listener does not also open the editor.
        row.setOnLongClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setMessage("«" + p.title + "» حذف شود؟")
                    .setPositiveButton("حذف", (d, w) -> store.delete(p.id))
                    .setNegativeButton("نه", null).show();
            return true;
        });
        return row;
    }
}
