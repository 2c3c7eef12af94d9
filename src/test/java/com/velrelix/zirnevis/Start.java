/*
 * Runs the launcher screen once on Robolectric, waits for the first status that has a paid entry,
 * prints each shown text and writes a PNG screenshot.
 */
package com.velrelix.zirnevis;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start (see README): the app on Robolectric, its server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class Start {
    @Test public void home() throws Exception {
        Phone.fresh();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Phone.until(() -> Quota.status.has("paid"));
        for (String t : Phone.texts(home)) System.out.println(t);
        Phone.screenshot(home, new File("target/home.png"));
        System.out.println("screenshot: target/home.png");
    }
}
