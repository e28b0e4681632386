package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.StringUtil;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Downloads the files of a component version into a directory, or one of its files.
 */
public class DownloadVersionFilesCommand {
    private final String baseUrl;
    private final CloseableHttpClient client;
    private final String component;
    private final String version;
    private final String location;
    private final String singleFilePath;

    /**
     * @param location the directory the files go to, or null for the current directory
     * @param singleFilePath the path of the one file to fetch, or null for all of them
     */
    public DownloadVersionFilesCommand(String baseUrl, CloseableHttpClient client, String component,
            String version, String location, String singleFilePath) {
        this.baseUrl = baseUrl;
        this.client = client;
        this.component = component;
        this.version = version;
        this.location = location;
        this.singleFilePath = singleFilePath;
    }

    /**
     * All files are unpacked below the location with their paths in the version; a single file is
     * written into the location under its own name, replacing any file there.
     *
     * @throws Exception with the server's message when it answers outside 2xx
     */
    public void execute() throws Exception {
        // A slash is added only when the base URL lacks one.
        URIBuilder uri = new URIBuilder(this.baseUrl + (this.baseUrl.endsWith("/") ? "" : "/")
                + "cli/version/downloadArtifacts");
        AddVersionFilesCommand.addParameter(uri, "component", this.component);
        AddVersionFilesCommand.addParameter(uri, "version", this.version);
        AddVersionFilesCommand.addParameter(uri, "singleFilePath", this.singleFilePath);
        // A relative location resolves against the process working directory.
        File locationDir = this.location == null ? FileUtils.getCWD() : new File(this.location);

        CloseableHttpResponse response = this.client.execute(new HttpGet(uri.build()));
        try {
            // The status is checked before the body is touched, so an error reply is never written
            // to disk or unpacked.
            AddVersionFilesCommand.checkStatus(response, "Downloading version files failed: ");
            HttpEntity body = response.getEntity();
            // Without a single file path the server sends the whole version as one zip.
            if (StringUtil.isEmpty(this.singleFilePath)) {
                // The zip goes to a temporary file first because expandArchive takes a File.
                File zip = File.createTempFile("udclient", ".zip");
                try {
                    FileUtils.writeInputToFile(body.getContent(), zip);
                    FileUtils.expandArchive(zip, locationDir);
                }
                finally {
                    // Deleted even when writing or unpacking fails; a failed delete is ignored.
                    zip.delete();
                }
            }
            else {
                // Only the last name segment is kept, so "a/b/c.txt" is written as location/c.txt.
                File target = new File(locationDir, new File(this.singleFilePath).getName());
                FileUtils.writeInputToFile(body.getContent(), target);
            }
        }
        finally {
            // Closing releases the connection also when checkStatus throws.
            response.close();
        }
    }
}
