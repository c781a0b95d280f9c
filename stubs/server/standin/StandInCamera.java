// A stand-in of the camera device, for tests and local runs: a small HTTP server on loopback that
// answers GET /?action=command&command=NAME[&value=V][&setup=S] with "NAME: value" in plain text.
// It is not the camera; it keeps a map of values: set_X stores V (or S) under X, get_X, value_X
// and vox_get_X read X back, and any other command is taken and answered "NAME: 0". A value never
// set answers "NAME: -1", the camera's failure value. Settings kept as one list of fields
// (fence_settings, bark_gps_settings) are read back with each field's name prefix. Besides:
// sd_card_free ("SIZE MB FREE%"), install_update and update_progress (installs the firmware the
// camera was given as firmware_update, half of it per progress query; check_fw_upgrade tells it,
// request_fw_upgrade installs it at once), clear_data (back to the
// values it started with) and reward_send1..3, which announce the tone takeTones() then receives
// as raw bytes on TCP port 51109 of the camera's address.
// Its SD card holds files by name: get_sd_recording_list answers the names alone, comma separated
// (the app reads that answer whole), /dl/?file=NAME serves a file, delete_media&value=NAME deletes
// it and take_photo stores a new JPEG photo on it.
// The motion, sound and temperature alarms and the recording flag are read back together by
// camera_parameter_setting.
// Every command taken is kept in order (commands()), so a test can see what the camera was sent.
// hold(NAME) keeps the answer to NAME back, as a camera busy with it does, until letGo(NAME).
// melodyN plays melody N and melodystop stops it (value_melody: the one playing, 0 none);
// serveVideo() serves its live stream on TCP port 6667
// of its address: after a request line ending in an empty line it answers "RTSP/1.0 200 OK", the
// video size and frame rate, then 15 times a second a JPEG picture and 1/15 s of 16-bit 8 kHz
// sound, each as a type byte ('V' or 'A'), the stream time in ms, the length and the bytes.
// takeTalkback() plays what is streamed to TCP port 51108 (talkback) at the speaker's rate,
// 16000 bytes a second, and counts it.
//
// Start: mvn -q test-compile exec:java@camera -Dcamera="8081 8080 [KEY=VALUE ...]"
// Tests: StandInCamera c = new StandInCamera(0).start(); c.getPort(); ... c.stop();
// new StandInCamera("127.0.0.9", 8080) listens on that loopback address instead of 127.0.0.1.
// answerDiscovery() also answers the app's UDP camera discovery on loopback port 10000.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public class StandInCamera {

    private final List<HttpServer> servers = new ArrayList<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, byte[]> tones = new ConcurrentHashMap<>();
    private final InetAddress address;
    private final Map<String, byte[]> sdCard = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private int photos;
    private DatagramSocket discovery;
    private ServerSocket toneSocket;
    private volatile String toneCommand;
    private ServerSocket videoSocket;
    private ServerSocket talkbackSocket;
    private final List<Socket> streams = Collections.synchronizedList(new ArrayList<>());
    private volatile int streamsServed;
    private volatile long talkbackBytes;
    private volatile int talkbackConnections;
    private final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();

    /** The field name prefixes of the settings kept as one comma-separated list. */
    private static final Map<String, String[]> FIELDS = Map.of(
            "fence_settings", new String[]{"fn=", "fs=", "n=", "m=", "l=", "t="},
            "bark_gps_settings", new String[]{"bn=", "bs=", "gn=", "gm=", "gi="});

    /** Listens on each port given (0: a free one); all ports share one state. */
    public StandInCamera(int... ports) throws IOException {
        this(InetAddress.getLoopbackAddress().getHostAddress(), ports);
    }

    /** The same, on the loopback address host (e.g. "127.0.0.9"). */
    public StandInCamera(String host, int... ports) throws IOException {
        address = InetAddress.getByName(host);
        for (int port : ports) {
            HttpServer http = HttpServer.create(new InetSocketAddress(address, port), 0);
            http.createContext("/", this::exchange);
            servers.add(http);
        }
        reset();
    }

    /** The values the camera starts with, and comes back to on clear_data. */
    private void reset() {
        values.clear();
        tones.clear();
        // what a get needs before anything is set: the version the app probes for availability
        // and the MAC address and model a scan confirms
        values.put("version", "01.19.30");
        values.put("version_name", "01.19.30");
        values.put("mac_address", "44334C000001");
        values.put("model", "0003");
        // battery %, SD card size (MB) and free %, fence (on, sensitivity, narrow, medium, large,
        // tolerance in m) and bark/GPS (bark on, bark sensitivity, GPS on, GPS mode, interval)
        values.put("batt", "80");
        values.put("sd_size", "7580");
        values.put("sd_free", "62");
        values.put("fence_settings", "1,1,50,101,301,10");
        values.put("bark_gps_settings", "0,0,0,1,10");
        // no melody playing, room temperature in degrees C
        values.put("melody", "0");
        values.put("temperature", "24.5");
    }

    /** Sets a value, as a set command or the camera's own work would. */
    public StandInCamera set(String key, String value) {
        values.put(key, value);
        return this;
    }

    public String get(String key) {
        return values.get(key);
    }

    /** Keeps the answer to command back until letGo(command) (at most a minute). */
    public StandInCamera hold(String command) {
        held.put(command, new CountDownLatch(1));
        return this;
    }

    public void letGo(String command) {
        CountDownLatch latch = held.remove(command);
        if (latch != null) latch.countDown();
    }

    /** The bytes of the last tone received after the command reward_sendN, or null. */
    public byte[] getTone(String command) {
        return tones.get(command);
    }

    public StandInCamera start() {
        for (HttpServer http : servers) http.start();
        return this;
    }

    public void stop() {
        for (HttpServer http : servers) http.stop(0);
        if (discovery != null) discovery.close();
        for (ServerSocket socket : new ServerSocket[]{toneSocket, videoSocket, talkbackSocket}) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        }
        dropStreams();
    }

    /** Serves the live stream on TCP port 6667 of the camera's address. */
    public StandInCamera serveVideo() throws IOException {
        videoSocket = new ServerSocket(6667, 5, address);
        final byte[] picture = picture(1280, 720);
        Thread thread = new Thread(() -> {
            while (!videoSocket.isClosed()) {
                try {
                    Socket viewer = videoSocket.accept();
                    streams.add(viewer);
                    streamsServed++;
                    Thread stream = new Thread(() -> stream(viewer, picture), "stand-in camera stream");
                    stream.setDaemon(true);
                    stream.start();
                } catch (IOException e) {
                    // the socket was closed by stop()
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    private void stream(Socket viewer, byte[] picture) {
        try (Socket s = viewer) {
            java.io.BufferedReader request = new java.io.BufferedReader(
                    new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                // the request line and headers are taken as they come
            }
            java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(s.getOutputStream()));
            out.write("RTSP/1.0 200 OK\r\nVideo-Size: 1280x720\r\nFrame-Rate: 15\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            byte[] sound = new byte[2 * 8000 / 15];
            for (int i = 0; i < sound.length / 2; i++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
                sound[2 * i] = (byte) sample;
                sound[2 * i + 1] = (byte) (sample >> 8);
            }
            for (int frame = 0; ; frame++) {
                int time = frame * 1000 / 15;
                out.writeByte('V');
                out.writeInt(time);
                out.writeInt(picture.length);
                out.write(picture);
                out.writeByte('A');
                out.writeInt(time);
                out.writeInt(sound.length);
                out.write(sound);
                out.flush();
                Thread.sleep(1000 / 15);
            }
        } catch (IOException | InterruptedException e) {
            // the viewer left, or dropStreams()
        } finally {
            streams.remove(viewer);
        }
    }

    /** Breaks every live stream being served, as a camera losing its network would. */
    public void dropStreams() {
        synchronized (streams) {
            for (Socket viewer : streams) {
                try {
                    viewer.close();
                } catch (IOException e) {
                    // closed anyway
                }
            }
        }
    }

    /** How many live streams were opened so far. */
    public int streamsServed() {
        return streamsServed;
    }

    /** Plays the sound streamed to TCP port 51108 of the camera's address (talkback). */
    public StandInCamera takeTalkback() throws IOException {
        talkbackSocket = new ServerSocket(51108, 5, address);
        Thread thread = new Thread(() -> {
            while (!talkbackSocket.isClosed()) {
                try {
                    Socket talker = talkbackSocket.accept();
                    talkbackConnections++;
                    Thread speaker = new Thread(() -> {
                        try (Socket s = talker) {
                            byte[] buffer = new byte[1600];
                            for (int n = s.getInputStream().read(buffer); n > 0; n = s.getInputStream().read(buffer)) {
                                talkbackBytes += n;
                                Thread.sleep(n * 1000L / 16000);
                            }
                        } catch (IOException | InterruptedException e) {
                            // the talker left
                        }
                        talkbackConnections--;
                    }, "stand-in camera speaker");
                    speaker.setDaemon(true);
                    speaker.start();
                } catch (IOException e) {
                    // the socket was closed by stop()
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** The bytes of sound played so far. */
    public long talkbackBytes() {
        return talkbackBytes;
    }

    /** How many talk streams are open now. */
    public int talkbackConnections() {
        return talkbackConnections;
    }

    /** Takes tone uploads on TCP port 51109: one file a connection, raw bytes up to its end. */
    public StandInCamera takeTones() throws IOException {
        toneSocket = new ServerSocket(51109, 5, address);
        Thread thread = new Thread(() -> {
            while (!toneSocket.isClosed()) {
                try (Socket upload = toneSocket.accept()) {
                    byte[] bytes = upload.getInputStream().readAllBytes();
                    if (toneCommand != null) tones.put(toneCommand, bytes);
                } catch (IOException e) {
                    // the socket was closed by stop()
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /**
     * Answers the app's discovery query ("Mot-Cam QUERY   *", the app's IP in 15, then nothing or
     * this camera's MAC in lower case) with 41 bytes: "Mot-Cam", the model at 9, the first HTTP
     * port at 16 and the MAC with colons at 24, sent back to the asking port.
     */
    public StandInCamera answerDiscovery() throws IOException {
        discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 10000));
        Thread thread = new Thread(() -> {
            while (!discovery.isClosed()) {
                try {
                    DatagramPacket query = new DatagramPacket(new byte[100], 100);
                    discovery.receive(query);
                    String text = new String(query.getData(), 0, query.getLength(), StandardCharsets.US_ASCII);
                    String mac = values.get("mac_address").replaceAll("(..)(?!$)", "$1:");
                    if (text.startsWith("Mot-Cam QUERY") && (text.length() <= 47 || text.substring(47).equalsIgnoreCase(mac))) {
                        byte[] reply = String.format("Mot-Cam  %-6s %-8d%s", values.get("model"), getPort(), mac).getBytes(StandardCharsets.US_ASCII);
                        discovery.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // the socket was closed by stop()
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Puts a file on the SD card, as a recording would. */
    public StandInCamera putFile(String name, byte[] content) {
        sdCard.put(name, content);
        return this;
    }

    /** The names of the files on the SD card. */
    public List<String> files() {
        synchronized (sdCard) {
            return new ArrayList<>(sdCard.keySet());
        }
    }

    /** The commands taken so far, in order, as NAME or NAME=VALUE. */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** The first port listened on. */
    public int getPort() {
        return servers.get(0).getAddress().getPort();
    }

    /** Arguments: ports, then KEY=VALUE pairs to start with. */
    public static void main(String[] args) throws IOException {
        List<Integer> ports = new ArrayList<>();
        Map<String, String> initial = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 0) ports.add(Integer.parseInt(arg));
            else initial.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        StandInCamera camera = new StandInCamera(ports.stream().mapToInt(Integer::intValue).toArray());
        camera.values.putAll(initial);
        camera.start();
        System.out.println("Stand-in camera on 127.0.0.1 ports " + ports);
    }

    private void exchange(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        String command = query.get("command");
        int status = 200;
        String body;
        byte[] file = "/dl/".equals(ex.getRequestURI().getPath()) ? sdCard.get(String.valueOf(query.get("file"))) : null;
        if (file != null) {
            body = null;
        } else if (!"/".equals(ex.getRequestURI().getPath()) || !"command".equals(query.get("action")) || command == null) {
            status = 404;
            body = "NA";
        } else if (command.equals("get_sd_recording_list")) {
            body = String.join(",", files());
        } else {
            String value = query.get("value") != null ? query.get("value") : query.get("setup");
            commands.add(value == null || value.isEmpty() ? command : command + "=" + value);
            CountDownLatch latch = held.get(command);
            if (latch != null) {
                try {
                    latch.await(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            body = command + ": " + answer(command, value, query);
        }
        byte[] bytes = file != null ? file : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", file != null ? "application/octet-stream" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String command, String value, Map<String, String> query) {
        switch (command) {
            case "sd_card_free":
                return String.format("%4s MB %s", values.get("sd_size"), values.get("sd_free"));
            case "install_update":
                if (!values.containsKey("firmware_update")) return "-1";
                values.put("update_progress", "0");
                return "0";
            case "update_progress": {
                if (!values.containsKey("update_progress")) return "-1";
                int progress = Math.min(100, Integer.parseInt(values.get("update_progress")) + 50);
                values.put("update_progress", String.valueOf(progress));
                if (progress < 100) return progress + ",status: Downloading";
                values.put("version", values.get("firmware_update"));
                values.put("version_name", values.get("firmware_update"));
                return progress + ",status: Successful";
            }
            // the local firmware check and upgrade: the firmware it was given as firmware_update, or
            // -1 when it has none newer; the upgrade installs it at once
            case "check_fw_upgrade":
                return values.containsKey("firmware_update") && !values.get("firmware_update").equals(values.get("version"))
                        ? values.get("firmware_update") : "-1";
            case "request_fw_upgrade":
                if (!values.containsKey("firmware_update")) return "-1";
                values.put("version", values.get("firmware_update"));
                return "0";
            case "clear_data":
                reset();
                return "0";
            case "reward_send1":
            case "reward_send2":
            case "reward_send3":
                toneCommand = command;
                return "0";
            case "delete_media":
                return sdCard.remove(String.valueOf(value)) != null ? "0" : "-1";
            case "take_photo":
                sdCard.put(String.format("photo_%04d.jpg", ++photos), photo());
                return "0";
            case "melodystop":
                values.put("melody", "0");
                return "0";
            // the alarms: motion area (zone 00 on, empty off) and sound on or off, read back all
            // together with the recording flag (set_recording_parameter 11 on, 01 off)
            case "set_motion_area":
                values.put("motion_area", "00".equals(query.get("zone")) ? "1" : "0");
                return "0";
            case "vox_enable":
            case "vox_disable":
                values.put("vox", command.equals("vox_enable") ? "1" : "0");
                return "0";
            case "camera_parameter_setting":
                return "ms=" + values.getOrDefault("motion_area", "0") + ",me=" + values.getOrDefault("motion_sensitivity", "0")
                        + ",vs=" + values.getOrDefault("vox", "0") + ",vd=" + values.getOrDefault("vox_threshold", "0")
                        + ",hs=" + values.getOrDefault("temp_hi_enable", "0") + ",ls=" + values.getOrDefault("temp_lo_enable", "0")
                        + ",ht=" + values.getOrDefault("temp_hi_threshold", "0") + ",lt=" + values.getOrDefault("temp_lo_threshold", "0")
                        + ",mvr=" + ("11".equals(values.get("recording_parameter")) ? "1" : "0");
        }
        if (command.matches("melody\\d+")) {
            values.put("melody", command.substring("melody".length()));
            return "0";
        }
        if (command.matches("(.*_)?set_.+")) {
            if (value != null) values.put(command.replaceFirst("(^|_)set_", "$1"), value);
            return "0";
        }
        if (command.matches("(.*_)?get_.+")) {
            String key = command.replaceFirst("(^|_)get_", "$1");
            String stored = values.getOrDefault(key, "-1");
            String[] names = FIELDS.get(key);
            if (names == null || stored.equals("-1")) return stored;
            String[] fields = stored.split(",", -1);
            StringBuilder named = new StringBuilder();
            for (int i = 0; i < fields.length; i++)
                named.append(i > 0 ? "," : "").append(i < names.length ? names[i] : "").append(fields[i]);
            return named.toString();
        }
        if (command.startsWith("value_")) return values.getOrDefault(command.substring("value_".length()), "-1");
        return "0";
    }

    /** A small grey JPEG, as a photo the camera takes. */
    private static byte[] photo() {
        return picture(16, 16);
    }

    /** A grey JPEG of this size. */
    private static byte[] picture(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, 0x808080);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
