/*
 * Holds the project list, saves it as JSON after every change and runs the subtitle pipeline for
 * each project. Work runs on three kinds of thread: a two-thread io pool for copying and
 * uploading, a cached pool for the /job polling loops, and the main looper. io and polling results
 * are posted to the main looper, and changed() then saves and notifies listeners. A project moves
 * from preparing through uploading to processing, then to ready or failed, and resume repairs that
 * state after a restart.
 */
package com.velrelix.zirnevis;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Стейт приложения: список проектов + ПЕРСИСТ на диск + удобные хелперы для бэкграунд-работ. */
final class Store {
    private static Store inst;

    /**
     * Created lazily with the application context, so the single instance does not hold on to an
     * activity.
     */
    static Store get(Context ctx) {
        if (inst == null) inst = new Store(ctx.getApplicationContext());
        return inst;
    }

    interface Listener { void changed(); }

    private final Context app;
    final List<Model.Project> projects = new ArrayList<>();
    private final File file;                     // json со всеми проектами — переживает перезапуск
    private final File videos;                   // собственные копии загруженных видео
    private final List<Listener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * Polling loops sleep for minutes at a time, so they get their own pool rather than taking one
     * of the two io threads.
     */
    private final ExecutorService polls = Executors.newCachedThreadPool();   // polling loops never hold up io
    /**
     * Keeps at most one loop per project id: poll adds the id before it starts a loop, and the
     * finished loop removes it on the main thread.
     */
    private final Set<String> polling = new HashSet<>();   // id проектов, для которых поллер уже крутится
    String lastMessage;

    // ---- persistence (json через org.json) ----
    private Store(Context ctx) {
        app = ctx;
        Api.init(ctx);
        Ui.init(ctx);
        file = new File(ctx.getFilesDir(), "projects.json");
        videos = new File(ctx.getFilesDir(), "videos");
        videos.mkdirs();
        // A missing or unreadable file leaves the list empty; if one entry fails to parse, the
        // entries before it are kept.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) { Media.copy(in, bytes); }
            JSONArray a = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < a.length(); i++) projects.add(Model.Project.of(a.getJSONObject(i)));
        } catch (Exception ignored) {}
    }

    File videoFile(Model.Project p) { return new File(videos, p.video); }

    void listen(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    void unlisten(Listener l) { listeners.remove(l); }
    /**
     * Saves before notifying, and iterates over a copy so a listener may unlisten itself inside
     * its callback.
     */
    void changed() { save(); for (Listener l : new ArrayList<>(listeners)) l.changed(); }

    /** Синхронная запись на диск через временный файл. */
    synchronized void save() {
        try {
            JSONArray a = new JSONArray();
            for (Model.Project p : projects) a.put(p.json());
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(a.toString().getBytes(StandardCharsets.UTF_8));
            }
            // projects.json is only replaced by renaming the fully written temporary file; if the
            // first rename fails, the old file is deleted and the rename is tried once more.
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file); }  // замена через временный файл
        } catch (Exception ignored) {}
    }

    Model.Project find(String id) {
        for (Model.Project p : projects) if (p.id.equals(id)) return p;
        return null;
    }

    void delete(String id) {
        Model.Project p = find(id);
        if (p != null) {
            videoFile(p).delete();  // собственная копия пропадает вместе с проектом
            projects.remove(p);
            changed();
        }
    }

    // ---- создание ----
    /** Скопировать видео (Uri) в приватную память и завести проект-болванку.
     *  {@code then} — на главном потоке, с готовым проектом (или null при неудаче). */
    void addVideo(Uri uri, String title, Consumer<Model.Project> then) {
        // then receives null if opening or copying the Uri fails, and in that case no project is
        // added.
        io.execute(() -> {
            Model.Project p = new Model.Project(); p.title = title;
            p.video = p.id + ".mp4";
            File dest = new File(videos, p.video);
            try (InputStream in = app.getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(dest)) {
                Media.copy(in, out);
            } catch (Exception e) {
                main.post(() -> then.accept(null));
                return;
            }
            // Duration is the third probe value divided by 1000, so 90500 becomes 90.5.
            p.duration = Media.probe(dest)[2] / 1000.0;
            // The list is only changed on the main thread, and new projects go to the front.
            main.post(() -> { projects.add(0, p); changed(); then.accept(p); });
        });
    }

    // ---- конвейер: аудио локально → аплоад → /start → поллинг ----
    /** Параметры обработки, передаваемые серверу в /start. */
    static final class Options {
        String lang = "fa", to = "";
        int words = 4;
        boolean clean = true, emoji;
    }

    /**
     * Status is saved before any work starts, so a process killed mid-way leaves preparing or
     * uploading for resume to turn into failed.
     */
    void process(Model.Project p, Options options) {
        p.status = Model.ST_PREPARING; p.progress = 0; p.error = null;
        p.lang = options.lang; p.to = options.to;
        changed();
        File audio = new File(app.getCacheDir(), p.id + "-audio.m4a");
        // Removes leftover audio from an earlier attempt before extraction writes the file again.
        audio.delete();
        Media.extractAudio(app, videoFile(p), audio, (extracted, err) -> {
            if (err != null) { fail(p, err); return; }
            p.status = Model.ST_UPLOADING; changed();
            io.execute(() -> {
                try {
                    JSONObject up = Api.upload(audio, p.title);
                    audio.delete();                     // уже на сервере — локально больше не нужно
                    // The id from the upload reply is the job id sent to /start and later polled
                    // through /job.
                    String id = up.getString("id");
                    Api.post("/start", new JSONObject()
                            .put("id", id).put("lang", options.lang)
                            .put("to", options.to).put("words", options.words)
                            .put("emoji", options.emoji).put("clean", options.clean));
                    main.post(() -> {
                        // 0.05 shows some progress at once; poll only ever raises progress from
                        // here.
                        p.status = Model.ST_PROCESSING; p.jobId = id; p.progress = 0.05;
                        changed(); poll(p);
                    });
                } catch (Exception e) {
                    audio.delete();
                    main.post(() -> fail(p, Api.say(e)));
                }
            });
        });
    }

    /**
     * Clearing jobId keeps resume from starting a poll for a failed job.
     */
    private void fail(Model.Project p, String why) {
        p.status = Model.ST_FAILED; p.error = why; p.jobId = null; changed();
    }

    /** (Пере)запустить поллинг для тех, кто уже в очереди — идемпотентно, полл дедуплицируется по id. */
    void resume() {
        // Projects still processing with a job id get a polling loop, while interrupted
        // preparation or upload becomes failed.
        for (Model.Project p : projects) {
            if (p.status == Model.ST_PROCESSING && p.jobId != null) poll(p);
            // если подготовка или отправка прервалась на полпути — помечаем ошибкой, не зависаем
            else if (p.status == Model.ST_PREPARING || p.status == Model.ST_UPLOADING) {
                p.status = Model.ST_FAILED;
                p.error = "\u0627\u0631\u0633\u0627\u0644 \u0646\u06cc\u0645\u0647\u200c\u06a9\u0627\u0631\u0647 \u0645\u0627\u0646\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0633\u0627\u0632.";
            }
        }
        changed();
    }

    /** Поллить /job, пока задача не станет «done» либо «failed». */
    private void poll(Model.Project p) {
        if (p.jobId == null || !polling.add(p.id)) return;  // уже крутится параллельный цикл — дубль отсекаем
        // The job id is captured once, so the loop keeps asking about the same job even if p.jobId
        // later changes.
        final String id = p.jobId;
        polls.execute(() -> {
            try {
                for (int i = 0; i < 400; i++) {            // ~до 20 минут, дальше сдаёмся
                    // The first ten waits are 1.5 s and the rest 3 s, so 10 × 1.5 + 390 × 3 = 1185
                    // s. If all 400 tries pass, the project stays processing with its jobId, and a
                    // later resume can start a new loop.
                    Thread.sleep(i < 10 ? 1500 : 3000);
                    JSONObject j;
                    try {
                        j = Api.post("/job", new JSONObject().put("id", id));
                    } catch (Exception e) {
                        continue;   // сеть моргнула — продолжим опрос
                    }
                    String st = j.optString("status");
                    if ("done".equals(st)) {
                        List<Model.Cue> cues = new ArrayList<>();
                        JSONArray a = j.optJSONArray("cues");
                        // Cues are parsed on the polling thread, and only the finished list is
                        // handed to the main thread.
                        if (a != null) for (int k = 0; k < a.length(); k++) cues.add(Model.Cue.of(a.getJSONObject(k)));
                        main.post(() -> {
                            p.cues = cues; p.status = Model.ST_READY; p.progress = 1; p.jobId = null;
                            lastMessage = "\u0632\u06cc\u0631\u0646\u0648\u06cc\u0633\u0650 \u00ab" + p.title
                                    + "\u00bb \u0622\u0645\u0627\u062f\u0647 \u0634\u062f";
                            changed();
                        });
                        return;
                    }
                    if ("failed".equals(st)) {
                        String why = j.optString("error",
                                "\u0633\u0627\u062e\u062a\u0650 \u0632\u06cc\u0631\u0646\u0648\u06cc\u0633 \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f.");
                        main.post(() -> fail(p, why));
                        return;
                    }
                    double prog = j.optDouble("progress", 0);
                    // Progress only moves forward: a reply of 0.3 after 0.4 is ignored and
                    // triggers no save.
                    main.post(() -> { if (prog > p.progress) { p.progress = prog; changed(); } });
                }
            } catch (Exception ignored) {
                // прерван или ответ не разобрать — прекращаем опрос
            } finally {
                // Runs on every exit, including interruption and unreadable replies, so poll can
                // start a new loop for this id afterwards.
                main.post(() -> polling.remove(p.id));
            }
        });
    }

    /**
     * Quota.refresh uses bg and ui to reach the io pool and the main thread.
     */
    void bg(Runnable r) { io.execute(r); }
    void ui(Runnable r) { main.post(r); }
}
