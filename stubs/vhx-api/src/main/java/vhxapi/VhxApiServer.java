// Part of the stand-in for the VHX API server: a small HTTP server on 127.0.0.1 that serves the API
// paths from the site in site.json (state kept in memory) and the media files for playback.
package vhxapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers over plain HTTP on the loopback address with a pool of four daemon threads, whereas the
 * hosted VHX API answers over HTTPS. Each request goes through handle, which logs it, may wait on
 * a latch set by hold, and then sends /media/ paths to files bundled as resources and every other
 * path to Api. Public methods such as hold, setGeoBlocked, setLiveStatus and activateCode are test
 * controls that the hosted API does not offer.
 */
public final class VhxApiServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Map<String, String> MEDIA_TYPES = Map.of(
            "mp4", "video/mp4", "m3u8", "application/x-mpegURL", "ts", "video/mp2t",
            "vtt", "text/vtt", "srt", "application/x-subrip", "jpg", "image/jpeg");

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final Api api;
    private final List<String> requests = new ArrayList<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();

    private VhxApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        long hlsBytes = 0;
        for (String line : new String(media("index.m3u8"), StandardCharsets.UTF_8).split("\n")) {
            if (!line.isBlank() && !line.startsWith("#")) {
                hlsBytes += media(line.trim()).length;
            }
        }
        Site site = Site.load("/vhxapi/site.json");
        api = new Api(site, new Render(site, baseUrl, System.currentTimeMillis(), media("sample.mp4").length, hlsBytes));
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "vhx-api");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 (port 0: a free port) with the site from site.json. */
    public static VhxApiServer start(int port) {
        try {
            return new VhxApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:PORT". */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every request received so far, as "METHOD /path?query", in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Sets the live status ("pending", "started" or "ended") of a live video. */
    public void setLiveStatus(long videoId, String status) {
        api.setLiveStatus(videoId, status);
    }

    /** Sets the site configuration's version gate of a platform ("android", ...): its minimum SSO version. */
    public void setVersionGate(String platform, String minSsoVersion) {
        api.setVersionGate(platform, minSsoVersion);
    }

    /** Makes a collection or video (by id) answer 451, as the API does where it is not available. */
    public void setGeoBlocked(long id) {
        api.setGeoBlocked(id);
    }

    /** Makes a collection or video that setGeoBlocked blocked available again. */
    public void setAvailable(long id) {
        api.setAvailable(id);
    }

    /** Approves a device activation code (from POST /oauth/codes/) for the customer. */
    public void activateCode(String code, long customerId) {
        api.activateCode(code, customerId);
    }

    /** Keeps the answers to GET [path] waiting until [release] of the same path (or [stop]). */
    public void hold(String path) {
        held.put(path, new CountDownLatch(1));
    }

    public void release(String path) {
        held.remove(path).countDown();
    }

    /** The analytics events received at POST /collector/events so far, each as its JSON object, in order. */
    public List<String> collectedEvents() {
        return api.collectedEvents();
    }

    public static void main(String[] args) throws InterruptedException {
        VhxApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
        new CountDownLatch(1).await();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            synchronized (requests) {
                requests.add(method + " " + exchange.getRequestURI().getRawPath() + (rawQuery == null ? "" : "?" + rawQuery));
            }
            String path = exchange.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            boolean head = method.equals("HEAD");
            CountDownLatch gate = method.equals("GET") ? held.get(path) : null;
            if (gate != null) {
                gate.await();
            }
            Api.Reply reply;
            if (path.startsWith("/media/") && (head || method.equals("GET"))) {
                reply = mediaReply(path.substring("/media/".length()), exchange.getRequestHeaders().getFirst("Range"));
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply = api.handle(head ? "GET" : method, path, rawQuery, exchange.getRequestHeaders().getFirst("Authorization"),
                        body, exchange.getRequestHeaders().getFirst("Content-Type"));
            }
            send(exchange, reply, head);
        } catch (RuntimeException e) {
            send(exchange, Api.Reply.message(500, String.valueOf(e)), false);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, Api.Reply reply, boolean head) throws IOException {
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        if (reply.body == null || reply.body.length == 0 || head) {
            if (head && reply.body != null) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
            }
            exchange.sendResponseHeaders(reply.status, -1);
            return;
        }
        exchange.sendResponseHeaders(reply.status, reply.headers.containsKey("Transfer-Encoding") ? 0 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Api.Reply mediaReply(String name, String range) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MEDIA_TYPES.get(name.substring(dot + 1));
        byte[] data = type == null || name.contains("/") || name.contains("..") ? null : media(name);
        if (data == null) {
            return Api.Reply.message(404, "not found");
        }
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) {
            return new Api.Reply(200, data, type).header("Accept-Ranges", "bytes");
        }
        long length = data.length;
        long start;
        long end;
        if (m.group(1).isEmpty()) {
            start = Math.max(0, length - Long.parseLong(m.group(2)));
            end = length - 1;
        } else {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(m.group(2)), length - 1);
        }
        if (start >= length || start > end) {
            return new Api.Reply(416, null, null).header("Content-Range", "bytes */" + length);
        }
        return new Api.Reply(206, Arrays.copyOfRange(data, (int) start, (int) end + 1), type)
                .header("Accept-Ranges", "bytes").header("Content-Range", "bytes " + start + "-" + end + "/" + length);
    }

    /** A file from the resources' vhxapi/media/ (cached), or null. */
    private byte[] media(String name) {
        return media.computeIfAbsent(name, n -> {
            try (InputStream in = VhxApiServer.class.getResourceAsStream("/vhxapi/media/" + n)) {
                return in == null ? null : in.readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
