/*
 * Stand-in for the app's back-office server: written from the app's DTOs and calls, not from any
 * published server.
 */
package backoffice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.List;
import java.util.Set;

/**
 * The back office the app talks to, on 127.0.0.1:
 * <ul>
 * <li>REST: {@code /<customPath>/rest/ra/v1/<call>} as the app's ApiRestService declares it
 * (testConnection, downloadAllData, markRoutesAsExportedToPDA, uploadRouteData,
 * synchronizeDeliveryPointImages), with the user and password of BasicAuthInterceptor.</li>
 * <li>SOAP 1.2: {@code /<customPath>/absws4mobile}, the methods of the app's soap web services.</li>
 * </ul>
 * Any custom path is answered; the app's defaults are absmobilerestservices (REST) and
 * absws4mobileapps (SOAP).
 * <p>
 * Start: {@code BackOfficeServer <port> [data file [state file]]}. The data file defaults to the
 * backoffice-data.json it ships; what the app sends is written to the state file (read again at
 * start when given, a new file under the temporary folder otherwise).
 */
public final class BackOfficeServer {

    static final String DEFAULT_DATA = "/backoffice-data.json";

    private final BackOfficeStore store;
    private HttpServer server;

    /** The shipped data and a new state file under the temporary folder. */
    public BackOfficeServer() throws IOException {
        this(null, null);
    }

    /**
     * @param dataFile  the data file, or null for the shipped one
     * @param stateFile where what the app sends is kept (and read from at start when it exists),
     *                  or null for a new file under the temporary folder
     */
    public BackOfficeServer(Path dataFile, Path stateFile) throws IOException {
        String data;
        if (dataFile != null) {
            data = Files.readString(dataFile, StandardCharsets.UTF_8);
        } else {
            try (InputStream in = BackOfficeServer.class.getResourceAsStream(DEFAULT_DATA)) {
                data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        Path state = stateFile != null ? stateFile : Files.createTempFile("backoffice-state", ".json");
        store = new BackOfficeStore(JsonParser.parseString(data).getAsJsonObject(), state, stateFile != null);
    }

    /**
     * Starts answering on 127.0.0.1.
     *
     * @param port the port, 0 for any free one
     * @return the port bound
     */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** Stops answering. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Each upload: receivedAt, protocol, plantCode, pdaCode and its transactions as sent. */
    public List<JsonObject> getUploads() {
        return store.getUploads();
    }

    /**
     * The uploaded transactions as sent: REST as the JSON of TransactionDTO, SOAP with the attribute
     * codes as keys and text values.
     */
    public List<JsonObject> getUploadedTransactions() {
        return store.getUploadedTransactions();
    }

    /** The original ids of the routes marked as exported to the PDA. */
    public Set<Long> getExportedRouteIds() {
        return store.getExportedRouteIds();
    }

    /** The delivery point images the back office holds now (DPI, DP, IN, DE, IM). */
    public List<JsonObject> getDeliveryPointImages() {
        return store.getDeliveryPointImages();
    }

    /** The file what the app sends is written to. */
    public Path getStateFile() {
        return store.getStateFile();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            int rest = path.indexOf(RestApi.PATH);
            if (path.endsWith(SoapApi.PATH)) {
                SoapApi.handle(exchange, store);
            } else if (rest >= 0) {
                RestApi.handle(exchange, path.substring(rest + RestApi.PATH.length()), store);
            } else {
                respond(exchange, 404, "text/plain; charset=utf-8", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                respond(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e));
            } catch (IOException alreadyAnswered) {
                // the answer had been sent already
            }
        } finally {
            exchange.close();
        }
    }

    static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        System.out.println("backoffice: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + " -> " + status);
    }

    /**
     * Arguments: port, optionally the data file and the state file. Runs until stopped.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: BackOfficeServer <port> [data file [state file]]");
            System.exit(2);
        }
        BackOfficeServer backOffice = new BackOfficeServer(args.length > 1 ? Paths.get(args[1]) : null,
                args.length > 2 ? Paths.get(args[2]) : null);
        int port = backOffice.start(Integer.parseInt(args[0]));
        System.out.println("backoffice: stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + port + ", state in " + backOffice.getStateFile());
    }
}
