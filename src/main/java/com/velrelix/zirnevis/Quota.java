/*
 * Keeps the account state from the last /status reply in three static JSON fields and answers
 * quota questions from it. refresh fetches on the Store io pool and replaces the fields on the
 * main thread. Until a refresh succeeds, the getters return their defaults.
 */
package com.velrelix.zirnevis;

import org.json.JSONArray;
import org.json.JSONObject;

/** Состояние аккаунта, тарифы и приглашение — последний ответ сервера на /status. */
final class Quota {
    static JSONObject status = new JSONObject();  // {paid, plan, left_sec, trial_left_sec, max_video_sec, watermark…}
    static JSONObject invite = new JSONObject();
    static JSONArray plans = new JSONArray();

    private Quota() {}

    static boolean paid() { return status.optBoolean("paid"); }

    /** Оставшийся запас секунд: по подписке либо по пробной версии. */
    static double usable() {
        // Paid accounts draw on left_sec and all others on trial_left_sec; a missing key counts as
        // 0 seconds.
        return paid() ? status.optDouble("left_sec", 0) : status.optDouble("trial_left_sec", 0);
    }

    /**
     * Without max_video_sec the limit is 60 seconds, just as the watermark below stays on until
     * the server sends false.
     */
    static double maxVideo() { return status.optDouble("max_video_sec", 60); }

    static boolean watermark() { return status.optBoolean("watermark", true); }

    /** Подтянуть актуальное; {@code done} вызывается на главном потоке после обновления. */
    static void refresh(Store store, Runnable done) {
        store.bg(() -> {
            // Any network or parse failure is swallowed, so the fields keep their old values and
            // done is never run.
            try {
                JSONObject j = Api.post("/status", null);
                store.ui(() -> {
                    // Each part is replaced only if the reply carries it, so a partial reply keeps
                    // the rest of the earlier state.
                    status = j.optJSONObject("status") != null ? j.optJSONObject("status") : status;
                    plans = j.optJSONArray("plans") != null ? j.optJSONArray("plans") : plans;
                    invite = j.optJSONObject("invite") != null ? j.optJSONObject("invite") : invite;
                    if (done != null) done.run();
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Paid accounts get the plan name and left_sec in minutes; otherwise the line shows trial
     * minutes and the video length limit.
     */
    static String line() {
        if (paid()) return "\u0627\u0634\u062a\u0631\u0627\u06a9\u0650 \u00ab" + status.optString("plan")
                + "\u00bb \u00b7 \u0628\u0627\u0642\u06cc\u200c\u0645\u0627\u0646\u062f\u0647: "
                + Model.minutes(status.optDouble("left_sec"));
        return "\u0646\u0633\u062e\u0647\u0654 \u0622\u0632\u0645\u0627\u06cc\u0634\u06cc \u00b7 \u0628\u0627\u0642\u06cc\u200c\u0645\u0627\u0646\u062f\u0647: "
                + Model.minutes(status.optDouble("trial_left_sec"))
                + " \u00b7 \u0648\u06cc\u062f\u06cc\u0648\u06cc \u062a\u0627 " + Model.minutes(maxVideo());
    }
}
