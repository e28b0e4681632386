/*
 * Launches separate JVMs for the tests. startServer runs stubs/DeployServerStub.java on a free
 * local port and waits until it reports that it is ready. run executes DeployCLI with its own home
 * folder, environment and standard input, and collects the exit code and both output streams in a
 * Result. Both reuse this JVM's java binary and class path, and the caller must close each Server.
 */
package com.torrotix.ds.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs udclient in a JVM of its own, as its users start it, and starts the stand-in server from
 * stubs/ the way the README does.
 */
final class Udclient {

    /**
     * These are the credentials handed to the server process at start; a client must send the same
     * pair or the server answers 401.
     */
    static final String USER = "admin";
    static final String PASSWORD = "admin-secret";

    /**
     * java.home is the running JVM, so child processes use the same Java as the tests.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    private static final String CLASSPATH = System.getProperty("java.class.path");

    /** The exit code and the output of one run. */
    static final class Result {
        final int exit;
        final String out;
        final String err;

        Result(int exit, String out, String err) {
            this.exit = exit;
            this.out = out;
            this.err = err;
        }

        @Override
        public String toString() {
            return "exit " + exit + "\nout:\n" + out + "\nerr:\n" + err;
        }
    }

    /** A running stand-in server. */
    static final class Server implements AutoCloseable {
        final Process process;
        final String url;
        final File dataDir;

        Server(Process process, String url, File dataDir) {
            this.process = process;
            this.url = url;
            this.dataDir = dataDir;
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    static Server startServer(File dataDir) throws IOException {
        int port;
        // Port 0 lets the OS choose a free port, which the socket then releases for the child to
        // bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The relative source path needs the project root as the working directory. Merging stderr
        // into stdout lets one reader see both the ready line and any startup errors.
        Process process = new ProcessBuilder(JAVA, "-cp", CLASSPATH, "stubs/DeployServerStub.java",
                String.valueOf(port), dataDir.getPath(), USER, PASSWORD)
                .redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null && !line.contains("listening")) {
            // wait for the server to say it is ready
        }
        // Null means the output ended before any ready line, for example when the server failed at
        // start.
        if (line == null) {
            throw new IOException("The stand-in server did not start");
        }
        return new Server(process, "http://127.0.0.1:" + port, dataDir);
    }

    /**
     * Runs DeployCLI.main with the arguments, the home directory, the environment variables given
     * (no others of the client's), and the text as standard input.
     */
    static Result run(File home, Map<String, String> env, String stdin, String... args)
            throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-Duser.home=" + home.getPath(),
                "-cp", CLASSPATH, DeployCLI.class.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        // Inherited variables the client could read (the DS_ and proxy prefixes, loggingConf,
        // COLUMNS) are removed so that only env sets them; others such as PATH remain.
        builder.environment().keySet().removeIf(name -> name.startsWith("DS_")
                || name.startsWith("proxy") || name.equals("loggingConf") || name.equals("COLUMNS"));
        builder.environment().putAll(env);
        // Output goes to files rather than pipes, so a chatty client cannot block on a full pipe
        // while this thread waits.
        File out = File.createTempFile("udclient", ".out");
        File err = File.createTempFile("udclient", ".err");
        builder.redirectOutput(out).redirectError(err);
        Process process = builder.start();
        if (stdin != null) {
            process.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        // Stdin is closed even when no text was given, so the client sees end of input instead of
        // waiting for more.
        process.getOutputStream().close();
        // After 60 seconds the client is killed and the run fails with an IOException rather than
        // a Result.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("udclient did not finish");
        }
        Result result = new Result(process.exitValue(), read(out), read(err));
        out.delete();
        err.delete();
        return result;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private Udclient() {
    }
}
