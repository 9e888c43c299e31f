/*
 * Serves every path through one handler on a loopback HttpServer at PORT, created only once
 * however often start is called; each request is logged, routed by exact path and method, answered
 * through send and always closed. Login joins email and password with a space, looks for that
 * whole line in accounts.txt and answers 200 with either a fresh 32-hex-digit token or an error.
 * App file names must match a pattern before they are read, and anything else gets 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the launcher's server, on this machine (string caldaria_auth_server):
 * POST api/login checks {"email", "password"} against stubs/server/accounts.txt and answers
 * {"token", "error"}, or only {"error"} when it refuses; GET / answers the config
 * (stubs/server/config.json); GET apps/NAME answers that file of stubs/server/apps; register,
 * forgot-password and password/change answer small pages.
 */
public final class StubServer {
    public static final int PORT = 8089;
    public static final Path DIR = Paths.get("stubs", "server");
    /** The config that GET / answers. */
    public static volatile Path configFile = DIR.resolve("config.json");
    /** The User-Agent of the last config request. */
    public static volatile String lastUserAgent;
    private static HttpServer server;

    private StubServer() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", StubServer::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in server on http://127.0.0.1:" + PORT + "/ (Ctrl+C stops it)");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        System.out.println("stub server: " + method + " " + path);
        try {
            if (path.equals("/api/login") && method.equals("POST")) {
                login(exchange);
            } else if (path.equals("/") && method.equals("GET")) {
                lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                send(exchange, 200, "application/json", Files.readAllBytes(configFile));
            } else if (path.matches("/apps/[A-Za-z0-9._-]+") && Files.isRegularFile(DIR.resolve(path.substring(1)))) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(DIR.resolve(path.substring(1))));
            } else if (path.equals("/register") || path.equals("/forgot-password") || path.equals("/password/change")) {
                String page = "<html><body><h1>" + path.substring(1) + "</h1><form method=\"post\">"
                        + "<input name=\"email\" type=\"email\"> <input type=\"submit\"></form></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void login(HttpExchange exchange) throws IOException {
        String token = "";
        String error = "Wrong e-mail address or password";
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String account = body.getString("email") + " " + body.getString("password");
            List<String> accounts = Files.readAllLines(DIR.resolve("accounts.txt"), StandardCharsets.UTF_8);
            if (!account.startsWith("#") && accounts.contains(account)) {
                token = UUID.randomUUID().toString().replace("-", "");
                error = "";
            }
        } catch (JSONException e) {
            error = "Bad request";
        }
        try {
            JSONObject answer = new JSONObject().put("error", error);
            if (!token.isEmpty()) {
                answer.put("token", token);
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
