package com.torrotix.ds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line as users meet it: help, templates and the errors of a wrong call, then the
 * parsing and wrapping rules these rest on.
 */
public class CommandLineTest {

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
        String[] all = new String[args.length + 6];
        System.arraycopy(new String[] {"--weburl", server.url, "--username", Udclient.USER,
            "--password", Udclient.PASSWORD}, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        return Udclient.run(home, Collections.emptyMap(), null, all);
    }

    @Test
    public void noArgumentsPrintsTheGeneralHelpWithoutAServer() throws Exception {
        Udclient.Result result = Udclient.run(home, Collections.emptyMap(), null);

        assertEquals(result.toString(), 0, result.exit);
        assertTrue(result.out, result.out.startsWith("Global Args:"));
        assertTrue(result.out, result.out.contains("      --weburl (env DS_WEB_URL) [Required]"));
        assertTrue(result.out, result.out.contains("Global Flags:"));
        assertTrue(result.out, result.out.contains("      --getTemplate, -t"));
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
    }

    @Test
    public void commandHelpShowsNameSynopsisAndOptions() throws Exception {
        Udclient.Result get = run("getComponent", "--help");
        Udclient.Result create = run("-h", "createComponent");

        assertEquals(get.toString(), 0, get.exit);
        assertTrue(get.out, get.out.startsWith("NAME \n      getComponent - Show a component.\n"
                + "      Prints the JSON document of the component.\n"));
        assertTrue(get.out, get.out.contains("SYNOPSIS\n      udclient [global-args...] [global-flags...] "
                + "getComponent [args...]\n"));
        assertTrue(get.out, get.out.contains("OPTIONS:\n\n      --component [Required]\n"
                + "         The name of the component.\n"));
        assertFalse(get.out, get.out.contains("[filename]"));
        assertTrue(create.out, create.out.contains("createComponent [args...] [-] [filename]"));
        assertTrue(create.out, create.out.contains("Use the -t flag to view the"));
    }

    @Test
    public void templateIsPrintedOrWrittenToTheNamedFile() throws Exception {
        File file = new File(folder.getRoot(), "update.json");

        Udclient.Result printed = run("createComponent", "-t");
        Udclient.Result written = run("-t", "updateComponent", file.getPath());
        Udclient.Result none = run("getComponent", "--getTemplate");

        assertEquals(printed.toString(), 0, printed.exit);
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
        Udclient.Result unknown = run("deployEverything");
        Udclient.Result noUrl = Udclient.run(home, Collections.emptyMap(), null,
                "--username", Udclient.USER, "--password", Udclient.PASSWORD, "getComponent");

        assertEquals(unknown.toString(), 1, unknown.exit);
        assertTrue(unknown.out, unknown.out.startsWith("Unknown command: deployEverything\n"));
        assertEquals(noUrl.toString(), 1, noUrl.exit);
        assertEquals("Missing required parameter: weburl (or the environment variable DS_WEB_URL)\n",
                noUrl.out);
    }

    @Test
    public void parsedValuesFollowCommandLineThenEnvironmentThenDefault() throws Exception {
        Map<String, String> env = Map.of("DS_WEB_URL", "http://env", "DS_USERNAME", "env-user",
                "DS_PASSWORD", "env-secret");
        ParsedCommandLine line = new CommandLineParser().parse(new String[] {"--weburl", "http://cli", "-v",
            "createComponent", "--include", "a/**", "-include", "b/**", "-", "body.json", "--debug"}, env);

        assertEquals("http://cli", line.getOptionValue(ClientConfiguration.OPTION_WEB_URL));
        assertEquals("env-user", line.getOptionValue(ClientConfiguration.OPTION_USERNAME));
        assertEquals("given", line.getOptionValue("proxyPort", null, "proxyPort", "given", false));
        line.setOptionValue("username", "set-user");
        line.setOptionValue("password", null);
        assertEquals("set-user", line.getOptionValue(ClientConfiguration.OPTION_USERNAME));
        assertNull(line.getOptionValue(ClientConfiguration.OPTION_PASSWORD));
        assertEquals("a/**", line.getOptionValue("include", false));
        assertEquals(Arrays.asList("a/**", "b/**"), Arrays.asList(line.getOptionValues("include", false).toArray()));
        assertNull(line.getOptionValues("exclude", false));
        assertTrue(line.isFlagSet(ClientConfiguration.FLAG_VERBOSE));
        assertTrue(line.isFlagSet(ClientConfiguration.FLAG_DEBUG));
        assertFalse(line.isFlagSet(ClientConfiguration.FLAG_HELP));
        assertEquals("createComponent", line.getCommandName());
        assertTrue(line.isReadFromInputStream());
        assertEquals("body.json", line.getFileName());
        assertFalse(line.isPrintHelpAndExit());
        assertTrue(new CommandLineParser().parse(new String[] {"-v"}, env).isPrintHelpAndExit());

        ParsedCommandLine bare = new CommandLineParser().parse(new String[] {"getComponent"}, null);
        try {
            bare.getOptionValue(ClientConfiguration.OPTION_WEB_URL);
            fail("a missing required option must throw");
        }
        catch (MissingRequiredParameterException e) {
            assertEquals("Missing required parameter: weburl (or the environment variable DS_WEB_URL)",
                    e.getMessage());
        }
        try {
            new CommandLineParser().parse(new String[] {"getComponent", "--component"}, env);
            fail("an option with no value must be refused");
        }
        catch (IllegalArgumentException e) {
            assertEquals("No value given for the option --component", e.getMessage());
        }
    }

    @Test
    public void helpTextWrapsAtWordsWithinTheWidth() {
        StringBuilder sb = new StringBuilder("    ");
        HelpUtil.manageLineWrapping(sb, " alpha beta  gamma\ndelta epsilon supercalifragilistic ", 4, 20);

        String ls = System.lineSeparator();
        assertEquals("    alpha beta gamma" + ls + "    delta epsilon" + ls + "    supercalifragilistic",
                sb.toString());
    }
}
