package com.velrelix.zirnevis;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.icu.text.DateFormat;
import android.icu.util.Calendar;
import android.icu.util.ULocale;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Plan packages, invite code and payment (Bazaar purchase or web payment gateway).
 */
public final class PlansActivity extends Activity {
    /**
     * Column holding every view on the page; render() empties and refills it, so a field change
     * shows only after render() is called.
     */
    private LinearLayout content;
    private final Bazaar bz = new Bazaar();
    /**
     * Set only by the connect callback in onCreate; while false, buy() refuses the Bazaar path and
     * shows a banner instead.
     */
    private boolean bzReady;
    /**
     * busy is null when idle, a plan id while that plan's purchase is starting (its row shows a
     * spinner), or "confirm" while a payment is being verified. pendingOrder keeps a web-gateway
     * order id from leaving for the payment page until the order reaches a final state.
     */
    private String pendingOrder, busy, banner, reason;
    private boolean bannerOk;
    private Store store;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        store = Store.get(this);
        Intent it = getIntent();
        reason = it.getStringExtra("reason");
        content = Ui.column(this);
        Ui.page(this, Ui.topBar(this, "اشتراک", null, null), content);
        // Draws at once with whatever Quota already holds (an empty plan list shows a spinner),
        // then redraws when the refresh finishes.
        render();
        Quota.refresh(store, this::render);
        if (Api.BAZAAR)
            bz.connect(this, ok -> runOnUiThread(() -> { bzReady = ok; if (ok) finishOwned(); }));
        // Also covers the case where the payment link itself launched the activity.
        handle(it); // payment callback deep link
    }

    /**
     * When the activity is already running, the payment link arrives here instead of in onCreate.
     */
    @Override protected void onNewIntent(Intent it) { super.onNewIntent(it); handle(it); }

    /**
     * Mirrors onCreate, which connects only when Api.BAZAAR is set.
     */
    @Override protected void onDestroy() { super.onDestroy(); if (Api.BAZAAR) bz.release(this); }

    /** Handles the rahazirnevis://pay?order_id=… payment callback. */
    private void handle(Intent it) {
        Uri u = it == null ? null : it.getData();
        if (u == null || !"rahazirnevis".equals(u.getScheme()) || !"pay".equals(u.getHost())) return;
        String oid = u.getQueryParameter("order_id");
        // Falls back to the remembered order when the link carries no order_id; with neither,
        // confirm returns without doing anything.
        confirm(oid != null ? oid : pendingOrder, 0);
    }

    /** Coming back from the payment page — verify the order if one was pending. */
    @Override protected void onResume() {
        super.onResume();
        // handle() runs before onResume after a new link and sets busy to "confirm" synchronously,
        // so this check stops a second polling chain. It also skips while a purchase is starting.
        if (pendingOrder != null && busy == null) confirm(pendingOrder, 0);
    }

    private void render() {
        content.removeAllViews();
        // The reason passed by the launching screen stays at the top until done() clears it.
        if (reason != null) content.addView(note(false, reason), Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 4));
        content.addView(statusCard(), Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 10));
        if (banner != null) content.addView(note(bannerOk, banner), Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 10));
        content.addView(Ui.text(this, "پلن‌های ماهانه", 15, true, Ui.TEXT),
                Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 16));
        for (int i = 0; i < Quota.plans.length(); i++)
            content.addView(plan(Quota.plans.optJSONObject(i)), Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 10));
        // An empty plan list means the data has not arrived yet, so a spinner stands in for the
        // plan rows.
        if (Quota.plans.length() == 0)
            content.addView(new ProgressBar(this), Ui.lp(WRAP_CONTENT, WRAP_CONTENT, this, 20));

        LinearLayout c = Ui.card(this, 16);
        // The last feature line depends on whether the build pays through Bazaar or the web
        // gateway.
        for (String s : new String[]{
                "✓ بدونِ نوشته\u0647\u0654 زیرنویس‌ساز روی ویدیو، با کیفیتِ اصلی",
                "✓ ترجمهٔ زیرنویس به فارسی، انگلیسی، عربی و ترکی",
                "✓ اگر ساختِ زیرنویس ناموفق شود، دقیقه‌ای کم نمی‌شود",
                "✓ تمدیدِ خودکار ندارد؛ هر وقت خواستی دوباره بخر و دقیقه‌ها جمع می‌شود",
                Api.BAZAAR ? "✓ پرداخت با کافه‌بازار" : "✓ پرداختِ امن با درگاهِ شاپرک (آوا پرداخت)"})
            c.addView(Ui.text(this, s, 13, false, Ui.TEXT), Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 4));
        content.addView(c, Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 14));
        content.addView(inviteCard(), Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 14));
    }

    private TextView note(boolean ok, String s) {
        // ok selects the check mark and the success colours; otherwise the information icon and
        // the warning colours are used.
        TextView t = Ui.text(this, (ok ? "✅ " : "\u2139\ufe0f ") + s, 13, true,
                ok ? 0xFF065F46 : 0xFF7C2D12);
        t.setPadding(Ui.px(this, 14), Ui.px(this, 12), Ui.px(this, 14), Ui.px(this, 12));
        t.setBackground(Ui.shape(ok ? 0xFFD1FAE5 : 0xFFFFF3E0, 16, this));
        return t;
    }

    private LinearLayout statusCard() {
        LinearLayout c = Ui.column(this);
        c.setBackground(Ui.gradient(Ui.PRIMARY_2, Ui.PRIMARY, 24, this));
        c.setPadding(Ui.px(this, 20), Ui.px(this, 18), Ui.px(this, 20), Ui.px(this, 18));
        JSONObject s = Quota.status;
        boolean paid = Quota.paid();
        // The plan name from Quota.status is shown only for a paid account; otherwise the card
        // shows the trial label.
        c.addView(Ui.text(this, paid ? "اشتراکِ «" + s.optString("plan") + "»" : "نسخهٔ آزمایشی", 14, true, Color.WHITE));
        c.addView(Ui.text(this, Model.minutes(Quota.usable()), 28, true, Color.WHITE),
                Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 6));
        String sub;
        if (paid) {
            long ends = s.optLong("ends");
            // The server sends ends in seconds, so it is scaled to milliseconds; for example,
            // 1,700,000,000 becomes 1,700,000,000,000. An ends of 0 or less, or a missing value,
            // drops the validity prefix.
            sub = (ends > 0 ? "معتبر تا " + persianDate(ends * 1000) + " · " : "")
                    + "ویدیوی تا " + Model.minutes(Quota.maxVideo());
        } else sub = "دو دقیقهٔ هدیه برای امتحان؛ ویدیوی تا یک دقیقه، با نوشتهٔ کوچکِ زیرنویس‌ساز.";
        c.addView(Ui.text(this, sub, 12, false, 0xEEFFFFFF), Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 6));
        return c;
    }

    /** Jalali date (server sends unix seconds). */
    static String persianDate(long ms) {
        try {
            // The persian calendar keyword in the ICU locale makes the calendar and the long date
            // format produce a Jalali date in Persian.
            Calendar c = Calendar.getInstance(new ULocale("fa_IR@calendar=persian"));
            c.setTimeInMillis(ms);
            return DateFormat.getDateInstance(DateFormat.LONG,
                    new ULocale("fa_IR@calendar=persian")).format(c);
        } catch (Throwable t) {
            // Catching Throwable rather than Exception also covers ICU errors; the fallback gives
            // a Gregorian yyyy/MM/dd date. Note that the method takes milliseconds, not seconds.
            return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date(ms));
        }
    }

    private LinearLayout plan(JSONObject p) {
        LinearLayout row = Ui.row(this);
        // A popular plan gets a primary-colour border and a star label.
        boolean pop = p.optBoolean("popular");
        GradientDrawable cs = Ui.shape(Ui.CARD, 18, this);
        if (pop) cs.setStroke(Ui.px(this, 2), Ui.PRIMARY);
        row.setBackground(cs);
        row.setElevation(Ui.px(this, 1));
        row.setPadding(Ui.px(this, 14), Ui.px(this, 14), Ui.px(this, 14), Ui.px(this, 14));
        LinearLayout left = Ui.column(this);
        left.addView(Ui.text(this, p.optString("title") + (pop ? "  ⭐ محبوب" : ""),
                16, true, Ui.TEXT));
        left.addView(Ui.text(this, Model.num(p.optInt("minutes")) + " دقیقه در "
                        + Model.num(p.optInt("days")) + " روز · ویدیوی تا "
                        + Model.num(p.optInt("max_video_min")) + " دقیقه",
                12, false, Ui.MUTED), Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 4));
        // Estimates how many 30-second reels a plan covers by doubling its minutes, cast to long
        // before multiplying; for example, 60 minutes gives about 120.
        left.addView(Ui.text(this, "≈ " + Model.num((long) p.optInt("minutes") * 2) + " ریلزِ ۳۰ ثانیه‌ای",
                12, false, Ui.PRIMARY), Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 2));
        row.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Only the plan whose id equals busy shows a spinner in place of its price.
        if (p.optString("id").equals(busy)) {
            row.addView(new ProgressBar(this));
        } else {
            LinearLayout price = Ui.column(this);
            price.setGravity(Gravity.CENTER);
            // Converts rial to toman with integer division; for example, 1,500,000 rial shows as
            // 150,000.
            price.addView(Ui.text(this, Model.num(p.optLong("price_rial") / 10), 17, true, Ui.TEXT));
            price.addView(Ui.text(this, "تومان", 11, false, Ui.MUTED));
            row.addView(price);
        }
        // The row stays clickable even while its spinner is showing; the busy guard in buy()
        // absorbs extra taps.
        row.setOnClickListener(v -> buy(p));
        return row;
    }

    private LinearLayout inviteCard() {
        LinearLayout c = Ui.card(this, 16);
        JSONObject iv = Quota.invite;
        c.addView(Ui.text(this, "👥 دعوتِ دوستان", 15, true, Ui.TEXT));
        // The bonus falls back to 10 minutes when the server omits bonus_min.
        c.addView(Ui.text(this, "کدت را برای دوستانت بفرست. وقتی اولین اشتراکشان را خریدند، هر دو "
                + Model.num(iv.optInt("bonus_min", 10)) + " دقیقهٔ هدیه می‌گیرید.",
                12, false, Ui.MUTED), Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 6));
        // Without a code the dash is shown, and that dash is what the copy and share buttons would
        // send.
        String code = iv.optString("code", "—");
        LinearLayout row = Ui.row(this);
        TextView cv = Ui.text(this, code, 22, true, Ui.TEXT);
        // Forces left-to-right order so a Latin code reads correctly inside the right-to-left
        // layout.
        cv.setTextDirection(View.TEXT_DIRECTION_LTR);
        row.addView(cv, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView cp = Ui.button(this, "کپی", false), sh = Ui.button(this, "ارسال", false);
        cp.setOnClickListener(v -> {
            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("code", code));
            Ui.toast(this, "کد کپی شد");
        });
        sh.setOnClickListener(v -> startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "با «زیرنویس‌ساز آوا» برای ویدیوهات زیرنویسِ متحرکِ فارسی بساز \uD83C\uDFAC\n"
                                + "کدِ دعوتِ من: " + code + "\nhttps://app.example/apps/zirnevis/"),
                "دعوت")));
        row.addView(cp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.setMarginStart(Ui.px(this, 6));
        row.addView(sh, lp);
        row.setPadding(0, Ui.px(this, 10), 0, 0);
        c.addView(row);
        if (iv.optInt("rewarded") > 0)
            c.addView(Ui.text(this, Model.num(iv.optInt("rewarded")) + " دوستت خرید کرده‌اند 🎉",
                    13, true, 0xFF059669), Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 8));
        // The entry row for a friend's code appears only until the server marks the invite as
        // used.
        if (!iv.optBoolean("used")) {
            LinearLayout r2 = Ui.row(this);
            EditText in = new EditText(this);
            in.setHint("کدِ دعوتِ دوستت");
            in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            r2.addView(in, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            TextView go = Ui.button(this, "ثبت", true);
            go.setOnClickListener(v -> useCode(in.getText().toString().trim()));
            r2.addView(go);
            c.addView(r2, Ui.lp(MATCH_PARENT, WRAP_CONTENT, this, 10));
        }
        return c;
    }

    private void useCode(String code) {
        // Trimmed codes shorter than four characters are ignored with no message.
        if (code.length() < 4) return;
        store.bg(() -> {
            try {
                JSONObject r = Api.post("/invite", new JSONObject().put("code", code));
                store.ui(() -> {
                    banner = r.optString("text", "ثبت شد.");
                    bannerOk = true;
                    // The banner shows right away, and the page redraws again once fresh quota
                    // data arrives.
                    Quota.refresh(store, this::render);
                    render();
                });
            } catch (Exception e) {
                store.ui(() -> {
                    banner = Api.say(e);
                    bannerOk = false;
                    render();
                });
            }
        });
    }

    private void buy(JSONObject plan) {
        if (busy != null) return; // double-tap / in-flight guard
        // Set before render() so the tapped plan's row shows a spinner right away.
        busy = plan.optString("id");
        banner = null;
        render();
        if (Api.BAZAAR) {
            if (!bzReady) {
                busy = null;
                // The message depends on whether Bazaar is installed but unreachable or not
                // installed at all.
                banner = bz.installed(this)
                        ? "اتصال به بازار برقرار نشد؛ بازار را باز کن و دوباره امتحان کن."
                        : "برای خرید، کافه‌بازار باید نصب باشد.";
                bannerOk = false;
                render();
                return;
            }
            // The sku falls back to zirnevis_ plus the plan id; for example, id "pro" gives
            // "zirnevis_pro". A null err means the purchase screen opened and its result will
            // arrive in onActivityResult, so busy stays set.
            String err = bz.buy(this, plan.optString("sku", "zirnevis_" + busy), Api.device());
            // The plan is already owned but not consumed, so finishOwned submits that held
            // purchase.
            if ("OWNED".equals(err)) { finishOwned(); return; }
            if (err != null) {
                busy = null;
                banner = err;
                bannerOk = false;
                render();
            }
            return;
        }
        store.bg(() -> {
            try {
                JSONObject r = Api.post("/plan/buy", new JSONObject().put("plan", plan.optString("id")));
                store.ui(() -> {
                    if (r.optBoolean("ok")) { // activated directly, no payment needed
                        done(r.optJSONObject("status"), plan.optString("title"));
                        return;
                    }
                    // Stored so that onResume can confirm the order after returning, even when no
                    // payment link brings the user back.
                    pendingOrder = r.optString("order_id");
                    busy = null;
                    render(); // payment continues outside the app
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(r.optString("pay_url"))));
                });
            } catch (Exception e) {
                store.ui(() -> { busy = null; banner = Api.say(e); bannerOk = false; render(); });
            }
        });
    }

    private void done(JSONObject st, String title) {
        // A null status keeps the current one, and the refresh below replaces it either way.
        if (st != null) Quota.status = st;
        busy = null;
        // Clears the launch reason, since a plan is now active.
        reason = null;
        // With no title, which is the case after confirm or verify, the banner leaves out the plan
        // name.
        banner = "اشتراک" + (title == null ? "" : "ِ «" + title + "»") + " فعال شد. 🎉";
        bannerOk = true;
        Quota.refresh(store, this::render);
        render();
    }

    private void confirm(String orderId, int tries) {
        if (orderId == null) return;
        // Blocks buy() and the onResume retry while polling; no redraw is needed, because no plan
        // row shows a spinner for "confirm".
        busy = "confirm";
        store.bg(() -> {
            try {
                JSONObject r = Api.post("/plan/order", new JSONObject().put("order_id", orderId));
                String order = r.optString("order");
                store.ui(() -> {
                    if ("paid".equals(order)) {
                        pendingOrder = null;
                        done(r.optJSONObject("status"), null);
                    } else if ("failed".equals(order) || "expired".equals(order) || "canceled".equals(order)) {
                        // A final failure clears the pending order, so later resumes stop checking
                        // it.
                        pendingOrder = null;
                        busy = null;
                        banner = "پرداخت انجام نشد. اگر مبلغی کم شده، بانک حداکثر تا ۷۲ ساعت برمی‌گرداند.";
                        bannerOk = false;
                        render();
                    } else if (tries < 8) {
                        // not confirmed yet — poll again with a growing delay
                        new Handler(Looper.getMainLooper()).postDelayed(
                                () -> confirm(orderId, tries + 1), 1500 + tries * 500L);
                    } else {
                        // Reached after the ninth request, following eight waits of 1.5 s to 5 s
                        // (26 s in total). pendingOrder is kept, so the next onResume polls again.
                        busy = null;
                        banner = "نتیجهٔ پرداخت هنوز نرسیده؛ اگر پرداخت کرده‌ای چند دقیقهٔ دیگر اشتراکت خودکار فعال می‌شود.";
                        bannerOk = false;
                        render();
                    }
                });
            } catch (Exception e) {
                // A network error also keeps pendingOrder, so returning to the page retries.
                store.ui(() -> { busy = null; banner = Api.say(e); bannerOk = false; render(); });
            }
        });
    }

    // ─── Bazaar ───

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results with any other request code are ignored.
        if (req != 7311) return;
        String[] r = Bazaar.result(res, data);
        // A null result clears the spinner without showing a banner.
        if (r == null) { busy = null; render(); return; }
        // The first element is the signed purchase data and the second is its signature.
        verify(r[0], r[1]);
    }

    private void verify(String signedData, String signature) {
        busy = "confirm";
        render();
        store.bg(() -> {
            try {
                JSONObject r = Api.post("/plan/bazaar",
                        new JSONObject().put("signed_data", signedData).put("signature", signature));
                // Consumed only after the server accepted the purchase, because a failed post
                // throws before this line.
                bz.consume(this, signedData);
                store.ui(() -> done(r.optJSONObject("status"), null));
            } catch (Exception e) {
                // purchase is not consumed, so it is retried the next time the page opens
                store.ui(() -> {
                    busy = null;
                    banner = Api.say(e) + " (خریدت محفوظ است؛ دوباره که این صفحه را باز کنی تکمیل می‌شود)";
                    bannerOk = false;
                    render();
                });
            }
        });
    }

    /** On open: finish any purchase that never reached the server. */
    private void finishOwned() {
        store.bg(() -> {
            // Each owned purchase is posted separately; a failure is skipped, and that purchase
            // stays unconsumed for the next connection.
            for (String[] pur : bz.owned(this)) {
                try {
                    Api.post("/plan/bazaar", new JSONObject()
                            .put("signed_data", pur[0]).put("signature", pur[1]));
                    bz.consume(this, pur[0]);
                    // Passes a null status, so done() relies on its quota refresh for the new
                    // state.
                    store.ui(() -> done(null, null));
                } catch (Exception ignored) {
                }
            }
            // Clears only a leftover "confirm" state; a plan id in busy is left as it is.
            store.ui(() -> { if ("confirm".equals(busy)) { busy = null; render(); } });
        });
    }
}
