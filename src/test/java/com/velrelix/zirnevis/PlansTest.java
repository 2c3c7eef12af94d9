package com.velrelix.zirnevis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlansTest {
    private ActivityController<PlansActivity> controller;
    private PlansActivity plans;

    /**
     * fresh resets the static Store and Quota state and consumes every purchase Bazaar still
     * holds, so no test sees what an earlier one left behind.
     */
    @Before public void start() throws Exception { Phone.fresh(); }

    private void open(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume; calling open again replaces
        // controller and plans with a new activity, which the Bazaar test uses to reconnect.
        controller = Robolectric.buildActivity(PlansActivity.class, intent).setup();
        plans = controller.get();
        Phone.until(() -> Quota.plans.length() > 0);
    }

    private void until(String text) throws Exception {
        // Advances the looper clock 500 ms per loop instead of 50, so posted delays run out in
        // fewer iterations before the 60 s wall-clock limit.
        Phone.until(() -> Phone.texts(plans).contains(text), 500);
    }

    private void installedBy(String installer) {
        // Naming Bazaar's package as the installer is what sends a plan tap into the Bazaar
        // purchase flow.
        Phone.app().getPackageManager().setInstallerPackageName(Phone.app().getPackageName(), installer);
    }

    @Test public void showsStatusPlansAndInvite() throws Exception {
        open(new Intent().putExtra("reason", "برای این ویدیو ۳۰ ثانیه لازم است."));
        List<String> texts = Phone.texts(plans);
        assertTrue(texts.contains("ℹ️ برای این ویدیو ۳۰ ثانیه لازم است."));
        assertTrue(texts.contains("نسخهٔ آزمایشی"));
        assertTrue(texts.contains("۲ دقیقه"));
        assertTrue(texts.contains("حرفه‌ای  ⭐ محبوب"));
        assertTrue(texts.contains("۱۲۰ دقیقه در ۳۰ روز · ویدیوی تا ۱۰ دقیقه"));
        assertTrue(texts.contains("۳۹۹٬۰۰۰"));
        assertTrue(texts.contains(Quota.invite.optString("code")));
        assertTrue(texts.contains("✓ پرداختِ امن با درگاهِ شاپرک (آوا پرداخت)"));
    }

    @Test public void webPaymentIsConfirmedBackInTheApp() throws Exception {
        open(new Intent());
        Phone.tap(plans, "پایه");
        Phone.until(() -> shadowOf(plans).peekNextStartedActivity() != null);
        Uri pay = shadowOf(plans).getNextStartedActivity().getData();
        assertTrue(pay.toString().startsWith(Phone.server.url() + "/pay"));
        Phone.server.markPaid(pay.getQueryParameter("order"));
        // The order is marked paid only after leaving the app, so pausing and resuming is what
        // makes the activity ask about the order again.
        controller.pause().resume();
        until("✅ اشتراک فعال شد. 🎉");
        until("اشتراکِ «پایه»");
        assertTrue(Quota.paid());
    }

    @Test public void orderPollingEndsFailedOrStillWaiting() throws Exception {
        // An unknown order id in the return link ends in the failure message; a real order never
        // marked paid ends in the still-waiting one, sent through onNewIntent as for an open
        // activity.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("rahazirnevis://pay?order_id=nosuchorder")));
        until("ℹ️ پرداخت انجام نشد. اگر مبلغی کم شده، بانک حداکثر تا ۷۲ ساعت برمی‌گرداند.");
        String order = Api.post("/plan/buy", new JSONObject().put("plan", "pro")).getString("order_id");
        plans.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rahazirnevis://pay?order_id=" + order)));
        until("ℹ️ نتیجهٔ پرداخت هنوز نرسیده؛ اگر پرداخت کرده‌ای چند دقیقهٔ دیگر اشتراکت خودکار فعال می‌شود.");
        assertTrue(!Quota.paid());
    }

    @Test public void bazaarPurchaseIsSentAndKeptUntilTheServerTakesIt() throws Exception {
        installedBy(Bazaar.PACKAGE);
        open(new Intent());
        Phone.tap(plans, "پایه");
        until("ℹ️ برای خرید، کافه‌بازار باید نصب باشد.");

        PackageInfo bazaar = new PackageInfo();
        bazaar.packageName = Bazaar.PACKAGE;
        shadowOf(Phone.app().getPackageManager()).installPackage(bazaar);
        open(new Intent());
        Phone.tap(plans, "پایه");
        Intent purchase = shadowOf(plans).getNextStartedActivityForResult().intent;
        assertEquals(Bazaar.PACKAGE, purchase.getPackage());
        assertEquals("zirnevis_starter", purchase.getStringExtra("sku"));
        assertEquals(Api.device(), purchase.getStringExtra("payload"));
        String signed = "{\"productId\":\"zirnevis_starter\",\"purchaseToken\":\"t1\"}";
        Bazaar.hold("zirnevis_starter", signed, "sig");
        shadowOf(plans).receiveResult(purchase, Activity.RESULT_OK,
                new Intent().putExtra(Bazaar.EXTRA_DATA, signed).putExtra(Bazaar.EXTRA_SIGNATURE, "sig"));
        until("ℹ️ کافه‌بازار این خرید را تأیید نکرد. (خریدت محفوظ است؛ دوباره که این صفحه را باز کنی تکمیل می‌شود)");
        assertEquals(1, new Bazaar().owned(plans).size());

        Phone.server.markBazaarPaid(signed);
        open(new Intent());   // on connect, the held purchase is sent again
        until("اشتراکِ «پایه»");
        assertTrue(new Bazaar().owned(plans).isEmpty());
    }

    @Test public void inviteCodeIsCopiedSentAndAFriendsCodeRedeemed() throws Exception {
        open(new Intent());
        String own = Quota.invite.getString("code");
        Phone.tap(plans, "کپی");
        assertEquals(own, Phone.clipboard());
        Phone.tap(plans, "ارسال");
        Intent send = Phone.sent(plans);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("کدِ دعوتِ من: " + own));

        // The invite field is found as the first view with empty text, so no earlier empty
        // TextView may exist in the tree.
        EditText field = (EditText) Phone.find(plans.getWindow().getDecorView(), "");
        field.setText("AB");
        Phone.tap(plans, "ثبت");
        // A two-letter code is dropped before any message is set, so the banner field stays null.
        assertNull(Phone.field(plans, "banner"));   // too short: ignored
        field.setText(friendsCode());
        Phone.tap(plans, "ثبت");
        until("✅ کد ثبت شد؛ با اولین خریدت هر دو 10 دقیقه هدیه می‌گیرید.");
        Phone.until(() -> Quota.invite.optBoolean("used"));
        assertNull(Phone.find(plans.getWindow().getDecorView(), "ثبت"));
    }

    /** Another phone's invite code, from its own /status. */
    private static String friendsCode() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Phone.server.url() + "/status").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Device", "a-friend");
        c.setDoOutput(true);
        c.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("invite").getString("code");
    }
}
