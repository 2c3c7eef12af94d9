/*
 * Builds right-to-left Android views in code from a shared palette and two asset typefaces held in
 * static state. init loads the fonts once; chrome calls it, and page calls chrome, so screens
 * assembled through page have fonts ready. Small builders (text, shape, gradient) are composed
 * into cards, buttons, chips, tiles and the top bar. page then stacks an optional header over a
 * scrolling body as the activity's content view. Sizes are given in dp or sp and converted to
 * pixels with px.
 */
package com.velrelix.zirnevis;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** سبک سیستمِ داخلی: پالت، فونت، و سازندهٔ ویوهای RTL. */
final class Ui {
    // پالت صورتی/قرمز
    static final int PRIMARY    = Color.parseColor("#DB2777");
    static final int PRIMARY_2  = Color.parseColor("#F43F5E");
    static final int SOFT       = Color.parseColor("#FCE7F1");
    static final int BG         = Color.parseColor("#FBF6F8");
    static final int CARD       = Color.WHITE;
    static final int LINE       = Color.parseColor("#E5E7EB");
    static final int TEXT       = Color.parseColor("#22141B");
    static final int MUTED      = Color.parseColor("#7A6470");
    static final int DANGER     = Color.parseColor("#DC2626");

    /**
     * Shared with SubRenderer through font; both stay null until init runs, so font returns null
     * before then.
     */
    private static Typeface regular, bold;

    /** بارگذاری یک‌باره‌ی فونت وزیر از assets. */
    static void init(Context c) {
        // Only regular is checked because both faces are assigned together, making repeated calls
        // cheap.
        if (regular == null) {
            regular = Typeface.createFromAsset(c.getAssets(), "fonts/vazirmatn_regular.ttf");
            bold = Typeface.createFromAsset(c.getAssets(), "fonts/vazirmatn_bold.ttf");
        }
    }

    /** تایپفیس آماده برای استفاده در view و canvas. */
    static Typeface font(boolean bold_) { return bold_ ? bold : regular; }

    static int px(Context c, float dp) {
        // Converts dp to pixels, rounding to nearest by adding 0.5 before truncation: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** ستون RTL. */
    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        // Forces RTL layout regardless of device locale, so the first child sits on the right.
        l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return l;
    }

    /** ردیف RTL. */
    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Children are centred vertically so items of different heights line up.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /** متن فارسی راست‌چین با فونت وزیر. */
    static TextView text(Context c, String s, float sp, boolean bold_, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTypeface(font(bold_));
        t.setTextColor(color);
        // ANY_RTL makes the paragraph right-to-left if it contains any RTL character, even when it
        // starts with Latin text.
        t.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        t.setLineSpacing(0, 1.25f);
        // With font padding off, vertical spacing comes from the 1.25 line multiplier rather than
        // the font's extra top and bottom space.
        t.setIncludeFontPadding(false);
        return t;
    }

    /** مستطیل‌گرد ساده. */
    static GradientDrawable shape(int color, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(px(c, radiusDp));
        return g;
    }

    /** گرادیان دورنگ از گوشهٔ بالا-راست به پایین-چپ. */
    static GradientDrawable gradient(int light, int dark, float radiusDp, Context c) {
        // TR_BL runs from top-right to bottom-left; callers pass the lighter colour first.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TR_BL, new int[]{light, dark});
        g.setCornerRadius(px(c, radiusDp));
        return g;
    }

    /** کارت سفید گردگوشه با سایهٔ سبک. */
    static LinearLayout card(Context c, int padDp) {
        LinearLayout l = column(c);
        l.setBackground(shape(CARD, 20, c));
        // Elevation casts its shadow from the rounded background's outline, so the background set
        // above shapes the shadow.
        l.setElevation(px(c, 2));
        l.setPadding(px(c, padDp), px(c, padDp), px(c, padDp), px(c, padDp));
        return l;
    }

    /** دکمهٔ پُر گرادیان یا دکمهٔ ملایم صورتی. */
    static TextView button(Context c, String label, boolean primary) {
        TextView b = text(c, label, 15, true, primary ? Color.WHITE : PRIMARY);
        b.setGravity(Gravity.CENTER);
        b.setPadding(px(c, 16), px(c, 13), px(c, 16), px(c, 13));
        // Primary buttons get a PRIMARY_2-to-PRIMARY gradient with white text; others get a pale
        // SOFT fill with PRIMARY text.
        b.setBackground(primary ? gradient(PRIMARY_2, PRIMARY, 14, c) : shape(SOFT, 14, c));
        b.setClickable(true);
        return b;
    }

    /** تگ انتخاب؛ ظاهر وضعیت فعال با paintChip تنظیم می‌شود. */
    static TextView chip(Context c, String label, boolean selected) {
        TextView t = text(c, label, 13, true, selected ? Color.WHITE : TEXT);
        t.setGravity(Gravity.CENTER);
        t.setPadding(px(c, 14), px(c, 9), px(c, 14), px(c, 9));
        // paintChip resets both text colour and background, so it is also the call to make later
        // when a chip's selection changes.
        paintChip(t, selected);
        t.setClickable(true);
        return t;
    }

    /** رنگ کردن تگ بر اساس وضعیت انتخاب. */
    static void paintChip(TextView t, boolean selected) {
        Context c = t.getContext();
        t.setTextColor(selected ? Color.WHITE : TEXT);
        GradientDrawable bg = shape(selected ? PRIMARY : CARD, 20, c);
        // Unselected chips are white, like the cards, so a 1 dp LINE-coloured border keeps their
        // edge visible.
        if (!selected) bg.setStroke(px(c, 1), LINE);
        t.setBackground(bg);
    }

    /** ردیف اسکرول‌افقی (HorizontalScrollView با نوار پنهان) برای تگ‌ها؛
     *  ردیفِ داخلی را برمی‌گرداند تا chip اضافه شود. */
    static LinearLayout chipRow(Context c, HorizontalScrollView[] outScroll) {
        // outScroll is an out-parameter needing at least one slot: slot 0 receives the scroll view
        // for the caller to place, while the returned inner row is where chips go.
        HorizontalScrollView s = new HorizontalScrollView(c);
        s.setHorizontalScrollBarEnabled(false);
        s.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        s.setClipToPadding(false);
        LinearLayout r = row(c);
        s.addView(r);
        outScroll[0] = s;
        return r;
    }

    /** افزودن یک تگ به ردیف با فاصلهٔ ثابت. */
    static void addChip(LinearLayout chipRow, View chipView) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // Under RTL the end margin is on the left, spacing each chip from the next one placed to
        // its left.
        lp.setMarginEnd(px(chipRow.getContext(), 8));
        chipRow.addView(chipView, lp);
    }

    /** کاشیِ شکلکِ رنگی. */
    static TextView tile(Context c, String emoji, int light, int dark, int sizeDp) {
        TextView t = new TextView(c);
        t.setText(emoji);
        // Emoji size and corners scale with the tile: a 48 dp tile gets 20.16 sp text and 14.4 dp
        // corners.
        t.setTextSize(sizeDp * 0.42f);
        t.setGravity(Gravity.CENTER);
        t.setBackground(gradient(light, dark, sizeDp * 0.3f, c));
        t.setLayoutParams(new LinearLayout.LayoutParams(px(c, sizeDp), px(c, sizeDp)));
        return t;
    }

    /** کمک‌گیر لی‌آوت. */
    static LinearLayout.LayoutParams lp(int w, int h, Context c, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        // Only the top margin is set; w and h pass through as given, whether MATCH_PARENT,
        // WRAP_CONTENT or pixels.
        p.topMargin = px(c, topDp);
        return p;
    }

    /** کروم یک‌دست: رنگ نوار وضعیت/ناوبری + آیکن‌های تیره + فونت. */
    static void chrome(Activity a) {
        // Loading fonts here means font returns real typefaces for anything built after chrome.
        init(a);
        a.getWindow().setStatusBarColor(BG);
        a.getWindow().setNavigationBarColor(BG);
        // Dark icons suit the light BG; the matching navigation bar flag exists only from API 26,
        // hence the version check.
        int f = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;   // آیکن تیره
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        a.getWindow().getDecorView().setSystemUiVisibility(f);
    }

    /** نوار بالای یکدست: عقب + عنوان + اکشن اختیاری (actionText=null یعنی بدون اکشن). */
    static LinearLayout topBar(Activity a, String title, String actionText, View.OnClickListener onAction) {
        LinearLayout bar = row(a);
        bar.setPadding(px(a, 8), px(a, 10), px(a, 12), px(a, 10));

        TextView back = text(a, "›", 30, true, TEXT);          // › = عقب در RTL
        back.setGravity(Gravity.CENTER);
        // A tap runs the activity's normal back handling.
        back.setOnClickListener(v -> a.onBackPressed());
        bar.addView(back, new LinearLayout.LayoutParams(px(a, 40), px(a, 40)));

        TextView t = text(a, title, 18, true, TEXT);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title all space left between back and action, ending
        // in an ellipsis when too long.
        bar.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        // Without action text, onAction is ignored and the title runs to the edge.
        if (actionText != null) {
            TextView act = text(a, actionText, 13, true, PRIMARY);
            act.setPadding(px(a, 12), px(a, 8), px(a, 12), px(a, 8));
            act.setBackground(shape(SOFT, 16, a));
            act.setOnClickListener(onAction);
            bar.addView(act);
        }
        return bar;
    }

    /**
     * قالبِ بدنهٔ یکدست: ستون RTL با نوار بالای اختیاری + محتوای اسکرول‌شونده.
     * header=null یعنی بدون نوار بالا.
     */
    static void page(Activity a, View header, View content) {
        // chrome runs first so fonts and bar colours are set before any content is attached.
        chrome(a);
        LinearLayout root = column(a);
        root.setBackgroundColor(BG);
        root.setFitsSystemWindows(true);   // زیرِ نوار وضعیت/ناوبری نرود

        if (header != null) root.addView(header);

        ScrollView sv = new ScrollView(a);
        sv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // fillViewport stretches short content to the visible height.
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);
        sv.setClipToPadding(false);

        // محتوا درون یک FrameLayout پیچیده و سپس به ScrollView افزوده می‌شود.
        content.setPadding(px(a, 16), px(a, 8), px(a, 16), px(a, 28));
        FrameLayout wrap = new FrameLayout(a);
        // ScrollView takes a single direct child, so content goes inside the FrameLayout.
        wrap.addView(content);
        sv.addView(wrap);

        // Height 0 with weight 1 gives the scroll area all vertical space left under the header.
        root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        a.setContentView(root);
    }

    static void toast(Context c, String s) {
        // Every message uses the long display duration.
        Toast.makeText(c, s, Toast.LENGTH_LONG).show();
    }
}
