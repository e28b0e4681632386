package com.torrotix.commons.fileutils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Counts what a delete removed and lists what it could not.
 */
public class FileDeletionResults {

    /**
     * Incremented by FileUtils for each file or directory removed.
     */
    int filesDeleted;

    /**
     * Incremented by FileUtils with the length of each file removed.
     */
    long bytesDeleted;

    /**
     * Failures are kept in the order they were added, duplicates included.
     */
    private final List<File> failedDeletionFiles = new ArrayList<File>();

    public void addFailedDeletionFile(File file) {
        this.failedDeletionFiles.add(file);
    }

    public int getFailedDeletionCount() {
        return this.failedDeletionFiles.size();
    }

    /**
     * Adds another result's counts and failures into this one.
     */
    public void update(FileDeletionResults other) {
        this.filesDeleted += other.filesDeleted;
        this.bytesDeleted += other.bytesDeleted;
        this.failedDeletionFiles.addAll(other.failedDeletionFiles);
    }
}
