/*
 * Stand-in for the app's online video list service (the real server can't be had): serves a folder.
 * POST to any path answers {"success":1,"cache":<int>,"url":"<base>","list":[...]} where list is the
 * sorted names of the files in <folder>/thum/ and cache changes when the folder's contents change.
 * GET /thum/<name> serves <folder>/thum/<name>; GET /<title>.mp4 serves <folder>/<title>.mp4.
 * Listens on 127.0.0.1 only.
 *
 * Usage: java stubs/VideoListServer.java <folder> [port]
 *        (port defaults to 8080; 0 picks a free port; the chosen one is printed as
 *        "listening on http://127.0.0.1:<port>")
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class VideoListServer {

    private static Path folder;
    private static String baseUrl;

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs/VideoListServer.java <folder> [port]");
            System.exit(2);
        }
        folder = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", VideoListServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("listening on " + baseUrl);
        System.out.flush();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            switch (exchange.getRequestMethod()) {
                case "POST" -> {
                    exchange.getRequestBody().readAllBytes(); // content is ignored
                    byte[] body = listJson().getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                case "GET" -> serveFile(exchange, exchange.getRequestURI().getPath());
                default -> {
                    exchange.getResponseHeaders().set("Allow", "GET, POST");
                    sendText(exchange, 405, "method not allowed");
                }
            }
        }
    }

    private static String listJson() throws IOException {
        List<String> names = new ArrayList<>();
        for (Path file : regularFiles(folder.resolve("thum"))) {
            names.add(quote(file.getFileName().toString()));
        }
        return "{\"success\":1,\"cache\":" + cacheValue() + ",\"url\":" + quote(baseUrl)
                + ",\"list\":[" + String.join(",", names) + "]}";
    }

    /** A non-negative hash of names, sizes and modification times of thum/* and *.mp4. */
    private static int cacheValue() throws IOException {
        StringBuilder state = new StringBuilder();
        List<Path> files = new ArrayList<>(regularFiles(folder.resolve("thum")));
        for (Path file : regularFiles(folder)) {
            if (file.getFileName().toString().endsWith(".mp4")) {
                files.add(file);
            }
        }
        for (Path file : files) {
            state.append(folder.relativize(file)).append('\0').append(Files.size(file)).append('\0')
                    .append(Files.getLastModifiedTime(file).toMillis()).append('\n');
        }
        return state.toString().hashCode() & Integer.MAX_VALUE;
    }

    /** Sorted regular files directly inside dir; empty if dir is missing. */
    private static List<Path> regularFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.filter(Files::isRegularFile).sorted().toList();
        }
    }

    /** path is already percent-decoded by URI.getPath(); '+' stays '+'. */
    private static void serveFile(HttpExchange exchange, String path) throws IOException {
        Path file = null;
        try {
            if (path.startsWith("/thum/")) {
                file = inside(folder.resolve("thum"), path.substring("/thum/".length()));
            } else if (path.endsWith(".mp4")) {
                file = inside(folder, path.substring(1));
            }
        } catch (RuntimeException e) {
            file = null; // e.g. InvalidPathException for a NUL byte
        }
        if (file == null || !Files.isRegularFile(file)) {
            sendText(exchange, 404, "not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        exchange.sendResponseHeaders(200, Files.size(file));
        try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.transferTo(out);
        }
    }

    /** dir/name if it names an entry directly inside dir, else null (refuses "..", subfolders). */
    private static Path inside(Path dir, String name) {
        Path file = dir.resolve(name).normalize();
        return name.isEmpty() || !dir.equals(file.getParent()) ? null : file;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                default -> sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }
}
