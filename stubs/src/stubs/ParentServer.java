/*
 * Runs an in-process HTTP server on loopback. handle reads each request body, sleeps delayMs
 * outside the lock, then calls route while holding the instance lock, so request handling and the
 * synchronized parent-action methods never interleave. route matches on the string "METHOD path".
 * Audio files and pairing calls need no token, and every other call first resolves its device from
 * the Bearer token through auth. A Status becomes its own code, a JSONException becomes 400 and an
 * IllegalArgumentException becomes 404, each sent as error JSON. A byte[] result is sent as
 * octet-stream, and anything else is sent as JSON.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small working stand-in for the parent server, which cannot be had here. It serves the calls
 * the app makes (pairing, sync, diagnostics, app version and APK, question banks, voice clips) and
 * the few parent actions a tester needs, with in-memory state and data files under stubs/data/.
 * It answers unpaid: trial.active is always false. Loopback only (127.0.0.1).
 *
 *   ParentServer s = ParentServer.start(0);  // 0 = any free port
 *   s.url();                                 // "http://127.0.0.1:PORT" for Prefs.server
 */
public final class ParentServer {
    static final int FREE_ROUNDS = 10;
    static final long CODE_LIFE_MS = 10 * 60_000L;
    static final File DATA = new File("stubs/data"); // relative to the project root (Maven's working dir)

    /** A pairing code the app asked for; deviceId is set once the parent confirmed it. */
    private static final class Pairing {
        String secret; long at; String deviceId;
    }

    private static final class Device {
        String id, token, installId = "";
        JSONObject config = new JSONObject(), pushed;
        long configVersion = 1;
        boolean locked;
        JSONArray answers = new JSONArray(), events = new JSONArray(), diag = new JSONArray();
    }

    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, Pairing> pairings = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    /** Rounds used, by the app's installId: pairing the same install again gives no more free rounds. */
    private final Map<String, Integer> rounds = new HashMap<>();
    /** A tester's knob: each answer waits this long, as a slow server's would. */
    public volatile long delayMs;
    private HttpServer http;
    private long bankVersion = 1;
    private long apkCode;
    private String apkName = "";
    private byte[] apk;

    public static ParentServer start(int port) throws IOException {
        ParentServer s = new ParentServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    // ---- parent actions ----

    /** Binds the waiting pairing code to a new device and returns that device. */
    public synchronized JSONObject confirm(String code) throws JSONException {
        Pairing p = pairings.get(code);
        if (p == null || p.deviceId != null || expired(p)) throw new IllegalArgumentException("no waiting code " + code);
        p.deviceId = make().id;
        return device(p.deviceId);
    }

    /** A freshly made device's QR payload. */
    public synchronized JSONObject newDevice() throws JSONException {
        Device d = make();
        return new JSONObject().put("s", url()).put("i", d.id).put("t", d.token);
    }

    public synchronized void setConfig(String deviceId, JSONObject cfg) throws JSONException {
        Device d = known(deviceId);
        d.config = copy(cfg);
        d.configVersion++;
    }

    public synchronized void setLock(String deviceId, boolean locked) { known(deviceId).locked = locked; }

    /** What the device sent, and what it holds here. */
    public synchronized JSONObject device(String deviceId) throws JSONException {
        Device d = known(deviceId);
        return new JSONObject().put("id", d.id).put("installId", d.installId)
            .put("answers", new JSONArray(d.answers.toString())).put("events", new JSONArray(d.events.toString()))
            .put("diag", new JSONArray(d.diag.toString())).put("pushedConfig", d.pushed == null ? JSONObject.NULL : copy(d.pushed))
            .put("rounds", rounds.getOrDefault(d.installId, 0)).put("config", copy(d.config)).put("configVersion", d.configVersion)
            .put("locked", d.locked);
    }

    public synchronized void setApk(long versionCode, String versionName, byte[] apk) {
        apkCode = versionCode;
        apkName = versionName;
        this.apk = apk.clone();
    }

    public synchronized void publishBank() { bankVersion++; }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            try { Thread.sleep(delayMs); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            Object out;
            synchronized (this) {
                try {
                    out = route(ex, ex.getRequestMethod() + " " + path, in);
                } catch (Status s) {
                    out = s;
                } catch (IllegalArgumentException | JSONException e) {
                    out = new Status(e instanceof JSONException ? 400 : 404, String.valueOf(e.getMessage()));
                }
            }
            if (out instanceof Status s) send(ex, s.code, "{\"error\":" + JSONObject.quote(s.getMessage()) + "}");
            else if (out instanceof byte[] b) send(ex, 200, b, "application/octet-stream");
            else send(ex, 200, out);
        }
    }

    private Object route(HttpExchange ex, String call, byte[] in) throws IOException, JSONException {
        String path = call.substring(call.indexOf(' ') + 1);
        if (call.startsWith("GET /audio/")) return file(new File(DATA, "audio"), path.substring(7));
        if (call.startsWith("POST /api/pair/")) return pair(call, body(in));
        Device d = auth(ex);
        if (call.startsWith("GET /api/bank/")) return file(new File(DATA, "bank"), path.substring(10));
        if (apk != null && call.equals("GET " + apkPath())) return apk;
        switch (call) {
            case "POST /api/device/sync": return sync(d, body(in));
            case "POST /api/device/diag": {
                JSONObject b = body(in);
                d.diag.put(new JSONObject().put("reason", b.optString("reason")).put("diag", b.optJSONObject("diag"))
                    .put("at", System.currentTimeMillis()));
                return new JSONObject().put("ok", true);
            }
            case "GET /api/app/version":
                if (apk == null) return new JSONObject();
                return new JSONObject().put("child", new JSONObject().put("versionCode", apkCode)
                    .put("versionName", apkName).put("path", apkPath()));
            default: throw new Status(404, "no such call");
        }
    }

    private JSONObject pair(String call, JSONObject b) throws JSONException {
        if (call.equals("POST /api/pair/start")) {
            String code;
            do code = String.format("%06d", rnd.nextInt(1_000_000)); while (pairings.containsKey(code));
            Pairing p = new Pairing();
            p.secret = hex(16);
            p.at = System.currentTimeMillis();
            pairings.put(code, p);
            return new JSONObject().put("code", code).put("secret", p.secret);
        }
        if (!call.equals("POST /api/pair/status")) throw new Status(404, "no such call");
        Pairing p = pairings.get(b.optString("code"));
        if (p == null || !p.secret.equals(b.optString("secret"))) throw new Status(404, "unknown code");
        if (p.deviceId != null) {
            Device d = devices.get(p.deviceId);
            return new JSONObject().put("state", "bound").put("deviceId", d.id).put("deviceToken", d.token)
                .put("config", copy(d.config)).put("configVersion", d.configVersion);
        }
        return new JSONObject().put("state", expired(p) ? "expired" : "waiting");
    }

    private JSONObject sync(Device d, JSONObject b) throws JSONException {
        d.installId = b.optString("installId", d.installId);
        append(d.answers, b.optJSONArray("answers"));
        append(d.events, b.optJSONArray("events"));
        int used = rounds.merge(d.installId, Math.max(0, b.optInt("rounds")), Integer::sum);
        JSONObject pushed = b.optJSONObject("config");
        if (pushed != null) { // the device's own change is the newest config
            d.pushed = copy(pushed);
            JSONObject cfg = copy(pushed);
            for (String k : new String[] {"pinSalt", "pinHash"}) if (b.has(k)) cfg.put(k, b.get(k));
            d.config = cfg;
            d.configVersion++;
        }
        JSONObject out = new JSONObject()
            .put("trial", new JSONObject().put("active", false).put("left", Math.max(0, FREE_ROUNDS - used)))
            .put("locked", d.locked).put("configVersion", d.configVersion);
        if (d.configVersion > b.optLong("configVersion")) out.put("config", copy(d.config));
        if (bankVersion > b.optLong("bankVersion")) {
            String[] names = new File(DATA, "bank").list();
            if (names == null) names = new String[0];
            Arrays.sort(names);
            out.put("bank", new JSONObject().put("version", bankVersion).put("files", new JSONArray(Arrays.asList(names))));
        }
        return out;
    }

    // ---- helpers ----

    /** A non-2xx answer. */
    private static final class Status extends RuntimeException {
        final int code;
        Status(int code, String msg) { super(msg); this.code = code; }
    }

    private Device make() {
        Device d = new Device();
        d.id = "d" + hex(6);
        d.token = hex(24);
        devices.put(d.id, d);
        return d;
    }

    private Device known(String id) {
        Device d = devices.get(id);
        if (d == null) throw new IllegalArgumentException("unknown device " + id);
        return d;
    }

    private Device auth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h != null && h.startsWith("Bearer ")) {
            String t = h.substring(7);
            for (Device d : devices.values()) if (!t.isEmpty() && d.token.equals(t)) return d;
        }
        throw new Status(401, "unauthorized");
    }

    private boolean expired(Pairing p) { return System.currentTimeMillis() - p.at > CODE_LIFE_MS; }

    private String apkPath() { return "/api/app/child-" + apkCode + ".apk"; }

    private static byte[] file(File dir, String name) throws IOException {
        File f = new File(dir, name);
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*") || !f.isFile()) throw new Status(404, "no file " + name);
        return Files.readAllBytes(f.toPath());
    }

    private static JSONObject body(byte[] in) throws JSONException {
        String s = new String(in, StandardCharsets.UTF_8);
        return s.isBlank() ? new JSONObject() : new JSONObject(s);
    }

    private static void append(JSONArray to, JSONArray from) {
        if (from != null) for (int i = 0; i < from.length(); i++) to.put(from.opt(i));
    }

    private static JSONObject copy(JSONObject o) throws JSONException { return new JSONObject(o.toString()); }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        send(ex, code, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int code, byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
