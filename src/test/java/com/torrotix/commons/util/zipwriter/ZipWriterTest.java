package com.torrotix.commons.util.zipwriter;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;

import org.apache.commons.compress.archivers.zip.X5455_ExtendedTimestamp;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The default unix modes entries carry, with their type bits, and their Info-ZIP timestamps, which
 * the stand-in server cannot show: it keeps only the permission bits, and its own umask gives the
 * same default.
 */
public class ZipWriterTest {

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void entriesGetTheirTypesDefaultModeAndAnInfoZipTimestamp() throws Exception {
        File file = temp.newFile();
        // A whole number of seconds, so it survives the extended timestamp, which stores seconds.
        file.setLastModified(1600000000000L);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipWriter writer = new ZipWriter(bytes);
        // The entry is written as "dir" and read back as "dir/", so the writer adds the trailing
        // slash.
        writer.write(new ZipDirectoryItem("dir", file.lastModified(), Collections.emptySet()));
        writer.write(new ZipFileItem("dir/file", file, Collections.emptySet()));
        writer.finish();

        try (ZipFile zip = ZipFile.builder().setSeekableByteChannel(
                new SeekableInMemoryByteChannel(bytes.toByteArray())).get()) {
            // 040000 is the directory type and 0100000 the regular-file type, each above the
            // permission bits 0755 and 0644.
            assertEquals(040755, zip.getEntry("dir/").getUnixMode());
            assertEquals(0100644, zip.getEntry("dir/file").getUnixMode());
            X5455_ExtendedTimestamp timestamp = (X5455_ExtendedTimestamp)
                    zip.getEntry("dir/file").getExtraField(X5455_ExtendedTimestamp.HEADER_ID);
            assertEquals(1600000000000L, timestamp.getModifyJavaTime().getTime());
        }
    }
}
