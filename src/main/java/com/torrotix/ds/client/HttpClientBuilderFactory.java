/*
 * Creates HttpClientBuilder instances from a parsed command line. The two newBuilder variants
 * differ only in how they find the values. One asks the downloaded ClientConfiguration for the
 * option names; the other uses fixed names, with environment-variable fallbacks for the proxy
 * settings. Both pass the raw strings to setup, which applies the credentials, preemptive
 * authentication and proxy.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.StringUtil;

public class HttpClientBuilderFactory {

    public static final String FLAG_HELP = "help";
    public static final String FLAG_VERBOSE = "verbose";
    // command options
    public static final String OPTION_PROXY_HOST = "proxyHost";
    public static final String OPTION_PROXY_PORT = "proxyPort";
    public static final String OPTION_PROXY_USER = "proxyUser";
    public static final String OPTION_PROXY_PASS = "proxyPassword";
    public static final String OPTION_WEB_URL = "weburl";
    public static final String OPTION_AUTH_TOKEN = "authtoken";
    public static final String OPTION_USERNAME = "username";
    public static final String OPTION_PASSWORD = "password";
    // env variables
    public static final String ENV_PROXY_HOST = "proxyHost";
    public static final String ENV_PROXY_PORT = "proxyPort";
    public static final String ENV_PROXY_USER = "proxyUser";
    public static final String ENV_PROXY_PASS = "proxyPassword";
    public static final String ENV_WEB_URL = "DS_WEB_URL";
    public static final String ENV_AUTH_TOKEN = "DS_AUTH_TOKEN";
    public static final String ENV_USERNAME = "DS_USERNAME";
    public static final String ENV_PASSWORD = "DS_PASSWORD";

    /**
     * @param parsedCommandLine
     * @param config
     * @return a new instance of HttpClientBuilder constructed for parsed command
     * line
     * @throws MissingRequiredParameterException
     */
    public static HttpClientBuilder newBuilder(ParsedCommandLine parsedCommandLine, ClientConfiguration config)
        throws MissingRequiredParameterException {
        // Each option name comes from config, so the names defined by the server-side
        // configuration are the ones looked up.
        String username = parsedCommandLine.getOptionValue(config.getUsernameOption());
        String password = parsedCommandLine.getOptionValue(config.getPasswordOption());
        String proxyHost = parsedCommandLine.getOptionValue(config.getProxyHostOption());
        String proxyPortString = parsedCommandLine.getOptionValue(config.getProxyPortOption());
        String proxyUser = parsedCommandLine.getOptionValue(config.getProxyUserOption());
        String proxyPassword = parsedCommandLine.getOptionValue(config.getProxyPasswordOption());

        return setup(username, password, proxyHost, proxyPortString, proxyUser, proxyPassword);
    }

    /*
     * @param parsedCommandLine
     * @return a new instance of HttpClientBuilder constructed for the
     * parsed command line.
     */
    public static HttpClientBuilder newBuilder(ParsedCommandLine parsedCommandLine)
        throws MissingRequiredParameterException {
        // Username and password are read with the required flag. Proxy values may come from an
        // option or an environment variable and may be absent.
        String username = parsedCommandLine.getOptionValue(
            OPTION_USERNAME, true);
        String password = parsedCommandLine.getOptionValue(
            OPTION_PASSWORD, true);
        String proxyHost = parsedCommandLine.getOptionValue(
            OPTION_PROXY_HOST, null, ENV_PROXY_HOST, null, false);
        String proxyPortString = parsedCommandLine.getOptionValue(
            OPTION_PROXY_PORT, null, ENV_PROXY_PORT, null, false);
        String proxyUser = parsedCommandLine.getOptionValue(
            OPTION_PROXY_USER, null, ENV_PROXY_USER, null, false);
        String proxyPassword = parsedCommandLine.getOptionValue(
            OPTION_PROXY_PASS, null, ENV_PROXY_PASS, null, false);

        return setup(username, password, proxyHost, proxyPortString, proxyUser, proxyPassword);
    }

    private static HttpClientBuilder setup(
            String username,
            String password,
            String proxyHost,
            String proxyPortString,
            String proxyUsername, String proxyPassword) {
        HttpClientBuilder builder = new HttpClientBuilder();
        builder.setTrustAllCerts(false);
        // Credentials are set only when both are present. Preemptive authentication sends them
        // with the first request instead of waiting for a challenge.
        if ((username != null) && (password != null)) {
            builder.setUsername(username);
            builder.setPassword(password);
            builder.setPreemptiveAuthentication(true);
        }
        if (!StringUtil.isEmpty(proxyHost)) {
            // The port defaults to 80 and stays 80 when the port text is not a number, such as
            // "8o80"; "3128" gives 3128.
            int proxyPort = 80;
            if (!StringUtil.isEmpty(proxyPortString)) {
                try {
                    proxyPort = Integer.valueOf(proxyPortString);
                }
                catch (NumberFormatException e) {
                    // do nothing
                }
            }
            // Printed to standard output on every call that sets a proxy.
            System.out.println("Using " + proxyPort + " for proxy port.");
            builder.setProxyHost(proxyHost);
            builder.setProxyPort(proxyPort);
            // Proxy credentials need both values; either one on its own is ignored.
            if (!StringUtil.isEmpty(proxyUsername) && !StringUtil.isEmpty(proxyPassword)) {
                System.out.println("Setting proxy username and password.");
                builder.setProxyUsername(proxyUsername);
                builder.setProxyPassword(proxyPassword);
            }
        }
        return builder;
    }
}
