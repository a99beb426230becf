/* Stand-in for the radio web service, the news service and the stream/feed/image hosts, which can't be had here:
 * one JDK HttpServer on port 80 of the loopback address answers every host of stubs/hosts (the JVM maps the code's
 * *.example names there with -Djdk.net.hosts.file=stubs/hosts) and dispatches by path:
 *   /api/regions?cc=, /api/radios?cc=&region=, /api/podcasts?cc=, /api/podcasts/podcast-episodes?podcast_id=,
 *   /api/newspapers?cc=&include=feeds  -> the matching lines of stubs/data/*.json as {"data":[...]}
 *   /api/ads -> stubs/data/ads.json (connection closed);  POST /api/pdr -> recorded (reports())
 *   /api/... without Basic auth -> 401
 *   /files/NAME -> stubs/data/files/NAME (RSS, Atom, HTML page, .pls, .m3u8)
 *   /img/NAME.png -> a small solid PNG coloured by its name;  /audio/NAME.mp3 -> a short mp3 of silence
 *   /stream/NAME.mp3 -> an endless mp3 of silence (ICY metadata if asked), at most STREAM_MILLIS;
 *   /stream/gone.mp3 -> 404 (the dead stream)
 * Run alone (as root, for port 80): javac -d /tmp/srv stubs/java/stubs/server/StandInServer.java &&
 *   java -cp /tmp/srv stubs.server.StandInServer      (data dir: -Dstandin.data=..., default stubs/data) */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class StandInServer {

    public static final int PORT = 80;
    /** How long one endless stream runs before the server ends it. */
    public static final long STREAM_MILLIS = 10 * 60 * 1000;
    /** Audio bytes between two ICY metadata blocks. */
    public static final int METAINT = 8192;
    private static final String JSON = "application/json; charset=utf-8";
    private static final Map<String, String> TYPES = Map.of("rss", "application/rss+xml", "atom",
            "application/atom+xml", "html", "text/html; charset=utf-8", "pls", "audio/x-scpls", "m3u8",
            "application/vnd.apple.mpegurl");
    /** One mp3 frame of silence: MPEG-1 layer III, 128 kbit/s, 44.1 kHz, mono, 417 bytes (about 26 ms). */
    private static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC0;
    }

    private static StandInServer instance;

    private final Path data = Paths.get(System.getProperty("standin.data", "stubs/data"));
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        final Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });
    private final HttpServer server;
    private volatile boolean stopped;

    /** Starts the server if it isn't running; returns the running one. */
    public static synchronized StandInServer start() throws IOException {
        if (instance == null) instance = new StandInServer();
        return instance;
    }

    /** Stops the running server (ending its streams), if any. */
    public static synchronized void stop() {
        if (instance == null) return;
        instance.stopped = true;
        instance.server.stop(0);
        instance.pool.shutdownNow();
        instance = null;
    }

    /** Requests so far, each "METHOD host path?query". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Bodies of the POST /api/pdr requests so far (dead-stream reports, e.g. "radio_id=301&stream_id=3011"). */
    public List<String> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stop));
        System.out.println("stand-in server on port " + PORT + " of " + InetAddress.getLoopbackAddress());
    }

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            final String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
            final String line = method + " " + x.getRequestHeaders().getFirst("Host") + " " + x.getRequestURI();
            requests.add(line);
            System.out.println("stand-in: " + line);
            final Map<String, String> q = query(x.getRequestURI().getRawQuery());
            if (path.startsWith("/api/") && !hasBasicAuth(x.getRequestHeaders().getFirst("Authorization"))) {
                x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"stand-in\"");
                send(x, 401, "text/plain", "401 Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            switch (path) {
                case "/api/regions":
                    json(x, records("regions.json", "cc", q.get("cc")));
                    return;
                case "/api/radios":
                    json(x, records("radios.json", "cc", q.get("cc"), "region_id", q.get("region")));
                    return;
                case "/api/podcasts":
                    json(x, records("podcasts.json", "cc", q.get("cc")));
                    return;
                case "/api/podcasts/podcast-episodes":
                    json(x, records("episodes.json", "podcast_id", q.get("podcast_id")));
                    return;
                case "/api/newspapers":
                    json(x, records("newspapers.json", "cc", q.get("cc")));
                    return;
                case "/api/ads":
                    x.getResponseHeaders().add("Connection", "close");
                    send(x, 200, JSON, String.join("\n", lines("ads.json")).getBytes(StandardCharsets.UTF_8));
                    return;
                case "/api/pdr":
                    if (!"POST".equals(method)) break;
                    reports.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    send(x, 200, JSON, "{}".getBytes(StandardCharsets.UTF_8));
                    return;
                case "/stream/gone.mp3":
                    break;
                default:
                    final String name = path.substring(path.lastIndexOf('/') + 1);
                    if (path.equals("/img/" + name) && name.endsWith(".png")) {
                        send(x, 200, "image/png", png(name.hashCode() & 0xFFFFFF));
                        return;
                    } else if (path.equals("/audio/" + name) && name.endsWith(".mp3")) {
                        send(x, 200, "audio/mpeg", silence(5000));
                        return;
                    } else if (path.equals("/stream/" + name) && name.endsWith(".mp3")) {
                        stream(x, name, "1".equals(x.getRequestHeaders().getFirst("Icy-MetaData")));
                        return;
                    } else if (path.equals("/files/" + name) && name.matches("\\w[\\w.-]*\\.(\\w+)")
                            && Files.isRegularFile(data.resolve("files").resolve(name))) {
                        send(x, 200, TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "text/plain"),
                                Files.readAllBytes(data.resolve("files").resolve(name)));
                        return;
                    }
            }
            send(x, 404, "text/plain", "404 Not Found".getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    /** Plays silence, with an ICY title every METAINT bytes if asked, until the client goes, the server stops or
     * STREAM_MILLIS pass. About 128 kbit/s, after a first burst of two seconds. */
    private void stream(HttpExchange x, String name, boolean icy) throws IOException {
        final String station = "Stand-in " + name.substring(0, name.length() - 4);
        x.getResponseHeaders().add("Content-Type", "audio/mpeg");
        x.getResponseHeaders().add("icy-name", station);
        if (icy) x.getResponseHeaders().add("icy-metaint", String.valueOf(METAINT));
        x.sendResponseHeaders(200, 0);
        final OutputStream out = x.getResponseBody();
        final long end = System.currentTimeMillis() + STREAM_MILLIS;
        int untilMeta = METAINT, blocks = 0;
        try {
            for (long frames = 1; !stopped && System.currentTimeMillis() < end; frames++) {
                for (int i = 0; i < FRAME.length; ) {
                    final int n = icy ? Math.min(FRAME.length - i, untilMeta) : FRAME.length - i;
                    out.write(FRAME, i, n);
                    i += n;
                    if (icy && (untilMeta -= n) == 0) {
                        out.write(icyBlock("StreamTitle='" + station + " - part " + (blocks++ / 20 + 1) + "';"));
                        untilMeta = METAINT;
                    }
                }
                if (frames >= 76 && frames % 38 == 0) {
                    out.flush();
                    Thread.sleep(1000);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away or the server is stopping.
        }
    }

    private static byte[] icyBlock(String meta) {
        final byte[] text = meta.getBytes(StandardCharsets.UTF_8);
        final int len = (text.length + 15) / 16;
        final byte[] block = new byte[1 + len * 16];
        block[0] = (byte) len;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    /** About millis of silent mp3 frames. */
    private static byte[] silence(int millis) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < millis / 26; i++) out.writeBytes(FRAME);
        return out.toByteArray();
    }

    /** A 16x16 PNG of one colour. */
    private static byte[] png(int rgb) throws IOException {
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) {
            raw.write(0);
            for (int i = 0; i < 16; i++) raw.writeBytes(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        }
        final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            raw.writeTo(z);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        final byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        final CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.writeBytes(ByteBuffer.allocate(4).putInt(body.length).array());
        out.writeBytes(t);
        out.writeBytes(body);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** The lines of a data file, without its "//" comment lines. */
    private List<String> lines(String file) throws IOException {
        return Files.readAllLines(data.resolve(file)).stream().filter(l -> !l.startsWith("//"))
                .collect(Collectors.toList());
    }

    /** The record lines ("{...}" on one line) of a data file whose fields equal the given values (a missing
     * value matches nothing), joined as {"data":[...]}. */
    private String records(String file, String... keysAndValues) throws IOException {
        final List<String> kept = new ArrayList<>();
        next:
        for (String l : lines(file)) {
            l = l.trim();
            if (l.endsWith(",")) l = l.substring(0, l.length() - 1);
            if (!l.startsWith("{") || !l.endsWith("}")) continue;
            for (int i = 0; i < keysAndValues.length; i += 2)
                if (keysAndValues[i + 1] == null || !Pattern.compile("\"" + keysAndValues[i] + "\":\"?"
                        + Pattern.quote(keysAndValues[i + 1]) + "\"?[,}]", Pattern.CASE_INSENSITIVE).matcher(l).find())
                    continue next;
            kept.add(l);
        }
        return "{\"data\":[\n" + String.join(",\n", kept) + "\n]}";
    }

    private static boolean hasBasicAuth(String header) {
        try {
            return header != null && header.startsWith("Basic ")
                    && new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8)
                    .contains(":");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static Map<String, String> query(String raw) {
        final Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String p : raw.split("&")) {
                final String[] kv = p.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return q;
    }

    private static void json(HttpExchange x, String body) throws IOException {
        send(x, 200, JSON, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }
}
