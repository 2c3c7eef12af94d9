package com.velrelix.zirnevis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for Cafe Bazaar's update check: with no store on this machine it finds no newer
 * version and does nothing. Only a test sets {@link #latest} above the app's own version code.
 */
final class BazaarUpdate {
    /** The version code the store offers; 0 while no test has set one. */
    static long latest;

    private BazaarUpdate() {}

    static void check(Activity activity, String appName, boolean atStart) {
        long own;
        try {
            own = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return;
        }
        if (latest <= own) return;
        new AlertDialog.Builder(activity)
                .setTitle(appName)
                .setMessage("نسخهٔ تازهٔ " + appName + " در کافه‌بازار آمده است.")
                .setPositiveButton("به‌روزرسانی", (d, w) -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("bazaar://details?id=" + activity.getPackageName())).setPackage(Bazaar.PACKAGE)))
                .setNegativeButton("بعداً", null)
                .show();
    }
}
