// A stand-in of the camera device, for tests and local runs: a small HTTP server on loopback that
// answers GET /?action=command&command=NAME[&value=V][&setup=S] with "NAME: value" in plain text.
// It is not the camera; it keeps a map of values: set_X stores V (or S) under X, get_X, value_X
// and vox_get_X read X back, and any other command is taken and answered "NAME: 0". A value never
// set answers "NAME: -1", the camera's failure value.
// Its SD card holds files by name: get_sd_recording_list answers the names alone, comma separated
// (the app reads that answer whole), /dl/?file=NAME serves a file, delete_media&value=NAME deletes
// it, take_photo stores a new JPEG photo on it, and sd_card_free answers "TOTAL_KB FREE_KB FREE_%".
// Every command taken is kept in order (commands()), so a test can see what the camera was sent.
//
// Start: mvn -q test-compile exec:java@camera -Dcamera="8081 8080 [KEY=VALUE ...]"
// Tests: StandInCamera c = new StandInCamera(0).start(); c.getPort(); ... c.stop();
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
    private final Map<String, byte[]> sdCard = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private static final long SD_CARD_BYTES = 8L << 30;
    private int photos;
    private DatagramSocket discovery;

    /** Listens on each port given (0: a free one); all ports share one state. */
    public StandInCamera(int... ports) throws IOException {
        for (int port : ports) {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            http.createContext("/", this::exchange);
            servers.add(http);
        }
        // what a get needs before anything is set: the version the app probes for availability
        // and the MAC address and model a scan confirms
        values.put("version", "01.19.30");
        values.put("mac_address", "44334C000001");
        values.put("model", "0003");
    }

    public StandInCamera start() {
        for (HttpServer http : servers) http.start();
        return this;
    }

    public void stop() {
        for (HttpServer http : servers) http.stop(0);
        if (discovery != null) discovery.close();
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
        if (command.equals("sd_card_free")) {
            long used = 0;
            for (String name : files()) used += sdCard.getOrDefault(name, new byte[0]).length;
            long free = SD_CARD_BYTES - used;
            return (SD_CARD_BYTES >> 10) + " " + (free >> 10) + " " + (free * 100 / SD_CARD_BYTES);
        }
        if (command.equals("delete_media")) return sdCard.remove(String.valueOf(value)) != null ? "0" : "-1";
        if (command.equals("take_photo")) {
            sdCard.put(String.format("photo_%04d.jpg", ++photos), photo());
            return "0";
        }
        if (command.matches("(.*_)?set_.+")) {
            if (value != null) values.put(command.replaceFirst("(^|_)set_", "$1"), value);
            return "0";
        }
        if (command.matches("(.*_)?get_.+")) return values.getOrDefault(command.replaceFirst("(^|_)get_", "$1"), "-1");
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
