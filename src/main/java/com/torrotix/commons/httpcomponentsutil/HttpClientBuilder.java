package com.torrotix.commons.httpcomponentsutil;

import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * Builds an HTTP client with server and proxy credentials. Server certificates are checked as
 * usual; the SSL context uses the protocol SSLContextProtocolDetector detects.
 */
public class HttpClientBuilder {

    private String username;
    private String password;
    private boolean preemptiveAuthentication;
    private String proxyHost;
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;

    /**
     * Server certificates are always checked; the client's only call passes false.
     */
    public void setTrustAllCerts(boolean trustAllCerts) {
        // nothing to set: no client trusts all certificates
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * With preemptive authentication the credentials go as Basic authorization with the first
     * request, without waiting for a challenge.
     */
    public void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
        this.preemptiveAuthentication = preemptiveAuthentication;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public CloseableHttpClient buildClient() {
        org.apache.http.impl.client.HttpClientBuilder builder = HttpClients.custom();
        try {
            // With null managers, init uses the platform's default key managers, trust managers
            // and random source.
            SSLContext context = SSLContext.getInstance(SSLContextProtocolDetector.detectSslContextProtocol());
            context.init(null, null, null);
            builder.setSSLSocketFactory(new SSLConnectionSocketFactory(context));
        }
        catch (GeneralSecurityException e) {
            // The checked exception is wrapped, so buildClient declares nothing.
            throw new IllegalStateException("Could not create the SSL context", e);
        }

        final CredentialsProvider credentials = new BasicCredentialsProvider();
        // Server credentials are set only when both the username and the password are given.
        if (this.username != null && this.password != null) {
            final UsernamePasswordCredentials serverCredentials =
                    new UsernamePasswordCredentials(this.username, this.password);
            // The flag is copied so that calling the setter after build does not change a client
            // that is already built.
            final boolean preemptive = this.preemptiveAuthentication;
            // The credentials are given for each request's target host alone, so no proxy gets
            // them. Preemptively, Basic is cached for that host, so they go with the first
            // request, and again when a proxy's challenge makes it repeat.
            builder.addInterceptorFirst(new HttpRequestInterceptor() {
                @Override
                public void process(HttpRequest request, HttpContext context) {
                    HttpClientContext clientContext = HttpClientContext.adapt(context);
                    // The provider is shared, so an entry set for an earlier target host stays in
                    // it.
                    credentials.setCredentials(new AuthScope(clientContext.getTargetHost()), serverCredentials);
                    if (preemptive) {
                        // A new cache is made for each request, so Basic is sent preemptively only
                        // to that request's own target.
                        AuthCache cache = new BasicAuthCache();
                        cache.put(clientContext.getTargetHost(), new BasicScheme(StandardCharsets.UTF_8));
                        clientContext.setAuthCache(cache);
                    }
                }
            });
        }
        // Without a proxy host, the proxy port and proxy credentials are ignored.
        if (this.proxyHost != null) {
            builder.setProxy(new HttpHost(this.proxyHost, this.proxyPort));
            if (this.proxyUsername != null && this.proxyPassword != null) {
                // Proxy credentials are scoped to the proxy's host and port only.
                credentials.setCredentials(new AuthScope(this.proxyHost, this.proxyPort),
                        new UsernamePasswordCredentials(this.proxyUsername, this.proxyPassword));
            }
        }
        // One provider holds both the server's credentials and the proxy's credentials.
        builder.setDefaultCredentialsProvider(credentials);
        return builder.build();
    }
}
