package com.velrelix.zirnevis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Cafe Bazaar's in-app billing: Bazaar, an app store and billing service, is not on
 * this machine. It answers unpaid: the purchases it holds start empty, and only a test's own
 * call to {@link #hold} adds one.
 */
final class Bazaar {
    static final String PACKAGE = "com.farsitel.bazaar";
    static final String EXTRA_DATA = "INAPP_PURCHASE_DATA", EXTRA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    /** Unconsumed purchases that Bazaar holds for this app: {sku, signedData, signature}. */
    private static final List<String[]> held = new ArrayList<>();

    interface Connected { void run(boolean ok); }

    /** Test hook: Bazaar now holds this purchase. */
    static void hold(String sku, String signedData, String signature) {
        synchronized (held) { held.add(new String[]{sku, signedData, signature}); }
    }

    void connect(Activity activity, Connected done) { done.run(installed(activity)); }

    void release(Activity activity) {}

    boolean installed(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** "OWNED" while an unconsumed purchase of the sku is held; else opens Bazaar's purchase screen. */
    String buy(Activity activity, String sku, String payload) {
        synchronized (held) { for (String[] p : held) if (p[0].equals(sku)) return "OWNED"; }
        activity.startActivityForResult(new Intent(PACKAGE + ".PURCHASE").setPackage(PACKAGE)
                .putExtra("sku", sku).putExtra("payload", payload), 7311);
        return null;
    }

    /** {signedData, signature} of a purchase reply; null when cancelled or empty. */
    static String[] result(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_DATA) == null) return null;
        return new String[]{data.getStringExtra(EXTRA_DATA), data.getStringExtra(EXTRA_SIGNATURE)};
    }

    void consume(Context ctx, String signedData) {
        synchronized (held) { held.removeIf(p -> p[1].equals(signedData)); }
    }

    List<String[]> owned(Context ctx) {
        List<String[]> out = new ArrayList<>();
        synchronized (held) { for (String[] p : held) out.add(new String[]{p[1], p[2]}); }
        return out;
    }
}
