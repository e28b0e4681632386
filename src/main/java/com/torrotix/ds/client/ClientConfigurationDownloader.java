package com.torrotix.ds.client;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads the server's resource description, which lists the commands the client offers.
 */
public class ClientConfigurationDownloader {

    /**
     * Where the resource description lies under the web URL.
     */
    static final String DESCRIPTION_PATH = "cli/application.wadl";

    /**
     * @throws SecurityException when the server refuses the credentials (401 or 403)
     * @throws IOException when the server answers any other status outside 2xx
     */
    public ClientConfiguration download(HttpClient client, String baseURL) throws Exception {
        String url = baseURL + (baseURL.endsWith("/") ? "" : "/") + DESCRIPTION_PATH;
        HttpGet get = new HttpGet(url);
        try {
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // Credential refusals are checked before the general 2xx test so callers get a
            // SecurityException rather than an IOException for them.
            if (status == 401 || status == 403) {
                throw new SecurityException("The server refused the credentials (" + status + ").");
            }
            if (status < 200 || status >= 300) {
                // The body is read only to go into the error message; a reply without an entity
                // gives an empty text.
                String body = entity == null ? "" : IO.readText(entity.getContent(), "UTF-8");
                throw new IOException("Could not download the command list from " + url + ": "
                        + status + " " + body);
            }
            InputStream input = entity.getContent();
            try {
                return new ClientConfiguration(input);
            }
            finally {
                input.close();
            }
        }
        finally {
            // Runs on every path, the thrown exceptions included, so the connection goes back to
            // the client.
            get.releaseConnection();
        }
    }
}
