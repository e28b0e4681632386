package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts only the names that are directories.
 */
public class DirectoryOnlyFilenameFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        // This is false when the entry does not exist. A symbolic link to a directory counts as a
        // directory.
        return new File(dir, name).isDirectory();
    }
}
