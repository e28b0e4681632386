/*
 * A stand-in for the IBM TorroTix Deploy server, for trying and testing the udclient command line
 * client. It serves the resource description stubs/deploy-cli.xml (read from the working
 * directory) and answers its commands from what it is sent and keeps: JSON documents in memory,
 * version files under the data directory, session tokens it issued.
 *
 *   java -cp target/udclient.jar stubs/DeployServerStub.java <port> <dataDir> <user> <password>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DeployServerStub {

    private static Path dataDir;
    private static String user;
    private static String password;
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> documents = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        dataDir = Paths.get(args[1]).toAbsolutePath().normalize();
        user = args[2];
        password = args[3];
        Files.createDirectories(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cli/", DeployServerStub::handle);
        server.start();
        System.out.println("DeployServerStub listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"deploy\"");
                text(exchange, 401, "Authentication failed.");
                return;
            }
            String path = exchange.getRequestURI().getRawPath().substring("/cli/".length());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String route = method + " " + path;
            if (route.equals("GET application.wadl")) {
                send(exchange, 200, "application/xml", Files.readAllBytes(Paths.get("stubs/deploy-cli.xml")));
            }
            else if (route.equals("POST security/login")) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                text(exchange, 200, token);
            }
            else if (route.equals("POST security/logout")) {
                tokens.remove(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("token"));
                send(exchange, 204, null, null);
            }
            else if (route.equals("POST version/addVersionFiles")) {
                addVersionFiles(exchange, query, body);
            }
            else if (route.equals("GET version/downloadArtifacts")) {
                downloadArtifacts(exchange, query);
            }
            else {
                document(exchange, method, path, query, body);
            }
        }
        catch (JSONException e) {
            text(exchange, 400, "The request body is not a JSON object: " + e.getMessage());
        }
        catch (Exception e) {
            text(exchange, 500, e.toString());
        }
        finally {
            exchange.close();
        }
    }

    /** Basic authorization with the user and password, or with a token issued and not revoked. */
    private static boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        String name = pair.substring(0, Math.max(pair.indexOf(':'), 0));
        String secret = pair.substring(name.length()).replaceFirst("^:", "");
        if (name.equals("PasswordIsAuthToken")) {
            try {
                return tokens.contains(new JSONObject(secret).getString("token"));
            }
            catch (JSONException e) {
                return false;
            }
        }
        return name.equals(user) && secret.equals(password);
    }

    /** JSON documents keyed by the first path segment and the "component" query param or the last segment. */
    private static void document(HttpExchange exchange, String method, String path, Map<String, String> query,
            byte[] body) throws IOException, JSONException {
        String[] segments = path.split("/");
        String type = decode(segments[0]);
        String name = query.containsKey("component") ? query.get("component") : decode(segments[segments.length - 1]);
        String key = type + "/" + name;
        if (method.equals("PUT") || method.equals("POST")) {
            documents.put(key, new JSONObject(new String(body, StandardCharsets.UTF_8)).toString());
        }
        if (!documents.containsKey(key)) {
            text(exchange, 404, "No " + type + " named " + name);
        }
        else if (method.equals("DELETE")) {
            documents.remove(key);
            send(exchange, 204, null, null);
        }
        else {
            send(exchange, 200, "application/json", documents.get(key).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Unpacks the zip body into the version folder, applying each entry's unix mode. */
    private static void addVersionFiles(HttpExchange exchange, Map<String, String> query, byte[] body)
            throws IOException {
        Path versionDir = versionDir(query, true);
        if (versionDir == null) {
            text(exchange, 404, "No version named " + query.get("version"));
            return;
        }
        Path target = versionDir.resolve(query.getOrDefault("offset", ""));
        try (ZipFile zip = ZipFile.builder().setSeekableByteChannel(new SeekableInMemoryByteChannel(body)).get()) {
            List<ZipArchiveEntry> entries = Collections.list(zip.getEntries());
            for (ZipArchiveEntry entry : entries) {
                if (!target.resolve(entry.getName()).normalize().startsWith(versionDir)) {
                    text(exchange, 400, "The entry " + entry.getName() + " lies outside the version folder.");
                    return;
                }
            }
            for (ZipArchiveEntry entry : entries) {
                Path file = target.resolve(entry.getName()).normalize();
                Files.createDirectories(entry.isDirectory() ? file : file.getParent());
                if (!entry.isDirectory()) {
                    try (InputStream input = zip.getInputStream(entry)) {
                        Files.copy(input, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                int mode = entry.getUnixMode() & 07777;
                if (mode != 0) {
                    StringBuilder rwx = new StringBuilder();
                    for (int i = 0; i < 9; i++) {
                        rwx.append((mode & (0400 >> i)) != 0 ? "rwx".charAt(i % 3) : '-');
                    }
                    Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(rwx.toString()));
                }
            }
            text(exchange, 200, "Added " + entries.size() + " entries to version " + query.get("version") + ".");
        }
    }

    /** Answers the version folder as a zip, or with singleFilePath that one file's bytes. */
    private static void downloadArtifacts(HttpExchange exchange, Map<String, String> query) throws IOException {
        Path versionDir = versionDir(query, false);
        String single = query.get("singleFilePath");
        if (versionDir == null) {
            text(exchange, 404, "No version named " + query.get("version"));
        }
        else if (single != null) {
            Path file = versionDir.resolve(single).normalize();
            if (file.startsWith(versionDir) && Files.isRegularFile(file)) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
            }
            else {
                text(exchange, 404, "No file " + single + " in version " + query.get("version"));
            }
        }
        else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(bytes); Stream<Path> walk = Files.walk(versionDir)) {
                for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                    String name = versionDir.relativize(file).toString().replace(File.separatorChar, '/');
                    zip.putArchiveEntry(new ZipArchiveEntry(name));
                    Files.copy(file, zip);
                    zip.closeArchiveEntry();
                }
            }
            send(exchange, 200, "application/zip", bytes.toByteArray());
        }
    }

    /**
     * dataDir/component/version, created when asked; with no component, the version folder under
     * any component. Null when there is none or the names lead elsewhere.
     */
    private static Path versionDir(Map<String, String> query, boolean create) throws IOException {
        String component = query.get("component");
        String version = query.getOrDefault("version", "");
        if (component == null) {
            try (DirectoryStream<Path> components = Files.newDirectoryStream(dataDir)) {
                for (Path dir : components) {
                    component = Files.isDirectory(dir.resolve(version)) ? dir.getFileName().toString() : component;
                }
            }
        }
        Path dir = dataDir.resolve(component == null ? "" : component).resolve(version).normalize();
        if (component == null || !dir.startsWith(dataDir) || dir.getNameCount() != dataDir.getNameCount() + 2) {
            return null;
        }
        if (create) {
            Files.createDirectories(dir);
        }
        return Files.isDirectory(dir) ? dir : null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
        return query;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void text(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
