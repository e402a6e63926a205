// Stand-in for the app's update server, which cannot be reached here: a small working replacement on
// the JDK's HTTP server. A POST to /opapp/version/maxVersion with the form fields appId and appSystem
// answers, as JSON, the highest release that the releases file holds for them; no match gives {}.
// Releases file: one release a line, tab-separated: appId, appSystem, appVersion, isRequired, pkgUrl,
// upgradeInfo; lines starting with # are skipped.
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateServer {
    private final List<String[]> releases = new ArrayList<>();
    private final HttpServer server;

    /** Starts serving on 127.0.0.1 at the port (0 takes a free one). */
    public UpdateServer(int port, Path releasesFile) throws IOException {
        for (String line : Files.readAllLines(releasesFile, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) releases.add(line.split("\t"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/opapp/version/maxVersion", this::maxVersion);
        server.start();
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void maxVersion(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            String value = field.length > 1 ? field[1] : "";
            form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8).trim());
        }
        String[] best = null;
        for (String[] release : releases) {
            if (release[0].equals(form.get("appId")) && release[1].equals(form.get("appSystem"))
                    && (best == null || compareVersions(release[2], best[2]) > 0)) best = release;
        }
        JSONObject answer = new JSONObject();
        try {
            if (best != null) {
                answer.put("appVersion", best[2]).put("isRequired", best[3])
                        .put("pkgUrl", best[4]).put("upgradeInfo", best[5]);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Compares dotted versions segment by segment as numbers; a missing segment counts as 0. */
    static int compareVersions(String a, String b) {
        String[] left = a.split("\\."), right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length ? Long.parseLong(left[i]) : 0;
            long r = i < right.length ? Long.parseLong(right[i]) : 0;
            if (l != r) return Long.compare(l, r);
        }
        return 0;
    }
}
