package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Function;

/**
 * A stand-in for the records part of the app's server. Every request needs a valid
 * "Authorization: Bearer token"; files are kept under dataDir/records/{account}/.
 * <ul>
 * <li>PUT /api/records/{file}: stores the uploaded recording (201).</li>
 * <li>PUT /api/records/{file}/note: stores the symptom note of an uploaded recording (200), 404
 * when the recording was not uploaded, 409 when it already has a note.</li>
 * </ul>
 */
public class RecordHandler implements HttpHandler {
    private final File recordsDir;
    private final Function<String, String> accountForAuthorization;

    public RecordHandler(File dataDir, Function<String, String> accountForAuthorization) {
        this.recordsDir = new File(dataDir, "records");
        this.accountForAuthorization = accountForAuthorization;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            exchange.sendResponseHeaders(respond(exchange, body), -1);
        }
        exchange.close();
    }

    private int respond(HttpExchange exchange, InputStream body) throws IOException {
        String account = accountForAuthorization.apply(exchange.getRequestHeaders().getFirst("Authorization"));
        if (account == null) return 401;
        String[] parts = exchange.getRequestURI().getRawPath().split("/");
        // "", "api", "records", file[, "note"]
        boolean isNote = parts.length == 5 && parts[4].equals("note");
        if (!exchange.getRequestMethod().equals("PUT") || (parts.length != 4 && !isNote)) return 404;

        File accountDir = new File(recordsDir, account);
        accountDir.mkdirs();
        File recording = new File(accountDir, URLDecoder.decode(parts[3], "UTF-8"));
        if (!isNote) {
            Files.copy(body, recording.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 201;
        }
        File note = new File(accountDir, recording.getName() + ".note");
        if (!recording.isFile()) return 404;
        if (note.length() > 0) return 409;
        Files.copy(body, note.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return 200;
    }
}
