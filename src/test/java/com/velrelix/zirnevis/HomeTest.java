/*
 * Drives HomeActivity under Robolectric, with Retriever installed as a shadow, from picking or
 * receiving a video through setup to the editor. start() resets state with Phone.fresh() and
 * launches from the launcher intent. launch() also serves later relaunches with send, view or main
 * intents and waits for the quota each time. pick answers the video chooser with a file, dialog
 * waits for the newest dialog, menu opens the ⋮ list and clicks an item by index, and editorOpened
 * waits for the editor intent and finds its project in the store. Tests cover SRT and share-link
 * imports, quota and length refusals, and recovery after a restart.
 */
package com.velrelix.zirnevis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Retriever.class)
public class HomeTest {
    private HomeActivity home;
    /**
     * Taken from the launched activity, so it holds the projects that screen creates.
     */
    private Store store;

    @Before public void start() throws Exception {
        Phone.fresh();
        home = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        store = Store.get(home);
    }

    private static ActivityController<HomeActivity> launch(Intent intent) throws Exception {
        // setup() carries the activity through create, start and resume. Waiting for "paid" keeps
        // later quota checks from seeing an empty status.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        Phone.until(() -> Quota.status.has("paid"));
        return c;
    }

    /** Answers the video picker with this clip. */
    private void pick(File clip) {
        // The picker must have been started for a result as a chooser. Answering it with a file
        // URI acts as the user's choice.
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
    }

    private static AlertDialog dialog() throws Exception {
        // Dialogs can open after background work, so this polls instead of reading once.
        Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void menu(int item) {
        Phone.tap(home, "⋮");
        // The item indexes used here are 1 to import an SRT, 2 to enter a link, 3 for help and 4
        // for support.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private Model.Project editorOpened() throws Exception {
        Phone.until(() -> {
            // Peeking leaves the intent in place until the editor's intent is next. Only then is
            // it taken, to read the project id.
            Intent i = shadowOf(home).peekNextStartedActivity();
            return i != null && i.getComponent() != null
                    && EditorActivity.class.getName().equals(i.getComponent().getClassName());
        });
        return store.find(shadowOf(home).getNextStartedActivity().getStringExtra("id"));
    }

    @Test public void startShowsTitleGuideQuotaAndEmptyList() {
        List<String> texts = Phone.texts(home);
        assertTrue(texts.contains("زیرنویس‌ساز"));
        assertTrue(texts.contains("زیرنویسِ متحرک، در چند ثانیه"));
        assertTrue(texts.contains("🎁  " + Quota.line()));
        assertTrue(Quota.line().contains("۲ دقیقه"));   // the stand-in's 120 trial seconds
        assertTrue(texts.contains("هنوز پروژه‌ای نساخته‌ای.\nیک ویدیو انتخاب کن تا زیرنویسش ساخته شود."));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());   // no update found at start
    }

    @Test public void pickedVideoBecomesSubtitlesOfChosenWords() throws Exception {
        Phone.tap(home, "🎬  انتخابِ ویدیو");
        pick(Phone.clip(3, Phone.SPOKEN));
        AlertDialog setup = dialog();
        // Chooses 2 words per line before confirming.
        Phone.find(setup.getWindow().getDecorView(), "۲").performClick();
        Phone.press(setup);
        Model.Project p = editorOpened();
        Phone.until(() -> p.status == Model.ST_READY);
        assertEquals("زیرنویسِ «" + p.title + "» آماده شد", ShadowToast.getTextOfLatestToast());
        // Five cues of exactly two words each mean the spoken clip produced ten words.
        assertEquals(5, p.cues.size());
        for (Model.Cue c : p.cues) assertEquals(2, c.words().length);
        assertEquals("سلام به", p.cues.get(0).t);
        // The row in the home list reports the cue count.
        assertTrue(Phone.texts(home).contains("✓ ۵ خط"));
    }

    @Test public void sharedAndViewedVideosOpenSetup() throws Exception {
        File clip = Phone.clip(1, Phone.SPOKEN);
        // A SEND with a stream extra and a VIEW with data both lead to the setup dialog. Each adds
        // a project, which makes two.
        launch(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip)));
        assertEquals("زیرنویسِ تازه", shadowOf(dialog()).getTitle());
        // Cleared so that the next dialog() cannot return the first dialog.
        ShadowAlertDialog.reset();
        launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip), "video/mp4"));
        assertEquals("زیرنویسِ تازه", shadowOf(dialog()).getTitle());
        assertEquals(2, store.projects.size());
    }

    @Test public void importedSrtGoesToTheNextVideo() throws Exception {
        File srt = File.createTempFile("sub", ".srt");
        // Two cues covering 0 to 2 s.
        Files.writeString(srt.toPath(), "1\n00:00:00,000 --> 00:00:01,200\nیک\n\n2\n00:00:01,200 --> 00:00:02,000\nدو\n");
        menu(1);
        Intent get = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        shadowOf(home).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(srt)));
        // The cues are held while a video is asked for next.
        assertEquals("حالا ویدیوی همین زیرنویس را انتخاب کن", ShadowToast.getTextOfLatestToast());
        pick(Phone.clip(1, ""));
        Model.Project p = editorOpened();
        assertEquals(2, p.cues.size());
        assertEquals("دو", p.cues.get(1).t);
        // A video picked after an import goes straight to the editor and skips the setup dialog.
        assertNotEquals("زیرنویسِ تازه", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());   // no setup
    }

    @Test public void srtWithoutCuesIsRefused() throws Exception {
        File srt = File.createTempFile("empty", ".srt");
        Files.writeString(srt.toPath(), "not a subtitle\n");
        home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(srt)));
        assertEquals("این فایل زیرنویسِ معتبری ندارد.", ShadowToast.getTextOfLatestToast());
        // No picker is started when the file holds no cues.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test public void sharedLinkGivesItsCuesToTheNextVideo() throws Exception {
        // Creates a share on the server with one cue and its translation, so the link has real
        // content.
        JSONObject made = Api.post("/share", new JSONObject().put("title", "دوستان")
                .put("cues", new JSONArray().put(new Model.Cue(0, 1, "درود", "[en] hi").json())));
        String url = made.getString("url");
        home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // The link is fetched in the background, and the picker is started once it arrives.
        Phone.until(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        assertEquals("زیرنویسِ «دوستان» آمد؛ حالا ویدیوی آن را انتخاب کن", ShadowToast.getTextOfLatestToast());
        pick(Phone.clip(1, ""));
        Model.Project p = editorOpened();
        assertEquals("درود", p.cues.get(0).t);
        // The translation comes along with the text.
        assertEquals("[en] hi", p.cues.get(0).tr);
    }

    @Test public void badAndUnknownLinksAreRefused() throws Exception {
        menu(2);
        AlertDialog ask = dialog();
        EditText field = (EditText) shadowOf(ask).getView();
        EditorInfo keyboard = new EditorInfo();
        field.onCreateInputConnection(keyboard);
        // The link field opens a text keyboard.
        assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);   // a text keyboard
        field.setText("zirnevis.example/z/ab");
        Phone.press(ask);
        // A two-letter code is refused at once with a toast.
        assertEquals("لینک معتبر نیست.", ShadowToast.getTextOfLatestToast());
        home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rahazirnevis://z/Unknown99")));
        // The unknown code needs a server round trip, so the test waits for this second toast.
        Phone.until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("زیرنویسی با این لینک پیدا نشد.", ShadowToast.getTextOfLatestToast());   // the server's words
    }

    @Test public void twoJobsStillPolledLeaveRoomForAnotherVideo() throws Exception {
        for (String job : new String[]{"lost1", "lost2"}) {   // the server answers neither, so both keep polling
            Model.Project p = Phone.project(Phone.clip(1, ""));
            p.status = Model.ST_PROCESSING; p.jobId = job;
        }
        // resume() starts polling the two unfinished jobs, which never finish.
        store.resume();
        Phone.tap(home, "🎬  انتخابِ ویدیو");
        pick(Phone.clip(1, Phone.SPOKEN));
        // Setup still opens while both jobs are pending.
        assertEquals("زیرنویسِ تازه", shadowOf(dialog()).getTitle());
    }

    @Test public void videoLongerThanTrialOpensPlansWithTheReason() throws Exception {
        Phone.tap(home, "🎬  انتخابِ ویدیو");
        // 61 seconds is past the trial's one-minute video limit.
        pick(Phone.clip(61, Phone.SPOKEN));
        Phone.press(dialog());
        // Confirming setup opens PlansActivity with the reason for the refusal instead of starting
        // processing.
        Intent plans = shadowOf(home).getNextStartedActivity();
        assertEquals(PlansActivity.class.getName(), plans.getComponent().getClassName());
        assertEquals("در نسخهٔ آزمایشی ویدیو باید حداکثر ۱ دقیقه باشد.", plans.getStringExtra("reason"));
        // The project stays ready, so no processing began.
        assertEquals(Model.ST_READY, store.projects.get(0).status);
    }

    @Test public void projectListOpensDeletesAndSurvivesRestart() throws Exception {
        File clip = Phone.clip(2, Phone.SPOKEN);
        Model.Project done = Phone.project(clip, new Model.Cue(0, 1, "یک", null));
        Model.Project running = Phone.project(clip), halfSent = Phone.project(clip);
        // A real job on the server, started with 4 words per line, so polling after the restart
        // can complete it.
        String job = Api.upload(clip, "t").getString("id");
        Api.post("/start", new JSONObject().put("id", job).put("words", 4));
        running.status = Model.ST_PROCESSING; running.jobId = job; running.progress = 0.3;
        // Marked as mid-upload to check what a restart does with an upload left unfinished.
        halfSent.status = Model.ST_UPLOADING;
        store.save();

        Phone.fresh();   // the process restarts
        home = launch(new Intent(Intent.ACTION_MAIN)).get();
        store = Store.get(home);
        assertEquals(3, store.projects.size());
        // The half-sent project comes back failed, and its error is shown in the list.
        Model.Project failed = store.find(halfSent.id);
        assertEquals(Model.ST_FAILED, failed.status);
        assertTrue(Phone.texts(home).contains(failed.error));
        // The running job first shows its saved 30 percent, then polling resumes until it is
        // ready.
        assertTrue(Phone.texts(home).contains("ساختِ زیرنویس… ۳۰٪"));
        Phone.until(() -> store.find(running.id).status == Model.ST_READY);
        // The finished text equals the clip's spoken text.
        assertEquals(Phone.SPOKEN, store.find(running.id).plainText());

        ((android.view.View) Phone.find(home.getWindow().getDecorView(), "✓ ۱ خط").getParent().getParent()).performLongClick();
        // The row found by its one-line label is long-pressed. Confirming then removes both the
        // project and its video file.
        Phone.press(dialog());
        assertNull(store.find(done.id));
        assertFalse(store.videoFile(done).exists());
        // Tapping a failed row still opens the editor on that project.
        Phone.tap(home, failed.error);
        assertEquals(failed.id, shadowOf(home).getNextStartedActivity().getStringExtra("id"));
    }

    @Test public void helpSupportAndUpdate() throws Exception {
        menu(3);
        assertEquals("راهنما", shadowOf(dialog()).getTitle());
        menu(4);
        assertEquals(Uri.parse("https://zirnevis.example/support/"), shadowOf(home).getNextStartedActivity().getData());
        ShadowAlertDialog.reset();
        // With a newer version reported, the relaunch shows an update dialog titled with the app's
        // name. The static value is reset right after the launch so that later tests do not see
        // it.
        BazaarUpdate.latest = 2;
        launch(new Intent(Intent.ACTION_MAIN));
        BazaarUpdate.latest = 0;
        assertEquals("زیرنویس‌ساز", shadowOf(dialog()).getTitle());
    }

    @Test public void setupRefusesByMinutesLeftThenByThePlansLength() throws Exception {
        Model.Project p = Phone.project(Phone.clip(1, ""));
        p.duration = 30;
        // The replaced status has no "paid" key, so only the 30 trial seconds count.
        Quota.status = new JSONObject().put("trial_left_sec", 30);   // an older trial, 30 seconds left
        HomeActivity.setup(home, store, p, null);
        AlertDialog setup = dialog();
        android.view.ViewGroup to = (android.view.ViewGroup) Phone.find(setup.getWindow().getDecorView(), "بدونِ ترجمه")
                .getParent();
        Phone.find(to, "انگلیسی").performClick();   // a translation costs 30% more
        Phone.press(setup);
        // 30 s plus 30 percent for the translation is 39 s, more than the 30 left, so plans open
        // stating that need.
        assertEquals("برای این ویدیو ۳۹ ثانیه لازم است.", shadowOf(home).getNextStartedActivity().getStringExtra("reason"));

        // Buys the starter plan, marks its order paid on the server, and then waits until the
        // quota reports it as paid.
        Phone.server.markPaid(Api.post("/plan/buy", new JSONObject().put("plan", "starter")).getString("order_id"));
        Quota.refresh(store, null);
        Phone.until(Quota::paid);
        p.duration = 181;   // the plan takes videos up to 3 minutes
        HomeActivity.setup(home, store, p, null);
        Phone.press(dialog());
        // At 181 s the video is longer than the plan's cap, so plans open with that reason, and
        // the project is left ready.
        assertEquals("این ویدیو از سقفِ طولِ پلنت بلندتر است.", shadowOf(home).getNextStartedActivity().getStringExtra("reason"));
        assertEquals(Model.ST_READY, p.status);
    }

    @Test public void failedExtractionOrSilentAudioFailsTheProjectAndCostsNothing() throws Exception {
        // The clip made with null fails audio extraction. The one made with "" gets through
        // extraction but has no speech for the server to find.
        Model.Project silent = Phone.project(Phone.clip(1, null)), mute = Phone.project(Phone.clip(1, ""));
        store.process(silent, new Store.Options());
        store.process(mute, new Store.Options());
        Phone.until(() -> silent.status == Model.ST_FAILED && mute.status == Model.ST_FAILED);
        assertEquals("صدای ویدیو جدا نشد؛ شاید این ویدیو صدا ندارد.", silent.error);
        assertEquals("در صدای این ویدیو گفتاری پیدا نشد.", mute.error);   // the server's words
        Quota.refresh(store, null);
        // After both failures, the full 120 trial seconds are still usable.
        Phone.until(() -> Quota.usable() == 120);
    }
}
