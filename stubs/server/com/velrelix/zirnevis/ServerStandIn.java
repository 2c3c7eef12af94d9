/*
 * Serves the app's JSON API from memory, with no store behind it: exchange finds or makes the
 * Account for the X-Device header, then, under the server's lock, either stores an upload or
 * passes the JSON body to route, turning a Refusal into a 400 and any other exception into a 500
 * with an error field.
 */
package com.velrelix.zirnevis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend server, which can't be had here: a small working replacement on
 * the JDK's HttpServer, started on 127.0.0.1 by the start and the tests, in the app's JVM.
 * Accounts, quotas, orders, invites, share links and jobs are real work, kept in memory. Speech
 * recognition, translation and caption writing are stand-ins computed from the input: the spoken
 * text is the audio's comment tag, a translation is the text marked with its target, a caption is
 * the first sentence. Billing answers unpaid: only a test's call to markPaid or markBazaarPaid pays.
 */
public final class ServerStandIn {
    private static final double TRIAL_SEC = 120, TRIAL_MAX_VIDEO_SEC = 60, CAPTION_SEC = 10;
    private static final int BONUS_MIN = 10;
    private static final long ORDER_TTL_MS = 30 * 60_000L;
    private static final Set<String> FILLERS = Set.of("اِ", "اوم", "امم");

    private final HttpServer http;
    private final JSONArray plans = new JSONArray();
    private final File dir = Files.createTempDirectory("zirnevis-server").toFile();
    private final Random random = new Random();
    private final Map<String, Account> accounts = new HashMap<>(), byCode = new HashMap<>();
    private final Map<String, File> uploads = new HashMap<>();
    private final Map<String, Job> jobs = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, JSONObject> shares = new HashMap<>();
    private final Set<String> bazaarPaid = new HashSet<>();

    private static final class Refusal extends Exception {
        Refusal(String why) { super(why); }
    }

    private final class Account {
        final String code = code(6).toUpperCase();
        boolean paid, bought;
        String plan = "";
        double trialLeft = TRIAL_SEC, left, maxVideo = TRIAL_MAX_VIDEO_SEC;
        long ends;
        Account invitedBy;
        int rewarded;

        double usable() { return paid ? left : trialLeft; }

        void add(double sec) {
            if (paid) left = Math.max(0, left + sec); else trialLeft = Math.max(0, trialLeft + sec);
        }

        JSONObject status() throws JSONException {
            JSONObject s = new JSONObject().put("paid", paid).put("max_video_sec", maxVideo).put("watermark", !paid);
            return paid ? s.put("plan", plan).put("left_sec", left).put("ends", ends) : s.put("trial_left_sec", trialLeft);
        }
    }

    private static final class Job {
        final Account account;
        final String spoken;
        final double duration, cost;
        final String to;
        final int words;
        final boolean clean;
        int polls;
        JSONObject result;

        /** {@code format}: ffprobe's view of the audio; its comment tag is what was said. */
        Job(Account account, JSONObject format, double cost, JSONObject in) {
            JSONObject tags = format.optJSONObject("tags");
            this.account = account; this.cost = cost;
            spoken = tags == null ? "" : tags.optString("comment").trim();
            duration = format.optDouble("duration", 0);
            to = in.optString("to"); words = Math.max(1, in.optInt("words", 4)); clean = in.optBoolean("clean");
        }
    }

    private static final class Order {
        final Account account;
        final JSONObject plan;
        final long created = System.currentTimeMillis();
        boolean paid;

        Order(Account account, JSONObject plan) { this.account = account; this.plan = plan; }
    }

    private ServerStandIn() throws IOException, JSONException {
        plans.put(plan("starter", "پایه", 30, 30, 3, 1_490_000, false))
                .put(plan("pro", "حرفه‌ای", 120, 30, 10, 3_990_000, true))
                .put(plan("studio", "استودیو", 400, 60, 30, 9_900_000, false));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/", this::exchange);
        http.start();
    }

    /** Starts a server on a free port of this machine and points the app's setting zirnevis.api at it. */
    public static ServerStandIn start() throws IOException, JSONException {
        ServerStandIn s = new ServerStandIn();
        System.setProperty("zirnevis.api", s.url());
        return s;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/api"; }

    /** Test hook: the payment gateway reports this order paid. */
    public synchronized void markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o != null && !o.paid) { o.paid = true; addPlan(o.account, o.plan); }
    }

    /** Test hook: Cafe Bazaar reports this purchase paid. */
    public synchronized void markBazaarPaid(String signedData) { bazaarPaid.add(signedData); }

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        String path = ex.getRequestURI().getPath().substring("/api".length());
        try {
            if (path.equals("/pay")) {
                // Every request to /pay gets this same fixed page, and nothing marks an order paid
                // here; only markPaid does that.
                send(ex, 200, "text/html; charset=utf-8", "<p>این سرور جایگزینِ درگاه است و پولی دریافت نمی‌کند.</p>");
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String device = String.valueOf(ex.getRequestHeaders().getFirst("X-Device"));
            synchronized (this) {
                Account a = accounts.computeIfAbsent(device, d -> {
                    Account n = new Account();
                    byCode.put(n.code, n);
                    return n;
                });
                if (path.equals("/upload")) {
                    reply = upload(body).toString();
                } else {
                    String text = new String(body, StandardCharsets.UTF_8);
                    reply = route(path, new JSONObject(text.isEmpty() ? "{}" : text), a).toString();
                }
            }
        } catch (Refusal r) {
            status = 400;
            reply = JSONObject.quote(r.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = JSONObject.quote("خطای سرور: " + e);
        }
        send(ex, status, "application/json; charset=utf-8", status == 200 ? reply : "{\"error\":" + reply + "}");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private JSONObject upload(byte[] audio) throws IOException, JSONException {
        String id = code(12);
        File f = new File(dir, id + ".m4a");
        Files.write(f.toPath(), audio);
        uploads.put(id, f);
        return new JSONObject().put("id", id);
    }

    private JSONObject route(String path, JSONObject in, Account a) throws Exception {
        switch (path) {
            case "/status":
                return new JSONObject().put("status", a.status()).put("plans", plans).put("invite", new JSONObject()
                        .put("code", a.code).put("bonus_min", BONUS_MIN).put("rewarded", a.rewarded)
                        .put("used", a.invitedBy != null));
            case "/start": {
                File audio = uploads.get(in.optString("id"));
                if (audio == null) throw new Refusal("این صدا به سرور نرسیده است.");
                JSONObject format = probe(audio);
                double duration = format.optDouble("duration", 0);
                if (duration > a.maxVideo) throw new Refusal("ویدیو از سقفِ طولِ مجاز بلندتر است.");
                // A requested translation costs 1.3 times the duration, rounded up: a 40.2 s clip
                // with a target costs ceil(52.26) = 53 s, and 41 s without one.
                double cost = Math.ceil(duration * (in.optString("to").isEmpty() ? 1.0 : 1.3));
                if (cost > a.usable()) throw new Refusal("زمانِ باقی‌مانده برای این ویدیو کافی نیست.");
                jobs.put(in.optString("id"), new Job(a, format, cost, in));
                return new JSONObject();
            }
            case "/job": {
                Job j = jobs.get(in.optString("id"));
                if (j == null) throw new Refusal("چنین کاری روی سرور نیست.");
                return poll(j);
            }
            case "/translate": {
                JSONArray cues = in.optJSONArray("cues"), lines = new JSONArray();
                double span = 0;
                for (int i = 0; cues != null && i < cues.length(); i++) {
                    JSONObject c = cues.getJSONObject(i);
                    span += c.optDouble("e") - c.optDouble("s");
                    lines.put(translate(c.optString("t"), in.optString("to")));
                }
                if (span * 0.3 > a.usable()) throw new Refusal("زمانِ باقی‌مانده برای ترجمه کافی نیست.");
                a.add(-span * 0.3);
                return new JSONObject().put("lines", lines);
            }
            case "/caption":
                if (a.usable() < CAPTION_SEC) throw new Refusal("برای کپشن دست‌کم ۱۰ ثانیه وقت لازم است.");
                a.add(-CAPTION_SEC);
                return caption(in.optString("text"));
            case "/share": {
                String code = code(8);
                shares.put(code, new JSONObject().put("title", in.optString("title"))
                        .put("cues", in.optJSONArray("cues") == null ? new JSONArray() : in.getJSONArray("cues")));
                // The link is on the reserved .example domain, which no real host serves; the
                // stored share is read back only through /share/get with its code.
                return new JSONObject().put("url", "https://zirnevis.example/z/" + code);
            }
            case "/share/get": {
                JSONObject s = shares.get(in.optString("code"));
                if (s == null) throw new Refusal("زیرنویسی با این لینک پیدا نشد.");
                return s;
            }
            case "/invite": {
                Account inviter = byCode.get(in.optString("code").toUpperCase());
                if (inviter == null) throw new Refusal("این کدِ دعوت پیدا نشد.");
                if (inviter == a) throw new Refusal("کدِ دعوتِ خودت را نمی‌توانی ثبت کنی.");
                if (a.invitedBy != null) throw new Refusal("پیش‌تر یک کدِ دعوت ثبت کرده‌ای.");
                a.invitedBy = inviter;
                return new JSONObject().put("text", "کد ثبت شد؛ با اولین خریدت هر دو "
                        + BONUS_MIN + " دقیقه هدیه می‌گیرید.");
            }
            case "/plan/buy": {
                JSONObject plan = plan(in.optString("plan"), "id");
                if (plan == null) throw new Refusal("این پلن وجود ندارد.");
                String id = code(10);
                orders.put(id, new Order(a, plan));
                return new JSONObject().put("ok", false).put("order_id", id).put("pay_url", url() + "/pay?order=" + id);
            }
            case "/plan/order": {
                Order o = orders.get(in.optString("order_id"));
                String state = o == null ? "failed" : o.paid ? "paid"
                        : System.currentTimeMillis() - o.created > ORDER_TTL_MS ? "expired" : "pending";
                JSONObject r = new JSONObject().put("order", state);
                return o != null && o.paid ? r.put("status", o.account.status()) : r;
            }
            case "/plan/bazaar": {
                String signed = in.optString("signed_data");
                // Only purchases that a test has recorded with markBazaarPaid pass, and the
                // signature the app sends is not read.
                if (!bazaarPaid.contains(signed)) throw new Refusal("کافه‌بازار این خرید را تأیید نکرد.");
                JSONObject plan = plan(new JSONObject(signed).optString("productId"), "sku");
                if (plan == null) throw new Refusal("این پلن وجود ندارد.");
                bazaarPaid.remove(signed);
                addPlan(a, plan);
                return new JSONObject().put("status", a.status());
            }
            default:
                throw new Refusal("چنین درخواستی نیست: " + path);
        }
    }

    /** A job advances on each poll: halfway on the first, finished on the next. */
    private JSONObject poll(Job j) throws Exception {
        if (j.result != null) return j.result;
        // Progress depends only on the number of polls, not on elapsed time: the first poll
        // reports 0.5, and the second finishes the job and charges its cost once, because the
        // result is cached.
        if (++j.polls == 1) return new JSONObject().put("status", "processing").put("progress", 0.5);
        if (j.spoken.isEmpty()) {
            j.result = new JSONObject().put("status", "failed").put("error", "در صدای این ویدیو گفتاری پیدا نشد.");
        } else {
            j.account.add(-j.cost);
            j.result = new JSONObject().put("status", "done").put("cues", cues(j));
        }
        return j.result;
    }

    /** Recognition stand-in: the text cut into lines of {@code words} words, timed by their length. */
    private static JSONArray cues(Job j) throws JSONException {
        List<String> kept = new ArrayList<>();
        for (String w : j.spoken.split("\\s+")) {
            if (j.clean && (FILLERS.contains(w) || !kept.isEmpty() && kept.get(kept.size() - 1).equals(w))) continue;
            kept.add(w);
        }
        List<String> lines = new ArrayList<>();
        int total = 0;
        for (int i = 0; i < kept.size(); i += j.words) {
            String line = String.join(" ", kept.subList(i, Math.min(kept.size(), i + j.words)));
            lines.add(line);
            total += line.length();
        }
        JSONArray out = new JSONArray();
        double s = 0;
        for (String line : lines) {
            double e = s + j.duration * line.length() / total;
            JSONObject cue = new JSONObject().put("s", s).put("e", e).put("t", line);
            out.put(j.to.isEmpty() ? cue : cue.put("tr", translate(line, j.to)));
            s = e;
        }
        return out;
    }

    private static String translate(String text, String to) { return "[" + to + "] " + text; }

    /** Caption stand-in: the first sentence (12 words at most); tags from its longest words. */
    private static JSONObject caption(String text) throws JSONException {
        String[] first = text.split("[.!?؟\n]")[0].trim().split("\\s+");
        List<String> words = new ArrayList<>(List.of(first).subList(0, Math.min(12, first.length)));
        List<String> distinct = new ArrayList<>(new LinkedHashSet<>(words));
        distinct.removeIf(w -> w.replaceAll("\\p{P}", "").isEmpty());
        distinct.sort((x, y) -> y.length() - x.length());
        JSONArray tags = new JSONArray();
        for (String w : distinct.subList(0, Math.min(5, distinct.size()))) tags.put("#" + w.replaceAll("\\p{P}", ""));
        return new JSONObject().put("caption", String.join(" ", words)).put("hashtags", tags);
    }

    private void addPlan(Account a, JSONObject plan) {
        a.paid = true;
        a.plan = plan.optString("title");
        a.left += plan.optInt("minutes") * 60;
        a.maxVideo = plan.optInt("max_video_min") * 60;
        a.ends = Math.max(a.ends, System.currentTimeMillis() / 1000) + plan.optInt("days") * 86_400L;
        if (!a.bought && a.invitedBy != null) {
            a.add(BONUS_MIN * 60);
            a.invitedBy.add(BONUS_MIN * 60);
            a.invitedBy.rewarded++;
        }
        a.bought = true;
    }

    private static JSONObject plan(String id, String title, int minutes, int days, int maxVideoMin, long priceRial,
                                   boolean popular) throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("minutes", minutes).put("days", days)
                .put("max_video_min", maxVideoMin).put("price_rial", priceRial).put("sku", "zirnevis_" + id)
                .put("popular", popular);
    }

    private JSONObject plan(String value, String key) {
        for (int i = 0; i < plans.length(); i++)
            if (plans.optJSONObject(i).optString(key).equals(value)) return plans.optJSONObject(i);
        return null;
    }

    /** ffprobe's view of a file's container: duration and tags. */
    private static JSONObject probe(File f) throws IOException, InterruptedException, JSONException {
        // The server runs the ffprobe tool from the PATH; if it is not installed, start throws
        // IOException, which exchange reports as a 500.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:format_tags=comment",
                "-of", "json", f.getPath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        JSONObject format = new JSONObject(out.isBlank() ? "{}" : out).optJSONObject("format");
        return format == null ? new JSONObject() : format;
    }

    private String code(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }
}
