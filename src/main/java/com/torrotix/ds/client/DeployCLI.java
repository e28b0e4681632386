/*
 * Runs the command-line client. main picks a log4j setup and resolves credentials from options,
 * environment variables, a token file or console prompts, stores them back into the parsed command
 * line and passes it to execute. execute downloads the client configuration from the web URL, then
 * prints help or a template, or runs the named command. login, logout, addVersionFiles and
 * downloadVersionArtifacts get their own handling; other commands run through the ClientCommand
 * with input from a file, standard input or nothing. The saved token file under the user's home
 * links separate runs: doLogin writes it, main reads it on later runs, and logout or a
 * SecurityException during the download deletes it.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.unix.Unix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.SimpleLayout;
import org.codehaus.jettison.json.JSONObject;

/**
 * Command line entry point that executes client commands based on the downloaded
 * {@link ClientConfiguration} and a provided {@link ParsedCommandLine command line}.
 */
public final class DeployCLI {

    /**
     * Read once when the class loads. main sets it to true when the loggingConf file loads
     * non-empty properties, and after that the --debug and --debugHttp handling is skipped.
     */
    static boolean usingExplicitLog4jConfig = System.getProperty("log4j.configuration") != null;

    static {
        if (!usingExplicitLog4jConfig) { // the log4j.configuration system property overrides these defaults
            LogManager.resetConfiguration();
            // The default is console output with SimpleLayout at WARN, so only warnings and errors
            // appear unless flags or a logging file change it.
            Logger.getRootLogger().addAppender(new ConsoleAppender(new SimpleLayout()));
            Logger.getRootLogger().setLevel(Level.WARN);
        }
    }
    
    public static final String FLAG_HELP = "help";
    public static final String FLAG_VERBOSE = "verbose";
    public static final String FLAG_DEBUG = "debug";
    public static final String FLAG_DEBUG_HTTP = "debugHttp";
    // command options
    public static final String OPTION_PROXY_HOST = "proxyHost";
    public static final String OPTION_PROXY_PORT = "proxyPort";
    public static final String OPTION_PROXY_USER = "proxyUser";
    public static final String OPTION_PROXY_PASS = "proxyPassword";
    public static final String OPTION_WEB_URL = "weburl";
    public static final String OPTION_AUTH_TOKEN = "authtoken";
    public static final String OPTION_USERNAME = "username";
    public static final String OPTION_PASSWORD = "password";
    public static final String OPTION_LOGGING_CONF = "loggingConf";
    // env variables
    public static final String ENV_PROXY_HOST = "proxyHost";
    public static final String ENV_PROXY_PORT = "proxyPort";
    public static final String ENV_PROXY_USER = "proxyUser";
    public static final String ENV_PROXY_PASS = "proxyPassword";
    public static final String ENV_LOGGING_CONF = "loggingConf";
    public static final String ENV_WEB_URL = "DS_WEB_URL";
    public static final String ENV_AUTH_TOKEN = "DS_AUTH_TOKEN";
    public static final String ENV_USERNAME = "DS_USERNAME";
    public static final String ENV_PASSWORD = "DS_PASSWORD";
    public static final String PRODUCT_NAME_NORMAL = "IBM TorroTix Deploy";
    public static final String PRODUCT_NAME_SIMPLE = "ibm-ucd";
    public static final String CLI_SCRIPT_NAME = "udclient";
    /**
     * A username that marks the password as a JSON object holding a token rather than a real
     * password. doLogout sends its request only when the username equals this value.
     */
    public static final String AUTH_TOKEN_USERNAME = "PasswordIsAuthToken";

    /**
     * Entry point for command line execution.
     * @param args Command line args.
     */
    public static void main(final String[] args) {
        int exitCode;
        boolean verbose = true;
        try {
            // With no arguments, help comes from a ClientConfiguration built from null rather than
            // from a downloaded configuration.
            if (args.length == 0) {
                System.out.println(new ClientConfiguration(null).toHelp());
                exitCode = 0;
            }
            else {
                CommandLineParser parser = new CommandLineParser();
                ParsedCommandLine parsedCommandLine = parser.parse(args, System.getenv());
                // verbose starts as true, so a failure while parsing, before this line, still
                // prints a stack trace.
                verbose = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_VERBOSE);

                // if there is a log property file given, then log4j can be independently set by that log property file
                if (!usingExplicitLog4jConfig) {
                    // Looked up first by option name, then by environment variable name. It is not
                    // required, so null or empty means there is no logging file.
                    String log4jProperties = parsedCommandLine.getOptionValue(
                        OPTION_LOGGING_CONF, null, ENV_LOGGING_CONF, null, false);
                    if (!StringUtil.isEmpty(log4jProperties)) {
                        try {
                            Properties config = new Properties();
                            FileInputStream in = new FileInputStream(new File(log4jProperties));
                            try {
                                config.load(in);
                            }
                            finally {
                                in.close();
                            }
                            // An empty, missing or unreadable file leaves usingExplicitLog4jConfig
                            // false, so the flag-based setup below still applies. Any exception
                            // while loading is swallowed.
                            if (!config.isEmpty()) {
                                LogManager.resetConfiguration();
                                PropertyConfigurator.configure(config);
                                usingExplicitLog4jConfig = true;
                            }
                        }
                        catch (Exception e) {
                            // ignore it and move on to default log4j settings
                        }
                    }
                }
                // if there's no custom log4j configuration, use --debug and --debugHttp to control logging
                if (!usingExplicitLog4jConfig) {
                    boolean debug = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_DEBUG);
                    boolean debugHttp = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_DEBUG_HTTP);
                    Logger rootLogger = Logger.getRootLogger();
                    Logger wireLogger = Logger.getLogger("org.apache.http.wire");
                    Logger headerLogger = Logger.getLogger("org.apache.http.headers");
                    if (debug || debugHttp) {
                        // always show headers at WARN if debugging
                        headerLogger.setLevel(Level.WARN);
                    }
                    if (debug) {
                        verbose = true;
                        // resetConfiguration removes the console appender from the static
                        // initializer before the pattern appender is added, so each message is
                        // printed once.
                        LogManager.resetConfiguration();
                        rootLogger.addAppender(new ConsoleAppender(new PatternLayout("%r [%t] %p %c %x - %m%n")));
                        rootLogger.setLevel(Level.DEBUG);
                        if (!debugHttp) {
                            // turn off the wire logging if the user specified debug but not debugHttp
                            // particularly relevant considering the large amount of output
                            wireLogger.setLevel(Level.WARN);
                        }
                    }
                    // --debugHttp on its own still prints wire traffic through the default console
                    // appender, because the wire logger's own DEBUG level overrides the root WARN
                    // level.
                    if (debugHttp) {
                        wireLogger.setLevel(Level.DEBUG);
                    }
                }
                // Determine the authToken that is used to get the command configuration.
                String authToken = null;
                parsedCommandLine.getOptionValue(
                    OPTION_WEB_URL, null, ENV_WEB_URL, null, true);
                String authTokenOption = parsedCommandLine.getOptionValue(
                    OPTION_AUTH_TOKEN, null, ENV_AUTH_TOKEN, null, false);
                String username = parsedCommandLine.getOptionValue(
                    OPTION_USERNAME, null, ENV_USERNAME, null, false);
                String password = parsedCommandLine.getOptionValue(
                    OPTION_PASSWORD, null, ENV_PASSWORD, null, false);
            
                // An auth token has been specified (as a file or a value), it takes priority over username and password.
                if (authTokenOption != null) {
                    File specAuthTokenFile = new File(authTokenOption);
                    // isFile decides what the value means: a path to an existing file is read, and
                    // any other text is taken as the token itself.
                    if (specAuthTokenFile.isFile()) {
                        // Trimmed as the saved token is below: a token file ends with a newline.
                        authToken = IO.readTextFile(specAuthTokenFile).trim();
                    }
                    else {
                        authToken = authTokenOption;
                    }
                    
                    // Use the authToken and username of PasswordIsAuthToken for specified options
                    username = AUTH_TOKEN_USERNAME;
                    JSONObject tokenJson = new JSONObject();
                    tokenJson.put("token", authToken);
                    password = tokenJson.toString();
                }
                else {
                    // Check for .ibm-ucd/authToken file
                    File userHome = new File(System.getProperty("user.home"));
                    File uDeploy = new File(userHome, ".ibm-ucd");
                    // This is the file that doLogin fills with the server's login response.
                    File authTokenFile = new File(uDeploy, "authToken");
                    if (authTokenFile.isFile()) {
                        // The file is read without trimming. Only trailing CR and LF are removed
                        // below, so "abc\r\n" becomes "abc", while leading spaces or inner
                        // whitespace stay.
                        authToken = IO.readTextFile(authTokenFile);
                    }
                    // Use the authToken and username of PasswordIsAuthToken for .ibm-ucd/authToken
                    if (authToken != null) {
                        username = AUTH_TOKEN_USERNAME;
                        JSONObject tokenJson = new JSONObject();
                        // Remove the newline character from the token.
                        while (authToken.endsWith("\n") || authToken.endsWith("\r")) {
                            authToken = authToken.substring(0, authToken.length() -1);
                        }
                        tokenJson.put("token", authToken);
                        tokenJson.put("sysUser", System.getProperty("user.name"));
                        // getPrimaryIPv4 returns null when no non-loopback IPv4 address is found.
                        tokenJson.put("host", getPrimaryIPv4());
                        password = tokenJson.toString();
                    }
                    // Prompting happens only when no value came from options, environment or
                    // token. It needs an interactive console, and readPassword does not echo the
                    // input.
                    if (username == null) {
                        System.out.println("Username not passed as command line property " + OPTION_USERNAME + " or set in environment, " + ENV_USERNAME);
                        username = System.console().readLine("Username : ");
                    }
                    if (password == null) {
                        System.out.println("Password not passed as command line property " + OPTION_PASSWORD + " or set in environment, " + ENV_PASSWORD);
                        password = String.valueOf(System.console().readPassword("Password : "));
                    }
                }
                // All three routes end here. The resolved pair replaces the options, and clearing
                // authtoken leaves only username and password for
                // HttpClientBuilderFactory.newBuilder to read.
                parsedCommandLine.setOptionValue(OPTION_USERNAME, username);
                parsedCommandLine.setOptionValue(OPTION_PASSWORD, password);
                parsedCommandLine.setOptionValue(OPTION_AUTH_TOKEN, null);
        
                DeployCLI main = new DeployCLI();
                exitCode = main.execute(parsedCommandLine, System.out, System.err, System.in);
            }
        }
        catch (MissingRequiredParameterException e) {
            // A missing parameter prints only the exception's toString, with no stack trace and no
            // retry hint.
            exitCode = 1;
            System.out.println(e.toString());
        }
        catch (Exception e) {
            exitCode = 1;
            if (verbose) {
                e.printStackTrace();
            }
            // defaultIfEmpty falls back to toString when the message is null or empty, so an
            // exception without a message still prints its class name.
            String msg = StringUtils.defaultIfEmpty(e.getMessage(), e.toString());
            System.out.println(msg);
            if (!verbose) {
                System.out.println(" Retry with --verbose flag for more info.");
            }
        }
        System.exit(exitCode);
    }
    
    /**
     * Get all IP addresses
     * 
     * @return all IP addresses of host computer
     */
    private static String[] getAllIPs() {
        // Collects every address of every interface, then drops link-local ones: IPv4 addresses
        // starting with 169.254 and IPv6 addresses starting with fe80:. On a SocketException,
        // whatever was gathered so far is still filtered and returned, which may be an empty
        // array.
        List<String> ips = new ArrayList<>();
        List<String> result = new ArrayList<>();
        try {
            for (NetworkInterface interfaz : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inet : Collections.list(interfaz.getInetAddresses())) {
                    ips.add(inet.getHostAddress());
                }
            }
        }
        catch (SocketException ex) {
            // Don't care
        }
        
        for (String ip : ips) {
            if (!ip.startsWith("169.254") && !ip.startsWith("fe80:")) {
                result.add(ip);
            }
        }
        
        return result.toArray(new String[0]);
    }
    
    /**
     * Get all IPv4 addresses
     * 
     * @return all IPv4 addresses
     */
    private static String[] getAllIPv4s() {
        String[] ips = getAllIPs();
        List<String> result = new ArrayList<>();
        for (String ip : ips) {
            if (ip.split("\\.").length == 4) {
                result.add(ip);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Get the primary IPv4 address of the host machine
     * 
     * @return the primary IPv4
     */
    private static String getPrimaryIPv4() {
        String result = null;
        
        String[] ips = getAllIPv4s();
        for (String ip : ips) {
            if (!ip.equals("localhost") && !ip.equals("127.0.0.1")) {
                result = ip;
                break;
            }
        }
        
        // Null when every IPv4 address is loopback or when there are none.
        return result;
    }

    /**
     * Can be called without main, but then the username and password options must already be set,
     * because HttpClientBuilderFactory.newBuilder reads them with the required flag.
     */
    public int execute(
            ParsedCommandLine parsedCommandLine,
            PrintStream out,
            PrintStream err,
            InputStream in) throws Exception {
        int exitCode;
        String commandName = parsedCommandLine.getCommandName();
        ClientConfigurationDownloader configDownloader = new ClientConfigurationDownloader();
        String baseURL = parsedCommandLine.getOptionValue(OPTION_WEB_URL, null, ENV_WEB_URL, null, true);
        
        HttpClientBuilder builder = HttpClientBuilderFactory.newBuilder(parsedCommandLine);
        CloseableHttpClient client = builder.buildClient();
        // logout is handled before the general path so that any failure, including a failed
        // configuration download, still deletes the saved token file and returns 0.
        if ("logout".equals(commandName)) {
            try {
                ClientConfiguration config = configDownloader.download(client, baseURL);
                ClientCommand cmd = config.getCommandConfig(commandName);
                if (parsedCommandLine.isPrintHelpAndExit()) {
                    exitCode = 0;
                    config.printHelp(out, parsedCommandLine.getCommandName());
                }
                else {
                    int responseCode = doLogout(parsedCommandLine, out, err, cmd, client);
                    // Only a 2xx response code counts as success; for example, 204 gives exit code
                    // 0 and 401 gives 1.
                    if (responseCode >= 200 && responseCode < 300) {
                        exitCode = 0;
                    }
                    else {
                        exitCode = 1;
                    }
                }
            }
            catch (Exception e) {
                deleteAuthTokenFile();
                exitCode = 0;
            }
        }
        else {
            ClientConfiguration config;
            try {
                config = configDownloader.download(client, baseURL);
            }
            catch (SecurityException e) {
                boolean deletedAuthToken = deleteAuthTokenFile();
                if (deletedAuthToken) {
                    out.println("The existing session has been closed. Please log in again to re-establish it.");
                }
                throw e;
            }

            if (parsedCommandLine.isPrintHelpAndExit()) {
                exitCode = 0;
                config.printHelp(out, parsedCommandLine.getCommandName());
            }
            else {
                ClientCommand cmd = config.getCommandConfig(commandName);
                if (cmd == null) {
                    throw new UnknownCommandException("Unknown command: " + commandName);
                }
                else if (parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_TEMPLATE)) {
                    if (cmd.getTemplate() != null) {
                        if (parsedCommandLine.getFileName() != null) {
                            OutputStream output = new FileOutputStream(parsedCommandLine.getFileName());
                            PrintStream fileOut = new PrintStream(output);
                            fileOut.println(cmd.getTemplate().toString(2));
                            out.println("Template written to file " + parsedCommandLine.getFileName());
                            fileOut.flush();
                            fileOut.close();
                        } else {
                            out.println(cmd.getTemplate().toString(2));
                        }
                    } else {
                        out.println("No template is available for the command " + cmd.getName());
                    }
                    exitCode = 0;
                }
                else {
                    int responseCode = 0;
                    boolean standardCommand = true;
                    InputStream input = null;
                    // These three commands skip the generic input handling. For all others, a
                    // named file takes precedence over standard input, and with neither, input
                    // stays null.
                    if (commandName.equals("login")) {
                        standardCommand = false;
                        responseCode = doLogin(parsedCommandLine, err, cmd, client);
                    }
                    else if (commandName.equals("addVersionFiles")) {
                        standardCommand = false;
                        responseCode = doAddVersionFiles(parsedCommandLine, out, err, cmd, client);
                    }
                    else if (commandName.equals("downloadVersionArtifacts")) {
                        standardCommand = false;
                        responseCode = doDownloadVersionFiles(parsedCommandLine, out, err, cmd, client);
                    }
                    else if (parsedCommandLine.getFileName() != null) {
                        input = new FileInputStream(parsedCommandLine.getFileName());
                    }
                    else if (parsedCommandLine.isReadFromInputStream()) {
                        input = in;
                    }
                    if (standardCommand) {
                        responseCode = cmd.execute(parsedCommandLine, out, err, input);
                    }
                    if (responseCode >= 200 && responseCode < 300) {
                        exitCode = 0;
                    }
                    else {
                        exitCode = 1;
                    }
                }
            }
        }
        return exitCode;
    }

    /**
     * Sends sysUser and host as the request body and writes the server's response directly into
     * ~/.ibm-ucd/authToken, which main later reads as the token. The file is created and truncated
     * before the request is sent, so it exists even when the login does not succeed.
     */
    private int doLogin(ParsedCommandLine parsedCommandLine, PrintStream err, ClientCommand cmd,
            HttpClient client) throws Exception {
        int responseCode = 0;
        JSONObject tokenJson = new JSONObject();
        tokenJson.put("sysUser", System.getProperty("user.name"));
        tokenJson.put("host", getPrimaryIPv4());
        String inputString = tokenJson.toString();
        InputStream loginInput = new ByteArrayInputStream(inputString.getBytes());
        File userHome = new File(System.getProperty("user.home"));
        File uDeploy = new File(userHome, ".ibm-ucd");
        uDeploy.mkdirs();
        File authTokenFile = new File(uDeploy, "authToken");
        // createNewFile does nothing when the file already exists; the PrintStream below then
        // truncates it to empty.
        authTokenFile.createNewFile();
        Unix unix = new Unix();
        // Group and other permissions are removed before the token is written. On non-Unix
        // systems the file keeps the default permissions.
        if (unix.isUnix()) {
            unix.chmod(authTokenFile, "go-wrx");
        }
        // The stream is closed in finally, so the file handle is released even when the command
        // throws. The empty or partial file stays on disk.
        PrintStream pStream = new PrintStream(authTokenFile);
        try {
            responseCode = cmd.execute(parsedCommandLine, pStream, err, loginInput);
        }
        finally {
            pStream.close();
        }
        return responseCode;
    }

    /**
     * Sends the logout request only when main resolved a token, that is, when the username is the
     * token marker; the request body is the token JSON built in main. The token file is deleted in
     * either case. For a plain username and password the result stays 0, which execute turns into
     * exit code 1.
     */
    private int doLogout(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err, ClientCommand cmd,
            HttpClient client) throws FileNotFoundException, Exception {
        int result = 0;
        String username = parsedCommandLine.getOptionValue(OPTION_USERNAME, true);
        String password = parsedCommandLine.getOptionValue(OPTION_PASSWORD, true);
        if ( username.equals(AUTH_TOKEN_USERNAME)) {
            InputStream logoutInput = new ByteArrayInputStream(password.getBytes());
            result = cmd.execute(parsedCommandLine, out, err, logoutInput);
        }
        deleteAuthTokenFile();
        return result;
    }

    /**
     * Returns true only when the file existed and was deleted. execute uses this to decide whether
     * to print the session-closed message.
     */
    private boolean deleteAuthTokenFile() {
        boolean result = false;
        File userHome = new File(System.getProperty("user.home"));
        File uDeploy = new File(userHome, ".ibm-ucd");
        File authTokenFile = new File(uDeploy, "authToken");
        if (authTokenFile.exists()) {
            result = authTokenFile.delete();
        }
        return result;
    }

    /**
     * Performs the special processing for addVersionFiles command.
     * 
     * @param parsedCommandLine
     * @param out
     * @param err
     * @param cmd
     * @param client
     * @return The response code.
     * @throws Exception
     */
    private int doAddVersionFiles(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err,
            ClientCommand cmd, HttpClient client) throws Exception {
        int result = HttpStatus.SC_OK;
        ClientConfiguration config = cmd.getConfig();
        // The web URL is read under the option name that the downloaded configuration reports, not
        // under the fixed OPTION_WEB_URL.
        String baseUrl = parsedCommandLine.getOptionValue(config.getWebUrlOption());
        String component = parsedCommandLine.getOptionValue("component", false);
        String version = parsedCommandLine.getOptionValue("version", true);
        String baseDir = parsedCommandLine.getOptionValue("base", true);
        String offset = parsedCommandLine.getOptionValue("offset", false);
        Set<String> includes = parsedCommandLine.getOptionValues("include", false);
        Set<String> excludes = parsedCommandLine.getOptionValues("exclude", false);
        // Boolean.valueOf is true only for the text "true" in any letter case; an absent or
        // different value gives false.
        boolean saveExecuteBits = Boolean.valueOf(parsedCommandLine.getOptionValue("saveExecuteBits", false));
        boolean verbose = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_VERBOSE);
        
        File baseDirFile = new File(baseDir);
        if (!baseDirFile.isDirectory()) {
            throw new IllegalArgumentException("The given base directory is not a directory.");
        }
        
        if (includes == null) {
            includes = Collections.singleton("**/*");
        }
        if (excludes == null) {
            excludes = Collections.emptySet();
        }
        
        // Text in UUID form, such as 123e4567-e89b-12d3-a456-426614174000, passes without a
        // component. A version name such as 1.0 throws, and then a component is required.
        try {
            // If this is a UUID string, then don't check for the component as we can find the component based on the version.
            UUID.fromString(version);
        }
        catch (IllegalArgumentException e) {
            if (StringUtil.isEmpty(component)) {
                throw new MissingRequiredParameterException("Version name was given, but no component value was provided.");
            }
        }
        
        // A null charset and an empty extension list are always passed.
        Charset charset = null;
        String[] extensions = new String[0];
        AddVersionFilesCommand command = new AddVersionFilesCommand(baseUrl, client, component, version, baseDirFile, offset,
            includes.toArray(new String[includes.size()]), excludes.toArray(new String[excludes.size()]), saveExecuteBits,
            verbose, charset, extensions);
        
        command.execute();
        
        // Returns 200 whenever execute does not throw; failures reach the caller only as
        // exceptions.
        return result;
    }
    
    /**
     * Applies the same version and component rule as doAddVersionFiles. location and
     * singleFilePath are optional and are passed on as given, possibly null. Returns 200 unless
     * execute throws.
     */
    private int doDownloadVersionFiles(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err,
            ClientCommand cmd, CloseableHttpClient client) throws Exception {
        int result = HttpStatus.SC_OK;
        ClientConfiguration config = cmd.getConfig();
        String baseUrl = parsedCommandLine.getOptionValue(config.getWebUrlOption());
        String component = parsedCommandLine.getOptionValue("component", false);
        String version = parsedCommandLine.getOptionValue("version", true);
        String location = parsedCommandLine.getOptionValue("location", false);
        String singleFilePath = parsedCommandLine.getOptionValue("singleFilePath", false);
        
        // If this is a UUID string, then don't check for the component as we can find the component based on the version.
        try {
            UUID.fromString(version);
        }
        catch (IllegalArgumentException e) {
            if (StringUtil.isEmpty(component)) {
                throw new MissingRequiredParameterException("Version name was given, but no component value was provided.");
            }
        }
        
        DownloadVersionFilesCommand command = new DownloadVersionFilesCommand(baseUrl, client, component, version, location,
            singleFilePath);
        
        command.execute();
        
        return result;
    }
}
