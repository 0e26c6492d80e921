// Stand-in for the Monsoon server: serves the files of a data folder over HTTP (GET, HEAD, basic auth by .users files).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.Executors;

public class MonsoonServer {
    static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    static Path root;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        root = (args.length > 1 ? Paths.get(args[1]) : defaultData()).toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) throw new IllegalArgumentException("No data folder: " + root);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", MonsoonServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Monsoon stand-in listening on http://localhost:" + server.getAddress().getPort() + "/");
        System.out.flush();
    }

    static Path defaultData() {
        String p = System.getProperty("monsoon.data");
        if (p != null) return Paths.get(p);
        for (String c : new String[] {"stubs/monsoon-server/data", "monsoon-server/data", "data"})
            if (Files.isDirectory(Paths.get(c))) return Paths.get(c);
        return Paths.get("data");
    }

    static void handle(HttpExchange ex) {
        try (ex) {
            String m = ex.getRequestMethod();
            if (!m.equals("GET") && !m.equals("HEAD")) { ex.sendResponseHeaders(405, -1); return; }
            String raw = ex.getRequestURI().getPath();
            Path file = root;
            for (String seg : raw.split("/")) {
                if (seg.isEmpty()) continue;
                if (seg.startsWith(".") || seg.contains("\\")) { ex.sendResponseHeaders(404, -1); return; }
                file = file.resolve(seg);
            }
            file = file.normalize();
            if (!file.startsWith(root)) { ex.sendResponseHeaders(404, -1); return; }
            if (!authorized(ex, file)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"monsoon\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            if (Files.isDirectory(file)) file = file.resolve("index.json");
            if (!Files.isRegularFile(file)) { ex.sendResponseHeaders(404, -1); return; }
            byte[] body = Files.readAllBytes(file);
            var h = ex.getResponseHeaders();
            h.set("Content-Type", contentType(file, body));
            h.set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(Files.getLastModifiedTime(file).toMillis())));
            if (m.equals("HEAD")) {
                h.set("Content-Length", String.valueOf(body.length));
                ex.sendResponseHeaders(200, -1);
            } else {
                ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(body); }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Every existing directory from the data root down to the file that holds a .users file must accept the credentials. */
    static boolean authorized(HttpExchange ex, Path file) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String given = null;
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6))
            given = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        Path dir = root;
        Path rel = root.relativize(file);
        for (int i = 0; i <= rel.getNameCount(); i++) {
            if (i > 0) dir = dir.resolve(rel.getName(i - 1));
            if (!Files.isDirectory(dir)) break;
            Path users = dir.resolve(".users");
            if (Files.isRegularFile(users)) {
                if (given == null) return false;
                boolean ok = false;
                for (String line : Files.readAllLines(users, StandardCharsets.UTF_8))
                    if (!line.isBlank() && line.trim().equals(given)) ok = true;
                if (!ok) return false;
            }
        }
        return true;
    }

    static String contentType(Path file, byte[] body) {
        String n = file.getFileName().toString();
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".xml")) return "application/xml";
        String s = new String(body, 0, Math.min(body.length, 512), StandardCharsets.ISO_8859_1).trim();
        if (s.startsWith("{") || s.startsWith("[")) return "application/json";
        if (s.startsWith("<")) return "application/xml";
        return "application/octet-stream";
    }
}
