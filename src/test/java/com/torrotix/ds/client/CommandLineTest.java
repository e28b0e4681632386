/*
 * Runs udclient in-process through Udclient.run and checks what the user sees on stdout and the
 * exit code. One server is started over a temporary data folder before any test and closed after
 * all of them, and the tests share it and the home folder, so anything one test leaves on the
 * server is visible to the others. The run helper puts the web URL and admin credentials before
 * each argument list. Tests that need a missing URL or a custom environment call Udclient.run
 * directly.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line as users meet it: help, templates, the errors of a wrong call and the logging
 * flags.
 */
public class CommandLineTest {

    /**
     * A class rule, so the folder outlives every test and is created before startServer uses it.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static Udclient.Server server;
    private static File home;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Udclient.startServer(folder.newFolder("data"));
        home = folder.newFolder("home");
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /** Runs udclient against the server with the admin's credentials. */
    private static Udclient.Result run(String... args) throws Exception {
        // The six fixed option words come first and the caller's arguments follow, hence the extra
        // six slots.
        String[] all = new String[args.length + 6];
        System.arraycopy(new String[] {"--weburl", server.url, "--username", Udclient.USER,
            "--password", Udclient.PASSWORD}, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        return Udclient.run(home, Collections.emptyMap(), null, all);
    }

    @Test
    public void noArgumentsPrintsTheGeneralHelpWithoutAServer() throws Exception {
        // No arguments, an empty environment and no stdin: the general help needs no server.
        Udclient.Result result = Udclient.run(home, Collections.emptyMap(), null);

        assertEquals(result.toString(), 0, result.exit);
        assertTrue(result.out, result.out.startsWith("Global Args:"));
        assertTrue(result.out, result.out.contains("      --weburl (env DS_WEB_URL) [Required]"));
        assertTrue(result.out, result.out.contains("Global Flags:"));
        assertTrue(result.out, result.out.contains("      --getTemplate, -t"));
        // Without a URL and credentials the commands cannot be listed, so the help prints this
        // prompt in their place.
        assertTrue(result.out, result.out.contains("Commands:\n\n         Provide a web URL, username, and "
                + "password to show all available commands."));
    }

    @Test
    public void helpListsEveryCommandInColumns() throws Exception {
        Udclient.Result result = run("--help");

        assertEquals(result.toString(), 0, result.exit);
        assertTrue(result.out, result.out.contains("udclient [global-args...] [global-flags...] <command> [args...]"));
        // The longest name, downloadVersionArtifacts, sets columns of 25: two fit in 80 - 6.
        String row = "\n      %-25s%-25s";
        assertTrue(result.out, result.out.contains("Commands:\n"
                + String.format(row, "addVersionFiles", "createComponent")
                + String.format(row, "deleteComponent", "downloadVersionArtifacts")
                + String.format(row, "getComponent", "login")
                + String.format(row, "logout", "updateComponent")));

        // A console narrower than the indent and the longest name takes one name a row.
        Udclient.Result narrow = Udclient.run(home, Collections.singletonMap("COLUMNS", "20"), null,
                "--weburl", server.url, "--username", Udclient.USER, "--password", Udclient.PASSWORD, "--help");
        // COLUMNS is passed through the environment map and narrows the console to 20 characters.
        assertEquals(narrow.toString(), 0, narrow.exit);
        // Each name is still padded to 25, but only one goes on each row.
        assertTrue(narrow.out, narrow.out.contains(String.format("\n      %-25s\n      %-25s\n",
                "addVersionFiles", "createComponent")));
    }

    @Test
    public void aResponseWithoutARepresentationKeepsTheJsonContentType() throws Exception {
        // A minimal WADL-shaped document with one POST method whose response element declares no
        // representation.
        ClientConfiguration config = new ClientConfiguration(new ByteArrayInputStream(("<application>"
                + "<resources path=\"/\"><resource path=\"ping\"><method name=\"POST\" id=\"ping\">"
                + "<response/></method></resource></resources></application>").getBytes("UTF-8")));

        // With no representation to read a media type from, the command keeps application/json.
        assertEquals("application/json", config.getCommandConfig("ping").getContentType());
    }

    @Test
    public void commandHelpShowsNameSynopsisAndOptions() throws Exception {
        Udclient.Result get = run("getComponent", "--help");
        // The help flag works before the command name as well as after it.
        Udclient.Result create = run("-h", "createComponent");

        assertEquals(get.toString(), 0, get.exit);
        assertTrue(get.out, get.out.startsWith("NAME \n      getComponent - Show a component.\n"
                + "      Prints the JSON document of the component.\n"));
        assertTrue(get.out, get.out.contains("SYNOPSIS\n      udclient [global-args...] [global-flags...] "
                + "getComponent [args...]\n"));
        assertTrue(get.out, get.out.contains("OPTIONS:\n\n      --component [Required]\n"
                + "         The name of the component.\n"));
        // getComponent takes no body, so its synopsis has no filename part, while
        // createComponent's has the stdin dash and a filename.
        assertFalse(get.out, get.out.contains("[filename]"));
        assertTrue(create.out, create.out.contains("createComponent [args...] [-] [filename]"));
        assertTrue(create.out, create.out.contains("Use the -t flag to view the"));
    }

    @Test
    public void templateIsPrintedOrWrittenToTheNamedFile() throws Exception {
        // Given after the command, a path makes the template go to that file rather than to
        // stdout.
        File file = new File(folder.getRoot(), "update.json");

        Udclient.Result printed = run("createComponent", "-t");
        Udclient.Result written = run("-t", "updateComponent", file.getPath());
        // --getTemplate is the long form of -t.
        Udclient.Result none = run("getComponent", "--getTemplate");

        assertEquals(printed.toString(), 0, printed.exit);
        // The createComponent template lists its fields with empty strings as values,
        // pretty-printed with a two-space indent.
        assertEquals("{\n  \"name\": \"\",\n  \"description\": \"\"\n}\n", printed.out);
        assertEquals(written.toString(), 0, written.exit);
        assertEquals("Template written to file " + file.getPath() + "\n", written.out);
        JSONObject template = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("", template.getString("name"));
        assertEquals("", template.getString("description"));
        assertEquals(none.toString(), 0, none.exit);
        assertEquals("No template is available for the command getComponent\n", none.out);
    }

    @Test
    public void unknownCommandOrMissingWebUrlExitsOne() throws Exception {
        // A command absent from the server's description fails before any request for it is sent.
        Udclient.Result unknown = run("deployEverything");
        Udclient.Result noUrl = Udclient.run(home, Collections.emptyMap(), null,
                "--username", Udclient.USER, "--password", Udclient.PASSWORD, "getComponent");

        assertEquals(unknown.toString(), 1, unknown.exit);
        assertTrue(unknown.out, unknown.out.startsWith("Unknown command: deployEverything\n"));
        assertEquals(noUrl.toString(), 1, noUrl.exit);
        // The message names the environment variable as well, since either source satisfies the
        // check.
        assertEquals("Missing required parameter: weburl (or the environment variable DS_WEB_URL)\n",
                noUrl.out);
    }

    @Test
    public void debugLogsToTheConsoleUnlessALoggingConfTakesOver() throws Exception {
        File log = new File(folder.getRoot(), "udclient.log");
        File conf = new File(folder.getRoot(), "log4j.properties");
        // A log4j configuration that sends DEBUG from the root logger to a file with SimpleLayout,
        // whose "DEBUG - message" form is what the log file is checked for.
        Files.write(conf.toPath(), ("log4j.rootLogger=DEBUG, file\n"
                + "log4j.appender.file=org.apache.log4j.FileAppender\n"
                + "log4j.appender.file.File=" + log.getPath() + "\n"
                + "log4j.appender.file.layout=org.apache.log4j.SimpleLayout\n").getBytes("UTF-8"));
        // The HTTP client logs this line when udclient fetches the command description.
        String request = "Executing request GET /cli/application.wadl";

        Udclient.Result plain = run("getComponent", "--help");
        Udclient.Result debug = run("--debug", "getComponent", "--help");
        Udclient.Result configured = run("--debug", "--loggingConf", conf.getPath(), "getComponent", "--help");

        assertFalse(plain.out, plain.out.contains(request));
        // The console pattern of --debug includes the logger name, unlike SimpleLayout in the
        // file.
        assertTrue(debug.out, debug.out.contains("DEBUG org.apache.http.impl.execchain.MainClientExec  - " + request));
        assertEquals(configured.toString(), 0, configured.exit);
        // With --loggingConf the given configuration replaces the console output of --debug
        // entirely.
        assertFalse(configured.out, configured.out.contains(request));
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("DEBUG - " + request));
    }
}
