package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.fileutils.DirectoryFileFilter;
import com.torrotix.commons.fileutils.FileUtils;

import java.io.File;

/**
 * Lists the files and directories under a base directory that include and exclude Ant patterns
 * select.
 */
public class FileLister {
    private final DirectoryFileFilter filter;

    /**
     * A null includes or excludes array throws NullPointerException when it is added. Pass an
     * empty array instead.
     */
    public FileLister(File baseDir, String[] includes, String[] excludes) {
        this.filter = DirectoryFileFilter.getFilter(baseDir);
        this.filter.addIncludes(includes);
        this.filter.addExcludes(excludes);
    }

    /**
     * @return the base directory as an absolute path
     */
    public File getBaseDir() {
        return this.filter.getBaseDir();
    }

    /**
     * @return the selected files and directories below the base, the base itself excluded
     */
    public File[] getFiles() {
        return FileUtils.getFilesRecursively(getBaseDir(), this.filter);
    }
}
