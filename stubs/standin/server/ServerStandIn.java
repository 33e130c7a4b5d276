/*
 * Reads the accounts file once at construction and then serves every context from in-memory maps:
 * each successful token grant adds a random access token with its expiry time and a fresh refresh
 * token, and accountFor resolves that access token both for the department call and for
 * RecordHandler. A refresh token works only once, because the refresh grant removes it before
 * issuing a new pair. Access tokens are never removed; they are only checked against the clock.
 * Lines in the accounts file without exactly three whitespace-separated fields are skipped.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for the app's server, on this machine's loopback: OAuth-style password logins and
 * refresh-token renewals, the logged-in account's department, a password check, and the record
 * calls of {@link RecordHandler} under /api/records.
 * Accounts come from a file, one a line: {@code email password department}.
 * Run: {@code java -cp target/classes standin.server.ServerStandIn 8080 accounts.txt data/}
 */
public class ServerStandIn {

    private record Login(String email, long expiresAt) { }

    private final HttpServer server;
    /** email -> { password, department } */
    private final Map<String, String[]> accounts = new HashMap<>();
    private final Map<String, Login> accessTokens = new ConcurrentHashMap<>();
    /** refresh token -> email */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private volatile long tokenLifetime = 3600;

    private ServerStandIn(int port, File accountsFile, File dataDir) throws IOException {
        for (String line : Files.readAllLines(accountsFile.toPath())) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3) accounts.put(fields[0], new String[]{fields[1], fields[2]});
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/oauth/token", this::token);
        server.createContext("/api/department", this::department);
        server.createContext("/api/verify", this::verify);
        server.createContext("/api/records", new RecordHandler(dataDir, this::accountFor));
        server.start();
    }

    public static ServerStandIn start(int port, File accountsFile, File dataDir) throws IOException {
        return new ServerStandIn(port, accountsFile, dataDir);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
    }

    public void stop() {
        server.stop(0);
    }

    /** Lifetime in seconds of the access tokens given from now on (tests shorten it). */
    public void setTokenLifetime(long seconds) {
        tokenLifetime = seconds;
    }

    /** The email of a valid, unexpired "Bearer ..." token, else null. */
    public String accountFor(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        Login login = accessTokens.get(authorization.substring(7));
        return login != null && login.expiresAt > System.currentTimeMillis() ? login.email : null;
    }

    /** grant_type=password (username, password) or grant_type=refresh_token (refresh_token). */
    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String email = null;
        if ("password".equals(form.get("grant_type"))) {
            String[] account = accounts.get(form.get("username"));
            if (account == null || !account[0].equals(form.get("password"))) {
                send(ex, 400, "{\"error\":\"invalid_grant\",\"message\":\"The user credentials were incorrect.\"}");
                return;
            }
            email = form.get("username");
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            email = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (email == null) {
                send(ex, 401, "{\"error\":\"invalid_request\",\"message\":\"The refresh token is invalid.\"}");
                return;
            }
        } else {
            send(ex, 400, "{\"error\":\"unsupported_grant_type\",\"message\":\"The authorization grant type is not supported.\"}");
            return;
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new Login(email, System.currentTimeMillis() + tokenLifetime * 1000));
        refreshTokens.put(refresh, email);
        send(ex, 200, "{\"token_type\":\"Bearer\",\"expires_in\":" + tokenLifetime
                + ",\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\"}");
    }

    private void department(HttpExchange ex) throws IOException {
        String email = accountFor(ex.getRequestHeaders().getFirst("Authorization"));
        if (email == null) {
            send(ex, 401, "{\"message\":\"Unauthenticated.\"}");
        } else {
            send(ex, 200, "{\"department\":\"" + accounts.get(email)[1] + "\"}");
        }
    }

    /** Checks the password of an account (email, password): {"result":true|false}. */
    private void verify(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String password = form.getOrDefault("password", "");
        if (password.isEmpty()) {
            send(ex, 422, "{\"message\":\"The password field is required.\"}");
        } else if (password.length() < 6) {
            send(ex, 422, "{\"message\":\"The password must be at least 6 characters.\"}");
        } else {
            String[] account = accounts.get(form.get("email"));
            send(ex, 200, "{\"result\":" + (account != null && account[0].equals(password)) + "}");
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
