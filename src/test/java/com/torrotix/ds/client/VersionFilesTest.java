/*
 * Tests the client end to end against one server process shared by the whole class, whose data
 * folder lies inside the class TemporaryFolder. Each test builds a source tree with tree and runs
 * commands through udclient. It then checks exit codes, output, and files, either read from the
 * server's data folder with mode or downloaded and read back with contents. Server state persists
 * between tests, so the tests that store files use separate components or versions. Every file
 * holds "content of " plus its path, which shows which source file a downloaded text came from.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * addVersionFiles and downloadVersionArtifacts against the stand-in server.
 */
public class VersionFilesTest {

    /**
     * As a class rule, the folder exists before startServer runs and is deleted only after
     * stopServer.
     */
    @ClassRule
    public static final TemporaryFolder TEMP = new TemporaryFolder();

    private static Udclient.Server server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = Udclient.startServer(TEMP.newFolder("data"));
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void uploadsTheSelectedFilesUnderTheOffsetAndDownloadsThem() throws Exception {
        File base = tree("a.txt", "b.log", "c.bin", "sub/d.txt", "sub/skip.txt", "logs/e.txt");
        Udclient.Result add = udclient("addVersionFiles", "--component", "select", "--version", "1.0",
                "--base", base.getPath(), "--include", "**/*.txt", "--include", "b.log",
                "--exclude", "logs/", "--exclude", "**/skip.*", "--offset", "deploy", "--verbose");
        assertEquals(add.toString(), 0, add.exit);
        // These checks expect --verbose to print each uploaded path.
        assertTrue(add.toString(), add.out.contains("sub/d.txt"));
        assertFalse(add.toString(), add.out.contains("skip.txt"));

        File target = TEMP.newFolder();
        Udclient.Result download = udclient("downloadVersionArtifacts", "--component", "select",
                "--version", "1.0", "--location", target.getPath());
        assertEquals(download.toString(), 0, download.exit);
        // The offset deploy puts the files one folder down inside the version, so the download
        // keeps that prefix; for example deploy/sub/d.txt holds "content of sub/d.txt".
        Map<String, String> expected = new TreeMap<>();
        for (String path : Arrays.asList("a.txt", "b.log", "sub/d.txt")) {
            expected.put("deploy/" + path, "content of " + path);
        }
        assertEquals(expected, contents(target));
    }

    @Test
    public void saveExecuteBitsKeepsAScriptExecutable() throws Exception {
        File base = tree("bin/run.sh", "notes.txt");
        // Setting POSIX modes makes this test need a POSIX file system; elsewhere the call throws
        // UnsupportedOperationException.
        Files.setPosixFilePermissions(new File(base, "bin/run.sh").toPath(), PosixFilePermissions.fromString("rwxr-x---"));
        Files.setPosixFilePermissions(new File(base, "notes.txt").toPath(), PosixFilePermissions.fromString("rw-------"));

        Udclient.Result kept = udclient("addVersionFiles", "--component", "exec", "--version", "kept",
                "--base", base.getPath(), "--saveExecuteBits", "true");
        assertEquals(kept.toString(), 0, kept.exit);
        assertEquals("rwxr-x---", mode("exec/kept/bin/run.sh"));
        // notes.txt is expected as rw-r--r-- despite its rw------- source, so only the script's
        // mode is required to carry over exactly.
        assertEquals("rw-r--r--", mode("exec/kept/notes.txt"));

        // A second version of the same component keeps the two uploads in separate folders;
        // without the flag, the script is expected to lose its execute bits.
        Udclient.Result plain = udclient("addVersionFiles", "--component", "exec", "--version", "plain",
                "--base", base.getPath());
        assertEquals(plain.toString(), 0, plain.exit);
        assertEquals("rw-r--r--", mode("exec/plain/bin/run.sh"));
    }

    @Test
    public void singleFilePathFetchesOneFile() throws Exception {
        File base = tree("a.txt", "sub/d.txt");
        assertEquals(0, udclient("addVersionFiles", "--component", "single", "--version", "1.0",
                "--base", base.getPath()).exit);

        File target = TEMP.newFolder();
        Udclient.Result download = udclient("downloadVersionArtifacts", "--component", "single",
                "--version", "1.0", "--location", target.getPath(), "--singleFilePath", "sub/d.txt");
        assertEquals(download.toString(), 0, download.exit);
        // The one file lands as d.txt directly in the target, not under sub/, and nothing else is
        // written.
        assertEquals(Collections.singletonMap("d.txt", "content of sub/d.txt"), contents(target));
    }

    @Test
    public void aVersionNameNeedsAComponent() throws Exception {
        File base = tree("a.txt");
        // Both commands must fail with exit 1 and print this message on standard output, not
        // standard error.
        String message = "Version name was given, but no component value was provided.";
        Udclient.Result add = udclient("addVersionFiles", "--version", "1.0", "--base", base.getPath());
        assertEquals(add.toString(), 1, add.exit);
        assertTrue(add.toString(), add.out.contains(message));
        Udclient.Result download = udclient("downloadVersionArtifacts", "--version", "1.0",
                "--location", TEMP.newFolder().getPath());
        assertEquals(download.toString(), 1, download.exit);
        assertTrue(download.toString(), download.out.contains(message));
    }

    @Test
    public void aVersionGivenAsUuidNeedsNoComponent() throws Exception {
        String version = UUID.randomUUID().toString();
        assertEquals(0, udclient("addVersionFiles", "--component", "uuid", "--version", version,
                "--base", tree("a.txt").getPath()).exit);
        // This upload names no component. The test expects it to land in the uuid version, because
        // the download must then hold the files of both trees, in TreeMap order a.txt, b.txt.
        Udclient.Result add = udclient("addVersionFiles", "--version", version, "--base", tree("b.txt").getPath());
        assertEquals(add.toString(), 0, add.exit);

        File target = TEMP.newFolder();
        Udclient.Result download = udclient("downloadVersionArtifacts", "--version", version,
                "--location", target.getPath());
        assertEquals(download.toString(), 0, download.exit);
        assertEquals(Arrays.asList("a.txt", "b.txt"), new ArrayList<>(contents(target).keySet()));
    }

    @Test
    public void aBaseThatIsNoDirectoryIsRefused() throws Exception {
        File file = new File(tree("a.txt"), "a.txt");
        Udclient.Result add = udclient("addVersionFiles", "--component", "nodir", "--version", "1.0",
                "--base", file.getPath());
        assertEquals(add.toString(), 1, add.exit);
        assertTrue(add.toString(), add.out.contains("The given base directory is not a directory."));
        // No nodir folder in the data directory means no upload request for that component reached
        // the server.
        assertFalse(new File(server.dataDir, "nodir").exists());
    }

    private static Udclient.Result udclient(String... args) throws Exception {
        // Every command gets the server URL and credentials in front, plus a fresh empty home
        // folder, an empty env map and no standard input.
        List<String> all = new ArrayList<>(Arrays.asList("--weburl", server.url, "--username", Udclient.USER,
                "--password", Udclient.PASSWORD));
        all.addAll(Arrays.asList(args));
        return Udclient.run(TEMP.newFolder(), Collections.emptyMap(), null, all.toArray(new String[0]));
    }

    /** A new folder holding the files, each containing "content of " and its path. */
    private static File tree(String... paths) throws IOException {
        File base = TEMP.newFolder();
        for (String path : paths) {
            File file = new File(base, path);
            // Creates the folders of nested paths such as sub/d.txt; the parent is never null
            // since every file lies under base.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("content of " + path).getBytes(StandardCharsets.UTF_8));
        }
        return base;
    }

    /** The files below the folder, by their '/' separated paths, with their text. */
    private static Map<String, String> contents(File dir) throws IOException {
        Map<String, String> result = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            // The Iterable cast lets a plain loop call readAllBytes, whose IOException a forEach
            // lambda could not throw; walk also yields dir itself, which the filter drops.
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                // Separators become '/' so the keys match the paths given to tree on any OS, and
                // the TreeMap keeps them sorted.
                result.put(dir.toPath().relativize(file).toString().replace(File.separatorChar, '/'),
                        new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static String mode(String path) throws IOException {
        // Reads the mode straight from disk under the server's data folder, with paths of the form
        // component/version/file.
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(server.dataDir, path).toPath()));
    }
}
