/*
 * Drives EditorActivity under Robolectric through its text, style and export tabs, with Retriever
 * installed as a shadow. Before each test, open() resets state with Phone.fresh() and stores a
 * 3-second project with two cues. It then refreshes the quota, waits until the status carries
 * "paid", and only after that opens the editor on the project's id. Tests tap views by their
 * visible text and check the shared project object, which the editor changes in place, along with
 * saved files, toasts, dialogs and sent intents. Export checks read frames of the produced video
 * through an external ffmpeg process.
 */
package com.velrelix.zirnevis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Retriever.class)
public class EditorTest {
    /**
     * The same instance the editor edits, so its cues and style can be checked right after a tap.
     */
    private Model.Project project;
    private EditorActivity editor;

    @Before public void open() throws Exception {
        Phone.fresh();
        // The first cue spans 0.5 to 1.5 s and the second 1.5 to 2.5 s. Later steps find rows by
        // these times, and the SRT check expects them.
        project = Phone.project(Phone.clip(3, ""), new Model.Cue(0.5, 1.5, "سلام دوستان", null),
                new Model.Cue(1.5, 2.5, "خوش آمدید", null));
        Quota.refresh(Store.get(Phone.app()), null);
        // Waiting here means the editor opens with the quota already known.
        Phone.until(() -> Quota.status.has("paid"));
        editor = Robolectric.buildActivity(EditorActivity.class, new Intent().putExtra("id", project.id)).setup().get();
    }

    @Test public void statusScreenWhileRunningThenRetryAfterFailure() throws Exception {
        Model.Project p = Phone.project(Phone.clip(1, ""));
        // Progress 0.456 is shown rounded to 46 percent.
        p.status = Model.ST_PROCESSING; p.progress = 0.456;
        editor = Robolectric.buildActivity(EditorActivity.class, new Intent().putExtra("id", p.id)).setup().get();
        assertTrue(Phone.texts(editor).contains("در حالِ ساختِ زیرنویس… ۴۶٪\nمی‌توانی از این صفحه بیرون بروی."));
        p.status = Model.ST_FAILED; p.error = "سرور خطا داد.";
        // Changing the fields alone does not redraw the screen; changed() makes the open editor
        // rebuild and show the failure text.
        Store.get(editor).changed();
        assertTrue(Phone.texts(editor).contains("سرور خطا داد."));
        // The retry button opens the same setup dialog that a newly picked video gets.
        Phone.tap(editor, "ساختِ زیرنویس");
        assertEquals("زیرنویسِ تازه", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test public void textTabEditsSavesSeeksAndHighlights() throws Exception {
        ((EditText) Phone.find(editor.getWindow().getDecorView(), "سلام دوستان")).setText("سلام رفقا");
        // Typing updates the cue at once, before anything is written to disk.
        assertEquals("سلام رفقا", project.cues.get(0).t);
        // Advancing the main looper by 800 ms lets any delayed save finish before projects.json is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        String saved = new String(Files.readAllBytes(new File(editor.getFilesDir(), "projects.json").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(saved.contains("سلام رفقا"));
        // The label for 1.5 s belongs to the second row. After 300 ms of looper time, that row
        // alone has the PRIMARY frame, and the other keeps LINE.
        View time = Phone.tap(editor, "۰:۰۱.۵");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View row = (View) time.getParent();
        GradientDrawable frame = (GradientDrawable) row.getBackground();
        assertEquals(Ui.PRIMARY, shadowOf(frame).getStrokeColor());
        View other = (View) Phone.find(editor.getWindow().getDecorView(), "۰:۰۰.۵").getParent();
        assertEquals(Ui.LINE, shadowOf((GradientDrawable) other.getBackground()).getStrokeColor());
    }

    @Test public void textToolsShiftFindSplitMergeDeleteAndTranslate() throws Exception {
        // Shifting earlier by 0.1 moves the first cue's start from 0.5 to 0.4 s. The merge below
        // shows that its end moved to 1.4 s as well.
        Phone.tap(editor, "⏪ زودتر ۰٫۱");
        assertEquals(0.4, project.cues.get(0).s, 1e-9);
        Phone.tap(editor, "🔍 جست‌وجو");
        AlertDialog find = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(find).getView();
        ((EditText) fields.getChildAt(0)).setText("سلام");
        ((EditText) fields.getChildAt(1)).setText("درود");
        // The dialog's first field holds the search text and the second holds its replacement.
        // Only the first cue contains the word, so the toast reports one changed line.
        Phone.press(find);
        assertEquals("۱ خط عوض شد", ShadowToast.getTextOfLatestToast());
        assertEquals("درود دوستان", project.cues.get(0).t);

        Phone.tap(editor, "⋯");
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(2));   // split
        // Split turns the first cue into two, making three in all.
        assertEquals(3, project.cues.size());
        assertEquals("درود", project.cues.get(0).t);
        // The halves have 4 and 6 letters, 10 in total. Over 0.4 to 1.4 s, the cut therefore falls
        // at 0.4 + 1.0 × 4/10 = 0.8 s.
        assertEquals(0.4 + 1.0 * 4 / 10, project.cues.get(0).e, 1e-9);   // cut by the halves' lengths
        Phone.tap(editor, "⋯");
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(3));   // merge
        assertEquals("درود دوستان", project.cues.get(0).t);
        // Merge joins the two halves back with a space and takes the later end, 1.4 s.
        assertEquals(1.4, project.cues.get(0).e, 1e-9);
        Phone.tap(editor, "⋯");
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(4));   // delete
        // After the first cue is deleted, the former second cue sits at index 0.
        assertEquals("خوش آمدید", project.cues.get(0).t);

        Phone.tap(editor, "🌐 ترجمه");
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(1));   // to English
        // The translation arrives from the server asynchronously, so the test waits for the toast.
        Phone.until(() -> "ترجمه اضافه شد".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[en] خوش آمدید", project.cues.get(0).tr);
        // Adding a translation switches the style to show both lines, which is why the translated
        // text then appears on screen.
        assertEquals(Model.LINES_BOTH, project.style.lines);
        assertTrue(Phone.texts(editor).contains("[en] خوش آمدید"));
    }

    @Test public void styleTabPresetsDrawSamplesAndAspectRebuildsThePlayer() throws Exception {
        Phone.tap(editor, "سبک");
        View root = editor.getWindow().getDecorView();
        Phone.tap(editor, "عبارت");   // the highlighted word's controls go with its mode, and come back with it
        assertNull(Phone.find(root, "جعبهٔ رنگی پشتِ کلمهٔ فعلی"));
        Phone.tap(editor, "کلمهٔ فعلی رنگی");
        assertNotNull(Phone.find(root, "کلمهٔ فعلی"));
        assertNotNull(Phone.find(root, "جعبهٔ رنگی پشتِ کلمهٔ فعلی"));
        // The preset's preview image is the first child of its label's parent.
        ImageView sample = (ImageView) ((ViewGroup) Phone.find(root, "نئون").getParent())
                .getChildAt(0);
        Bitmap drawn = ((BitmapDrawable) sample.getDrawable()).getBitmap();
        // More than 50 fully opaque pixels show that a sample was actually drawn into the bitmap.
        assertTrue(Phone.count(drawn, 0, 0, drawn.getWidth(), drawn.getHeight(), c -> Color.alpha(c) == 255) > 50);
        Phone.tap(editor, "نئون");
        assertEquals("neon", project.style.preset);
        // Choosing the neon preset turns on glow as well as setting the preset name.
        assertTrue(project.style.glow);
        Phone.tap(editor, "۹:۱۶");
        // Choosing 9:16 rebuilds the player, checked through the private outSize field. As in
        // Media.outSize, the long edge of 160 becomes the height, and the width is 160 × 9/16 =
        // 90.
        assertArrayEquals(new int[]{90, 160}, (int[]) Phone.field(editor, "outSize"));
    }

    /**
     * Writes one frame at the given second to a temporary PNG with ffmpeg, which must be on the
     * PATH, and waits for the process before decoding the PNG.
     */
    private static Bitmap frameAt(File video, double second) throws Exception {
        File png = File.createTempFile("frame", ".png");
        new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-ss", String.valueOf(second), "-i", video.getPath(),
                "-frames:v", "1", png.getPath()).start().waitFor();
        return BitmapFactory.decodeFile(png.getPath());
    }

    /**
     * A pixel counts as light when red and green both exceed 200, whatever its blue, so both white
     * and yellow pixels pass.
     */
    private static boolean light(int c) { return Color.red(c) > 200 && Color.green(c) > 200; }

    @Test public void exportBurnsTheSubtitleInThenSavesAndSends() throws Exception {
        Phone.tap(editor, "خروجی");
        Phone.tap(editor, "ساختِ ویدیو");
        int[] most = {0};
        // Each poll records the highest progress any ProgressBar shows, which proves that progress
        // moved before the ready toast.
        Phone.until(() -> {
            for (View v : Phone.views(editor.getWindow().getDecorView()))
                if (v instanceof ProgressBar) most[0] = Math.max(most[0], ((ProgressBar) v).getProgress());
            return "ویدیو آماده شد".equals(ShadowToast.getTextOfLatestToast());
        }, 300);   // one progress poll a step
        assertTrue(most[0] > 0);
        // Export writes into the share directory, and the first .mp4 there is taken as the result.
        File made = ShareProvider.dir(editor).listFiles((d, n) -> n.endsWith(".mp4"))[0];
        // At 1.0 s the first cue is on screen. At 2.8 s, after the last cue has ended at 2.5 s, no
        // cue is shown.
        Bitmap cue = frameAt(made, 1.0), none = frameAt(made, 2.8);
        // With the default style, the output keeps 160 as its width.
        assertEquals(160, cue.getWidth());
        // the line sits around y = 0.76 of the frame; the trial's watermark is at the top
        assertTrue(Phone.count(cue, 0, 80, 160, 105, EditorTest::light) > 20);
        // No light pixels appear in the same band at 2.8 s, which proves the light pixels at 1.0 s
        // came from the cue and not from the picture.
        assertEquals(0, Phone.count(none, 0, 80, 160, 105, EditorTest::light));
        // The top rows still hold the watermark, so it stays on frames that show no cue.
        assertTrue(Phone.count(none, 0, 0, 160, 30, EditorTest::light) > 20);

        Phone.tap(editor, "ذخیره در گالری");
        Phone.until(() -> ShadowToast.getTextOfLatestToast().startsWith("در گالری ذخیره شد"));
        Phone.tap(editor, "ارسال");
        // The send intent points at the file through the share content provider, using the file's
        // own name.
        Intent send = Phone.sent(editor);
        assertEquals("video/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.velrelix.zirnevis.share/" + made.getName(), uri.toString());
    }

    @Test public void exportCanBeCancelled() throws Exception {
        Phone.tap(editor, "خروجی");
        Phone.tap(editor, "ساختِ ویدیو");
        Phone.tap(editor, "لغو");
        // The real 2-second sleep gives the background export time to stop. The looper is then
        // advanced so its callbacks run.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A cancelled export leaves no file behind, and the build button is shown again.
        assertEquals(0, ShareProvider.dir(editor).listFiles().length);
        assertNotNull(Phone.find(editor.getWindow().getDecorView(), "ساختِ ویدیو"));
        assertFalse("ویدیو آماده شد".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void exportFinishedAfterAnEditIsNotOffered() throws Exception {
        Phone.tap(editor, "خروجی");
        Phone.tap(editor, "ساختِ ویدیو");
        Phone.tap(editor, "سبک");
        // Changing the preset while the export is running makes its result stale.
        Phone.tap(editor, "نئون");
        Phone.until(() -> "ویدیو آماده شد".equals(ShadowToast.getTextOfLatestToast()), 300);
        Phone.tap(editor, "خروجی");
        // Once that export ends, no save button is offered for the outdated video; only the build
        // button is shown, to make a new one.
        assertNull(Phone.find(editor.getWindow().getDecorView(), "ذخیره در گالری"));
        assertNotNull(Phone.find(editor.getWindow().getDecorView(), "ساختِ ویدیو"));
    }

    @Test public void srtIsSentThroughTheProviderAndTextCopied() throws Exception {
        Phone.tap(editor, "خروجی");
        Phone.tap(editor, "📄 SRT");
        Intent send = Phone.sent(editor);
        // The SRT is shared as a file through the provider and is read back here through the
        // content resolver.
        assertEquals("application/x-subrip", send.getType());
        try (InputStream in = editor.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            // The times 0.5 s and 1.5 s are written as 00:00:00,500 and 00:00:01,500, and each
            // block ends with a blank line.
            assertEquals("1\n00:00:00,500 --> 00:00:01,500\nسلام دوستان\n\n2\n00:00:01,500 --> 00:00:02,500\nخوش آمدید\n\n",
                    new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Phone.tap(editor, "📋 کپیِ متن");
        // Copying joins the cue texts with a single space.
        assertEquals("سلام دوستان خوش آمدید", Phone.clipboard());
    }

    @Test public void shareLinkIsShownCopiedAndSent() throws Exception {
        Phone.tap(editor, "خروجی");
        Phone.tap(editor, "ساختِ لینک");
        // The link is made on the server in the background, so the test waits until shareUrl is
        // set.
        Phone.until(() -> project.shareUrl != null);
        String code = HomeActivity.shareCode(project.shareUrl);
        // The code taken from the URL fetches the same cues back from the server.
        assertEquals("سلام دوستان", Api.post("/share/get", new JSONObject().put("code", code))
                .getJSONArray("cues").getJSONObject(0).getString("t"));
        assertTrue(Phone.texts(editor).contains("zirnevis.example/z/" + code));
        Phone.tap(editor, "کپی");
        assertEquals(project.shareUrl, Phone.clipboard());
        Phone.tap(editor, "ارسال");
        // The sent text ends with a newline followed by the full URL.
        assertTrue(Phone.sent(editor).getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + project.shareUrl));
    }

    @Test public void captionIsMadeAndCopiedButRefusedWithNoTimeLeft() throws Exception {
        Phone.tap(editor, "خروجی");
        Phone.tap(editor, "ساختِ کپشن");
        Phone.until(() -> Phone.find(editor.getWindow().getDecorView(), "📋 کپیِ کپشن") != null);
        // The caption is the joined cue text, a blank line, then one hashtag per word. Here the
        // tags run from the longest word (6 letters) to the shortest (3).
        String caption = "سلام دوستان خوش آمدید\n\n#دوستان #آمدید #سلام #خوش";
        assertTrue(Phone.texts(editor).contains(caption));
        Phone.tap(editor, "📋 کپیِ کپشن");
        assertEquals(caption, Phone.clipboard());

        // a translation of 400 seconds of cues uses the trial's last seconds
        Api.post("/translate", new JSONObject().put("to", "en").put("cues", new JSONArray()
                .put(new JSONObject().put("s", 0).put("e", 400 - 40).put("t", "x"))));
        Phone.tap(editor, "متن");
        Phone.tap(editor, "خروجی");
        Phone.tap(editor, "ساختِ کپشن");
        // With too little trial time left, the caption is refused by toast, and its button stays
        // available for another try.
        Phone.until(() -> "برای کپشن دست‌کم ۱۰ ثانیه وقت لازم است.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(Phone.find(editor.getWindow().getDecorView(), "ساختِ کپشن"));
    }
}
