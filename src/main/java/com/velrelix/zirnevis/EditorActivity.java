/*
 * Hosts the editor for one stored project: a preview player whose video effect chain draws the
 * subtitle overlay, and a tabbed panel below it for cue text and timing, for style, and for export
 * and sharing. Every edit changes project in place and then goes through refresh. refresh pushes a
 * new snapshot into the preview overlay, or rebuilds the player when the aspect changes, drops any
 * finished render, counts the edit and schedules a debounced store.changed(). render rebuilds the
 * whole panel from project and tab, and a 250 ms tick outlines the row of the cue under the
 * playhead. Network work runs on store.bg with data read on the UI thread and applies its results
 * through store.ui, while the MP4 export keeps its file only if no edit happened while it ran.
 */
package com.velrelix.zirnevis;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.transformer.Transformer;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The editor: video preview plus the subtitle track.
 *
 * The real video plays with the subtitle drawn over it by SubOverlay,
 * through ExoPlayer's own effect chain; the export uses the same overlay.
 *
 * Three tabs: text & timing, style, export & share.
 */
public final class EditorActivity extends Activity implements Store.Listener {

  /** Aspect the player was last built for. */
  private int lastAspect = -1;

  /**
   * Set in onCreate and used to find the project, to listen for changes, to run work off and back
   * on the UI thread, and as the target of changed() calls.
   */
  private Store store;
  /**
   * Every tab reads and changes this object directly, so edits live in memory before any
   * store.changed() call.
   */
  private Model.Project project;

  /**
   * Holder under the player; render and status empty it and put in either the tab panel or the
   * status view.
   */
  private FrameLayout area;
  /**
   * Scrolling column the current tab fills; render replaces it each time, so the tab builders must
   * run after render has set it.
   */
  private LinearLayout body;

  /**
   * Shows whichever player buildPlayer made last; setPlayer is called again on every rebuild.
   */
  private PlayerView playerView;
  private ExoPlayer player;
  /**
   * The preview's overlay, updated in place by refresh and replaced on each buildPlayer.
   */
  private SubOverlay overlay;
  /**
   * From Media.probe once in onCreate; each buildPlayer combines it with the style to get outSize.
   */
  private long[] nativeSize;

  /**
   * 0 is the text tab, 1 style, 2 export, matching the chip order in render.
   */
  private int tab = 0;
  /**
   * Runs both the tick and the delayed saver on the main looper; onDestroy clears every callback
   * on it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Text-tab rows in the same order as project.cues, so an index from Model.cueIndex picks its
   * row; stays empty on the other tabs.
   */
  private final List<View> rows = new ArrayList<>();
  /**
   * render sets this to -2 so the rows it has just built are compared afresh on the next tick.
   */
  private int active = -2;
  /**
   * Non-null only while an export runs; export uses it to choose between starting and cancelling.
   */
  private Transformer exporting;
  /**
   * refresh sets this to null on every edit, so exportTab offers save and share only for a render
   * made after the last edit.
   */
  private File output;
  /** Counts edits, so an export that finishes after one is not offered. */
  private int edits;
  /**
   * Shared by the preview overlay and the export overlay, so both draw the subtitle at the same
   * output size.
   */
  private int[] outSize;

  /**
   * refresh removes a pending run and posts a new one 700 ms later, so a burst of typing leads to
   * a single store.changed() call.
   */
  private final Runnable saver = () -> store.changed();

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      // Works only on the text tab once rows exist; the playhead in ms is divided by 1000 before
      // lookup, e.g. 12340 ms gives 12.34.
      if (player != null && tab == 0 && !rows.isEmpty()) {
        int a = Model.cueIndex(project.cues, player.getCurrentPosition() / 1000.0);
        // Repaints only when the cue changes, e.g. going from index 3 to 4 outlines row 4 and
        // clears row 3 in one pass over all rows.
        if (a != active) {
          for (int i = 0; i < rows.size(); i++) paintRow(rows.get(i), i == a);
          active = a;
        }
      }
      // Reposts itself every 250 ms whatever the tab; onDestroy is what stops it.
      handler.postDelayed(this, 250);
    }
  };

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    store = Store.get(this);
    // The project is chosen by the "id" extra of the starting intent.
    project = store.find(getIntent().getStringExtra("id"));
    // With no such project there is nothing to edit, so the activity closes before any view or
    // player is made.
    if (project == null) { finish(); return; }

    Ui.chrome(this);
    LinearLayout root = Ui.column(this);
    root.setBackgroundColor(Ui.BG);
    root.setFitsSystemWindows(true);

    root.addView(Ui.topBar(this, project.title, null, null));

    // A black background fills the margins when the video aspect differs from the view's.
    playerView = new PlayerView(this);
    playerView.setBackgroundColor(Color.BLACK);
    // The player takes 38% of the screen height; the panel gets the rest.
    root.addView(playerView, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        (int) (getResources().getDisplayMetrics().heightPixels * 0.38f)));

    // Zero height with weight 1 makes the panel take whatever the top bar and player leave.
    area = new FrameLayout(this);
    root.addView(area, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    setContentView(root);

    // Probed once here; later rebuilds reuse this size rather than probing the file again.
    nativeSize = Media.probe(store.videoFile(project));
    // Starts at position 0, and the tick begins 250 ms later and runs until onDestroy.
    buildPlayer(0);
    render();
    handler.postDelayed(tick, 250);
  }

  /** (Re)build the player for the current output size and aspect. */
  private void buildPlayer(long resumeMs) {
    // Builds a fresh player each time; a rebuild from refresh passes the old player's position as
    // resumeMs, so playback keeps its place.
    if (player != null) player.release();
    outSize = Media.outSize(nativeSize, project.style);
    // Recorded so refresh can tell when a later style edit has changed the aspect.
    lastAspect = project.style.aspect;
    // A new overlay for the new size, seeded with the current snapshot, since outSize may have
    // changed.
    overlay = new SubOverlay(snap(), outSize[0], outSize[1]);

    player = new ExoPlayer.Builder(this).build();
    // The overlay is part of the effect chain built for this size, so the preview frames carry the
    // subtitle.
    player.setVideoEffects(Media.effects(outSize, overlay));
    player.setMediaItem(MediaItem.fromUri(Uri.fromFile(store.videoFile(project))));
    player.prepare();
    player.seekTo(resumeMs);
    playerView.setPlayer(player);
  }

  /**
   * Built on each call from the project's current cues and style, so it reflects the state at that
   * moment.
   */
  private SubOverlay.Snap snap() {
    // Preview shows the same mark the export bakes in.
    return new SubOverlay.Snap(project.cues, project.style, Quota.watermark());
  }

  /**
   * Every edit path ends here, so changes reach the preview, drop the stale render and get saved.
   */
  private void refresh() {
    if (project.style.aspect != lastAspect) {
      // Aspect changed: rebuild the player for the new output size.
      buildPlayer(player.getCurrentPosition());
    } else {
      overlay.update(snap());
      // Seek in place so a paused frame is repainted.
      if (!player.isPlaying()) player.seekTo(player.getCurrentPosition());
    }
    // Anything you changed makes the rendered file stale.
    output = null;
    // Compared by export's completion callback to tell whether the render still matches the cues
    // and style.
    edits++;
    handler.removeCallbacks(saver);
    handler.postDelayed(saver, 700);
  }

  /**
   * Store notifications are taken only while the activity is in the foreground.
   */
  @Override protected void onResume() { super.onResume(); store.listen(this); }
  @Override protected void onPause() {
    super.onPause();
    store.unlisten(this);
    // Playback stops on leaving, and store.changed() is called at once instead of waiting up to
    // 700 ms for the saver.
    if (player != null) player.pause();
    store.changed();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Drops both the tick and any pending saver before the player is released and a running export
    // is cancelled.
    handler.removeCallbacksAndMessages(null);
    if (player != null) player.release();
    if (exporting != null) exporting.cancel();
  }

  @Override public void changed() {
    // Rebuilds while the project is not ready or has no cues, so status updates show; && binds
    // tighter than ||, so the last test is rows.isEmpty() && tab == 0, which covers processing
    // finishing while the status view was up. Otherwise the panel is left alone, so a notification
    // does not replace rows or fields in use.
    if (project.status != Model.ST_READY || project.cues.isEmpty() || rows.isEmpty() && tab == 0)
      render();
  }

  // ─── panel frame ───
  private void render() {
    // Everything is rebuilt from scratch: old views, the row list and the highlight index all go.
    area.removeAllViews();
    rows.clear();
    active = -2;

    // Either condition shows the status view in place of the tabs.
    if (project.cues.isEmpty() || project.status != Model.ST_READY) { status(); return; }

    LinearLayout col = Ui.column(this);

    // Array positions are the tab values 0, 1 and 2 used by tab.
    String[] labels = {"متن", "سبک", "خروجی"};
    HorizontalScrollView[] bar = new HorizontalScrollView[1];
    LinearLayout tabs = Ui.chipRow(this, bar);
    for (int i = 0; i < labels.length; i++) {
      TextView chip = Ui.chip(this, labels[i], i == tab);
      final int to = i;
      // Tapping a chip sets tab and rebuilds the whole panel, this chip row included.
      chip.setOnClickListener(v -> { tab = to; render(); });
      Ui.addChip(tabs, chip);
    }
    // bar[0] is read after Ui.chipRow returns, and it is that element, not tabs, that is padded
    // and added to the column.
    bar[0].setPadding(Ui.px(this, 16), Ui.px(this, 10), Ui.px(this, 16), Ui.px(this, 6));
    col.addView(bar[0]);

    ScrollView scroll = new ScrollView(this);
    body = Ui.column(this);
    body.setPadding(Ui.px(this, 16), Ui.px(this, 6), Ui.px(this, 16), Ui.px(this, 30));
    scroll.addView(body);
    col.addView(scroll, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    area.addView(col);

    // Any tab value other than 1 or 2 falls back to the text tab.
    if (tab == 1) styleTab();
    else if (tab == 2) exportTab();
    else textTab();
  }

  private void status() {
    LinearLayout col = Ui.column(this);
    col.setGravity(Gravity.CENTER);
    col.setPadding(Ui.px(this, 24), Ui.px(this, 24), Ui.px(this, 24), Ui.px(this, 24));

    // ended marks the states with no further work under way; they get a retry button instead of a
    // spinner.
    String msg; boolean ended;
    switch (project.status) {
      case Model.ST_PREPARING: msg = "جدا کردنِ صدا…"; ended = false; break;
      case Model.ST_UPLOADING: msg = "ارسالِ صدا…"; ended = false; break;
      // The progress fraction is scaled and rounded, e.g. 0.376 becomes 38 before Model.num
      // formats it.
      case Model.ST_PROCESSING: msg = "در حالِ ساختِ زیرنویس… " + Model.num(
          Math.round(project.progress * 100.0)) + "٪\n"
          + "می‌توانی از این صفحه بیرون بروی."; ended = false; break;
      case Model.ST_FAILED:
        // Uses the stored error text when there is one.
        msg = project.error == null ? "ناموفق بود." : project.error; ended = true; break;
      default: msg = "هنوز زیرنویسی برای این ویدیو ساخته نشده."; ended = true; break;
    }

    if (!ended) col.addView(new ProgressBar(this));
    TextView t = Ui.text(this, msg, 15, true, Ui.TEXT);
    t.setGravity(Gravity.CENTER);
    col.addView(t, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, this, 12));
    if (ended) {
      TextView retry = Ui.button(this, "ساختِ زیرنویس", true);
      // Handed to HomeActivity.setup with the same store and project.
      retry.setOnClickListener(v -> HomeActivity.setup(this, store, project, null));
      col.addView(retry, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, this, 16));
    }
    area.addView(col, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  // ─── tab: text & timing ───
  private void textTab() {
    // Nudge strip: shift the whole track.
    HorizontalScrollView[] bar = new HorizontalScrollView[1];
    LinearLayout strip = Ui.chipRow(this, bar);
    // Both chips move every cue by 0.1 through shift, which also rebuilds the panel.
    tool(strip, "⏪ زودتر ۰٫۱", v -> shift(-0.1));
    tool(strip, "⏩ دیرتر ۰٫۱", v -> shift(0.1));
    tool(strip, "🔍 جست‌وجو", v -> find());
    // The method reference receives the clicked chip, which anchors the language menu.
    tool(strip, "🌐 ترجمه", this::translateMenu);
    body.addView(bar[0]);

    // Rows are added in cue order so rows and project.cues share indexes for the tick.
    for (int i = 0; i < project.cues.size(); i++) {
      View row = cueRow(i);
      rows.add(row);
      body.addView(row, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, this, 8));
    }

    body.addView(Ui.text(this,
        "روی زمانِ هر خط بزن تا ویدیو همان‌جا برود. با «⋯» خط را بشکن، "
            + "با بعدی یکی کن یا زمانش را دقیق کن.",
        12, false, Ui.MUTED), Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, this, 12));
  }

  /**
   * Builds an unselected chip with the given click action and adds it to the strip.
   */
  private void tool(LinearLayout strip, String label, View.OnClickListener go) {
    TextView c = Ui.chip(this, label, false);
    c.setOnClickListener(go);
    Ui.addChip(strip, c);
  }

  /**
   * A new drawable each call: the active row gets Ui.px(this, 2) in PRIMARY, others Ui.px(this, 1)
   * in LINE.
   */
  private void paintRow(View row, boolean active) {
    GradientDrawable d = Ui.shape(Ui.CARD, 16, this);
    d.setStroke(Ui.px(this, active ? 2 : 1), active ? Ui.PRIMARY : Ui.LINE);
    row.setBackground(d);
  }

  private View cueRow(int index) {
    Model.Cue cue = project.cues.get(index);

    LinearLayout row = Ui.row(this);
    row.setGravity(Gravity.TOP);
    row.setPadding(Ui.px(this, 10), Ui.px(this, 8), Ui.px(this, 6), Ui.px(this, 8));
    // Rows start unhighlighted; the tick outlines the current one.
    paintRow(row, false);

    // Time chip.
    TextView time = Ui.text(this, Model.clockFine(cue.s), 11, true, Ui.PRIMARY);
    time.setPadding(Ui.px(this, 8), Ui.px(this, 4), Ui.px(this, 8), Ui.px(this, 4));
    time.setBackground(Ui.shape(Ui.SOFT, 12, this));
    // Seeks 10 ms past cue.s scaled by 1000, e.g. cue.s of 12.5 seeks to 12510.
    time.setOnClickListener(v -> player.seekTo((long) (cue.s * 1000) + 10));
    row.addView(time);

    // Editable text + translation.
    LinearLayout texts = Ui.column(this);
    texts.setPadding(Ui.px(this, 8), 0, Ui.px(this, 4), 0);

    EditText main = edit(cue.t, 15, Ui.TEXT);
    // The watcher writes into the captured Cue object, so the field stays tied to its cue when
    // list indexes shift.
    main.addTextChangedListener(watch(t -> cue.t = t));
    texts.addView(main);

    // The second field appears only when the cue already has cue.tr set.
    if (cue.tr != null) {
      EditText tr = edit(cue.tr, 13, Ui.MUTED);
      tr.addTextChangedListener(watch(t -> cue.tr = t));
      texts.addView(tr);
    }
    // Zero width with weight 1 lets the text column fill between the time chip and the menu
    // button.
    row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    TextView more = Ui.text(this, "⋯", 20, true, Ui.MUTED);
    more.setPadding(Ui.px(this, 8), 0, Ui.px(this, 8), 0);
    // The menu gets the cue object, not its index, and finds the index again when an item is
    // picked.
    more.setOnClickListener(v -> rowMenu(v, cue));
    row.addView(more);

    return row;
  }

  /**
   * The main field at 15 passes true to Ui.font and the translation at 13 passes false.
   */
  private EditText edit(String text, float sp, int color) {
    EditText e = new EditText(this);
    e.setText(text);
    e.setTextSize(sp);
    e.setTypeface(Ui.font(sp > 14));
    e.setTextColor(color);
    // A null background removes the EditText's default underline so the text sits flat in the row.
    e.setBackground(null);
    e.setPadding(0, Ui.px(this, 2), 0, Ui.px(this, 2));
    e.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
    return e;
  }

  /**
   * Each change stores the new text and calls refresh, which does not rebuild the panel, so the
   * field keeps focus while typing.
   */
  private TextWatcher watch(Set set) {
    return new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void afterTextChanged(Editable e) {
        set.run(e.toString());
        refresh();
      }
    };
  }

  /**
   * Setter used by watch to write a field's text back into a cue.
   */
  interface Set { void run(String v); }

  /**
   * Item ids 1 to 4 select timing, split, merge with next and delete.
   */
  private void rowMenu(View anchor, Model.Cue cue) {
    PopupMenu menu = new PopupMenu(this, anchor);
    menu.getMenu().add(0, 1, 0, "تنظیمِ زمان");
    menu.getMenu().add(0, 2, 1, "شکستن به دو خط");
    menu.getMenu().add(0, 3, 2, "یکی کردن با خطِ بعد");
    menu.getMenu().add(0, 4, 3, "حذف");
    menu.setOnMenuItemClickListener(item -> {
      // If an earlier action has removed this cue, a late menu pick does nothing.
      int i = project.cues.indexOf(cue);
      if (i < 0) return true;
      switch (item.getItemId()) {
        case 1: timing(cue); break;
        case 2: {
          String[] w = cue.words();
          // One-word cues cannot be split; break still leads to refresh and render.
          if (w.length < 2) { Ui.toast(this, "این خط فقط یک کلمه است."); break; }
          // The first half gets the smaller share on odd counts, e.g. 5 words split 2 and 3.
          int mid = w.length / 2;
          String a = join(w, 0, mid), b = join(w, mid, w.length);
          // The split time follows character share: cue.s 10, cue.e 14, a "a bb" (4), b "ccc dddd"
          // (8) gives 10 + 4 * 4 / 12 = 11.33.
          double cut = cue.s + (cue.e - cue.s) * a.length()
              / Math.max(1, a.length() + b.length());
          // The first half keeps cue.tr and the second gets none.
          project.cues.set(i, new Model.Cue(cue.s, cut, a, cue.tr));
          project.cues.add(i + 1, new Model.Cue(cut, cue.e, b, null));
          break;
        }
        case 3:
          // The last cue has no next cue, so merge leaves it as it is.
          if (i + 1 < project.cues.size()) {
            Model.Cue n = project.cues.get(i + 1);
            // Example: cue.tr null and n.tr "x" give " x", trimmed to "x"; both null give an empty
            // string, stored as null.
            String tr = (cue.tr == null ? "" : cue.tr)
                + (n.tr == null ? "" : " " + n.tr);
            project.cues.set(i, new Model.Cue(cue.s, n.e, cue.t + " " + n.t,
                tr.trim().isEmpty() ? null : tr.trim()));
            project.cues.remove(i + 1);
          }
          break;
        case 4: project.cues.remove(i); break;
      }
      // The list itself changed, so the rows are rebuilt after the refresh.
      refresh();
      render();
      return true;
    });
    menu.show();
  }

  /**
   * Joins w[from] up to but not including w[to] with single spaces, e.g. {"a","b","c"} from 0 to 2
   * gives "a b".
   */
  private static String join(String[] w, int from, int to) {
    StringBuilder sb = new StringBuilder();
    for (int i = from; i < to; i++) sb.append(i > from ? " " : "").append(w[i]);
    return sb.toString();
  }

  // Fine timing dialog for a single cue.
  private void timing(Model.Cue cue) {
    LinearLayout col = Ui.column(this);
    col.setPadding(Ui.px(this, 20), Ui.px(this, 10), Ui.px(this, 20), 0);

    final TextView s = Ui.text(this, "", 16, true, Ui.TEXT);
    final TextView e = Ui.text(this, "", 16, true, Ui.TEXT);
    Runnable paint = () -> {
      s.setText("شروع: " + Model.clockFine(cue.s));
      e.setText("پایان: " + Model.clockFine(cue.e));
    };
    paint.run();

    // Lowering stops at 0; raising is capped at cue.e - 0.1, e.g. cue.s 5.0 and cue.e 5.15 give
    // min(5.05, 5.1) = 5.05.
    col.addView(nudgeRow(s, () -> { cue.s = Math.max(0, cue.s - 0.1); paint.run();
        refresh(); }, () -> { cue.s = Math.min(cue.e - 0.1, cue.s + 0.1); paint.run();
        refresh(); }));
    // Lowering stops at cue.s + 0.1; raising has no upper cap.
    col.addView(nudgeRow(e, () -> { cue.e = Math.max(cue.s + 0.1, cue.e - 0.1);
        paint.run(); refresh(); }, () -> { cue.e += 0.1; paint.run(); refresh(); }),
        Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, this, 12));

    // Both buttons render so the rows show the new times; the neutral one also plays from 10 ms
    // past the cue's start.
    new AlertDialog.Builder(this)
        .setTitle(cue.t)
        .setView(col)
        .setPositiveButton("تمام", (d, w) -> render())
        .setNeutralButton("پخش از همین خط", (d, w) -> {
          player.seekTo((long) (cue.s * 1000) + 10);
          player.play();
          render();
        })
        .show();
  }

  /**
   * Lays out minus button, centred label and plus button, the label taking the spare width.
   */
  private View nudgeRow(TextView mid, Runnable minus, Runnable plus) {
    LinearLayout row = Ui.row(this);
    TextView less = Ui.button(this, "−۰٫۱", false);
    TextView more = Ui.button(this, "+۰٫۱", false);
    less.setOnClickListener(v -> minus.run());
    more.setOnClickListener(v -> plus.run());
    row.addView(less);
    mid.setGravity(Gravity.CENTER);
    row.addView(mid, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    row.addView(more);
    return row;
  }

  // ─── tools ───
  private void shift(double by) {
    // Example with by = -0.1: cue.s 0.05 and cue.e 0.08 become 0 and max(0.1, -0.02) = 0.1.
    for (Model.Cue c : project.cues) {
      c.s = Math.max(0, c.s + by);
      c.e = Math.max(c.s + 0.1, c.e + by);
    }
    refresh();
    render();
  }

  /**
   * Two fields in a dialog; only the positive button changes anything.
   */
  private void find() {
    LinearLayout col = Ui.column(this);
    col.setPadding(Ui.px(this, 20), 0, Ui.px(this, 20), 0);
    EditText from = new EditText(this);
    EditText to = new EditText(this);
    from.setHint("پیدا کن");
    to.setHint("جایگزین کن با");
    col.addView(from);
    col.addView(to);

    new AlertDialog.Builder(this)
        .setTitle("جست‌وجو و جایگزینی")
        .setView(col)
        .setPositiveButton("جایگزینیِ همه", (d, w) -> {
          String f = from.getText().toString(), t = to.getText().toString();
          // An empty search term is ignored before any replacing.
          if (f.isEmpty()) return;
          int n = 0;
          for (Model.Cue c : project.cues) {
            // String.replace changes every literal match in the main text only; translations are
            // left as they are, and n counts lines, not matches.
            if (c.t.contains(f)) { c.t = c.t.replace(f, t); n++; }
          }
          Ui.toast(this, n > 0 ? Model.num(n) + " خط عوض شد" : "پیدا نشد");
          refresh();
          render();
        })
        .setNegativeButton("انصراف", null)
        .show();
  }

  private void translateMenu(View anchor) {
    PopupMenu menu = new PopupMenu(this, anchor);
    // Item ids are indexes into Model.LANGS, whose [1] is the label shown.
    for (int i = 0; i < Model.LANGS.length; i++)
      menu.getMenu().add(0, i, i, "به " + Model.LANGS[i][1]);
    menu.setOnMenuItemClickListener(item -> {
      // The [0] entry of the picked row is what translate sends.
      translate(Model.LANGS[item.getItemId()][0]);
      return true;
    });
    menu.show();
  }

  private void translate(String lang) {
    Ui.toast(this, "در حالِ ترجمه…");
    // A new list of the same Cue objects, so later changes to the project's list don't affect the
    // request.
    List<Model.Cue> sent = new ArrayList<>(project.cues);
    store.bg(() -> {
      try {
        // Built on the background thread from a copy of the cue list taken on the UI thread.
        JSONArray cues = new JSONArray();
        for (Model.Cue c : sent)
          cues.put(new JSONObject().put("s", c.s).put("e", c.e).put("t", c.t));

        JSONObject res = Api.post("/translate",
            new JSONObject().put("to", lang).put("cues", cues));
        // optJSONArray gives null when "lines" is missing or not an array, and the cues are then
        // left untouched.
        JSONArray lines = res.optJSONArray("lines");

        store.ui(() -> {
          // Lines go to cues by position against the list as it is when the answer arrives,
          // stopping at the shorter of the two.
          if (lines != null)
            for (int i = 0; i < project.cues.size() && i < lines.length(); i++)
              project.cues.get(i).tr = lines.optString(i);
          // Switches from showing the original only to showing both, so the new translation
          // appears.
          if (project.style.lines == Model.LINES_ORIGINAL) project.style.lines = Model.LINES_BOTH;
          Ui.toast(this, "ترجمه اضافه شد");
          Quota.refresh(store, null);
          refresh();
          render();
        });
      } catch (Exception ex) {
        // Any failure, network or JSON, ends in a toast with Api.say's text.
        store.ui(() -> Ui.toast(this, Api.say(ex)));
      }
    });
  }

  // ─── tab: style ───
  private void styleTab() {
    // s is the style at build time; a preset tap replaces project.style and re-renders, so the
    // controls read the new object.
    Model.Style s = project.style;

    body.addView(Ui.text(this, "قالب‌های آماده", 15, true, Ui.TEXT));

    HorizontalScrollView[] bar = new HorizontalScrollView[1];
    LinearLayout cards = Ui.chipRow(this, bar);
    for (String[] preset : Model.Style.PRESETS) {
      LinearLayout card = Ui.column(this);
      card.setGravity(Gravity.CENTER_HORIZONTAL);

      ImageView thumb = new ImageView(this);
      thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
      thumb.setBackground(Ui.gradient(0xFF334155, 0xFF0F172A, 14, this));
      // The current preset's thumbnail gets a thick PRIMARY outline on the same gradient.
      if (preset[0].equals(s.preset)) {
        GradientDrawable d = Ui.gradient(0xFF334155, 0xFF0F172A, 14, this);
        d.setStroke(Ui.px(this, 3), Ui.PRIMARY);
        thumb.setBackground(d);
      }
      thumb.setPadding(Ui.px(this, 6), Ui.px(this, 6), Ui.px(this, 6), Ui.px(this, 6));

      // A proper sample line, drawn by the real renderer.
      Model.Style sample = s.applying(preset[0]);
      // Size is scaled by 1.3 then held to 0.07–0.12, e.g. 0.05 gives 0.065, raised to 0.07.
      sample.size = Math.min(0.12f, Math.max(0.07f, sample.size * 1.3f));
      sample.lines = Model.LINES_ORIGINAL;
      // MODE_PHRASE passes -1, MODE_WORD 0, any other mode 1; the width argument is 380.
      thumb.setImageBitmap(SubRenderer.draw("سلام دوستان من",
          null, sample,
          sample.mode == Model.MODE_PHRASE ? -1 : (sample.mode == Model.MODE_WORD ? 0 : 1), 380));

      card.addView(thumb, new LinearLayout.LayoutParams(Ui.px(this, 104), Ui.px(this, 74)));
      card.addView(Ui.text(this, preset[1], 12,
          preset[0].equals(s.preset), preset[0].equals(s.preset) ? Ui.PRIMARY : Ui.TEXT),
          Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT, this, 4));

      card.setOnClickListener(v -> {
        project.style = project.style.applying(preset[0]);
        refresh();
        render();
      });
      Ui.addChip(cards, card);
    }
    body.addView(bar[0], Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, this, 8));

    // ─── display ───
    LinearLayout card = group("نمایش");

    // Mode changes re-render because the color and effect sections show different controls per
    // mode.
    card.addView(HomeActivity.chips(this, new String[][]{
        {"0", "عبارت"}, {"1", "کلمهٔ فعلی رنگی"}, {"2", "کلمه‌به‌کلمه"}},
        String.valueOf(s.mode), v -> { s.mode = Integer.parseInt(v); refresh(); render(); }));

    // The lines choice appears only once the project has a translation.
    if (project.hasTranslation()) {
      card.addView(HomeActivity.chips(this, new String[][]{
          {"0", "متنِ اصلی"}, {"1", "فقط ترجمه"}, {"2", "هر دو"}},
          String.valueOf(s.lines), v -> { s.lines = Integer.parseInt(v); refresh(); }),
          Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT, this, 8));
    }

    card.addView(HomeActivity.chips(this, new String[][]{
        {"0", "وزیر ضخیم"}, {"1", "وزیر"}, {"2", "سیستم"}},
        String.valueOf(s.font), v -> { s.font = Integer.parseInt(v); refresh(); }),
        Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, this, 8));

    // ─── size & place ───
    card = group("اندازه و جایگاه");
    // Size is held in thousandths, 35–140, i.e. 0.035 to 0.14.
    card.addView(slider("اندازه", 35, 140, Math.round(s.size * 1000),
        v -> { s.size = v / 1000f; refresh(); }));
    // Placement is held in hundredths, 8–92.
    card.addView(slider("جایگاه", 8, 92, Math.round(s.y * 100),
        v -> { s.y = v / 100f; refresh(); }));

    // ─── color ───
    card = group("رنگ");
    // Colors are plain RGB without alpha; paintSwatch adds full alpha when drawing them.
    int[] swatches = {0xFFFFFF, 0xFFD60A, 0x111111, 0x22D3EE,
        0xFF2D7A, 0x34D399, 0xFB923C, 0xA78BFA};
    int[] box = {0x000000, 0xFFFFFF, 0xDB2777, 0x2563EB, 0x059669,
        0xF59E0B, 0x7C3AED, 0x111827};

    card.addView(swatches("متن", swatches, s.text, v -> { s.text = v; refresh(); }));
    // Shown for every mode except MODE_PHRASE.
    if (s.mode != Model.MODE_PHRASE)
      card.addView(swatches("کلمهٔ فعلی", swatches, s.hi, v -> { s.hi = v; refresh(); }));
    // Re-renders because the box color and opacity controls appear only while boxOn is true.
    card.addView(toggle("نوارِ پشتِ متن", s.boxOn, (b, on) -> { s.boxOn = on;
        refresh(); render(); }));
    if (s.boxOn) {
      card.addView(swatches("رنگِ نوار", box, s.box, v -> { s.box = v; refresh(); }));
      card.addView(slider("شفافیت", 20, 100, Math.round(s.boxAlpha * 100),
          v -> { s.boxAlpha = v / 100f; refresh(); }));
    }

    // ─── effects ───
    card = group("افکت");
    card.addView(toggle("دورخطِ مشکی", s.stroke, (b, on) -> { s.stroke = on;
        refresh(); }));
    card.addView(toggle("سایه", s.shadow, (b, on) -> { s.shadow = on; refresh(); }));
    card.addView(toggle("درخششِ نئونی", s.glow, (b, on) -> { s.glow = on; refresh(); }));
    // Shown only in MODE_KARAOKE.
    if (s.mode == Model.MODE_KARAOKE)
      card.addView(toggle("جعبهٔ رنگی پشتِ کلمهٔ فعلی", s.hiBox,
          (b, on) -> { s.hiBox = on; refresh(); }));

    // ─── aspect ───
    card = group("نسبتِ تصویرِ خروجی");
    // Four choices whose values 0–3 index Model.ASPECT_LABELS.
    String[][] ratios = new String[4][];
    for (int i = 0; i < 4; i++)
      ratios[i] = new String[]{String.valueOf(i), Model.ASPECT_LABELS[i]};
    // An aspect change is what makes refresh rebuild the player for the new output size.
    card.addView(HomeActivity.chips(this, ratios, String.valueOf(s.aspect), v ->
            { s.aspect = Integer.parseInt(v); refresh(); }));
    card.addView(Ui.text(this, "برای ریلز و استوری «۹:۱۶».",
        12, false, Ui.MUTED), Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, this, 6));
  }

  /**
   * Adds a titled card to body and returns an inner column below the title for the caller's
   * controls.
   */
  private LinearLayout group(String title) {
    LinearLayout card = Ui.card(this, 14);
    card.addView(Ui.text(this, title, 15, true, Ui.TEXT));
    body.addView(card, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, this, 12));
    LinearLayout inner = Ui.column(this);
    card.addView(inner, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, this, 8));
    return inner;
  }

  /**
   * Setter used by sliders and swatches.
   */
  interface IntSet { void run(int v); }

  /**
   * SeekBar counts from 0, so progress holds value - min and callbacks add min back.
   */
  private View slider(String label, int min, int max, int value, IntSet set) {
    LinearLayout row = Ui.row(this);
    row.addView(Ui.text(this, label, 13, false, Ui.MUTED),
        new LinearLayout.LayoutParams(Ui.px(this, 64),
            ViewGroup.LayoutParams.WRAP_CONTENT));
    SeekBar bar = new SeekBar(this);
    bar.setMax(max - min);
    // Out-of-range values are clamped, e.g. min 35, max 140 and value 20 give progress 0, i.e. 35.
    bar.setProgress(Math.max(0, Math.min(max - min, value - min)));
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar b, int v, boolean user) {
        // Only user drags report, so setting the start position does not cause a refresh.
        if (user) set.run(v + min);
      }
      @Override public void onStartTrackingTouch(SeekBar b) {}
      @Override public void onStopTrackingTouch(SeekBar b) {}
    });
    row.addView(bar, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    return row;
  }

  /**
   * Every color in the array becomes a tappable dot in a scrolling row after the label.
   */
  private View swatches(String label, int[] colors, int selected, IntSet set) {
    LinearLayout row = Ui.row(this);
    row.addView(Ui.text(this, label, 13, false, Ui.MUTED),
        new LinearLayout.LayoutParams(Ui.px(this, 70),
            ViewGroup.LayoutParams.WRAP_CONTENT));

    HorizontalScrollView[] bar = new HorizontalScrollView[1];
    LinearLayout held = Ui.chipRow(this, bar);
    List<View> dots = new ArrayList<>();

    for (int c : colors) {
      View dot = new View(this);
      // A dot is marked picked only when its color equals the selected int exactly.
      paintSwatch(dot, c, c == selected);
      dots.add(dot);
      dot.setOnClickListener(v -> {
        for (int i = 0; i < dots.size(); i++) paintSwatch(dots.get(i),
            colors[i], dots.get(i) == v);
        set.run(c);
      });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          Ui.px(this, 30), Ui.px(this, 30));
      lp.setMarginEnd(Ui.px(this, 8));
      held.addView(dot, lp);
    }
    row.addView(bar[0], new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    row.setPadding(0, Ui.px(this, 4), 0, Ui.px(this, 4));
    return row;
  }

  private void paintSwatch(View v, int color, boolean picked) {
    GradientDrawable d = new GradientDrawable();
    d.setShape(GradientDrawable.OVAL);
    // OR-ing in 0xFF000000 makes the RGB swatch opaque, e.g. 0x22D3EE becomes 0xFF22D3EE.
    d.setColor(0xFF000000 | color);
    d.setStroke(Ui.px(this, picked ? 3 : 1), picked ? Ui.PRIMARY : Ui.LINE);
    v.setBackground(d);
  }

  /**
   * A Switch preset to the current value, with the listener attached after setChecked so setting
   * it does not fire.
   */
  private View toggle(String label, boolean on, CompoundButton.OnCheckedChangeListener l) {
    Switch s = new Switch(this);
    s.setText(label);
    s.setTypeface(Ui.font(false));
    s.setTextSize(14);
    s.setChecked(on);
    s.setOnCheckedChangeListener(l);
    s.setPadding(0, Ui.px(this, 6), 0, Ui.px(this, 6));
    return s;
  }

  // ─── tab: export & share ───
  private void exportTab() {
    LinearLayout card = Ui.card(this, 16);
    // The title shows the aspect label for the current style.
    card.addView(Ui.text(this, "🎬 ویدیوی زیرنویس‌دار · "
        + Model.ASPECT_LABELS[project.style.aspect], 15, true, Ui.TEXT));

    // With a finished render, offer save + share; otherwise the render button.
    boolean ready = output != null && output.exists();
    // output is cleared by each edit, and the file check covers a render that is gone from disk.
    if (ready) {
      LinearLayout row = Ui.row(this);
      TextView gallery = Ui.button(this, "ذخیره در گالری", true);
      gallery.setOnClickListener(v -> saveGallery());
      row.addView(gallery, new LinearLayout.LayoutParams(0,
          ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      TextView share = Ui.button(this, "ارسال", false);
      share.setOnClickListener(v -> ShareProvider.send(this, output,
          "video/mp4", "ارسالِ ویدیو"));
      LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      sp.setMarginStart(Ui.px(this, 8));
      row.addView(share, sp);
      card.addView(row, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, this, 12));
    } else {
      // Hidden until an export starts.
      ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
      bar.setMax(100);
      bar.setVisibility(View.GONE);

      TextView go = Ui.button(this, "ساختِ ویدیو", true);
      // The same button starts an export and, while one runs, cancels it.
      go.setOnClickListener(v -> export(bar, go));
      card.addView(go, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, this, 12));
      card.addView(bar, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, this, 10));
      // The note depends on Quota.watermark, the same flag snap passes to the overlay.
      card.addView(Ui.text(this, Quota.watermark()
          ? "در نسخهٔ آزمایشی، گوشهٔ ویدیو نوشتهٔ کوچکِ «زیرنویس‌ساز» می‌آید؛ با خریدِ اشتراک حذف می‌شود."
          : "با کیفیتِ اصلی، روی همین گوشی ساخته می‌شود؛ هیچ دقیقه‌ای مصرف نمی‌کند.",
          12, false, Ui.MUTED), Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, this, 8));
    }
    body.addView(card, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, this, 4));

    // ─── files ───
    card = Ui.card(this, 16);
    card.addView(Ui.text(this, "فایلِ زیرنویس و متن", 15, true, Ui.TEXT));

    HorizontalScrollView[] bar = new HorizontalScrollView[1];
    LinearLayout row = Ui.chipRow(this, bar);
    // Both chips call shareSrt; the translated one appears only when there is a translation.
    tool(row, "📄 SRT", v -> shareSrt(false));
    if (project.hasTranslation()) tool(row, "📄 SRT ترجمه", v -> shareSrt(true));
    // Copies project.plainText() to the clipboard.
    tool(row, "📋 کپیِ متن", v -> copy(project.plainText(), "متن کپی شد"));
    card.addView(bar[0], Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, this, 10));
    card.addView(Ui.text(this, "SRT برای یوتیوب، آپارات و برنامه‌های تدوین.",
        12, false, Ui.MUTED), Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, this, 6));
    body.addView(card, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, this, 12));

    // ─── share link ───
    card = Ui.card(this, 16);
    card.addView(Ui.text(this, "اشتراک‌گذاریِ زیرنویس", 15, true, Ui.TEXT));
    card.addView(Ui.text(this, "یک لینک بساز تا هر کسی متن و SRT را در مرورگر "
        + "ببیند، یا در زیرنویس‌سازِ خودش روی همین ویدیو باز کند.",
        12, false, Ui.MUTED), Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, this, 6));

    // Once a link exists, it is shown with copy and send in place of the create button.
    if (project.shareUrl != null) {
      TextView url = Ui.text(this, project.shareUrl.replace("https://", ""),
          14, true, Ui.TEXT);
      // The URL is forced left to right so it reads correctly in a right-to-left layout.
      url.setTextDirection(View.TEXT_DIRECTION_LTR);
      card.addView(url, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, this, 10));

      row = Ui.row(this);
      TextView copy = Ui.button(this, "کپی", false);
      TextView send = Ui.button(this, "ارسال", false);
      copy.setOnClickListener(v -> copy(project.shareUrl, "لینک کپی شد"));
      // Wrapped in a chooser with a text/plain SEND intent carrying the title and link.
      send.setOnClickListener(v -> startActivity(Intent.createChooser(
          new Intent(Intent.ACTION_SEND).setType("text/plain")
              .putExtra(Intent.EXTRA_TEXT, "زیرنویسِ «" + project.title
                  + "» با زیرنویس‌ساز رها:\n" + project.shareUrl), "ارسالِ لینک")));
      row.addView(copy, new LinearLayout.LayoutParams(0,
          ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0,
          ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      sp.setMarginStart(Ui.px(this, 8));
      row.addView(send, sp);
      card.addView(row, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, this, 8));
    } else {
      TextView go = Ui.button(this, "ساختِ لینک", false);
      // The button itself is passed so makeLink can show progress on it and restore it on failure.
      go.setOnClickListener(v -> makeLink(go));
      card.addView(go, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, this, 10));
    }
    body.addView(card, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, this, 12));

    // ─── caption ───
    card = Ui.card(this, 16);
    card.addView(Ui.text(this, "کپشن و هشتگِ اینستاگرام", 15, true, Ui.TEXT));
    TextView out = Ui.text(this, "از متنِ ویدیو یک کپشنِ جذاب با هشتگِ مرتبط "
        + "ساخته می‌شود (۱۰ ثانیه از اشتراک).", 12, false, Ui.MUTED);
    // Selectable so the user can copy part of the caption.
    out.setTextIsSelectable(true);
    card.addView(out, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, this, 6));
    TextView go = Ui.button(this, "ساختِ کپشن", false);
    // The output view and button are passed so caption can fill one and rebind the other.
    go.setOnClickListener(v -> caption(out, go));
    card.addView(go, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, this, 10));
    body.addView(card, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, this, 12));
  }

  // ─── export ───
  private void export(ProgressBar bar, TextView button) {
    // A second tap while exporting cancels the run and restores the button and bar.
    if (exporting != null) {
      exporting.cancel();
      exporting = null;
      button.setText("ساختِ ویدیو");
      bar.setVisibility(View.GONE);
      return;
    }

    // Pause playback while the file is written.
    player.pause();

    // The millisecond timestamp gives each render its own file in ShareProvider.dir.
    File target = new File(ShareProvider.dir(this), "zirnevis-" + System.currentTimeMillis() + ".mp4");
    // A separate overlay from the current snapshot; refresh updates only the preview's overlay, so
    // later edits don't reach this one.
    SubOverlay exportOverlay = new SubOverlay(snap(), outSize[0], outSize[1]);

    bar.setVisibility(View.VISIBLE);
    bar.setProgress(0);
    button.setText("لغو");
    // Edit count at start, e.g. 3; if two edits follow, edits is 5 when the render ends and the
    // file is not kept.
    final int at = edits;

    exporting = Media.export(this, store.videoFile(project), outSize, exportOverlay, target,
        progress -> bar.setProgress(progress),
        (file, error) -> {
          // Cleared on both success and failure so the next tap starts a new export.
          exporting = null;
          if (error != null) {
            Ui.toast(this, error);
            button.setText("ساختِ ویدیو");
            bar.setVisibility(View.GONE);
            return;
          }
          // If the user has left the export tab, the file is only stored. The tab offers it when
          // next shown, unless an edit since the start has made it stale.
          if (at == edits) output = file;
          Ui.toast(this, "ویدیو آماده شد");
          // Rebuild so the export tab can offer save + share.
          if (tab == 2) render();
        });
  }

  /** Push the rendered video into the system gallery, under Movies/Zirnevis. */
  private void saveGallery() {
    // Below Android Q the gallery write needs WRITE_EXTERNAL_STORAGE; the request uses code 9 and
    // this call returns.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9);
      return;
    }
    store.bg(() -> {
      // Written off the UI thread; the toast reports the boolean from Media.saveToGallery.
      boolean ok = Media.saveToGallery(this, output);
      store.ui(() -> Ui.toast(this, ok
          ? "در گالری ذخیره شد (پوشهٔ Movies/Zirnevis)" : "ذخیره نشد."));
    });
  }

  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
    // Retries the save only for request code 9 with its first permission granted.
    if (code == 9 && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED)
      saveGallery();
  }

  private void shareSrt(boolean translated) {
    try {
      // Removes \ / : * ? " < > | from the title.
      String clean = project.title.replaceAll("[\\\\/:*?\"<>|]", "");
      String name = clean + (translated ? "-tr" : "") + ".srt";
      // A title made only of those characters falls back to "subtitle.srt".
      File out = new File(ShareProvider.dir(this), clean.isEmpty() ? "subtitle.srt" : name);
      // The file is written as UTF-8 and closed before it is handed to ShareProvider.send.
      try (FileOutputStream f = new FileOutputStream(out)) {
        f.write(Model.srt(project.cues, translated).getBytes(StandardCharsets.UTF_8));
      }
      ShareProvider.send(this, out, "application/x-subrip", "ارسالِ SRT");
    } catch (Exception e) {
      // Any failure while writing or sending ends in this toast.
      Ui.toast(this, "فایل ساخته نشد.");
    }
  }

  /**
   * Puts the text on the clipboard with the label "zirnevis" and confirms with msg.
   */
  private void copy(String text, String msg) {
    ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText("zirnevis", text));
    Ui.toast(this, msg);
  }

  private void makeLink(TextView button) {
    button.setText("در حالِ ساخت…");
    // A new list of the same Cue objects, read on the UI thread before the background call.
    List<Model.Cue> shared = new ArrayList<>(project.cues);
    store.bg(() -> {
      try {
        JSONArray cues = new JSONArray();
        for (Model.Cue c : shared) cues.put(c.json());
        JSONObject res = Api.post("/share",
            new JSONObject().put("title", project.title).put("cues", cues));
        store.ui(() -> {
          // The link is stored on the project and store.changed() is called so it persists; the
          // tab rebuilds only if still open.
          project.shareUrl = res.optString("url");
          store.changed();
          if (tab == 2) render();
        });
      } catch (Exception e) {
        store.ui(() -> {
          // On failure the button text is put back and the error shown.
          button.setText("ساختِ لینک");
          Ui.toast(this, Api.say(e));
        });
      }
    });
  }

  private void caption(TextView out, TextView button) {
    button.setText("در حالِ نوشتن…");
    // The text is read on the UI thread before the background request.
    String plain = project.plainText();
    store.bg(() -> {
      try {
        JSONObject res = Api.post("/caption",
            new JSONObject().put("text", plain));
        // Caption, a blank line, then the hashtags each followed by a space; trim drops the last
        // space.
        StringBuilder sb = new StringBuilder(res.optString("caption"))
            .append("\n\n");
        JSONArray tags = res.optJSONArray("hashtags");
        if (tags != null)
          for (int i = 0; i < tags.length(); i++)
            sb.append(tags.optString(i)).append(' ');
        String text = sb.toString().trim();
        store.ui(() -> {
          out.setText(text);
          out.setTextColor(Ui.TEXT);
          out.setTextSize(13);
          // After success the same button copies the caption instead of making a new one.
          button.setText("📋 کپیِ کپشن");
          button.setOnClickListener(v -> copy(text, "کپشن کپی شد"));
          // Quota.refresh runs after a caption, as it does after a translation.
          Quota.refresh(store, null);
        });
      } catch (Exception e) {
        store.ui(() -> {
          button.setText("ساختِ کپشن");
          Ui.toast(this, Api.say(e));
        });
      }
    });
  }
}
