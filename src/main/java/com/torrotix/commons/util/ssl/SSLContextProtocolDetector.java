package com.torrotix.commons.util.ssl;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

/**
 * Utility class that detects SSLContext protocol.
 *
 */
@BridgeMethodsAdded
public class SSLContextProtocolDetector {
    private static final Logger log = Logger.getLogger(SSLContextProtocolDetector.class);
    
    /**
     * System property that allows an admin to override
     * the SSL/TLS protocols this server can use.
     */
    public static final String SSL_CONTEXT_PROTOCOL = "com.torrotix.commons.util.ssl.sslContextProtocol";

    /**
     * Alternative to {@link #SSL_CONTEXT_PROTOCOL} specified as an environment variable instead.
     */
    public static final String SSL_CONTEXT_PROTOCOL_ENVVAR = "UC_SSL_CONTEXT_PROTOCOL";

    /**
     * System property that allows an admin to override
     * the default SSL/TLS protocols this server will allow.
     */
    public static final String SSL_CONTEXT_ENABLED_PROTOCOLS = "com.torrotix.commons.util.ssl.sslContextEnabledProtocols";

    /**
     * Alternative to {@link #SSL_CONTEXT_ENABLED_PROTOCOLS} specified as an environment variable instead.
     */
    public static final String SSL_CONTEXT_ENABLED_PROTOCOLS_ENVVAR = "UC_SSL_CONTEXT_ENABLED_PROTOCOLS";

    /**
     * Parses the {@link #SSL_CONTEXT_ENABLED_PROTOCOLS} system property or {@link #SSL_CONTEXT_ENABLED_PROTOCOLS_ENVVAR}
     * environment variable and returns the protocols it specifies. The format is a comma-delineated list of
     * protocols. For example: <code>TLSv1.2,TLSv1.1</code>
     * @return  a list of protocols, or <code>null</code> if not specified
     */
    private static final String[] parseProtocolsProperty() {
        String[] result = null;
        String protocols = getConfiguredSSLContextEnabledProtocols();
        if (!StringUtil.isEmpty(protocols)) {
            // The ",+" pattern treats runs of commas as one separator, so "TLSv1.2,,TLSv1.1" gives
            // two entries. Spaces around names are not trimmed.
            result = protocols.split(",+");
        }
        return result;
    }
    
    /**
     * The possible protocols to try to instantiate an SSLContext with.
     * Ordered from most desirable to least desirable.
     */
    private static final String sslContextProtocols[] = new String[] {
        "TLSv1.2",
        "TLSv1.1",
        "TLSv1"
    };
    
    /**
     * @see #getSuggestedCipherSuites()
     */
    private static final String suggestedCipherSuites[];
    static {
        List<String> cipherSuites = new ArrayList<String>();
    
        InputStream suiteStream = SSLContextProtocolDetector.class
                .getResourceAsStream("suggestedciphersuites.txt");
        if (suiteStream == null) {
            throw new RuntimeException("Could not find resource suggestedciphersuites.txt");
        }
        try {
            BufferedReader suiteReader = new BufferedReader(new InputStreamReader(suiteStream, "UTF-8"));
            String line = "";
            // line starts as "" so the first pass adds nothing and then reads the first real line.
            // The loop ends when readLine returns null.
            while (line != null) {
                line = line.trim();
                // Ignore comments and blank lines.
                if (!line.startsWith("#") && line.length() > 0) {
                    // Each suggested name is stored with both TLS_ and SSL_ prefixes and
                    // upper-cased, since providers may name the same suite either way.
                    // getSupportedCipherSuites depends on the upper-casing.
                    cipherSuites.add("TLS_" + line.toUpperCase(Locale.US));
                    cipherSuites.add("SSL_" + line.toUpperCase(Locale.US));
                }
                line = suiteReader.readLine();
            }
            suiteReader.close();
            suiteStream.close();
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 should be guaranteed to be available
            throw new AssertionError(e);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        suggestedCipherSuites = cipherSuites.toArray(new String[0]);
    }

    /**
     * Constructor.
     */
    private SSLContextProtocolDetector() {
        super();
    }
    
    /**
     * @return the SSLContext protocol to use
     */
    public static String detectSslContextProtocol() {
        String result = getConfiguredSSLContextProtocol();
        if (result == null) {
            // With nothing configured, the first protocol the JVM accepts is used, in the order of
            // sslContextProtocols. The result stays null if none is accepted.
            for (String protocol : sslContextProtocols) {
                try {
                    SSLContext.getInstance(protocol);
                    result = protocol;
                    break;
                }
                catch (NoSuchAlgorithmException e) {
                    // try the next one
                }
            }
        }
        
        return result;
    }

    /**
     * @see #getSuggestedCipherSuites()
     */
    public static String[] getSuggestedCipherSuites() {
        return suggestedCipherSuites.clone();
    }
    
    /**
     * @see #getSuggestedCipherSuites()
     * @return a list of suggested cipher suites that are also supported by this 
     * server's SSLContext protocol
     */
    public static String[] getSupportedCipherSuites() {
        Set<String> supportedCipherSuites = new LinkedHashSet<String>();
        
        try {
            // If the configured protocol is unknown, the catch below returns every suggested suite
            // unfiltered.
            SSLContext context = SSLContext.getInstance(detectSslContextProtocol());
            context.init(null, null, null);
            
            String supportedCipherSuite[] = context.getSocketFactory()
                    .getSupportedCipherSuites();
            
            // Upper-case all supported strings so they compare with the
            // upper-cased suggested strings.
            for (String cipher : supportedCipherSuite) {
                supportedCipherSuites.add(cipher.toUpperCase(Locale.US));
            }
        }
        catch (NoSuchAlgorithmException e) {
            return suggestedCipherSuites.clone();
        }
        catch (KeyManagementException e) {
            return suggestedCipherSuites.clone();
        }
        // Note: requires supportedCipherSuites and suggestedCipherSuites has been upper-cased.
        supportedCipherSuites.retainAll(Arrays.asList(suggestedCipherSuites));
        
        // The LinkedHashSet keeps the provider's suite order, not the order of the suggested file.
        return supportedCipherSuites.toArray(new String[0]);
    }
    
    /**
     * @return the internal list of all possible protocols to be enabled
     */
    public static String[] getPossibleSslContextProtocols() {
        return sslContextProtocols.clone();
    }

    /**
     * @return the list of supported protocols, preferably the list from
     * {@link #parseProtocolsProperty()} if available, otherwise the internal
     * list of all possible protocols.
     */
    public static String[] getSupportedSslContextProtocols() {
        Set<String> result = new HashSet<String>();
        String[] protocolsToEnable = sslContextProtocols;
        String[] userSpecifiedProtocols = parseProtocolsProperty();
        if (userSpecifiedProtocols != null) {
            protocolsToEnable = userSpecifiedProtocols;
        }
        
        // Initialize the SSLContext and query the SSLEngine for each protocol
        boolean helloAdded = false;
        // User-specified protocols replace the built-in list entirely. Names the JVM rejects are
        // skipped silently.
        for (String protocol : protocolsToEnable) {
            try {
                SSLContext context = SSLContext.getInstance(protocol);
                result.add(protocol); // all protocols should be supported in SSLContext itself
                // The engine is queried only until SSLv2Hello is found, so it appears at most
                // once. A protocol whose init fails is still kept in the result.
                if (!helloAdded) {
                    context.init(null, null, null); // SSLEngine requires a context
                    List<String> supportedProtocols = Arrays.asList(
                            context.createSSLEngine().getSupportedProtocols());
                    if (supportedProtocols.contains("SSLv2Hello")) {
                        result.add("SSLv2Hello"); // if any supported one has it, add one
                        helloAdded = true;
                    }
                }
            }
            catch (NoSuchAlgorithmException e) {
                // try the next one
            }
            catch (KeyManagementException e) {
                log.error("Unable to initialize SSLContext for protocol " + protocol + ".", e);
            }
        }
        
        // The HashSet gives no defined order for the returned protocols.
        return result.toArray(new String[result.size()]);
    }
    
    /**
     * @return the explicitly configured SSL context protocol, or <code>null</code> if it is not configured
     */
    private static String getConfiguredSSLContextProtocol() {
        // The system property wins over the environment variable. Blank values count as not
        // configured.
        String protocol = StringUtil.trimToNull(System.getProperty(SSL_CONTEXT_PROTOCOL));
        if (protocol == null) {
            protocol = StringUtil.trimToNull(System.getenv(SSL_CONTEXT_PROTOCOL_ENVVAR));
        }
        
        return protocol;
    }
    
    /**
     * @return the explicitly configured SSL context enabled protocols, or <code>null</code> if it is not configured
     */
    private static String getConfiguredSSLContextEnabledProtocols() {
        String protocols = StringUtil.trimToNull(System.getProperty(SSL_CONTEXT_ENABLED_PROTOCOLS));
        if (protocols == null) {
            protocols = StringUtil.trimToNull(System.getenv(SSL_CONTEXT_ENABLED_PROTOCOLS_ENVVAR));
        }
        return protocols;
    }
}
