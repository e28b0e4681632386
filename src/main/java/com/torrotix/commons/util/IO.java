/*
 * Reads whole streams into strings: readTextFile opens a file and passes its stream to readText,
 * which collects all bytes, decodes them and closes the stream even when reading fails.
 */
package com.torrotix.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class IO {

    /**
     * Reads the stream to its end and closes it.
     */
    public static String readText(InputStream input, String charset) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
            // Decoding happens once at the end, so a multi-byte character split across two reads
            // stays intact.
            return bytes.toString(charset);
        }
        finally {
            input.close();
        }
    }

    /**
     * Reads a whole file as UTF-8 text.
     */
    public static String readTextFile(File file) throws IOException {
        return readText(new FileInputStream(file), "UTF-8");
    }

    private IO() {
        super();
    }
}
