package com.torrotix.commons.util.zipwriter;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

/**
 * One entry of a zip written by {@link ZipWriter}.
 */
public abstract class ZipContentItem {
    /**
     * @return the entry's path within the zip, with '/' separators; a directory's ends in '/'
     */
    public abstract String getPath();

    /**
     * ZipWriter calls this before the entry is put, so settings made here reach the entry's
     * header.
     */
    public abstract void configureEntry(ZipArchiveEntry entry);

    /**
     * Writes the entry's content; a directory has none.
     */
    abstract void writeContent(OutputStream out) throws IOException;
}
