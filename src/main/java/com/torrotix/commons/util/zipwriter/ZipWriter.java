package com.torrotix.commons.util.zipwriter;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Writes items as zip entries to a stream, each entry configured by its item.
 */
public class ZipWriter {
    private final ZipArchiveOutputStream zip;

    public ZipWriter(OutputStream out) {
        this.zip = new ZipArchiveOutputStream(out);
    }

    public void write(ZipContentItem item) throws IOException {
        // The order below matters: configure, put, write the content, then close the entry.
        ZipArchiveEntry entry = new ZipArchiveEntry(item.getPath());
        item.configureEntry(entry);
        this.zip.putArchiveEntry(entry);
        item.writeContent(this.zip);
        this.zip.closeArchiveEntry();
    }

    /**
     * Writes the zip's central directory. The stream given to the constructor is flushed, not
     * closed.
     */
    public void finish() throws IOException {
        // Nothing can be written after finish. The caller still owns the stream and must close it.
        this.zip.finish();
        this.zip.flush();
    }
}
