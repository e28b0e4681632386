package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.zipwriter.ZipContentItem;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;

/**
 * Uploads the files of a directory that include and exclude patterns select to a component
 * version, as one zip.
 */
public class AddVersionFilesCommand {
    private final String baseUrl;
    private final HttpClient client;
    private final String component;
    private final String version;
    private final File baseDir;
    private final String offset;
    private final String[] includes;
    private final String[] excludes;
    private final boolean saveExecuteBits;
    private final boolean verbose;

    /**
     * @param offset the folder within the version the files go to, or null for its root
     * @param charset not used: files are sent as they are
     * @param extensions not used: files are sent as they are
     */
    public AddVersionFilesCommand(String baseUrl, HttpClient client, String component, String version,
            File baseDir, String offset, String[] includes, String[] excludes, boolean saveExecuteBits,
            boolean verbose, Charset charset, String[] extensions) {
        this.baseUrl = baseUrl;
        this.client = client;
        this.component = component;
        this.version = version;
        this.baseDir = baseDir;
        this.offset = offset;
        this.includes = includes;
        this.excludes = excludes;
        this.saveExecuteBits = saveExecuteBits;
        this.verbose = verbose;
    }

    /**
     * @throws Exception with the server's message when it answers outside 2xx
     */
    public void execute() throws Exception {
        // The zip is built from the files the lister selects under the base directory.
        ZipRequestEntity entity = new ZipRequestEntity(new FileLister(this.baseDir, this.includes, this.excludes),
                this.saveExecuteBits);
        if (this.verbose) {
            // With verbose set, the paths are printed before the upload starts.
            for (ZipContentItem item : entity.getItems()) {
                System.out.println(item.getPath());
            }
        }

        // The slash is added only when the base URL lacks one, so no double slash appears.
        URIBuilder uri = new URIBuilder(this.baseUrl + (this.baseUrl.endsWith("/") ? "" : "/")
                + "cli/version/addVersionFiles");
        addParameter(uri, "component", this.component);
        addParameter(uri, "version", this.version);
        // A null or empty offset is left out, so the files go to the version's root.
        addParameter(uri, "offset", this.offset);
        HttpPost post = new HttpPost(uri.build());
        post.setEntity(entity);
        try {
            checkStatus(this.client.execute(post), "Adding version files failed: ");
        }
        finally {
            // The connection is released even when checkStatus throws.
            post.releaseConnection();
        }
    }

    /**
     * @throws Exception with the server's message, or the failure and the status when it sent
     * none, when the answer is outside 2xx
     */
    static void checkStatus(HttpResponse response, String failure) throws Exception {
        int status = response.getStatusLine().getStatusCode();
        // Only 200 to 299 count as success.
        if (status < 200 || status >= 300) {
            HttpEntity body = response.getEntity();
            // The body is decoded as UTF-8 and trimmed.
            String message = body == null ? "" : IO.readText(body.getContent(), "UTF-8").trim();
            // For example, a 500 with an empty body gives "Adding version files failed: 500".
            throw new Exception(message.length() > 0 ? message : failure + status);
        }
    }

    /**
     * Adds the query parameter unless its value is empty.
     */
    static void addParameter(URIBuilder uri, String name, String value) {
        // Null and "" are skipped, but a blank value such as " " is sent.
        if (!StringUtil.isEmpty(value)) {
            uri.addParameter(name, value);
        }
    }
}
