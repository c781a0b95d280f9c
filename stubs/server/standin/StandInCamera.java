// A stand-in of the camera device, for tests and local runs: a small HTTP server on loopback that
// answers GET /?action=command&command=NAME[&value=V][&setup=S] with "NAME: value" in plain text.
// It is not the camera; it keeps a map of values: set_X stores V (or S) under X, get_X, value_X
// and vox_get_X read X back, and any other command is taken and answered "NAME: 0". A value never
// set answers "NAME: -1", the camera's failure value. The motion, sound and temperature alarms and
// the recording flag are also read back together by camera_parameter_setting.
//
// Start: mvn -q test-compile exec:java@camera -Dcamera="8081 8080 [KEY=VALUE ...]"
// Tests: StandInCamera c = new StandInCamera(0).start(); c.getPort(); ... c.stop();
// answerDiscovery() also answers the app's UDP camera discovery on loopback port 10000.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInCamera {

    private final List<HttpServer> servers = new ArrayList<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();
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
        if (!"/".equals(ex.getRequestURI().getPath()) || !"command".equals(query.get("action")) || command == null) {
            status = 404;
            body = "NA";
        } else {
            body = command + ": " + answer(command, query.get("value") != null ? query.get("value") : query.get("setup"), query);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String command, String value, Map<String, String> query) {
        // the alarms: motion area (zone 00 on, empty off), sound on/off, and all of them in one
        // reply with the recording flag (set_recording_parameter 11 on, 01 off)
        if (command.equals("set_motion_area")) {
            values.put("motion_area", "00".equals(query.get("zone")) ? "1" : "0");
            return "0";
        }
        if (command.equals("vox_enable") || command.equals("vox_disable")) {
            values.put("vox", command.equals("vox_enable") ? "1" : "0");
            return "0";
        }
        if (command.equals("camera_parameter_setting")) {
            return "ms=" + values.getOrDefault("motion_area", "0") + ",me=" + values.getOrDefault("motion_sensitivity", "0")
                    + ",vs=" + values.getOrDefault("vox", "0") + ",vd=" + values.getOrDefault("vox_threshold", "0")
                    + ",hs=" + values.getOrDefault("temp_hi_enable", "0") + ",ls=" + values.getOrDefault("temp_lo_enable", "0")
                    + ",ht=" + values.getOrDefault("temp_hi_threshold", "0") + ",lt=" + values.getOrDefault("temp_lo_threshold", "0")
                    + ",mvr=" + ("11".equals(values.get("recording_parameter")) ? "1" : "0");
        }
        if (command.matches("(.*_)?set_.+")) {
            if (value != null) values.put(command.replaceFirst("(^|_)set_", "$1"), value);
            return "0";
        }
        if (command.matches("(.*_)?get_.+")) return values.getOrDefault(command.replaceFirst("(^|_)get_", "$1"), "-1");
        if (command.startsWith("value_")) return values.getOrDefault(command.substring("value_".length()), "-1");
        return "0";
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
