/*
 * Checks how SSLContextProtocolDetector picks the SSL context protocol and the cipher suites,
 * steered by the system property named SSL_CONTEXT_PROTOCOL. Each test runs only when the
 * environment variable named SSL_CONTEXT_PROTOCOL_ENVVAR is unset, because the expected values
 * assume no setting from outside. The property is cleared after every test so a value set in one
 * cannot reach the next.
 */
package com.torrotix.commons.util.ssl;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SSLContextProtocolDetectorTest {

    @Before
    public void noEnvironmentOverride() {
        assumeTrue(System.getenv(SSLContextProtocolDetector.SSL_CONTEXT_PROTOCOL_ENVVAR) == null);
    }

    @After
    public void clearProperty() {
        System.clearProperty(SSLContextProtocolDetector.SSL_CONTEXT_PROTOCOL);
    }

    @Test
    public void detectsMostDesirableProtocol() {
        assertEquals("TLSv1.2", SSLContextProtocolDetector.detectSslContextProtocol());
        System.setProperty(SSLContextProtocolDetector.SSL_CONTEXT_PROTOCOL, "  ");
        // A property that is only whitespace is ignored, and detection falls back as if it were
        // unset.
        assertEquals("blank counts as unset", "TLSv1.2", SSLContextProtocolDetector.detectSslContextProtocol());
    }

    @Test
    public void systemPropertySetsProtocol() {
        // Surrounding spaces are trimmed before the value is used.
        System.setProperty(SSLContextProtocolDetector.SSL_CONTEXT_PROTOCOL, " TLSv1.1 ");
        assertEquals("TLSv1.1", SSLContextProtocolDetector.detectSslContextProtocol());
    }

    @Test
    public void suggestedAndSupportedCipherSuites() {
        List<String> suggested = Arrays.asList(SSLContextProtocolDetector.getSuggestedCipherSuites());
        assertEquals(30, suggested.size()); // 15 suites in the resource, each in two forms
        assertTrue(suggested.contains("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"));
        // Each suite appears a second time with its TLS_ prefix swapped for SSL_.
        assertTrue(suggested.contains("SSL_ECDHE_RSA_WITH_AES_128_GCM_SHA256"));
        assertTrue(suggested.contains("TLS_RSA_WITH_AES_128_CBC_SHA"));

        List<String> supported = Arrays.asList(SSLContextProtocolDetector.getSupportedCipherSuites());
        assertFalse(supported.isEmpty());
        assertTrue(supported.contains("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"));
        // Supported suites are a subset of the suggested ones, so nothing outside the resource
        // list is ever offered.
        assertTrue(suggested.containsAll(supported));
    }

    @Test
    public void unknownProtocolSupportsAllSuggestedSuites() {
        // For a protocol the runtime does not know, the supported list equals the suggested list,
        // in the same order, since lists are compared.
        System.setProperty(SSLContextProtocolDetector.SSL_CONTEXT_PROTOCOL, "NoSuchProtocol");
        assertEquals(Arrays.asList(SSLContextProtocolDetector.getSuggestedCipherSuites()),
                Arrays.asList(SSLContextProtocolDetector.getSupportedCipherSuites()));
    }
}
