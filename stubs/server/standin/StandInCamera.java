// A stand-in of the camera device, for tests and local runs: a small HTTP server on loopback that
// answers GET /?action=command&command=NAME[&value=V][&setup=S] with "NAME: value" in plain text.
// It is not the camera; it keeps a map of values: set_X stores V (or S) under X, get_X, value_X
// and vox_get_X read X back, and any other command is taken and answered "NAME: 0". A value never
// set answers "NAME: -1", the camera's failure value. Settings kept as one list of fields
// (fence_settings, bark_gps_settings) are read back with each field's name prefix. Besides:
// sd_card_free ("SIZE MB FREE%"), install_update and update_progress (installs the firmware the
// camera was given as firmware_update, half of it per progress query), clear_data (back to the
// values it started with) and reward_send1..3, which announce the tone takeTones() then receives
// as raw bytes on TCP port 51109 of the camera's address.
// Its SD card holds files by name: get_sd_recording_list answers the names alone, comma separated
// (the app reads that answer whole), /dl/?file=NAME serves a file, delete_media&value=NAME deletes
// it and take_photo stores a new JPEG photo on it.
// Every command taken is kept in order (commands()), so a test can see what the camera was sent.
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
    }

    /** Sets a value, as a set command or the camera's own work would. */
    public StandInCamera set(String key, String value) {
        values.put(key, value);
        return this;
    }

    public String get(String key) {
        return values.get(key);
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
        if (toneSocket != null) {
            try {
                toneSocket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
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
            commands.add(value == null ? command : command + "=" + value);
            body = command + ": " + answer(command, value);
        }
        byte[] bytes = file != null ? file : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", file != null ? "application/octet-stream" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String command, String value) {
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
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) image.setRGB(x, y, 0x808080);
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
