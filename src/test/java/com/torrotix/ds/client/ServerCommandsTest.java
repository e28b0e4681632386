/*
 * Runs udclient commands against a server started once for the class, and against small HttpServer
 * instances built inside single tests. It checks the request each command sends, the printed
 * answer, where credentials and the saved token come from, and how a proxy is used. The admin
 * helper passes the web URL and admin credentials as options, while other calls supply them
 * through Udclient.run's environment map. Tests that save a token get their own home folder so
 * tokens never mix. The test servers serve stubs/deploy-cli.xml at /cli/application.wadl, because
 * udclient fetches that description before it runs a command, and answer writes every response.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Commands run against the server: the request each verb sends and how the answer is shown, the
 * sources of credentials, the saved session, and the proxy.
 */
public class ServerCommandsTest {

    /**
     * A class rule, so the folder outlives every test and the static server's data folder.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static Udclient.Server server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Udclient.startServer(folder.newFolder("data"));
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /** Runs udclient with the web URL and the admin's credentials given as options. */
    private static Udclient.Result admin(File home, String stdin, String... args) throws Exception {
        // List.of is immutable, so the options are copied into an ArrayList before the command's
        // arguments are appended.
        List<String> all = new ArrayList<>(List.of("--weburl", server.url,
                "--username", Udclient.USER, "--password", Udclient.PASSWORD));
        all.addAll(List.of(args));
        // stdin is handed to the run as the process input, with null meaning none.
        return Udclient.run(home, Collections.emptyMap(), stdin, all.toArray(new String[0]));
    }

    /**
     * TemporaryFolder.newFile fails on an existing name, and the folder is shared by the whole
     * class, so every call must use a name of its own.
     */
    private static File json(String name, String text) throws IOException {
        File file = folder.newFile(name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void eachVerbSendsItsRequestAndShowsTheAnswer() throws Exception {
        File home = folder.newFolder();
        File created = json("created.json", "{\"name\": \"web app\", \"description\": \"first\"}");

        // The variable names follow the HTTP verb each command is expected to send;
        // createComponent reads its body from the file path.
        Udclient.Result put = admin(home, null, "createComponent", "--component", "web app", created.getPath());
        // The path "-" makes updateComponent read its body from stdin.
        Udclient.Result post = admin(home, "{\"name\": \"web app\", \"description\": \"second\"}",
                "updateComponent", "--component", "web app", "-");
        Udclient.Result get = admin(home, null, "getComponent", "--component", "web app");
        Udclient.Result delete = admin(home, null, "deleteComponent", "--component", "web app");
        Udclient.Result gone = admin(home, null, "getComponent", "--component", "web app");

        assertEquals(put.toString(), 0, put.exit);
        // The answer is pretty-printed with a two-space indent and followed by an empty line.
        assertEquals("{\n  \"name\": \"web app\",\n  \"description\": \"first\"\n}\n\n", put.out);
        assertEquals(post.toString(), 0, post.exit);
        assertTrue(post.out, post.out.contains("\"description\": \"second\""));
        assertEquals(get.toString(), 0, get.exit);
        assertEquals(post.out, get.out);
        assertEquals(delete.toString(), 0, delete.exit);
        assertEquals("Operation succeeded.\n", delete.out);
        // For a missing component the exit is 1, stdout stays empty and the server's message goes
        // to stderr.
        assertEquals(gone.toString(), 1, gone.exit);
        assertEquals("", gone.out);
        assertEquals("No component named web app\n", gone.err);
    }

    @Test
    public void aRedirectIsFollowedWithTheSameBody() throws Exception {
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        HttpServer moving = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String url = "http://127.0.0.1:" + moving.getAddress().getPort();
        moving.createContext("/", exchange -> {
            // The body is read before routing, so every request's input is consumed whichever
            // branch answers.
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/cli/application.wadl")) {
                answer(exchange, 200, Files.readAllBytes(Paths.get("stubs/deploy-cli.xml")));
            }
            else if (path.equals("/cli/component/old")) {
                // The old path answers 302 to the new one, and only a PUT there echoes its body,
                // so the expected output proves the redirect was followed with the same method and
                // body.
                exchange.getResponseHeaders().set("Location", url + "/cli/component/new");
                answer(exchange, 302, new byte[0]);
            }
            else if ((exchange.getRequestMethod() + " " + path).equals("PUT /cli/component/new")) {
                answer(exchange, 200, body);
            }
            else {
                answer(exchange, 404, new byte[0]);
            }
        });
        moving.start();
        try {
            File body = json("moved.json", "{\"name\": \"moved\"}");
            // This server checks no credentials, so any will do.
            Udclient.Result result = Udclient.run(folder.newFolder(), Collections.emptyMap(), null,
                    "--weburl", url, "--username", "anyone", "--password", "any",
                    "createComponent", "--component", "old", body.getPath());

            assertEquals(result.toString(), 0, result.exit);
            assertEquals("{\n  \"name\": \"moved\"\n}\n\n", result.out);
        }
        finally {
            moving.stop(0);
        }
    }

    @Test
    public void credentialsComeFromOptionsVariablesOrATokenAndAWrongPasswordIsRefused() throws Exception {
        File home = folder.newFolder();
        admin(home, null, "createComponent", "--component", "kept", json("kept.json", "{\"name\": \"kept\"}").getPath());
        File loginHome = folder.newFolder();
        admin(loginHome, null, "login");
        // login saves the token in the home folder, and trim drops the trailing newline.
        String token = Files.readString(loginHome.toPath().resolve(".ibm-ucd/authToken")).trim();
        // The same token in a file with a trailing newline shows that --authtoken also accepts a
        // path.
        File tokenFile = json("token.txt", token + "\n");
        String[] get = {"getComponent", "--component", "kept"};
        String url = server.url;

        // Four accepted sources: username and password from the environment, a token from the
        // environment, a token given beside a wrong password, and a token read from a file.
        List<Udclient.Result> accepted = List.of(
                Udclient.run(home, Map.of("DS_WEB_URL", url, "DS_USERNAME", Udclient.USER,
                        "DS_PASSWORD", Udclient.PASSWORD), null, get),
                Udclient.run(home, Map.of("DS_WEB_URL", url, "DS_AUTH_TOKEN", token), null, get),
                // a token goes before a username and password
                Udclient.run(home, Map.of("DS_WEB_URL", url), null, "--username", Udclient.USER,
                        "--password", "wrong", "--authtoken", token, get[0], get[1], get[2]),
                Udclient.run(home, Map.of("DS_WEB_URL", url), null, "--authtoken", tokenFile.getPath(),
                        get[0], get[1], get[2]));
        // The same wrong password with no token to take precedence is refused.
        Udclient.Result refused = Udclient.run(home, Map.of("DS_WEB_URL", url), null,
                "--username", Udclient.USER, "--password", "wrong", get[0], get[1], get[2]);

        for (Udclient.Result result : accepted) {
            assertEquals(result.toString(), 0, result.exit);
            assertTrue(result.out, result.out.contains("\"name\": \"kept\""));
        }
        assertEquals(refused.toString(), 1, refused.exit);
        assertEquals("The server refused the credentials (401).\n Retry with --verbose flag for more info.\n",
                refused.out);
    }

    @Test
    public void loginSavesAPrivateTokenThatLogoutRevokes() throws Exception {
        File home = folder.newFolder();
        Path tokenFile = home.toPath().resolve(".ibm-ucd/authToken");
        Map<String, String> env = Map.of("DS_WEB_URL", server.url);

        Udclient.Result login = admin(home, null, "login");
        String token = Files.readString(tokenFile).trim();
        Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(tokenFile);
        // No credentials are given here, so the request can only use the token saved by login.
        Udclient.Result withToken = Udclient.run(home, env, null, "createComponent", "--component", "saved",
                json("saved.json", "{\"name\": \"saved\"}").getPath());
        Udclient.Result logout = Udclient.run(home, env, null, "logout");
        // Whether logout removed the file is captured now, because the next step writes it again.
        boolean deletedOnLogout = !Files.exists(tokenFile);
        // The revoked token is put back to see how a closed session is reported.
        Files.writeString(tokenFile, token + "\n");
        Udclient.Result revoked = Udclient.run(home, env, null, "getComponent", "--component", "saved");

        assertEquals(login.toString(), 0, login.exit);
        assertFalse(token.isEmpty());
        assertEquals(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE), permissions);
        assertEquals(withToken.toString(), 0, withToken.exit);
        assertTrue(withToken.out, withToken.out.contains("\"name\": \"saved\""));
        assertEquals(logout.toString(), 0, logout.exit);
        assertEquals("Operation succeeded.\n", logout.out);
        assertTrue(deletedOnLogout);
        assertEquals(revoked.toString(), 1, revoked.exit);
        assertTrue(revoked.out, revoked.out.startsWith("The existing session has been closed. "
                + "Please log in again to re-establish it.\nThe server refused the credentials (401).\n"));
        // Meeting the refused token, udclient deletes the file again.
        assertFalse(Files.exists(tokenFile));
    }

    @Test
    public void theTokenFileIsPrivateBeforeTheTokenIsWritten() throws Exception {
        File home = folder.newFolder();
        Path tokenFile = home.toPath().resolve(".ibm-ucd/authToken");
        // The handler runs on server threads, so the list is synchronized.
        List<Set<PosixFilePermission>> seen = Collections.synchronizedList(new ArrayList<>());
        HttpServer watching = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        watching.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestURI().getPath().equals("/cli/application.wadl")) {
                answer(exchange, 200, Files.readAllBytes(Paths.get("stubs/deploy-cli.xml")));
            }
            else {
                // The login request reaches this branch; the token file must already exist,
                // readable and writable by the owner only, although the token is still to come in
                // this very response.
                seen.add(Files.getPosixFilePermissions(tokenFile));
                answer(exchange, 200, "a-token".getBytes(StandardCharsets.UTF_8));
            }
        });
        watching.start();
        try {
            Udclient.Result login = Udclient.run(home, Collections.emptyMap(), null, "--weburl",
                    "http://127.0.0.1:" + watching.getAddress().getPort(), "--username", "anyone",
                    "--password", "any", "login");

            assertEquals(login.toString(), 0, login.exit);
            // Exactly one request besides the description fetch, and the file was private when it
            // arrived.
            assertEquals(List.of(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)), seen);
        }
        finally {
            watching.stop(0);
        }
    }

    @Test
    public void verbosePrintsTheStackTraceOfAFailure() throws Exception {
        // A wrong password together with --verbose.
        Udclient.Result result = Udclient.run(folder.newFolder(), Collections.emptyMap(), null, "--weburl", server.url,
                "--username", Udclient.USER, "--password", "wrong", "--verbose", "getComponent");

        assertEquals(result.toString(), 1, result.exit);
        // The stack trace goes to stderr, naming the download of the description as the failing
        // frame, while stdout keeps only the short message.
        assertTrue(result.err, result.err.contains("java.lang.SecurityException: The server refused the credentials"));
        assertTrue(result.err, result.err.contains("\tat " + ClientConfigurationDownloader.class.getName() + ".download("));
        assertEquals("The server refused the credentials (401).\n", result.out);
    }

    @Test
    public void theProxyOptionsSendTheRequestsThroughTheProxyWithItsCredentials() throws Exception {
        // The one Proxy-Authorization value accepted: Basic with relay:relay-secret.
        String expected = "Basic " + Base64.getEncoder().encodeToString("relay:relay-secret".getBytes(StandardCharsets.UTF_8));
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        HttpClient forward = HttpClient.newHttpClient();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String proxyAuthorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            // Any other value, including none, is answered with a 407 challenge and recorded as
            // "407 " plus the header, which reads "407 null" when the header is absent.
            if (!expected.equals(proxyAuthorization)) {
                seen.add("407 " + proxyAuthorization);
                exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"relay\"");
                answer(exchange, 407, new byte[0]);
                return;
            }
            // Accepted requests are recorded with the absolute URI a client sends to a proxy.
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // The request is forwarded with the same method and body, copying only Authorization
            // and Content-Type.
            HttpRequest.Builder request = HttpRequest.newBuilder(exchange.getRequestURI())
                    .method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(body));
            for (String header : List.of("Authorization", "Content-Type")) {
                String value = exchange.getRequestHeaders().getFirst(header);
                if (value != null) {
                    request.header(header, value);
                }
            }
            try {
                HttpResponse<byte[]> response = forward.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
                // No WWW-Authenticate goes back: the server's credentials must come unasked.
                response.headers().firstValue("Content-Type").ifPresent(v -> exchange.getResponseHeaders().set("Content-Type", v));
                answer(exchange, response.statusCode(), response.body());
            }
            catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt is wrapped.
                throw new IOException(e);
            }
        });
        proxy.start();
        try {
            File body = json("proxied.json", "{\"name\": \"proxied\"}");
            Udclient.Result result = admin(folder.newFolder(), null, "--proxyHost", "127.0.0.1",
                    "--proxyPort", String.valueOf(proxy.getAddress().getPort()), "--proxyUser", "relay",
                    "--proxyPassword", "relay-secret", "createComponent", "--component", "proxied", body.getPath());

            // Without --proxyUser and --proxyPassword every request meets the 407.
            Udclient.Result noProxyCredentials = admin(folder.newFolder(), null, "--proxyHost", "127.0.0.1",
                    "--proxyPort", String.valueOf(proxy.getAddress().getPort()), "getComponent", "--component", "proxied");

            assertEquals(result.toString(), 0, result.exit);
            assertTrue(result.out, result.out.contains("\"name\": \"proxied\""));
            // At least one request came without proxy credentials and drew the challenge.
            assertTrue(seen.toString(), seen.contains("407 null"));
            // Without its own credentials the proxy is not given the server's.
            assertEquals(noProxyCredentials.toString(), 1, noProxyCredentials.exit);
            // No request offered Basic credentials other than the expected pair, so the server's
            // credentials were never sent to the proxy.
            assertFalse(seen.toString(), seen.stream().anyMatch(entry -> entry.startsWith("407 Basic")));
            assertTrue(seen.toString(), seen.contains("GET " + server.url + "/cli/application.wadl"));
            assertTrue(seen.toString(), seen.contains("PUT " + server.url + "/cli/component/proxied"));
        }
        finally {
            proxy.stop(0);
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        // HttpServer takes -1 as no body, while 0 would start a chunked one; writing the empty
        // array then adds nothing.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
