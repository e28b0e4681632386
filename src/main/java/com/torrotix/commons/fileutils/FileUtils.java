package com.torrotix.commons.fileutils;

import com.torrotix.commons.util.logging.LogUtil;
import com.torrotix.commons.util.unix.Unix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * Utility methods for working with Files.
 */
public final class FileUtils {

    /**
     * Log4j Logger
     */
    private static final Logger log = Logger.getLogger(FileUtils.class);

    /**
     * The number of milliseconds to wait before reattempting a file delete
     * operation.
     */
    private static final long DELETE_RETRY_PAUSE =
            Long.getLong("com.torrotix.commons.fileutils.FileUtils.deleteRetryPauseMillis", 1000);

    /**
     * The maximum number of times to reattempt a file delete operation under the
     * appropriate conditions.
     */
    private static final int MAX_DELETE_ATTEMPT_COUNT =
            Integer.getInteger("com.torrotix.commons.fileutils.FileUtils.maxDeleteAttemptCount", 15);

    /**
     * True if Java 7+ features should not be enabled.  Use this to avoid calling
     * the Java 7+ implementations of the file system methods that have them (i.e.
     * {@link FileUtils#readlink(File)} and {@link FileUtils#isSymlink(File)}
     */
    private static final boolean DISABLE_JAVA_7_FEATURES =
            Boolean.getBoolean("com.torrotix.commons.fileutils.FileUtils.disableJava7Features");

    /**
     * A One-Time initializer for the static <code>Unix</code> instance.
     */
    private static final class UnixInitializer {
        /**
         * Created on first access to UnixInitializer.unix, not when FileUtils is loaded.
         */
        static final Unix unix = new Unix();
    }

    /**
     * Utilities for calling Java 7 functionality, using reflection and
     * holder-based singleton pattern.
     *
     * {@link Files#readSymbolicLink(java.nio.file.Path java.nio.file.Path)}
     * {@link Files#isSymbolicLink(java.nio.file.Path java.nio.file.Path)}
     * {@link File#toPath()}
     */
    private static final class Java7Initializer {

        /**
         * The {@link java.io.File#toPath()} method.
         */
        static final Method toPath;

        /**
         * The {@link Files#isSymbolicLink(java.nio.file.Path)} method.
         */
        static final Method isSymbolicLink;

        /**
         * The {@link Files#readSymbolicLink(java.nio.file.Path)} method.
         */
        static final Method readSymbolicLink;

        /**
         * The {@link NotLinkException} class.
         */
        static final Class<?> NotLinkException;

        static {
            // Holder class: this block runs on the first access to a Java7Initializer field, not
            // when FileUtils is loaded.
            Method tp = null;
            Method is = null;
            Method rs = null;
            Class<?> nl = null;

            // When the system property is set, all four fields stay null and the callers use the
            // Unix-based code paths instead.
            if( !DISABLE_JAVA_7_FEATURES ) {
                try {
                    tp = File.class.getMethod("toPath");

                    Class<?> path = Class.forName("java.nio.file.Path");
                    Class<?> files = Class.forName("java.nio.file.Files");

                    is = files.getMethod("isSymbolicLink", path);
                    rs = files.getMethod("readSymbolicLink", path);
                    nl = Class.forName("java.nio.file.NotLinkException");
                }
                catch( Throwable t ) {
                    // if getMethod or forName fails, we are pre java7.
                    // null out the variables and move along.
                    // Clear all four fields on any failure. Callers test only one field before
                    // using toPath, so the fields must be all set or all null.
                    tp = null;
                    is = null;
                    rs = null;
                    nl = null;
                }
            }
            toPath = tp;
            isSymbolicLink = is;
            readSymbolicLink = rs;
            NotLinkException = nl;
        }
    }

    /**
     * Process a directory <i>String</i> and return a <i>File</i> object.
     * If the directory does not currently exist, it will be created.
     */
    public static File assertDirectory(String directory) {

        File file = new File(directory);
        return assertDirectory(file);
    }

    /**
     * Process a <i>File</i> object and return the <i>File</i> object representing
     * the specified directory. If the directory does not currently exist, it will
     * be created. Path entries ending in <code>&quot;xxx/.&quot;</code> are
     * handled by moving up to the parent directory before creating it.
     */
    public static File assertDirectory(File directory) {

        // Drop trailing "/." parts so mkdirs and isDirectory see the real directory: "a/b/."
        // becomes "a/b".
        while(directory.getPath().endsWith(File.separator + ".")) {
            directory = directory.getParentFile();
        }

        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case from a real failure. A path that exists as a regular file also throws.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException("Failed to create directory " + directory);
        }

        return directory;
    }

    /**
     * Deletes the reference file argument.
     * If the file is a directory, it will delete the entire structure
     * under and including it first.
     * NOTE: symbolic links are followed by this method, so a link that
     * points to a parent directory causes the recursive delete to include
     * things the user may not expect.
     * @param file the file to be removed
     * @return true if and only if the file is successfully deleted; false otherwise
     */
    public static boolean deleteFile(File file) {
        // if this is a directory, we must delete its contents before deleting
        // the directory itself
        if (file.isDirectory()) {
            final File[] files = listFiles(file);
            for (File file2 : files) {
                deleteFile(file2);
            }
        }

        return file.delete();
    }

    /**
     * Deletes the reference file argument.
     * If the file is a directory, it will delete the entire structure
     * under and including it first.
     * NOTE: a check will be performed to ensure we do not follow symbolic
     * links.
     * @param file the file to be removed
     * @return true if and only if the file is successfully deleted; false otherwise
     * @throws IOException Thrown if I/O exceptions occur detecting symbolic links
     */
    public static boolean deleteFileSafely(File file) throws IOException {

        // if this is a directory, we must delete its contents before deleting
        // the directory itself
        if (file.isDirectory()) {
            // isSymlink is only asked about directories. A link to a directory is removed by the
            // delete below without its target being emptied.
            if (!isSymlink(file)) {
                final File[] files = listFiles(file);
                for (File f : files) {
                    deleteFileSafely(f);
                }
            }
        }

        return file.delete();
    }

    /**
     * Deletes all files in the given directory.
     * @param file the file to be removed
     * @return true if any files are successfully deleted, false if all files
     * failed to be deleted
     */
    public static boolean deleteDirectoryFiles(File file) {

        // An empty directory, or a path that is not a directory, gives false.
        boolean result = false; 

        // delete its contents
        if (file.isDirectory()) {
            final File[] files = listFiles(file);
            for (File file2 : files) {
                // Only regular files directly inside the directory are removed. Subdirectories and
                // their contents stay, and true means at least one file went.
                if (file2.isFile() && deleteFile(file2)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Deletes all files in the given directory safely by checking for
     * symbolic links in the file system.
     * @param file the file to be removed
     * @return true if any files are successfully deleted, false if all files
     * failed to be deleted
     * @throws IOException Thrown if I/O exceptions occur accessing file
     */
    public static boolean deleteDirectoryFilesSafely(File file) throws IOException {

        boolean result = false; 

        // delete its contents
        if (file.isDirectory()) {
            if (!isSymlink(file)) {
                final File[] files = listFiles(file);
                for (File f : files) {
                    if (f.isFile() && deleteFileSafely(f)) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Recursively deletes a specified file or directory.  Returns the number
     * of files deleted and total file size in bytes deleted.
     * NOTE: symbolic links are followed by this method, so a link that
     * points to a parent directory causes the recursive delete to include
     * things the user may not expect.
     * @param file the file or directory to be removed
     * @return a FileDeletionResults object containing information about the outcome
     * of the deletion.
     */
    public static FileDeletionResults deleteFileWithResults(final File file) {
        // Here E is RuntimeException, so this entry point declares no checked exception.
        return retryingDeleteFileWithResults(file,
                    new FileDeletionWithResultsFunction<RuntimeException>() {
                        public void invoke(FileDeletionResults results, File f) {
                            deleteFileWithResults(results, f);
                        }
                    });
    }

    /**
     * Recursively deletes a specified file or directory.  Keeps track of
     * results and returns this object.
     * @param results the FileDeletionResult object that will track the progress
     * @param file the file or directory to be removed
     */
    private static void deleteFileWithResults(FileDeletionResults results, File file) {
        // if this is a directory, we must delete its contents before deleting
        // the directory itself
        if (file.isDirectory()) {
            final File[] files = listFiles(file);
            if (files != null) {

                for (File f : files) {
                    deleteFileWithResults(results, f);                    
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Failed to list contents of " + file);
                }
            }
        }

        // Read the length before deleting, because File.length returns 0 once the file is gone.
        // For a directory, File.length gives an unspecified value.
        long bytes = file.length();
        final boolean deleteSuccessful = file.delete();

        // A failed delete whose target no longer exists counts as deleted, not as a failure.
        if (!deleteSuccessful && file.exists()) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to delete " + file);
            }
            results.addFailedDeletionFile(file);
        }
        else {
            results.filesDeleted++;
            results.bytesDeleted += bytes;
        }
    }

    /**
     * Recursively deletes a specified file or directory while checking
     * safely for symbolic links.  Returns the number of files deleted and total
     * file size in bytes deleted.
     * @param file the file or directory to be removed
     * @return a FileDeletionResults object containing information about the outcome
     * of the deletion.
     * @throws IOException Thrown if I/O exceptions occur accessing file
     */
    public static FileDeletionResults deleteFileWithResultsSafely(final File file) throws IOException {
        // Here E is IOException, which the symbolic link checks may throw.
        return retryingDeleteFileWithResults(file,
                        new FileDeletionWithResultsFunction<IOException>() {
                            public void invoke(FileDeletionResults results, File f) throws IOException {
                                deleteFileWithResultsSafely(results, f);
                            }
                        });
    }

    /**
     * Recursively deletes a specified file or directory, realize that
     * symbolic links are not followed for recursion.  Keeps track of
     * results and returns this object.
     * @param results the FileDeletionResult object that will track the progress
     * @param file the file or directory to be removed
     * @throws IOException Thrown if I/O exceptions occur accessing file
     */
    private static void deleteFileWithResultsSafely(FileDeletionResults results, File file) throws IOException {

        // first try a plain delete; a non-empty directory needs its
        // contents removed before it can be deleted
        final long length = file.length();

        // Try a plain delete first. It removes files, empty directories and symbolic links
        // themselves without looking inside them. Only entries that survive this step are examined
        // further.
        boolean deleted = file.delete();

        if (deleted) {
            results.filesDeleted++;
            results.bytesDeleted += length;
            return;
        }

        if (file.isDirectory()) {
            // A symbolic link to a directory that could not be removed is recorded as a failure.
            // Its target is never listed or descended into.
            if (isSymlink(file)) {
                //don't follow symbolic links to other directories
                if (log.isDebugEnabled()) {
                    log.debug("Failed to delete " + file);
                }
                results.addFailedDeletionFile(file);
                return;
            }
            else {
                final File[] files = listFiles(file);
                for (File f : files) {
                    deleteFileWithResultsSafely(results, f);
                }
            }
        }

        // Second attempt, after the contents of a real directory were removed. A plain file that
        // failed the first delete is tried once more and is counted only once.
        deleted = file.delete();

        if (deleted) {
            results.filesDeleted++;
            results.bytesDeleted += length;
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("Failed to delete " + file);
            }
            results.addFailedDeletionFile(file);
        }
    }

    /**
     * Deletes a specified file, directory, or directory tree while retrying operations
     * where it appears that real progress cannot be made.
     *
     * @param <E> the function invocation exception type
     * @param file the file or directory to be removed
     * @param deletionFunction a {@link FileDeletionWithResultsFunction} which handles
     *          details of file deletion and results tracking.  The function will be
     *          called one or more times to facilitate recursive and retry operations.
     * @return a FileDeletionResults object containing information about the outcome
     * of the deletion.
     * @throws E if the deletion function throws an exception
     */
    private static <E extends Throwable> FileDeletionResults retryingDeleteFileWithResults(File file, FileDeletionWithResultsFunction<E> deletionFunction) throws E {

        FileDeletionResults finalResults = new FileDeletionResults();
        // Seed values so the first pass always runs: MAX_VALUE - 1 is below MAX_VALUE and above
        // zero. previousFailureCount then takes the real count from the previous attempt.
        int currentFailureCount = Integer.MAX_VALUE - 1;
        int previousFailureCount = Integer.MAX_VALUE;
        int attemptCount = 0;

        // Stop once nothing failed, once an attempt failed no fewer entries than the one before
        // it, or once the attempt cap is reached. Example: failures 5, then 3, then 3 ends after
        // the third attempt. With the default settings of 15 attempts and a 1000 ms pause, the
        // wait adds up to at most 14 seconds.
        while (currentFailureCount > 0
                && currentFailureCount < previousFailureCount
                && attemptCount < MAX_DELETE_ATTEMPT_COUNT) {

            // The first attempt runs at once; only retries wait DELETE_RETRY_PAUSE.
            if (attemptCount > 0) {
                if(log.isDebugEnabled()) {
                    log.debug("Deletion attempt " + attemptCount
                            + " failed; "
                            + "making another in " + DELETE_RETRY_PAUSE + "ms.");
                }

                try {
                    Thread.sleep(DELETE_RETRY_PAUSE);
                }
                catch (InterruptedException e) {
                    // Restore the interrupt flag that sleep cleared, so the caller can still see
                    // it and the check below can log it. The results gathered so far are still
                    // returned.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            ++attemptCount;
            FileDeletionResults results = new FileDeletionResults();
            deletionFunction.invoke(results, file);
            // Each attempt starts from a fresh FileDeletionResults, so the failure counts of two
            // attempts can be compared. Every attempt is still added into finalResults.
            previousFailureCount = currentFailureCount;
            currentFailureCount = results.getFailedDeletionCount();
            finalResults.update(results);
        }

        if (log.isDebugEnabled()) {
            // This debug output only explains why the loop ended; it has no effect on the returned
            // results.
            if (Thread.currentThread().isInterrupted()) {
                log.debug("Deletion was interrupted after " + attemptCount + " attempts");
            }

            if (currentFailureCount <= 0) {
                log.debug("Deletion succeeded after " + attemptCount + " attempts");
            }
            else if (currentFailureCount >= previousFailureCount) {
                log.debug("Deletion failed after " + attemptCount + " attempts: "
                          + "no progress was made.");
            }
            else if (attemptCount >= MAX_DELETE_ATTEMPT_COUNT) {
                log.debug("Deletion failed after " + attemptCount + " attempts: "
                          + "max attempt count reached.");
            }
            else {
                log.debug("Deletion failed after " + attemptCount + " attempts: "
                          + "unknown reason.");
            }
        }

        return finalResults;
    }

    /**
     * Copy the given source file contents to the indicated destination file.
     *
     * @param source the source file (and directory) to copy from.
     * @param dest the indicated destination file (and directory) to copy to.
     * @throws IOException if there is a problem
     */
    public static void copyFile(File source, File dest) throws IOException {

        if (source.isDirectory()) {

            assertDirectory(dest);

            final File[] files = listFiles(source);
            for (File file : files) {
                copyFile(file, new File(dest, file.getName()));
            }
        }
        else {
            // The parent directory is created before the copy, because FileOutputStream does not
            // create missing directories. A bare file name has the working directory as parent.
            final File targetDir = dest.getAbsoluteFile().getParentFile();
            assertDirectory(targetDir);

            FileInputStream in = null;
            FileOutputStream out = null;
            try {
	            in = new FileInputStream(source);
	            out = new FileOutputStream(dest);
	            int bytesRead = 0;
	            byte[] bytes = new byte[1024];
	            // read returns -1 at end of stream; the loop stops on any result that is not
	            // positive.
	            while ((bytesRead = in.read(bytes)) > 0) {
	                out.write(bytes, 0, bytesRead);
	            }
            }
            finally {
            	if (in != null) {
            		in.close();
            	}
            	if (out != null) {
            		out.close();
            	}
            }
        }
    }

    /**
     * Returns only the regular files written, in traversal order; directories that were created
     * are not listed.
     */
    public static File[] copyFiles(File source, File dest) throws IOException {
        List destFileList = new ArrayList();
        copyFiles(destFileList, source, dest);
        return (File[])destFileList.toArray(new File[destFileList.size()]);
    }

    /**
     * Copy the given source file contents to the indicated destination file.
     * Puts the new copied files into the <code>destFileList</code>
     * @param source the source file (and directory) to copy.
     * @param dest the indicated destination file (and directory) to copy to.
     * @throws IOException if there is a problem
     */
    private static void copyFiles(List destFileList, File source, File dest) throws IOException {

        if (source.isDirectory()) {

            assertDirectory(dest);

            final File[] files = listFiles(source);
            for (File file : files) {
                copyFiles(destFileList, file, new File(dest, file.getName()));
            }
        }
        else {
            final File targetDir = dest.getAbsoluteFile().getParentFile();
            assertDirectory(targetDir);

            final FileInputStream in = new FileInputStream(source);
            try {
                final FileOutputStream out = new FileOutputStream(dest);
                try {
                    int bytesRead = 0;
                    final byte[] bytes = new byte[1024];
                    while ((bytesRead = in.read(bytes)) > 0) {
                        out.write(bytes, 0, bytesRead);
                    }
                }
                finally {
                    out.close();
                }
            }
            finally {
                in.close();
            }
            // A file is listed only after its streams were closed.
            destFileList.add(dest);
        }
    }

    public static Iterator getDirectoryFiles(File directory) {
        final List files = new ArrayList();
        getDirectoryFiles(files, directory, null);
        return files.iterator();
    }

    public static Iterator getDirectoryFiles(File directory, FileFilter filter) {
        final List files = new ArrayList();
        getDirectoryFiles(files, directory, filter);
        return files.iterator();
    }

    /**
     * The filter applies only to non-directories. Every subdirectory is descended into, and a path
     * that is not a directory gives no entries.
     */
    private static void getDirectoryFiles(List resultList, File directory, FileFilter filter) {
        if (directory.isDirectory()) {
            final File[] files = listFiles(directory);
            for (File file : files) {
                if (file.isDirectory()) {
                    getDirectoryFiles(resultList, file, filter);
                }
                else if (filter == null || filter.accept(file)) {
                    resultList.add(file);
                }
            }
        }
    }

    public static Iterator getFilteredDirectoryFilesAndDirectories(File directory, FileFilter filter) {
        final List files = new ArrayList();
        getFilteredDirectoryFilesAndDirectories(files, directory, filter);
        return files.iterator();
    }

    private static void getFilteredDirectoryFilesAndDirectories(List resultList, File directory, FileFilter filter) {
        if (directory.isDirectory()) {
            final File[] files = listFiles(directory);
            for (File file : files) {
                // Here the filter also applies to directories, but a rejected directory is still
                // descended into. A parent is listed before its children.
                if (filter == null || filter.accept(file)) {
                    resultList.add(file);
                }

                if (file.isDirectory()) {
                    getFilteredDirectoryFilesAndDirectories(resultList, file, filter);
                }
            }
        }
    }

    private static DirectoryOnlyFilenameFilter subDirectoryFilter = new DirectoryOnlyFilenameFilter();
    public static Iterator getDirectorySubDirectories(File directory) {
        final List dirList = new ArrayList();
        if (directory.isDirectory()) {
            getDirectorySubDirectories(dirList, directory);
        }
        return dirList.iterator();
    }

    private static void getDirectorySubDirectories(List dirList, File directory) {
        // Calls File.listFiles directly rather than the listFiles helper, so null has to be
        // handled here.
        final File[] files = directory.listFiles(subDirectoryFilter);
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    dirList.add(file);
                    getDirectorySubDirectories(dirList, file);
                }
            }
        }
    }

    public static Iterator getDirectoryFilesAndDirectories(File directory) {
        final List files = new ArrayList();
        getDirectoryFilesAndDirectories(files, directory);
        return files.iterator();
    }

    /**
     * Pre-order: each directory is listed before its contents. There is no filter.
     */
    private static void getDirectoryFilesAndDirectories(List fileList, File directory) {
        if (directory.isDirectory()) {
            final File[] files = listFiles(directory);
            for (File file : files) {
                if (file.isDirectory()) {
                    fileList.add(file);
                    getDirectoryFilesAndDirectories(fileList, file);
                }
                else {
                    fileList.add(file);
                }
            }
        }
    }

    /**
     * Determine if a given path is absolute or relative.
     *
     * @param path The given path
     *
     * @return True if the path is absolute; false if it is relative.
     *
     * @throws IllegalArgumentException The path parameter must be non-null.
     */
    public static boolean isAbsolutePath(String path) {

        if (path == null) {
            throw new IllegalArgumentException("Path parameter must not be null.");
        }

        boolean result = false;

        // if a path starts with a '/', it is an absolute path
        if (path.startsWith("/")) {
            // A leading '/' counts as absolute on every platform.
            result = true;
        }

        // if a path starts with two file separators, it is an absolute UNC
        // path on a Windows machine
        if (path.startsWith(File.separator + File.separator)) {
            result = true;
        }

        // if a path uses a character followed by a ':'
        // followed by the file separator, it is an absolute path
        if (path.indexOf(":" + File.separator) == 1) {
            // One character, then ':' and the separator, marks a drive-absolute path such as
            // "C:\x". "C:x" is treated as relative.
            result = true;
        }

        return result;
    }

    /**
     * Gets a simple file name for a File instance.  The result
     * is the name of a file minus an extension. Useful for when
     * file names haveversions incorporated into the name.
     *
     * @param file A file object to process
     * @return the string carrying the file name minus the last extension
     */
    public static String getNameMinusExtension(File file) {

        String name = file.getName();
        // Only the last extension is removed: "app-1.2.jar" gives "app-1.2", ".profile" gives "",
        // and a name without a dot is unchanged.
        int index = name.lastIndexOf(".");
        if (index >= 0) {
            name = name.substring(0, index);
        }
        return name;
    }

    /**
     * Gets a relative file name for an arbitrary file instance.  The
     * result is the path of the file relative to the given directory.  It
     * follows the paths up to the root if necessary.
     *
     * @param file A file object to process
     * @param directory the directory to traverse to
     * @return the string carrying the file name
     */
    public static String getRelativeFileName(File directory, File file) {

        if (directory == null) {
            throw new IllegalArgumentException("The parameter directory must be non-null.");
        }

        if (file == null) {
            throw new IllegalArgumentException("The parameter file must be non-null.");
        }

        String directoryName = getNormalizedName(directory);
        String fileName = getNormalizedName(file);
        String result = null;
        String prefix = withTrailingSeparator(directoryName);

        if (fileName.equals(directoryName)) {
            // Both names are absolute and normalized here, so equal strings mean the same path.
            result = ".";
        }
        else if (fileName.startsWith(prefix)) {
            // return the path minus the base dir and its separator, so we return a relative path (no leading separator)
            result = fileName.substring(prefix.length());
        }
        else {
            // the relative path is not a subdirectory; uplevel until we
            // reach a leg that covers the path.
            StringBuffer path = new StringBuffer();
            // getParentDirectory throws IllegalArgumentException when the directory does not
            // exist.
            File dirParent = getParentDirectory(directory);
            while (dirParent != null && dirParent.exists()) {

                path.append("..");
                directoryName = getNormalizedName(dirParent);
                prefix = withTrailingSeparator(directoryName);

                if ((fileName + File.separator).startsWith(prefix)) {
                    // add the file's path below this ancestor, unless the file is the ancestor
                    // itself. Example: directory /a/b and file /a/c/d.txt give "../c/d.txt".
                    if (fileName.length() > prefix.length()) {
                        path.append(File.separator).append(fileName.substring(prefix.length()));
                    }
                    result = path.toString();
                    break;
                }

                path.append(File.separator);
                dirParent = dirParent.getParentFile();
            }

            // Reached when no existing ancestor's name is a prefix of the file's name, for example
            // a file on another drive.
            if (result == null) {
                throw new IllegalArgumentException(
                    "No relative path exists."); 
            }
        }

        return result;
    }

    /**
     * The root's name already ends with the separator, so it gets no second one.
     */
    private static String withTrailingSeparator(String name) {
        return name.endsWith(File.separator) ? name : name + File.separator;
    }

    /**
     * Gets a cleaned up name of the file so that paths can be properly
     * compared.
     * <p>Note that the normalization process DOES NOT check against the file system
     * for the file's existence (nor does anything else in this class. The
     * file does not have to exist to be <i>normalized</i>).
     *
     * @param file A file object to process
     * @return the string carrying the cleaned-up name
     */
    public static String getNormalizedName(File file) {

        if (file == null) {
            throw new IllegalArgumentException("The parameter file must be non-null.");
        }

        String name = file.getAbsolutePath();
        return getNormalizedName(name);
    }

    /**
     * Gets a cleaned up name of the file so that paths can be properly
     * compared.
     * <p>Note that the normalization process DOES NOT check against the file system
     * for the file's existence (nor does anything else in this class. The
     * file does not have to exist to be <i>normalized</i>).
     *
     * @param path The descriptor of the file to process
     * @return the string carrying the cleaned-up name
     */
    public static String getNormalizedName(String path) {

        if (path == null) {
            throw new IllegalArgumentException("The parameter path must be non-null.");
        }

        // start with fixing the character used as the file separator.
        path = fixFileSeparator(path);

        // Absolute and UNC status are taken from the full path, drive letter included, before it
        // is stripped.
        boolean isAbsolute = isAbsolutePath(path);
        boolean isUNC = isUncPath(path);
        boolean trailingSlash = path.endsWith(File.separator);
        Character drive = null;

        // determine if the file is on windows and has a drive letter
        if (path.length() > 2 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0))) {

            // Strip a drive letter before tokenizing so "C:" is not treated as a path element; it
            // is added back below. A bare "C:" (length 2) keeps it as a token.
            drive = path.charAt(0);
            path = path.substring(2);
        }

        // move through and take care of any '..' and '.' path
        // elements by moving on the stack.
        final Stack<String> nameStack = new Stack<String>();
        // StringTokenizer skips empty tokens, so repeated separators collapse: "a//b" becomes
        // "a/b".
        final StringTokenizer tokenizer = new StringTokenizer(path, File.separator, false);

        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken();

            if (token.equals("..")) {

                // A ".." cancels the previous element unless that element is itself a kept "..".
                // Examples: "a/../../b" gives "../b", while "/../b" gives "/b".
                if (!nameStack.isEmpty() && !nameStack.peek().equals("..")) {
                    // pop the head of the stack and discard the '..'
                    nameStack.pop();
                }
                else if (!isAbsolute) {
                    // a relative path keeps its leading '..' elements
                    nameStack.push(token);
                }
                // an absolute path cannot go above its root; drop the '..'
            }
            else if (token.equals(".")) {
                // do nothing
            }
            else {
                // add this element to the stack
                nameStack.push(token);
            }
        }

        // start building the string again-- put the drive letter on if needed
        final StringBuilder normal = new StringBuilder();
        if (drive != null) {
            normal.append(drive);
            normal.append(':');
        }

        // put back the leading slash
        if (isAbsolute) {
            normal.append(File.separator);
            if (isUNC) {
                normal.append(File.separator);
            }
        }

        // put the path back together from the contents of the stack
        for (int i = 0; i < nameStack.size(); ++i) {
            final String part = nameStack.get(i);

            // add a slash if this is not the last element
            normal.append(part);
            if (i != nameStack.size() - 1) {
                normal.append(File.separatorChar); 
            }
        }

        String result = normal.toString();
        // A path that cancels out completely, such as "a/..", becomes ".".
        if (result.length() == 0) {
            result = ".";
        }

        // if there was a trailing slash, retain it
        if (trailingSlash && !result.endsWith(File.separator)) {
            // A trailing separator in the input survives normalization: "a/./b/" gives "a/b/". A
            // root that already ends in a separator is not doubled.
            result = result + File.separator;
        }

        return result;
    }

    /**
     * Detects if the path is a UNC path by detecting the prefix \\servername\
     * @param path the path to check
     * @return true if the path is a UNC path, false otherwise
     */
    private static boolean isUncPath(String path) {
        boolean result = false;

        if (path.startsWith(File.separator + File.separator)) {
            // Two leading separators alone count as UNC. Three or more do not, because the third
            // character must not be a separator.
            if (path.length() == 2) {
                result = true;
            }
            else if (path.charAt(2) != File.separatorChar) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Corrects the file separator character to be the one appropriate for the
     * current server environment.  For example, this call normalizes the following:
     * <p>
     * WINDOWS<br>
     * fixFileSeparator("c:/maker/src") returns "c:\maker\src"
     * <p>
     * UNIX<br>
     * fixFileSeparator("c:\maker\src") returns "c:/maker/src"<p>
     * <p>
     * <b>NOTE:</b> windows interperts both slash types, so using this method under
     * Windows is not really necessary unless it is important that a consistent format
     * be used throughout
     *
     * @param  filename    the filename to fix
     *
     * @return a String with the correct file separator character
     */
    public static String fixFileSeparator(String filename) {

        String name = filename;

        if (name != null) {

            // Both slash types are mapped to the local separator, so on Unix a backslash inside a
            // name also becomes '/'. null is returned unchanged.
            name = name.replace('/', File.separatorChar); 
            name = name.replace('\\', File.separatorChar); 
        }

        return name; 
    }

    public static File getParentDirectory(File file) {

        File parent = null;

        if (file != null && file.exists()) {

            final String filename = getNormalizedName(file);
            final int index = filename.lastIndexOf(File.separator);
            // An entry directly under "/" has "/" as its parent; "/" itself has none and null is
            // returned.
            if (index > 0) {
                parent = new File(filename.substring(0, index));
            }
            else if (index == 0 && filename.length() > 1) {
                parent = new File(File.separator);
            }
        }
        else {
            throw new IllegalArgumentException("File is null or does not exist.");
        }

        return parent;
    }

    /**
     * These are doubles, so the divisions below are floating point and keep fractions.
     */
    public static final double KB = 1024;
    public static final double MB = KB * KB;
    public static final double GB = MB * KB;

    public static String getBytes(long size) {
        return getBytes(size, Locale.getDefault());
    }

    public static String getBytes(File file) {
        return getBytes(file, Locale.getDefault());
    }

    public static String getBytes(File file, Locale locale) {
        long size = file.length();
        return getBytes(size, locale);
    }

    public static String getBytes(long size, Locale locale) {
        NumberFormat format = NumberFormat.getInstance(locale);
        format.setMaximumFractionDigits(2);
        // A long is formatted as a whole number; the locale decides the grouping, for example
        // "1,536 bytes" in English.
        return format.format(size) + " bytes";
    }

    public static String getKiloBytes(long size) {
        return getKiloBytes(size, Locale.getDefault());
    }

    public static String getKiloBytes(File file) {
        long size = file.length();
        return getKiloBytes(size);
    }

    public static String getKiloBytes(File file, Locale locale) {
        long size = file.length();
        return getKiloBytes(size, locale);
    }

    public static String getKiloBytes(long size, Locale locale) {
        NumberFormat format = NumberFormat.getInstance(locale);
        format.setMaximumFractionDigits(2);
        // Up to two decimals: 1536 gives "1.5 KB", and 1000 gives "0.98 KB".
        return format.format(size / KB) + " KB";
    }

    public static String getMegaBytes(long size) {
        return getMegaBytes(size, Locale.getDefault());
    }

    public static String getMegaBytes(File file) {
        long size = file.length();
        return getMegaBytes(size);
    }

    public static String getMegaBytes(File file, Locale locale) {
        long size = file.length();
        return getMegaBytes(size, locale);
    }

    public static String getMegaBytes(long size, Locale locale) {
        NumberFormat format = NumberFormat.getInstance(locale);
        format.setMaximumFractionDigits(2);
        return format.format(size / MB) + " MB";
    }

    public static String getGigaBytes(long size) {
        return getGigaBytes(size, Locale.getDefault());
    }

    public static String getGigaBytes(File file) {
        long size = file.length();
        return getGigaBytes(size);
    }

    public static String getGigaBytes(File file, Locale locale) {
        long size = file.length();
        return getGigaBytes(size, locale);
    }

    public static String getGigaBytes(long size, Locale locale) {
        NumberFormat format = NumberFormat.getInstance(locale);
        format.setMaximumFractionDigits(2);
        return format.format(size / GB) + " GB";
    }

    public static String getNearestBytes(long size) {
        return getNearestBytes(size, Locale.getDefault());
    }

    public static String getNearestBytes(File file) {
        long size = file.length();
        return getNearestBytes(size);
    }

    public static String getNearestBytes(File file, Locale locale) {
        long size = file.length();
        return getNearestBytes(size, locale);
    }

    public static String getNearestBytes(long size, Locale locale) {

        // The thresholds are inclusive: 1048576 gives "1 MB", and 1023 stays in bytes.
        if (size >= GB) {
            return getGigaBytes(size, locale);
        }
        else if (size >= MB) {
            return getMegaBytes(size, locale);
        }
        else if (size >= KB) {
            return getKiloBytes(size, locale);
        }
        else {
            return getBytes(size, locale); 
        }
    }

    /**
     * Generates a relative path from the given files, relative to the
     * current working directory.
     * <p>Note that the generated path DOES NOT check against the
     * file system for existence (nor does anything else in this class.
     * The file does not have to exist to be valid).
     *
     * @param files A collection of File objects representing the files to use to
     *           construct the path.
     * @return the string carrying the path to the given file
     */
    public static String getRelativePath(List files) {
        return getRelativePath(FileUtils.getCWD(), files);
    }

    /**
     * Generates a relative path from the given files.
     * <p>Note that the generated path DOES NOT check against the
     * file system for existence (nor does anything else in this class.
     * The file does not have to exist to be valid).
     *
     * @param directory The base directory.
     * @param files A collection of File objects representing the files to use to
     *           construct the path.
     * @return the string carrying the path to the given file
     */
    public static String getRelativePath(File directory, List files) {

        if (files == null) {
            return "";
        }

        return getRelativePath(directory, files.iterator());
    }

    /**
     * Generates a relative path from the given files.
     * <p>Note that the generated path DOES NOT check against the
     * file system for existence (nor does anything else in this class.
     * The file does not have to exist to be valid).
     *
     * @param files An iterator of File objects representing the files to use to
     *           construct the path.
     * @return the string carrying the path to the given file
     */
    public static String getRelativePath(Iterator files) {
        return getRelativePath(FileUtils.getCWD(), files);
    }

    /**
     * Generates a relative path from the given files.
     * <p>Note that the generated path DOES NOT check against the
     * file system for existence (nor does anything else in this class.
     * The file does not have to exist to be valid).
     *
     * @param directory The base directory.
     * @param files An iterator of File objects representing the files to use to
     *           construct the path.
     * @return the string carrying the path to the given file
     */
    public static String getRelativePath(File directory, Iterator files) {
        if (files != null && files.hasNext()) {
            final StringBuffer path = new StringBuffer("");
            boolean first = true;

            while (files.hasNext()) {
                final File file = (File)files.next();

                if (first) {
                    first = false;
                }
                else {
                    // Entries are joined with File.pathSeparator (':' or ';'), giving a
                    // classpath-style list. An empty iterator gives "".
                    path.append(File.pathSeparator);
                }

                // getRelativeFileName throws IllegalArgumentException when a file has no relative
                // path from the directory.
                path.append(FileUtils.getRelativeFileName(directory, file));
            }

            return path.toString();
        }

        return "";
    }

    /**
     * Identify the sub-path within a directory tree of a given file path.
     *
     * @param baseDirectory The base directory.
     * @param file The file to relativize the path of.
     * @return the string carrying the path to the given file relative to the base directory.
     * @throws IOException If an issue occurs converting to and from canonical paths.
     */
    public static String getRelativePath(final File baseDirectory, final File file) throws IOException {
        if (!baseDirectory.isDirectory()) {
            throw new IllegalArgumentException("The parameter baseDirectory must be a directory!");
        }
        
        // Canonical paths resolve "..", "." and symbolic links, so both sides are compared in the
        // same form.
        String basePath = baseDirectory.getCanonicalPath();
        // The trailing separator keeps "/a/b" from matching "/a/bc". It also means a file equal to
        // the base itself is rejected below.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        
        final String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath)) {
            throw new IllegalArgumentException(
                    "The file '" + filePath + "' does not begin with the base directory '" + basePath + "'.");
        }
        
        return filePath.substring(basePath.length());
    }

    /**
     * Generates absolute path from the given files.
     * <p>Note that the generated path DOES NOT check against the
     * file system for existence (nor does anything else in this class.
     * The file does not have to exist to be valid).
     *
     * @param files A collection of File objects representing the files to use to
     *           construct the path.
     * @return the string carrying the path to the given file
     */
    public static String getAbsolutePath(List files) {
        if (files == null) {
            return "";
        }

        return getAbsolutePath(files.iterator());

    }

    /**
     * Generates absolute path from the given files.
     * <p>Note that the generated path DOES NOT check against the
     * file system for existence (nor does anything else in this class.
     * The file does not have to exist to be valid).
     *
     * @param files An iterator of File objects representing the files to use to
     *           construct the path.
     * @return the string carrying the path to the given file
     */
    public static String getAbsolutePath(Iterator files) {

        if (files == null) {
            return "";
        }

        final StringBuffer path = new StringBuffer("");
        boolean first = true;

        while (files.hasNext()) {
            final File file = (File)files.next();

            if (first) {
                first = false;
            }
            else {
                path.append(File.pathSeparator);
            }

            // Each entry is absolute and normalized, so the result does not depend on how the
            // files were built.
            path.append(FileUtils.getNormalizedName(file));
        }

        return path.toString();
    }

    /**
     * Gets a File object to represent the current working directory.
     * <p>Note that the generated file DOES NOT check against the
     * file system for existence (nor does anything else in this class.
     * The file does not have to exist to be valid).
     *
     * @return the File object representing the current working directory
     */
    public static File getCWD() {
        // Relative on purpose: it resolves against the process's working directory whenever an
        // absolute path is taken from it.
        return new File(".");
    }

    /**
     * Expands a given archive to a particular directory
     *
     * @param archive The archive file
     * @param deployDir The directory containing the expanded archive
     * @throws Exception
     */
    public static void expandArchive(File archive, File deployDir) 
        throws Exception {

        ZipFile zipFile = null;
        ZipEntry zipEntry = null;

        try {
            zipFile = new ZipFile(archive);
            for (Enumeration en = zipFile.entries(); en.hasMoreElements(); ) {
                zipEntry = (ZipEntry)en.nextElement();
                if (zipEntry.isDirectory()) {
                    // resolveArchiveEntry throws IOException for any entry whose canonical path
                    // falls outside deployDir. That stops the whole expansion.
                    File zipDir = resolveArchiveEntry(deployDir, zipEntry);
                    if (!zipDir.exists()) {
                        zipDir.mkdirs();
                    }
                }
                else {
                    // check dir for target
                    File fileOutput = resolveArchiveEntry(deployDir, zipEntry);
                    // Entries for files may come before, or without, an entry for their directory,
                    // so the parent is created here as needed.
                    if (!fileOutput.getParentFile().exists()) {
                        fileOutput.getParentFile().mkdirs();
                    }

                    // open output stream
                    OutputStream os = new FileOutputStream(fileOutput);
                    try {
                        // open input stream and write to the output stream
                        InputStream is = zipFile.getInputStream(zipEntry);
                        try {
                            int bytesRead = 0;
                            byte[] bytes = new byte[1024];
                            while ((bytesRead = is.read(bytes)) > 0) {
                                os.write(bytes, 0, bytesRead);
                            }
                        }
                        finally {
                            is.close();
                        }
                    }
                    finally {
                        os.close();
                    }
                }
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                }
                catch (IOException ioe) {
                    // A failure to close the zip is only printed; it does not replace a result or
                    // an exception from the body.
                    System.err.println("Expanded archive not closed: " + archive.getName());
                }
            }
        }
    }

    /**
     * Resolves the target of an archive entry, rejecting entries that would
     * be written outside of the deploy directory.
     */
    private static File resolveArchiveEntry(File deployDir, ZipEntry entry) throws IOException {
        File target = new File(deployDir, entry.getName());
        // Canonical paths resolve ".." parts and symbolic links in existing directories before the
        // prefix test.
        String deployPath = deployDir.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/deploy2" from passing as inside
        // "/deploy".
        String prefix = deployPath.endsWith(File.separator) ? deployPath : deployPath + File.separator;
        String targetPath = target.getCanonicalPath();
        // The deploy directory itself is accepted (for example an entry named "./"). Anything else
        // must lie strictly below it, so "../x" is rejected.
        if (!targetPath.equals(deployPath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Archive entry is outside of the target directory: " + entry.getName());
        }
        return target;
    }

    /**
     * Compares two files to determine if they are the same file or have the same
     * contents.
     * @param fileA the first File reference
     * @param fileB the second File reference
     * @return true if both files point to the same file, or if both files are
     * determined to have the same contents.
     */
    public static boolean compareFiles(File fileA, File fileB) throws IOException {
        boolean result = false;
    
        // Cheapest checks first: same reference, equal paths, then the same canonical path. After
        // that, two files are compared by content and two directories by their entries. A file
        // against a directory, or paths that do not exist, give false.
        if (fileA == fileB) {
            result = true;
        }
        else if (fileA.equals(fileB)) {
            result = true;
        }
        else if (fileA.getCanonicalPath().equals(fileB.getCanonicalPath())) {
            result = true;
        }
        else if (fileA.isFile() && fileB.isFile()) {
            result = compareFileContents(fileA, fileB);
        }
        else if (fileA.isDirectory() && fileB.isDirectory()){
            result = compareDirectoryContents(fileA, fileB);
        }
        
        return result;
    }

    public static boolean compareFiles(String fileA, String fileB) throws IOException {
        return compareFiles(new File(fileA), new File(fileB));
    }

    /**
     * Compares the contents of two files and returns true if their contents are the same.
     * The files are compared block by block.
     * @param fileA the first file to compare
     * @param fileB the second file to compare
     * @return true if both files are of the same length and have the same contents, false otherwise
     * @throws IOException if an I/O exception occurs
     */
    public static boolean compareFileContents(File fileA, File fileB) throws IOException {
        boolean result = false;

        if (  !fileA.isFile() || !fileB.isFile()) {
            throw new IllegalArgumentException("Arguments must be files");
        }

        if (fileA.length() != fileB.length()) {
            result = false;
        }

        FileInputStream inputStreamA = null;
        FileInputStream inputStreamB = null;

        try {
        
	        inputStreamA = new FileInputStream(fileA.getAbsoluteFile());
	        inputStreamB = new FileInputStream(fileB.getAbsoluteFile());
	
	        int bytesReadA;
	        // Both files are read in 64 KB blocks.
	        final int BLOCK_SIZE = 64 * 1024;
	        byte[] bufferA = new byte[BLOCK_SIZE];
	        byte[] bufferB = new byte[BLOCK_SIZE];

	        // Loops until a block differs or stream A reports end of stream. When both return -1
	        // together, the buffers are left as they were and result stays true.
	        do {
                bytesReadA = inputStreamA.read(bufferA);
                int bytesReadB = inputStreamB.read(bufferB);
                result = (bytesReadA == bytesReadB) 
                    && Arrays.equals(bufferA, bufferB);
	        } while(result && bytesReadA > -1);
        }
        finally {
	        
        	// Close failures are ignored so they cannot replace the comparison result or an
        	// exception from the loop.
        	if (inputStreamA != null) {
        		try {
        			inputStreamA.close();
        		}
        		catch(Exception e) {}
	        }
	
	        if (inputStreamB != null) {
        		try {
        			inputStreamB.close();
        		}
        		catch(Exception e) {}
	        }
        }

        return result;
    }

    /**
     * This version of compareFileContents allows for a flag that lets byte-by-byte
     * file comparison to run while ignoring whitespace--an operation that will take somewhat
     * longer than the standard compare file contents. 
     * @param fileA file to compare
     * @param fileB file to compare
     * @param ignoreWhiteSpace if true, we run the operation that will ignore whitespace
     * @return true if fileA and fileB are equal (while ignoring whitespace is ignoreWhiteSpace
     * is true)
     * @throws IOException
     */
    public static boolean compareFileContents(File fileA, File fileB, boolean ignoreWhiteSpace) throws IOException {
        boolean result = false;

        if (  !fileA.isFile() || !fileB.isFile()) {
            throw new IllegalArgumentException("Arguments must be files");
        }

        if (fileA.length() != fileB.length() && !ignoreWhiteSpace) {
            result = false;
        }

        InputStream inputStreamA = null;
        InputStream inputStreamB = null;

        final int BLOCK_SIZE = 64 * 1024;
    
        try {

            // Buffered, because the loop below reads one byte at a time.
            inputStreamA = new BufferedInputStream(
                                new FileInputStream(fileA.getAbsoluteFile()),
                                BLOCK_SIZE);
            inputStreamB = new BufferedInputStream(
                                new FileInputStream(fileB.getAbsoluteFile()),
                                BLOCK_SIZE);
    
            int nextByteA;
            do {
                nextByteA = inputStreamA.read();
                int nextByteB = inputStreamB.read();

                if (ignoreWhiteSpace) {
                    // Whitespace is skipped on each side on its own before a byte is compared, so
                    // "a b" and "ab" compare equal. The -1 test stops the skip at end of stream.
                    while(Character.isWhitespace((char)nextByteA)
                            && nextByteA != -1) {
                        nextByteA = inputStreamA.read();
                    }

                    while(Character.isWhitespace((char)nextByteB)
                            && nextByteB != -1) {
                        nextByteB = inputStreamB.read();
                    }
                }
                result = (nextByteA == nextByteB);
            } while(result && nextByteA > -1);
        }
        finally {
            
            if (inputStreamA != null) {
                try {
                    inputStreamA.close();
                }
                catch(Exception e) {}
            }
    
            if (inputStreamB != null) {
                try {
                    inputStreamB.close();
                }
                catch(Exception e) {}
            }
        }

        return result;
    }

    public static boolean compareFileContents(String fileA, String fileB) throws IOException {
        return compareFileContents(new File(fileA), new File(fileB));
    }

    /**
     * Compares the file system entries (i.e. names and contents) in two directories. 
     * @param dirA The first directory to compare.
     * @param dirB The second directory to compare.
     * @return true if both directories have the same files and each file has the same contents, otherwise false.
     * @throws IOException If some sort of I/O error occurs accessing the files.
     */
    public static boolean compareDirectoryContents(File dirA, File dirB) throws IOException {
        boolean result = true;

        if (  !dirA.isDirectory() || !dirB.isDirectory()) {
            throw new IllegalArgumentException("Arguments must be directories");
        }

        // the directories differ if the number of entries is not the same
        List aElements = Arrays.asList(listFiles(dirA));
        List bElements = Arrays.asList(listFiles(dirB));

        // Once result is false it is never set back to true. The loop below can only add more
        // reasons for false.
        if (aElements.size() != bElements.size()) {
            result = false;
        }

        // Sorting by File order pairs entries with equal names, as long as both sides hold the
        // same set of names.
        Collections.sort(aElements);
        Collections.sort(bElements);

        for( Iterator i = aElements.iterator(), j = bElements.iterator(); i.hasNext() && j.hasNext(); ) {
            File elementA = (File)i.next(), elementB = (File)j.next();

            //check the name first, and bomb out quickly if they don't match
            if (!elementA.getName().equals(elementB.getName())) {
                result = false;
                break;
            }

            // compareFiles recurses into subdirectory pairs through compareDirectoryContents.
            if (!compareFiles(elementA, elementB)) {
                result = false;
                break;
            }

        }

        return result;
    }

    public static boolean compareDirectoryContents(String dirA, String dirB) throws IOException {

        return compareDirectoryContents(new File(dirA), new File(dirB));
    }

    /**
     * Returns an array of files (and/or directories) located at or under, recursively,
     * given directory. Excludes base directory in result.
     *
     * @param base the base directory to begin determining file inclusion.
     * @param filter the <code>FileFilter</code> used to at the base to determine whether to
     * a file is to be included in the resultant set. {@see FileFilter.accept()}
     * @return the files under base directory that meet the filtering criteria.
     * @throws NullPointerException if base is null
     */
    public static File[] getFilesRecursively(File base, FileFilter filter) {
        if (base == null) {
            throw new NullPointerException("base is null");
        }

        // Check trace logging once up front instead of for every entry.
        final boolean traceEnabled = LogUtil.isTraceEnabled(log);

        if (traceEnabled) {
            LogUtil.logTrace(log, "getFilesRecursively - base directory: " + base);

            if (filter instanceof DirectoryFileFilter) {

                DirectoryFileFilter dirFilter = (DirectoryFileFilter)filter;
                LogUtil.logTrace(log, "getFilesRecursively - filter base dir: " + dirFilter.getBaseDir());
                LogUtil.logTrace(log, "getFilesRecursively - include rules: " + dirFilter.getIncludes().length);

                for (String inc : dirFilter.getIncludes()) {
                    LogUtil.logTrace(log, "getFilesRecursively - including: " + inc);
                }

                LogUtil.logTrace(log, "getFilesRecursively - exclude rules: " + dirFilter.getExcludes().length);

                for (String exc : dirFilter.getExcludes()) {
                    LogUtil.logTrace(log, "getFilesRecursively - excluding: " + exc);
                }
            }
        }

        final List fileList = new ArrayList();
        final List directoryList = new LinkedList();
        directoryList.add(base);

        while (directoryList.size() > 0) {
            // Walk the pending list from its end. ListIterator.add puts each new subdirectory just
            // before the cursor, so the next previous() returns the newest one. The tree is
            // therefore walked depth first, with siblings visited in reverse listing order.
            final ListIterator directoryIter = directoryList.listIterator(directoryList.size());

            while (directoryIter.hasPrevious()) {
                final File directory = (File)directoryIter.previous();

                if (traceEnabled) {
                    LogUtil.logTrace(log, "getFilesRecursively - directory: " + directory);
                }

                // Remove the current directory before adding its subdirectories at the same cursor
                // position. Otherwise previous() would return it again.
                directoryIter.remove();

                final File[] fileArray = listFiles(directory);

                if (fileArray != null) {
                    if (traceEnabled) {
                        LogUtil.logTrace(log, "getFilesRecursively - directory files: " + fileArray.length);
                    }

                    for (File file : fileArray) {
                        if (traceEnabled) {
                            LogUtil.logTrace(log, "getFilesRecursively - comparing file: " + file);
                        }

                        // The filter only decides what is returned. Every directory is still
                        // descended into, whether the filter accepted it or not.
                        if (filter == null || filter.accept(file)) {
                            fileList.add(file);
                        }

                        // File.isDirectory follows symbolic links, so directories reached through
                        // a link are descended into as well.
                        if (file.isDirectory()) {
                            directoryIter.add(file);
                        }
                    }
                }
            }
        }

        return (File[])fileList.toArray(new File[fileList.size()]);
    }

    /**
     * Returns an array of files (and/or directories) located at or under, recursively,
     * given directory. Excludes base directory in result.
     *
     * @param base the base directory to begin determining file inclusion.
     * @return the files under base directory that meet the filtering criteria.
     */
    public static File[] getFilesRecursively(File base) {
        return getFilesRecursively(base, null);
    }

    /**
     * Write the contents of a file to a given OutputStream.
     *
     * @param file source File object to be written
     * @param output target OutputStream to write to
     * @throws IOException Undocumented
     * @throws NullPointerException Undocumented
     */
    public static void writeFileToOutput(File file, OutputStream output)
            throws IOException {

        if (file == null) {
            throw new NullPointerException("File was null");
        }
        if (output == null) {
            throw new NullPointerException("Output Stream was null");
        }

        // The output stream is left open; the caller owns it.
        byte[] buffer = new byte[4096];
        int len = 0;
        InputStream input = new FileInputStream(file.getAbsolutePath());

        try {
            while ((len = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, len);
            }
        }
        finally {
            input.close();
        }
    }

    /**
     * Writes the contents of an input stream to a file.
     *
     * @param input source InputStream to read and write
     * @param file target File to write to
     * @throws IOException Undocumented
     * @throws NullPointerException Undocumented
     */
    public static void writeInputToFile(InputStream input, File file)
            throws IOException {

        if (file == null) {
            throw new NullPointerException("File was null");
        }

        if (input == null) {
            throw new NullPointerException("Input Stream was null");
        }

        // mkdirs does nothing if the parent already exists; its result is not checked.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        file.createNewFile();

        byte[] buffer = new byte[4096];
        int len = 0;
        OutputStream output = new FileOutputStream(file);

        try {
            while ((len = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, len);
            }
        }
        finally {
            // Both streams are closed here, including the caller's input.
            output.close();
            input.close();
        }
    }

    /**
     * Gets the size of a file or directory structure.
     * @param file the root of the file in the directory structure
     * @return the size (in bytes) of the given file or directory
     */
    public static long getSize(File file) {

        long size = 0;

        if (file == null) {
            throw new NullPointerException("File was null");
        }
        else if (!file.exists()) {
            size = 0;
        }
        else if (file.isFile()) {
            size = file.length();
        }
        else if (file.isDirectory()) {
            // Only regular files found in the tree are added up. Directory entries themselves add
            // nothing.
            Iterator itr = FileUtils.getDirectoryFiles(file);
            
            while (itr.hasNext()) {
                File tempFile = (File)itr.next();
                size += tempFile.length(); 
            }
        }
        else {
            // The path exists but is neither a regular file nor a directory.
            throw new IllegalStateException("Problem encountered while determing file size for " + file.getPath());
        }
        
        return size;
    }

    /**
     * Returns a list of files that are under the base directory and match
     * the given filter criteria
     * @param baseDir root directory to filter
     * @param includePatternArray array of include Ant patterns
     * @param excludePatternArray array of exclude Ant patterns
     * @return String array of file paths (absolute, relative to the basedir)
     */
    public static String[] getFileArray(File baseDir, String[] includePatternArray, String[] excludePatternArray) {

        // Made absolute so the prefix length used below matches each file's absolute path.
        baseDir = baseDir.getAbsoluteFile();

        //create a new FileFilter for this operation (or get one from the factory)
        DirectoryFileFilter fileFilter = DirectoryFileFilter.getFilter(baseDir);

        //add the include and exclude arrays to filter
        if (includePatternArray != null) {
            fileFilter.addIncludes(includePatternArray);
        }

        if (excludePatternArray != null) {
            fileFilter.addExcludes(excludePatternArray);
        }

        //get the list of files that match the inputs
        Iterator fileIterator = FileUtils.getDirectoryFiles(baseDir, fileFilter);
        List fileNameList = new ArrayList();

        while (fileIterator.hasNext()) {
            File file = (File)fileIterator.next();

            String path = file.getAbsolutePath();
            // The leading separator is kept: base "/b" and file "/b/x/y.txt" give "/x/y.txt".
            path = path.substring(baseDir.getAbsolutePath().length());
            fileNameList.add(path);
        }

        String[] fileArray = new String[fileNameList.size()];
        fileNameList.toArray(fileArray);
        return fileArray;
    }

    /**
     * Lists the entries of a directory.
     *
     * @param directory the file system object in which directory operations will be performed.
     * @return <i>File[]</i> a list of files under the specified path.  If there is nothing there,
     *  an empty list is returned.
     */
    private static File[] listFiles(File directory) {
        // directory.listFiles returns null for a null directory, a non-directory or an I/O error.
        // Callers always get an array and can loop over it without a null check.
        File[] files = (directory == null ? null : directory.listFiles());
        
        if (files == null) {
            files = new File[0];
        }
        
        return files;
    }

    /**
     * Reads a symbolic link.  The implementation of this method differs
     * depending on what version of Java is in use.
     * <ul>
     * <li>If Java 7+ is in use, the implementation found in
     *     {@link Files#readSymbolicLink(Path)} is invoked, using reflection.
     * <li>Before Java 7, the {@link Unix#readlink(File)} is used and the
     *     <code>isSymlink</code> test is performed.
     * </ul>
     * 
     * @param path The path to resolve.
     * @return the resolved link, or <code>null</code> if the path is not a
     *         symbolic link.
     * @throws IOException If something else goes wrong.
     * @throws RuntimeException You know, something really bad.
     */
    public static String readlink(File path) throws IOException {

        // determine if symbolic link support is available for the
        // current environment.  In Java 7+, we can use the new Files
        // methods if the current runtime supports (it's not perfect,
        // using the <code>Java7Initializer</code> helper, looking for
        // references to its private, non-null methods as a conditional).
        // Before Java 7, perform the checks and look for "unix" (or at
        // least posix).

        if( Java7Initializer.readSymbolicLink != null ) { // Java 7+
            LogUtil.logTrace(log, "Using java7+ implementation of readlink");
            try {
                Object pathObj = Java7Initializer.toPath.invoke(path);
                // Files.readSymbolicLink returns the target as stored in the link, which may be a
                // relative path.
                pathObj = Java7Initializer.readSymbolicLink.invoke(null, pathObj);
                return pathObj.toString();
            }
            catch(IllegalArgumentException e) {
                // Reflection failures are wrapped so callers only deal with IOException.
                throw (IOException) new IOException().initCause(e);
            }
            catch(IllegalAccessException e) {
                throw (IOException) new IOException().initCause(e);
            }
            catch(InvocationTargetException e) {
                Throwable cause = e.getCause();
                // the path is not a symbolic link
                if(Java7Initializer.NotLinkException.isInstance(cause)) {
                    // The path is not a symbolic link; report that as null, as this method is
                    // documented to do.
                    return null;
                }
                else if( cause instanceof UnsupportedOperationException ) {
                    // The file system does not support symbolic links, so there is nothing to
                    // resolve.
                    return null;
                }
                else if( cause instanceof IOException
                     && !UnixInitializer.unix.isUnix() ) {
                    // if we can't read the link but aren't on unix
                    return null;
                }
                // pass in a RuntimeException since it can be thrown without
                // breaking the method signature.
                else if( cause instanceof RuntimeException ) {
                    // On Unix, an IOException falls through to the wrapping below. Elsewhere it
                    // was already mapped to null above. Unchecked causes are rethrown unchanged.
                    throw (RuntimeException) cause;
                }
                else {
                    throw (IOException) new IOException("Could not read link value of " + path).initCause(cause);
                }
            }
        }
        else {
            LogUtil.logTrace(log, "Using pre-java7 implementation of readlink");

            String linkPath = null;
            if (UnixInitializer.unix.isUnix()) {
                // The pre-Java 7 isSymlink also says true for paths that do not exist or whose
                // name is not canonical. readlink may therefore be attempted on something that is
                // not a link.
                if (isSymlink(path)) {
                    try {
                        linkPath = UnixInitializer.unix.readlink(path);
                    }
                    catch (IOException e) {
                        throw (IOException) new IOException("Unable to resolve link for " + path).initCause(e);
                    }

                    // A null result here is reported as an error, because null from this method is
                    // reserved for "not a link".
                    if (linkPath == null) {
                        throw new IOException("Unknown file type for " + path);
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("Path " + path + " is a symlink to " + linkPath);
                    }
                }
            }
            else {
                // Without Unix support there is no link to resolve, so null is returned.
                LogUtil.logTrace(log, "Skipping link resolution for path " + path + ": not on unix");
            }

            return linkPath;
        }
    }

    /**
     * Determines if a path is a symbolic link.  <code>false</code> is returned
     * if the path is not a symlink or the operating system does not support
     * symlinks.
     * Before Java 7 this is an odd test: it also returns true when the given
     * path does not exist, or is not canonical in the name.  If you need more
     * certainty, use {@link #readlink(File)} and compare the absolute path of
     * that against the path referenced by the original <code>File</code> instance.
     * 
     * @param path The path to test.
     * @return <code>true</code> if the given path is a symbolic link,
     *          <code>false</code> otherwise.
     * @throws IOException If the given path could not be read.
     * @see #readlink(File)
     */
    public static boolean isSymlink(File path) throws IOException {

        // if java7+ version of isSymbolicLink is available, use it.
        // otherwise, use the approximation in the else.

        if( Java7Initializer.isSymbolicLink != null ) { // Java 7+
            LogUtil.logTrace(log, "Using java7+ implementation of isSymlink");
            try {
                Object pathObj = Java7Initializer.toPath.invoke(path);
                Boolean result = (Boolean) Java7Initializer.isSymbolicLink.invoke(null, pathObj);
                return result;
            }
            catch(IllegalArgumentException e) {
                throw (IOException) new IOException().initCause(e);
            }
            catch(IllegalAccessException e) {
                throw (IOException) new IOException().initCause(e);
            }
            catch(InvocationTargetException e) {
                Throwable cause = e.getCause();
                // pass in a RuntimeException since it can be thrown without
                // breaking the method signature.
                if( cause instanceof RuntimeException ) {
                    throw (RuntimeException) cause;
                }
                else {
                    throw (IOException) new IOException("Could not read link value of " + path).initCause(cause);
                }
            }
        }
        else {
            LogUtil.logTrace(log, "Using pre-java7 implementation of isSymlink");

            // Pre-Java 7 approximation. A dangling link reports exists() as false, so any path
            // that does not exist counts as a link.
            boolean pathDoesNotExist = !path.exists();
            // A name is taken as a link when canonicalizing the whole path gives something other
            // than canonicalizing only its parent. Example: /tmp/l pointing to /data/x gives
            // /tmp/l against /data/x.
            boolean pathIsNotCanonical = !isNameCanonical(path);

            if (LogUtil.isTraceEnabled(log)) {
                if (pathDoesNotExist || pathIsNotCanonical) {
                    if (pathDoesNotExist) {
                        LogUtil.logTrace(log, path + " doesn't exist - assuming symlink to non-existent file");
                    }
    
                    if (pathIsNotCanonical) {
                        File canonical = path.getCanonicalFile();
                        LogUtil.logTrace(log, path + " is not canonical in the name (" + canonical + ") - assuming symlink");
                    }
                }
                else {
                    LogUtil.logTrace(log, "Path " + path + " is not a symlink");
                }
            }
    
            return pathDoesNotExist || pathIsNotCanonical;
        }
    }

    private static boolean isNameCanonical(File path) throws IOException {
        File partialCanonical = canonicalizeParent(path);
        File canonical = path.getCanonicalFile();

        if (LogUtil.isTraceEnabled(log)) {
            LogUtil.logTrace(log, "             Path: " + path);
            LogUtil.logTrace(log, "Partial canonical: " + partialCanonical);
            LogUtil.logTrace(log, "        Canonical: " + canonical);
        }

        // Only the last name element can make these two differ, because both sides canonicalize
        // the parent the same way.
        return partialCanonical.equals(canonical);
    }

    /**
     * Will canonicalize the parent of a file, leave the name alone.  This
     * is useful for finding out if a file/link's name is canonical, without
     * caring about the parent.
     * @param path the path to canonicalize the parent of
     * @return the new <code>File</code>, or the original if it has no parent
     * @throws IOException if the parent could not be canonicalized
     */
    private static File canonicalizeParent(File path) throws IOException {
        // Make the path absolute first so a bare relative name still has a parent to canonicalize.
        File parent = path.getAbsoluteFile().getParentFile();
        if (parent == null) {
            // A root has no parent; it is returned unchanged, and the comparison then only
            // involves getCanonicalFile.
            return path;
        }
        File canonicalParent = parent.getCanonicalFile(); 
        return new File(canonicalParent, path.getName());
    }

    /**
     * Private so no instances are made; every member is static.
     */
    private FileUtils() {
        super();
    }

    /**
     * Function interface for creating and invoking file deletion
     * logic that operates with results tracking.
     *
     * @param <E> the throwable type
     *
     * @see FileUtils#retryingDeleteFileWithResults(File, FileUtils.FileDeletionWithResultsFunction)
     * @see FileDeletionResults
     * @see FileUtils#deleteFileWithResults(File)
     * @see FileUtils#deleteFileWithResults(FileDeletionResults, File)
     * @see FileUtils#deleteFileWithResultsSafely(File)
     * @see FileUtils#deleteFileWithResultsSafely(FileDeletionResults, File)
     */
    private interface FileDeletionWithResultsFunction<E extends Throwable> {
        /**
         * Called once per attempt with a new results object; implementations add their counts into
         * it. E lets one retry loop serve both the unchecked and the IOException-throwing
         * variants.
         */
        void invoke(FileDeletionResults results, File path) throws E;
    }
}
