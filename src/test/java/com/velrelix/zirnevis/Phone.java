package com.velrelix.zirnevis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Test helpers: the server stand-in, a fresh app per test, waiting, reading and photographing the screen. */
final class Phone {
    static ServerStandIn server;

    private Phone() {}

    /** A new app process: the server stand-in running, no Store, no status, nothing pending. */
    static void fresh() throws Exception {
        if (server == null) server = ServerStandIn.start();
        System.setProperty("zirnevis.api", server.url());
        set(Store.class, "inst", null);
        set(HomeActivity.class, "pendingCues", null);
        Quota.status = new JSONObject();
        Quota.plans = new JSONArray();
        Quota.invite = new JSONObject();
        BazaarUpdate.latest = 0;
        for (String[] held : new Bazaar().owned(null)) new Bazaar().consume(null, held[0]);
    }

    private static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper, with the clock moving, until the condition holds. */
    static void until(BooleanSupplier done) throws InterruptedException { until(done, 50); }

    static void until(BooleanSupplier done, long stepMs) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            Thread.sleep(20);
        }
    }

    static final String SPOKEN = "سلام به همه دوستان عزیز امروز یک ویدیوی تازه داریم";

    /** A small test clip: a coloured frame, a tone, and the spoken sentence in its comment tag; no sound
     *  at all when {@code spoken} is null. */
    static File clip(double seconds, String spoken) throws Exception {
        File f = File.createTempFile("clip", ".mp4");
        List<String> cmd = new ArrayList<>(java.util.Arrays.asList("ffmpeg", "-y", "-v", "error", "-f", "lavfi",
                "-i", "color=c=0x336699:s=160x120:r=10:d=" + seconds));
        if (spoken != null) cmd.addAll(java.util.Arrays.asList("-f", "lavfi", "-i", "sine=f=440:d=" + seconds,
                "-metadata", "comment=" + spoken, "-c:a", "aac", "-shortest"));
        cmd.addAll(java.util.Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", f.getPath()));
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new AssertionError("ffmpeg failed");
        return f;
    }

    /** A project made the way the app makes one from a picked video, then given these cues. */
    static Model.Project project(File clip, Model.Cue... cues) throws Exception {
        Store store = Store.get(app());
        Model.Project[] made = new Model.Project[1];
        store.addVideo(android.net.Uri.fromFile(clip), "آزمون", p -> made[0] = p);
        until(() -> made[0] != null);
        made[0].cues.addAll(java.util.Arrays.asList(cues));
        store.changed();
        return made[0];
    }

    /** The view and all below it, parents first. */
    static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The texts the screen shows. */
    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (View v : views(a.getWindow().getDecorView()))
            if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        return out;
    }

    /** The view whose text is exactly {@code text}. */
    static View find(View root, String text) {
        for (View v : views(root))
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        return null;
    }

    /** Taps the view with this text, as a finger would (the nearest clickable one takes it), and lets the
     *  main thread run. */
    static View tap(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no view shows " + text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return v;
    }

    static android.app.Application app() { return org.robolectric.RuntimeEnvironment.getApplication(); }

    /** How many pixels of the box [x0, x1) × [y0, y1) pass the test. */
    static int count(Bitmap b, int x0, int y0, int x1, int y1, java.util.function.IntPredicate test) {
        int n = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (test.test(b.getPixel(x, y))) n++;
        return n;
    }

    /** Presses the dialog's positive button and lets the main thread run. */
    static void press(android.app.AlertDialog d) {
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the activity last sent through the system's chooser. */
    static android.content.Intent sent(Activity a) {
        android.content.Intent chooser = shadowOf(a).getNextStartedActivity();
        if (!android.content.Intent.ACTION_CHOOSER.equals(chooser.getAction())) throw new AssertionError(chooser);
        return chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
    }

    static String clipboard() {
        return ((android.content.ClipboardManager) app().getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void screenshot(Activity a, File png) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
