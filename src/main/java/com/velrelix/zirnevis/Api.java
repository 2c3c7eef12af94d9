/*
 * Sends each request to the app's server as a POST and turns the reply into a JSONObject. init
 * must run first: it picks the base URL, loads or creates the device id and sets BAZAAR. post and
 * upload both hand their body to send, which adds the X-Device header, streams the body, and
 * throws Refused for any reply that is not 2xx. say turns any thrown exception into the message
 * shown to the user.
 */
package com.velrelix.zirnevis;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/** Клиент сервера приложения: JSON по HTTP, с id устройства в каждом запросе. */
final class Api {
    /** Установлено из Кафе Базара: покупки идут через Bazaar, иначе через веб-шлюз. */
    static boolean BAZAAR;
    /**
     * Used when the zirnevis.api system property is unset; each request path is appended to
     * whichever base is chosen.
     */
    private static final String DEFAULT_BASE = "https://zirnevis.example/api";
    private static String base = DEFAULT_BASE;
    /**
     * Empty until init runs, so a request made before then carries an empty X-Device header.
     */
    private static String device = "";

    private Api() {}

    /** Ответ сервера не 2xx; сообщение — его текст {@code error} либо HTTP-статус. */
    static final class Refused extends Exception {
        Refused(String why) { super(why); }
    }

    static void init(Context ctx) {
        // The setting zirnevis.api points the app at another server, e.g. one on this machine.
        base = System.getProperty("zirnevis.api", DEFAULT_BASE);
        // The id is kept in the private "api" preferences so it survives restarts. Only a launch
        // that finds none writes a fresh random UUID, and apply() saves it in the background.
        SharedPreferences prefs = ctx.getSharedPreferences("api", Context.MODE_PRIVATE);
        device = prefs.getString("device", null);
        if (device == null) {
            device = UUID.randomUUID().toString();
            prefs.edit().putString("device", device).apply();
        }
        // The installer name can be null, and equals then gives false, so BAZAAR stays false.
        BAZAAR = Bazaar.PACKAGE.equals(
                ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()));
    }

    static String device() { return device; }

    static JSONObject post(String path, JSONObject body) throws Exception {
        // A null body is sent as {}.
        byte[] json = (body == null ? new JSONObject() : body).toString().getBytes(StandardCharsets.UTF_8);
        return send(path, "application/json", new ByteArrayInputStream(json));
    }

    static JSONObject upload(File audio, String title) throws Exception {
        // The title travels URL-encoded in the query. The file is streamed as raw bytes, and send
        // closes it once it is written.
        return send("/upload?title=" + URLEncoder.encode(title, "UTF-8"), "application/octet-stream",
                new FileInputStream(audio));
    }

    private static JSONObject send(String path, String type, InputStream body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(60_000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.setRequestProperty("X-Device", device);
            // Both streams are closed here, the body included, even when copying throws.
            try (InputStream in = body; OutputStream out = c.getOutputStream()) { Media.copy(in, out); }
            int code = c.getResponseCode();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // Error replies come on the error stream, which may be null, hence the check below.
            // 3xx codes are read from the normal stream and are then refused because they are not
            // 2xx.
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                if (in != null) Media.copy(in, reply);
            }
            String text = reply.toString("UTF-8");
            // An empty 2xx reply, such as a 204, yields an empty object rather than a parse error.
            if (code / 100 == 2) return new JSONObject(text.isEmpty() ? "{}" : text);
            String error = "";
            // If the body is not JSON or has no error field, the message falls back to the status;
            // for example, a 404 with a plain-text body becomes "HTTP 404".
            try { error = new JSONObject(text).optString("error"); } catch (Exception ignored) {}
            throw new Refused(error.isEmpty() ? "HTTP " + code : error);
        } finally {
            c.disconnect();
        }
    }

    /** Текст для пользователя: ошибка сервера, либо «сервер недоступен». */
    static String say(Exception e) {
        // Any other exception, such as a timeout or a JSON parse failure on a 2xx body, gets the
        // fixed no-connection text.
        return e instanceof Refused ? e.getMessage() : "سرور در دسترس نیست؛ اینترنت را بررسی کن و دوباره امتحان کن.";
    }
}
