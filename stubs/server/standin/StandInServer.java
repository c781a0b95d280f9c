// A stand-in of the cloud service that commands the cameras, for tests and local runs: a small
// HTTP server on loopback that keeps its state in memory. It is not the service; it answers the
// REST paths the app calls, from what it has stored, and the firmware manifest (XML) the app's
// update check reads at getFirmwareManifestUrl().
// It also relays: a camera's live stream to the app through a relay session (create_session answers
// the stream address on the relay, rtsp://127.0.0.1:RELAYPORT/SESSIONKEY), and the app's talkback
// sound to the camera through a talkback session (create_talkback_session, then
// /devices/start_talk_back answers the relay's address, where the app sends "TALK KEY STREAMID"
// and the sound; /devices/stop_talk_back ends it). The relay reaches the camera's stream on its
// port 6667 and its speaker on its port 51108.
//
// Start: mvn -q test-compile exec:java@server -Dport=8080 [-Dcameras="REGID,NAME,MAC,PORT ..."]
// Tests: StandInServer s = new StandInServer(0).start(); s.getBaseUrl(); ... s.stop();
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * One home: every account sees the same cameras, added with {@link #addCamera}. Paths are taken
 * with or without their ".json" ending, and v1 and v2 alike. Every answer is the envelope
 * {status, message, data} on one line, with the HTTP status equal to "status". Every call taken is
 * kept in order ({@link #calls}), so a test can see what the app asked. Event pictures are served
 * as PNG under /images/ (see {@link #imageUrl}).
 */
public class StandInServer {

    /** A camera of the home, as the service stores it. Public fields: a test may change them. */
    public static class Camera {
        public int id;
        /** A camera always reports a firmware version: the stand-in camera's own unless one is given. */
        public String registrationId, name, mac, model, firmwareVersion = "01.19.30", mode = "relay";
        public String hostSsid, hostRouter, timeZone, createdAt, updatedAt;
        public String localIp = "127.0.0.1";
        public int localPort;
        public boolean available;
        /** Offline (GPRS) commands left this month, and when they renew; null: no allowance shown. */
        public String pings, resetDate;
        /** Where the service reaches the camera, when that is not its localIp (a camera away from the phone). */
        public String address;
        /** Relay sessions created for it so far (viewing and keeping a view alive). */
        public int sessions;
    }

    /** A talkback session: its camera, and whether the relay is taking its sound. */
    static class Talk {
        Camera camera;
        String sessionKey;
        boolean started;
    }

    static class Account {
        int id;
        String name, email, password, authToken, uploadToken, uploadTokenExpiry;
    }

    static class Event {
        int id;
        int alert;
        String registrationId, value, eventCode, image, timeStamp;
    }

    static class App {
        int id, userId;
        String name, deviceCode, softwareVersion, notificationType, pushId, appUniqueId, createdAt, updatedAt;
    }

    /** An answer: HTTP status, message and data. */
    static class Reply {
        final int status;
        final String message;
        final Object data;
        /** The relay's calls answer their fields beside status and message, not in data. */
        boolean flat;

        Reply(int status, String message, Object data) {
            this.status = status;
            this.message = message;
            this.data = data;
        }
    }

    static class Request {
        String method, path;
        Map<String, String> query = new HashMap<>();
        JsonObject body = new JsonObject();
        Account account;

        String param(String key) {
            if (query.containsKey(key)) return query.get(key);
            JsonElement e = body.get(key);
            if (e == null || e.isJsonNull()) return null;
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Camera> cameras = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final Map<Integer, App> apps = new LinkedHashMap<>();
    private final List<String> calls = java.util.Collections.synchronizedList(new ArrayList<>());
    private String paidPlan;
    private String firmwareRelease = "01.19.30";
    private int nextId = 1;
    private final ServerSocket relay;
    private final Map<String, Camera> viewSessions = new HashMap<>();
    private final Map<String, Talk> talks = new HashMap<>();

    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.createContext("/images/", this::image);
        http.setExecutor(executor);
        relay = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    }

    public StandInServer start() {
        http.start();
        executor.execute(() -> {
            while (!relay.isClosed()) {
                try {
                    Socket app = relay.accept();
                    executor.execute(() -> relay(app));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return this;
    }

    public void stop() {
        http.stop(0);
        try {
            relay.close();
        } catch (IOException e) {
            // closing anyway
        }
        executor.shutdownNow();
    }

    /** Whether the relay is taking talkback sound for the camera now. */
    public synchronized boolean isTalking(String registrationId) {
        for (Talk t : talks.values())
            if (t.started && t.camera.registrationId.equals(registrationId)) return true;
        return false;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Adds a camera of the home (model e.g. "0003" for a pet camera); its commands go to 127.0.0.1:localPort. */
    public synchronized Camera addCamera(String registrationId, String name, String mac, String model,
                                         int localPort, boolean available) {
        Camera c = new Camera();
        c.id = nextId++;
        c.registrationId = registrationId;
        c.name = name;
        c.mac = mac;
        c.model = model;
        c.localPort = localPort;
        c.available = available;
        c.createdAt = c.updatedAt = now();
        cameras.put(registrationId, c);
        return c;
    }

    /** Records an event of a camera, as the camera would report it; returns the event id. */
    public synchronized int addEvent(String registrationId, int alert, String value, String eventCode, String image) {
        Event e = new Event();
        e.id = nextId++;
        e.registrationId = registrationId;
        e.alert = alert;
        e.value = value;
        e.eventCode = eventCode;
        e.image = image;
        e.timeStamp = now();
        events.add(e);
        return e.id;
    }

    /** The firmware version the manifest offers. */
    public synchronized void setFirmwareRelease(String versionName) {
        firmwareRelease = versionName;
    }

    public String getFirmwareManifestUrl() {
        return getBaseUrl() + FIRMWARE_MANIFEST;
    }

    /** The calls taken so far, in order, as "METHOD /path" (without ".json"). */
    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** Where this server serves the picture called name, e.g. the image of an event. */
    public String imageUrl(String name) {
        return getBaseUrl() + "/images/" + name;
    }

    /** Makes the home "paid" with this plan, or unpaid again with null. */
    public synchronized void setPaidPlan(String planId) {
        paidPlan = planId;
    }

    /** Arguments: a port, then cameras as REGID,NAME,MAC,PORT[,AVAILABLE[,FIRMWARE]]. */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]));
        for (String spec : Arrays.copyOfRange(args, 1, args.length)) {
            String[] f = spec.split(",");
            Camera c = server.addCamera(f[0], f[1], f[2], f[0].substring(2, 6), Integer.parseInt(f[3]),
                    f.length < 5 || Boolean.parseBoolean(f[4]));
            if (f.length > 5) c.firmwareVersion = f[5];
        }
        server.start();
        System.out.println("Stand-in cloud service at " + server.getBaseUrl() + " with " + server.cameras.size() + " camera(s)");
    }

    // ---------------------------------------------------------------- HTTP

    private static final String FIRMWARE_MANIFEST = "/firmware/manifest.xml";

    private void exchange(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().equals(FIRMWARE_MANIFEST)) {
            String release;
            synchronized (this) {
                release = firmwareRelease;
            }
            byte[] xml = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<firmware><versionName>" + release
                    + "</versionName><versionCode>" + release.replaceAll("\\D", "") + "</versionCode></firmware>\n")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : xml.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (!ex.getRequestMethod().equals("HEAD")) out.write(xml);
            }
            return;
        }
        Reply reply;
        try {
            Request req = new Request();
            req.method = ex.getRequestMethod();
            req.path = ex.getRequestURI().getPath().replaceFirst("\\.json$", "").replaceFirst("/$", "");
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    req.query.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) req.body = JsonParser.parseString(text).getAsJsonObject();
            calls.add(req.method + " " + req.path);
            reply = route(req);
        } catch (RuntimeException e) {
            reply = new Reply(500, "Internal error: " + e, null);
        }
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("status", reply.status);
        envelope.put("message", reply.message);
        if (reply.flat && reply.data instanceof Map) envelope.putAll((Map<String, Object>) reply.data);
        else envelope.put("data", reply.data);
        byte[] bytes = gson.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** GET /images/NAME: a 320x240 PNG drawn for NAME, in a colour of its own with a lighter frame. */
    private void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/images/".length());
        BufferedImage picture = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        Color colour = new Color(name.hashCode() & 0xFFFFFF);
        g.setColor(colour.brighter());
        g.fillRect(0, 0, 320, 240);
        g.setColor(colour);
        g.fillRect(16, 16, 288, 208);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static final Pattern USER_RESET = Pattern.compile("/v1/users/(\\d+)/reset_password");
    private static final Pattern APP = Pattern.compile("/v1/apps/(\\d+)/register_notifications");
    private static final Pattern DEVICE = Pattern.compile("/v[12]/devices/([^/]+)(/[a-z_]+)?");

    private Reply route(Request r) {
        String m = r.method, p = r.path;
        // calls relayed to a camera must not hold the lock while the camera answers
        Matcher d = DEVICE.matcher(p);
        if (d.matches() && "/send_command".equals(d.group(2)) && m.equals("POST")) return sendCommand(r, d.group(1));
        if (p.equals("/v1/devices/command") && m.equals("POST")) return gprsCommand(r);
        synchronized (this) {
            // calls open to anyone
            if (p.matches("/devices/(start|stop)_talk_back") && m.equals("POST")) return talkBack(r, p.contains("start"));
            if (p.equals("/v1/users/register") && m.equals("POST")) return register(r);
            if (p.equals("/v1/users/create_token") && m.equals("POST")) return login(r, "access_token");
            if (p.equals("/v1/users/authentication_token") && m.equals("POST")) return login(r, "authentication_token");
            if (p.equals("/v1/users/forgot_password") && m.equals("POST")) return forgotPassword(r);
            Matcher u = USER_RESET.matcher(p);
            if (u.matches() && m.equals("POST")) return resetPassword(Integer.parseInt(u.group(1)));

            String key = r.param("api_key");
            r.account = key == null ? null : tokens.get(key);
            if (r.account == null) return error(401, "Unauthorized: missing or unknown api_key");

            if (p.equals("/v1/users/me") && m.equals("GET")) return ok(null, user(r.account));
            if (p.equals("/v1/users/me") && m.equals("PUT")) return updateUser(r);
            if (p.equals("/v1/users/me/change_password") && m.equals("PUT")) return changePassword(r);
            if (p.equals("/v1/users/remove_token") && m.equals("DELETE")) {
                tokens.remove(key);
                if (key.equals(r.account.authToken)) r.account.authToken = null;
                return ok("Logged out", null);
            }
            if (p.equals("/v1/users/upload_token") && m.equals("POST")) return uploadToken(r.account, false);
            if (p.equals("/v1/users/reset_upload_token") && m.equals("PUT")) return uploadToken(r.account, true);
            if (p.equals("/v1/users/subscriptions") && m.equals("GET")) {
                List<Object> plans = new ArrayList<>();
                if (paidPlan != null) plans.add(obj("plan_id", paidPlan, "devices", cameras.keySet()));
                return ok(null, obj("plans", plans));
            }

            if (p.equals("/v1/apps/register") && m.equals("POST")) return registerApp(r);
            Matcher a = APP.matcher(p);
            if (a.matches() && m.equals("POST")) return registerNotifications(r, Integer.parseInt(a.group(1)));

            if (p.equals("/v1/devices/own") && m.equals("GET")) {
                List<Object> list = new ArrayList<>();
                for (Camera c : cameras.values()) list.add(device(c));
                return ok(null, list);
            }
            if (p.matches("/v[12]/devices/events") && m.equals("GET")) return listEvents(r, null);
            if (p.equals("/v1/devices/subscriptions") && m.equals("GET")) {
                List<Object> list = new ArrayList<>();
                if (paidPlan != null)
                    for (Camera c : cameras.values()) list.add(obj("registration_id", c.registrationId, "plan_id", paidPlan));
                return ok(null, obj("devices", list));
            }
            if (p.equals("/v1/devices/subscriptions/apply") && m.equals("POST")) {
                if (paidPlan == null || !paidPlan.equals(r.param("plan_id")))
                    return error(422, "No paid plan " + r.param("plan_id") + " on this account");
                return ok("Plan " + paidPlan + " applied", null);
            }
            if (d.matches()) {
                Camera c = cameras.get(d.group(1));
                if (c == null) return error(404, "Device " + d.group(1) + " not found");
                return deviceCall(r, c, d.group(2) == null ? "" : d.group(2));
            }
            return error(404, "No such call: " + m + " " + r.path);
        }
    }

    // ---------------------------------------------------------------- accounts

    private Reply register(Request r) {
        String name = r.param("name"), email = r.param("email"), password = r.param("password");
        if (name == null || email == null || password == null || password.isEmpty())
            return error(422, "Name, email and password are required");
        if (!password.equals(r.param("password_confirmation")))
            return error(422, "Password confirmation does not match");
        if (findAccount(name) != null || findAccount(email) != null)
            return error(422, "Name or email has already been taken");
        Account acc = new Account();
        acc.id = nextId++;
        acc.name = name;
        acc.email = email;
        acc.password = password;
        acc.authToken = newToken(acc);
        accounts.put(acc.id, acc);
        return ok("Registered", user(acc));
    }

    private Reply login(Request r, String tokenKey) {
        Account acc = findAccount(r.param("login"));
        if (acc == null || !acc.password.equals(r.param("password")))
            return error(401, "Invalid login or password");
        if (tokenKey.equals("access_token")) return ok(null, obj("access_token", newToken(acc)));
        if (acc.authToken == null) acc.authToken = newToken(acc);
        return ok(null, obj("authentication_token", acc.authToken));
    }

    private Reply forgotPassword(Request r) {
        Account acc = findAccount(r.param("login"));
        if (acc == null) return error(404, "User not found");
        return ok("Password reset instructions sent to " + acc.email, null);
    }

    private Reply resetPassword(int id) {
        Account acc = accounts.get(id);
        if (acc == null) return error(404, "User not found");
        return ok("Password reset instructions sent to " + acc.email, null);
    }

    private Reply updateUser(Request r) {
        String email = r.param("email");
        if (email != null) {
            Account other = findAccount(email);
            if (other != null && other != r.account) return error(422, "Email has already been taken");
            r.account.email = email;
        }
        return ok("Updated", user(r.account));
    }

    private Reply changePassword(Request r) {
        String password = r.param("password");
        if (!r.account.password.equals(r.param("current_password")))
            return error(401, "Current password is wrong");
        if (password == null || password.isEmpty() || !password.equals(r.param("password_confirmation")))
            return error(422, "Password confirmation does not match");
        r.account.password = password;
        return ok("Password changed", user(r.account));
    }

    private Reply uploadToken(Account acc, boolean reset) {
        if (reset || acc.uploadToken == null) {
            acc.uploadToken = UUID.randomUUID().toString().replace("-", "");
            acc.uploadTokenExpiry = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
        }
        return ok(null, obj("upload_token", acc.uploadToken, "expire_at", acc.uploadTokenExpiry));
    }

    private Account findAccount(String login) {
        for (Account a : accounts.values())
            if (a.email.equalsIgnoreCase(String.valueOf(login)) || a.name.equals(login)) return a;
        return null;
    }

    private String newToken(Account acc) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, acc);
        return token;
    }

    private static Map<String, Object> user(Account a) {
        return obj("id", a.id, "name", a.name, "email", a.email, "authentication_token", a.authToken, "role", "user");
    }

    // ---------------------------------------------------------------- apps

    private Reply registerApp(Request r) {
        String deviceCode = r.param("device_code");
        App app = null;
        for (App x : apps.values())
            if (x.userId == r.account.id && x.deviceCode != null && x.deviceCode.equals(deviceCode)) app = x;
        if (app == null) {
            app = new App();
            app.id = nextId++;
            app.userId = r.account.id;
            app.deviceCode = deviceCode;
            app.createdAt = now();
            apps.put(app.id, app);
        }
        app.name = r.param("name");
        app.softwareVersion = r.param("software_version");
        app.updatedAt = now();
        return ok(null, app(app));
    }

    private Reply registerNotifications(Request r, int id) {
        App app = apps.get(id);
        if (app == null || app.userId != r.account.id) return error(404, "App " + id + " not found");
        app.notificationType = r.param("notification_type");
        app.pushId = r.param("registration_id");
        app.appUniqueId = r.param("app_unique_id");
        app.updatedAt = now();
        return ok(null, app(app));
    }

    private static Map<String, Object> app(App a) {
        return obj("id", a.id, "name", a.name, "device_code", a.deviceCode, "software_version", a.softwareVersion,
                "notification_type", a.notificationType, "registration_id", a.pushId, "app_unique_id", a.appUniqueId,
                "user_id", a.userId, "created_at", a.createdAt, "updated_at", a.updatedAt);
    }

    // ---------------------------------------------------------------- cameras

    private Reply deviceCall(Request r, Camera c, String call) {
        String m = r.method;
        if (call.isEmpty() && m.equals("GET")) return ok(null, device(c));
        if (call.isEmpty() && m.equals("DELETE")) {
            cameras.remove(c.registrationId);
            events.removeIf(e -> e.registrationId.equals(c.registrationId));
            return ok("Device " + c.registrationId + " deleted", null);
        }
        if (call.equals("/basic") && m.equals("PUT")) {
            if (r.param("name") != null) c.name = r.param("name");
            if (r.param("mode") != null) c.mode = r.param("mode");
            if (r.param("firmware_version") != null) c.firmwareVersion = r.param("firmware_version");
            if (r.param("time_zone") != null) c.timeZone = r.param("time_zone");
            if (r.param("host_ssid") != null) c.hostSsid = r.param("host_ssid");
            if (r.param("host_router") != null) c.hostRouter = r.param("host_router");
            c.updatedAt = now();
            return ok("Updated", device(c));
        }
        if (call.equals("/events") && m.equals("GET")) return listEvents(r, c);
        if (call.equals("/events") && m.equals("DELETE")) {
            String ids = r.param("event_ids");
            List<String> wanted = ids == null ? null : Arrays.asList(ids.split(","));
            int before = events.size();
            events.removeIf(e -> e.registrationId.equals(c.registrationId)
                    && (wanted == null || wanted.contains(String.valueOf(e.id))));
            return ok((before - events.size()) + " event(s) deleted", null);
        }
        if (call.equals("/create_session") && m.equals("POST")) {
            if (!c.available) return error(503, "Device " + c.registrationId + " is offline");
            String key = UUID.randomUUID().toString().replace("-", "");
            viewSessions.put(key, c);
            c.sessions++;
            int port = relay.getLocalPort();
            return ok(null, obj("device_id", c.id, "registration_id", c.registrationId,
                    "session_key", key, "channel_id", UUID.randomUUID().toString().replace("-", ""),
                    "client_type", r.param("client_type"), "model", c.model, "mode", c.mode,
                    "ip_addresss", "127.0.0.1", "port", port, "url", "rtsp://127.0.0.1:" + port + "/" + key));
        }
        if (call.equals("/create_talkback_session") && m.equals("POST")) {
            if (!c.available) return error(503, "Device " + c.registrationId + " is offline");
            Talk talk = new Talk();
            talk.camera = c;
            talk.sessionKey = UUID.randomUUID().toString().replace("-", "");
            String streamId = UUID.randomUUID().toString().replace("-", "");
            talks.put(streamId, talk);
            return ok(null, obj("registration_id", c.registrationId, "session_key", talk.sessionKey, "stream_id", streamId));
        }
        if (call.equals("/free_trial") && m.equals("GET")) {
            // a camera on a paid plan is past free trials
            if (paidPlan != null) return error(422, "Device " + c.registrationId + " is on plan " + paidPlan);
            return ok("No free trial", null);
        }
        if (call.equals("/free_trial") && m.equals("POST"))
            return error(422, "A free trial is not available for device " + c.registrationId);
        return error(404, "No such call: " + m + " " + r.path);
    }

    private Reply listEvents(Request r, Camera only) {
        List<Event> list = new ArrayList<>();
        String alerts = r.param("alerts"), code = r.param("event_code");
        for (Event e : events) {
            if (only != null && !e.registrationId.equals(only.registrationId)) continue;
            if (alerts != null && !Arrays.asList(alerts.split(",")).contains(String.valueOf(e.alert))) continue;
            if (code != null && !code.equals(e.eventCode)) continue;
            list.add(e);
        }
        list.sort(Comparator.comparing((Event e) -> e.timeStamp).thenComparingInt(e -> e.id).reversed());
        int page = Math.max(1, parseInt(r.param("page"), 1));
        int size = Math.max(1, parseInt(r.param("size"), 10));
        List<Object> pageList = new ArrayList<>();
        for (Event e : list.subList(Math.min(list.size(), (page - 1) * size), Math.min(list.size(), page * size))) {
            List<Object> data = new ArrayList<>();
            if (e.image != null) data.add(obj("image", e.image));
            pageList.add(obj("id", e.id, "alert", e.alert, "value", e.value, "time_stamp", e.timeStamp,
                    "event_code", e.eventCode, "device_registration_id", e.registrationId, "data", data));
        }
        return ok(null, obj("total_events", list.size(), "total_pages", (list.size() + size - 1) / size, "events", pageList));
    }

    private Map<String, Object> device(Camera c) {
        return obj("id", c.id, "name", c.name, "registration_id", c.registrationId, "mac_address", c.mac,
                "device_model_id", Integer.parseInt(c.model), "is_available", c.available, "mode", c.mode,
                "firmware_version", c.firmwareVersion, "plan_id", paidPlan == null ? "freemium" : paidPlan,
                "time_zone", parseDouble(c.timeZone), "host_ssid", c.hostSsid, "host_router", c.hostRouter,
                "local_ip", c.localIp, "created_at", c.createdAt, "updated_at", c.updatedAt, "snaps_url", "",
                "device_location", obj("local_ip", c.localIp, "local_port_1", String.valueOf(c.localPort)),
                "device_enforcements", obj("ping", c.pings), "reset_date", c.resetDate,
                "device_settings", new ArrayList<>());
    }

    // ---------------------------------------------------------------- commands handed on to cameras

    /** POST /v1/devices/{reg}/send_command, body {"command":"name&value=v&setup=s",...}. */
    private Reply sendCommand(Request r, String regId) {
        Camera c;
        synchronized (this) {
            if (tokens.get(String.valueOf(r.param("api_key"))) == null)
                return error(401, "Unauthorized: missing or unknown api_key");
            c = cameras.get(regId);
        }
        if (c == null) return error(404, "Device " + regId + " not found");
        if (!c.available) return error(503, "Device " + regId + " is offline");
        String command = String.valueOf(r.param("command")).replaceFirst("^action=command&command=", "");
        try {
            Object[] answer = askCamera(c, command);
            return ok(null, obj("device_response", obj("device_id", c.id, "registration_id", regId,
                    "command", command, "body", answer[1], "device_response_code", answer[0], "response_code", answer[0])));
        } catch (IOException e) {
            return error(503, "Device " + regId + " did not answer: " + e.getMessage());
        }
    }

    /**
     * POST /v1/devices/command, body {registration_id, key, value, app_id}: an offline command. It is
     * accepted for a known camera and handed on to it when it answers; "Success!" is what the app looks for.
     * Each accepted command costs the camera a ping; with none left it is refused (422).
     */
    private Reply gprsCommand(Request r) {
        Camera c;
        synchronized (this) {
            if (tokens.get(String.valueOf(r.param("api_key"))) == null)
                return error(401, "Unauthorized: missing or unknown api_key");
            c = cameras.get(String.valueOf(r.param("registration_id")));
        }
        if (c == null) return error(422, "Device " + r.param("registration_id") + " not found");
        synchronized (this) {
            if (c.pings != null) {
                if (Integer.parseInt(c.pings) <= 0)
                    return error(422, "Pings are exhausted for this month and will be renewed in " + c.resetDate);
                c.pings = String.valueOf(Integer.parseInt(c.pings) - 1);
            }
        }
        String value = r.param("value");
        try {
            askCamera(c, r.param("key") + (value == null ? "" : "&value=" + value));
        } catch (IOException e) {
            // offline: the command stays accepted
        }
        return ok("Success! Command " + r.param("key") + " sent", obj("channel_id", String.valueOf(c.id)));
    }

    /** POST /devices/start_talk_back or stop_talk_back, body {session_key, stream_id}. */
    private Reply talkBack(Request r, boolean start) {
        Talk talk = talks.get(String.valueOf(r.param("stream_id")));
        if (talk == null || !talk.sessionKey.equals(r.param("session_key")))
            return error(404, "No talkback session " + r.param("stream_id"));
        talk.started = start;
        if (!start) talks.remove(r.param("stream_id"));
        Reply reply = ok(null, start ? obj("relay_server_ip", "127.0.0.1", "relay_server_port", relay.getLocalPort()) : null);
        reply.flat = true;
        return reply;
    }

    /**
     * One relay connection: "PLAY rtsp://.../SESSIONKEY ..." gets the camera's stream, "TALK
     * SESSIONKEY STREAMID" hands the sound that follows to the camera's speaker.
     */
    private void relay(Socket app) {
        try (Socket a = app) {
            java.io.InputStream in = a.getInputStream();
            String[] request = readLine(in).split(" ");
            Camera c = null;
            int port;
            synchronized (this) {
                if (request[0].equals("PLAY") && request.length > 1) {
                    c = viewSessions.get(request[1].substring(request[1].lastIndexOf('/') + 1));
                } else if (request[0].equals("TALK") && request.length > 2) {
                    Talk talk = talks.get(request[2]);
                    if (talk != null && talk.started && talk.sessionKey.equals(request[1])) c = talk.camera;
                }
            }
            if (c == null) {
                a.getOutputStream().write("RTSP/1.0 454 Session Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String host = c.address != null ? c.address : c.localIp;
            if (request[0].equals("PLAY")) {
                while (!readLine(in).isEmpty()) {
                    // the rest of the request goes with it
                }
                try (Socket camera = new Socket(host, 6667)) {
                    camera.getOutputStream().write(("PLAY rtsp://" + host + ":6667/syvalia RTSP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    camera.getInputStream().transferTo(a.getOutputStream());
                }
            } else {
                try (Socket camera = new Socket(host, 51108)) {
                    in.transferTo(camera.getOutputStream());
                }
            }
        } catch (IOException e) {
            // either side left
        }
    }

    private static String readLine(java.io.InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int ch = in.read(); ch >= 0 && ch != '\n'; ch = in.read()) {
            if (ch != '\r') line.append((char) ch);
        }
        return line.toString();
    }

    /** GET http://local_ip:local_port_1/?action=command&command=...; returns {HTTP code, plain-text body}. */
    private static Object[] askCamera(Camera c, String command) throws IOException {
        String url = "http://" + (c.address != null ? c.address : c.localIp) + ":" + c.localPort + "/?action=command&command=" + command;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(10000);
        int code = conn.getResponseCode();
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        return new Object[]{code, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }

    // ---------------------------------------------------------------- helpers

    private static Reply ok(String message, Object data) {
        return new Reply(200, message, data);
    }

    private static Reply error(int status, String message) {
        return new Reply(status, message, null);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static Double parseDouble(String s) {
        try {
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
