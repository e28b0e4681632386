/*
 * Tests the static FileUtils helpers against small real trees in a JUnit temporary folder. The
 * areas covered are deletion with and without following symbolic links, copying, listing and
 * filtering, relative and normalized path names, size text, archive expansion, comparison, stream
 * copies and reading links. Most tests build the same four-file tree with tree(), then compare
 * results as sorted sets of relative paths built by relative() and set(), so listing order never
 * matters. The link tests need a file system that supports symbolic links, and the last test loads
 * a second copy of FileUtils in its own class loader.
 */
package com.torrotix.commons.fileutils;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

    /**
     * TemporaryFolder makes a fresh directory before each test and deletes it after, so names such
     * as "target" or "deploy" can be reused from test to test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parent directories are created first, so nested names like src/x.txt work; the file is
     * returned so calls can be chained.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** root/a.txt, root/src/x.txt, root/src/z.java, root/bin/y.txt */
    private File tree() throws IOException {
        // The contents are 1 to 4 bytes long, so each file has its own size and byte totals add up
        // to 10.
        File root = tmp.newFolder("tree");
        write(new File(root, "a.txt"), "a");
        write(new File(root, "src/x.txt"), "xx");
        write(new File(root, "src/z.java"), "zzz");
        write(new File(root, "bin/y.txt"), "yyyy");
        return root;
    }

    private static Set<String> relative(File base, File[] files) {
        // A TreeSet makes the comparison independent of listing order.
        Set<String> names = new TreeSet<String>();
        for (File f : files) {
            names.add(base.toPath().relativize(f.toPath()).toString());
        }
        return names;
    }

    private static Set<String> set(String... names) {
        return new TreeSet<String>(Arrays.asList(names));
    }

    @Test
    public void deleteFileSafelyRemovesLinkButNotItsTarget() throws IOException {
        // The target lies outside the tree, so whatever happens to it shows whether deletion
        // crossed the link.
        File target = tmp.newFolder("target");
        File kept = write(new File(target, "kept.txt"), "k");
        File root = tree();
        Files.createSymbolicLink(new File(root, "link").toPath(), target.toPath());

        // The safe delete must remove the link entry itself without descending into the directory
        // it points to.
        assertTrue(FileUtils.deleteFileSafely(root));
        assertFalse(root.exists());
        assertTrue(kept.exists());

        // the plain delete follows the link and empties the target (documented)
        root = tmp.newFolder("again");
        Files.createSymbolicLink(new File(root, "link").toPath(), target.toPath());
        assertTrue(FileUtils.deleteFile(root));
        // The target directory survives; only its contents were removed through the link.
        assertTrue(target.isDirectory());
        assertFalse(kept.exists());
    }

    @Test
    public void deleteFileWithResultsCountsFilesAndBytes() throws IOException {
        File root = tree();
        long bytes = 0;
        for (File f : FileUtils.getFilesRecursively(root)) {
            bytes += f.length();
        }
        // getFilesRecursively lists the files and subdirectories but not root itself, so root's
        // own length is added to match what the deletion reports for all seven entries.
        bytes += root.length();

        FileDeletionResults results = FileUtils.deleteFileWithResults(root);
        assertFalse(root.exists());
        assertEquals(7, results.filesDeleted); // 4 files, 3 directories
        assertEquals(bytes, results.bytesDeleted);
        assertEquals(0, results.getFailedDeletionCount());
    }

    @Test
    public void deleteFileWithResultsSafelyCountsLinkOnceAndKeepsTarget() throws IOException {
        File target = tmp.newFolder("target");
        File kept = write(new File(target, "kept.txt"), "k");
        File root = tree();
        Files.createSymbolicLink(new File(root, "link").toPath(), target.toPath());

        FileDeletionResults results = FileUtils.deleteFileWithResultsSafely(root);
        assertFalse(root.exists());
        assertTrue(kept.exists());
        // Eight is the seven tree entries plus the link, counted as one entry with nothing from
        // its target.
        assertEquals(8, results.filesDeleted);
        assertEquals(0, results.getFailedDeletionCount());
    }

    @Test
    public void copyFileCopiesTree() throws IOException {
        File root = tree();
        File dest = new File(tmp.getRoot(), "new/copy");
        // The destination's parent "new" does not exist yet, so copyFile has to create it.
        FileUtils.copyFile(root, dest);
        assertTrue(FileUtils.compareDirectoryContents(root, dest));

        // copyFiles lists only the regular files it wrote
        File[] copied = FileUtils.copyFiles(root, new File(tmp.getRoot(), "copy2"));
        // Only the four regular files are returned; the directories src and bin are not.
        assertEquals(set("a.txt", "bin/y.txt", "src/x.txt", "src/z.java"),
                relative(new File(tmp.getRoot(), "copy2"), copied));

        // A bare name is copied into the working directory.
        File bare = new File("copy-" + tmp.getRoot().getName() + ".txt");
        try {
            // The bare name has no parent directory, and the temporary folder's name in it keeps
            // it unique per run.
            FileUtils.copyFile(new File(root, "a.txt"), bare);
            assertEquals("a", new String(Files.readAllBytes(bare.toPath()), StandardCharsets.UTF_8));
            assertTrue(bare.delete());
            // After the earlier copy is deleted, copying a single file returns an array holding
            // just the destination.
            assertEquals(Arrays.asList(bare), Arrays.asList(FileUtils.copyFiles(new File(root, "a.txt"), bare)));
            assertTrue(bare.isFile());
        }
        finally {
            bare.delete();
        }
    }

    @Test
    public void listFiles() throws IOException {
        File root = tree();
        List<File> files = new ArrayList<File>();
        // getDirectoryFiles hands out a raw Iterator of regular files only, hence the cast.
        for (Iterator<?> i = FileUtils.getDirectoryFiles(root); i.hasNext(); ) {
            files.add((File) i.next());
        }
        assertEquals(set("a.txt", "bin/y.txt", "src/x.txt", "src/z.java"),
                relative(root, files.toArray(new File[0])));
        // A plain file has no directory files, so the iterator is empty.
        assertFalse(FileUtils.getDirectoryFiles(new File(root, "a.txt")).hasNext());

        assertEquals(set("a.txt", "bin", "bin/y.txt", "src", "src/x.txt", "src/z.java"),
                relative(root, FileUtils.getFilesRecursively(root)));

        String sep = File.separator;
        assertEquals(set(sep + "a.txt", sep + "src" + sep + "x.txt"),
                set(FileUtils.getFileArray(root, new String[] {"**/*.txt"}, new String[] {"bin/**"})));
        assertEquals(set(sep + "a.txt", sep + "bin" + sep + "y.txt", sep + "src" + sep + "x.txt",
                        sep + "src" + sep + "z.java"),
                set(FileUtils.getFileArray(root, null, null)));
    }

    @Test
    public void getFilesRecursivelyFiltersButStillDescends() throws IOException {
        File root = tree();
        // The include filter keeps src and bin out of the result, yet their .txt files are still
        // found, so filtering applies to what is returned and not to where the walk descends.
        DirectoryFileFilter txt = DirectoryFileFilter.getFilter(root);
        txt.addIncludes(new String[] {"**/*.txt"});
        assertEquals(set("a.txt", "bin/y.txt", "src/x.txt"), relative(root, FileUtils.getFilesRecursively(root, txt)));

        DirectoryFileFilter noBin = DirectoryFileFilter.getFilter(root);
        noBin.addExcludes(new String[] {"bin/**"});
        assertEquals(set("a.txt", "src", "src/x.txt", "src/z.java"),
                relative(root, FileUtils.getFilesRecursively(root, noBin)));
        try {
            FileUtils.getFilesRecursively(null);
            fail();
        }
        catch (NullPointerException expected) {
        }
    }

    @Test
    public void pathNames() throws IOException {
        File root = tree();
        File src = new File(root, "src");
        assertEquals("src/x.txt", FileUtils.getRelativeFileName(root, new File(src, "x.txt")));
        assertEquals(".", FileUtils.getRelativeFileName(root, new File(root.getPath() + "/src/..")));
        assertEquals("../a.txt", FileUtils.getRelativeFileName(src, new File(root, "a.txt")));
        // src.txt starts with the text "src" but is not inside src, so the path must be compared
        // by whole components, giving "../src.txt".
        assertEquals("../src.txt", FileUtils.getRelativeFileName(src, new File(root, "src.txt")));
        File b = new File(root, "a/b");
        File c = new File(root, "ab/c");
        // c's parent "ab" shares the prefix "a" with b's parent, which the next two assertions
        // rely on.
        assertTrue(b.mkdirs() && c.mkdirs());
        assertEquals("../../x/y.txt", FileUtils.getRelativeFileName(b, new File(root, "x/y.txt")));
        assertEquals("../../abc.txt", FileUtils.getRelativeFileName(c, new File(root, "abc.txt")));
        // With the file system root as base, the result has no leading slash.
        assertEquals("etc/hostname", FileUtils.getRelativeFileName(new File("/"), new File("/etc/hostname")));
        File top = root.getAbsoluteFile();
        // Climbs to the directory just below the file system root, so the sibling "<name>-other"
        // shares that name as a prefix.
        while (top.getParentFile().getParentFile() != null) {
            top = top.getParentFile();
        }
        assertEquals("../" + top.getName() + "-other/y.txt",
                FileUtils.getRelativeFileName(top, new File("/" + top.getName() + "-other/y.txt")));
        assertEquals("src/x.txt", FileUtils.getRelativePath(root, new File(src, "../src/x.txt")));
        try {
            // src2 shares the prefix "src" but is a sibling, so getRelativePath rejects it.
            FileUtils.getRelativePath(src, new File(root, "src2/x"));
            fail("a sibling sharing the prefix is not below the base");
        }
        catch (IllegalArgumentException expected) {
        }

        // Trace: "a/./b/..//c/" drops ".", removes b with "..", collapses "//" and keeps the
        // trailing slash, giving "a/c/".
        assertEquals("a/c/", FileUtils.getNormalizedName("a/./b/..//c/"));
        // A ".." that has nothing left to cancel is kept at the front, so "a/../../b" becomes
        // "../b".
        assertEquals("../b", FileUtils.getNormalizedName("a/../../b"));
        assertEquals("/b", FileUtils.getNormalizedName("/../b"));
        // When every part cancels, the result is "." rather than an empty string.
        assertEquals(".", FileUtils.getNormalizedName("a/.."));
        // Backslashes become '/' and the drive letter is kept.
        assertEquals("C:/y", FileUtils.getNormalizedName("C:\\x\\..\\y"));
        assertEquals("//server/share", FileUtils.getNormalizedName("//server/./share"));

        // Each entry becomes an absolute normalized path, so src/.. becomes root, and the entries
        // are joined with the platform's path separator.
        assertEquals(root.getPath() + File.pathSeparator + src.getPath(),
                FileUtils.getAbsolutePath(Arrays.asList(new File(src, ".."), src)));
        assertTrue(FileUtils.isAbsolutePath("/x") && FileUtils.isAbsolutePath("C:/x"));
        // "C:x" names a drive but has no slash after it, so it is not absolute.
        assertFalse(FileUtils.isAbsolutePath("C:x") || FileUtils.isAbsolutePath("x/y"));
        // Only the last extension is removed, and a name without a dot comes back whole.
        assertEquals("app-1.2", FileUtils.getNameMinusExtension(new File("app-1.2.jar")));
        assertEquals("README", FileUtils.getNameMinusExtension(new File("README")));
    }

    @Test
    public void sizeFormatting() {
        Locale us = Locale.US;
        // Below 1024 the value stays in bytes, with grouping from the locale.
        assertEquals("1,023 bytes", FileUtils.getNearestBytes(1023, us));
        assertEquals("1 KB", FileUtils.getNearestBytes(1024, us));
        assertEquals("1 MB", FileUtils.getNearestBytes(1048576, us));
        // 5 * 1024^3 / 2 = 2684354560 bytes, which is 2.5 units of 1024^3, shown with one decimal.
        assertEquals("2.5 GB", FileUtils.getNearestBytes(5L * 1024 * 1024 * 1024 / 2, us));
    }

    /**
     * Each file entry holds its own name as content, so an expanded file can be checked against
     * its path; names ending in '/' are directory entries with no data.
     */
    private File zip(String... entries) throws IOException {
        File archive = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            for (String name : entries) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    out.write(name.getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return archive;
    }

    @Test
    public void expandArchive() throws Exception {
        File deploy = new File(tmp.getRoot(), "deploy");
        // The deploy directory does not exist yet, so expandArchive has to create it, including
        // the empty directory entry.
        FileUtils.expandArchive(zip("d/", "d/f.txt", "top/x.txt", "empty/"), deploy);
        assertEquals("d/f.txt", new String(Files.readAllBytes(new File(deploy, "d/f.txt").toPath()), "UTF-8"));
        assertTrue(new File(deploy, "top/x.txt").isFile());
        assertTrue(new File(deploy, "empty").isDirectory());
    }

    @Test
    public void expandArchiveRefusesEntriesOutsideTarget() throws Exception {
        File deploy = tmp.newFolder("deploy");
        // Each name leaves the target once normalized: "../deploy2" is a sibling whose name starts
        // with "deploy", and "a/../../evil/" climbs out only after resolving "..".
        for (String evil : new String[] {"../evil.txt", "../deploy2/evil.txt", "a/../../evil/"}) {
            try {
                FileUtils.expandArchive(zip(evil), deploy);
                fail(evil);
            }
            catch (IOException expected) {
            }
        }
        // No entry may have been written outside the target before the refusal.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(new File(tmp.getRoot(), "deploy2").exists());
        assertFalse(new File(tmp.getRoot(), "evil").exists());
    }

    @Test
    public void compareFilesAndDirectories() throws IOException {
        File a = tree();
        File b = new File(tmp.getRoot(), "b");
        FileUtils.copyFile(a, b);
        assertTrue(FileUtils.compareFiles(a, b));
        assertTrue(FileUtils.compareFiles(new File(a, "a.txt"), new File(b, "a.txt")));
        // A regular file and a directory never compare equal.
        assertFalse(FileUtils.compareFiles(new File(a, "a.txt"), new File(a, "src")));

        // Keeping the length the same forces a comparison of content, not just size.
        write(new File(b, "src/z.java"), "zzZ"); // same length, other content
        assertFalse(FileUtils.compareFiles(a, b));
        assertFalse(FileUtils.compareFiles(new File(a, "src/z.java"), new File(b, "src/z.java")));
        write(new File(b, "src/z.java"), "zzz");
        // An extra empty file in the copy is enough to make the directories differ.
        write(new File(b, "src/z.jav"), "");
        assertFalse(FileUtils.compareDirectoryContents(a, b));
        new File(b, "src/z.jav").delete();
        new File(b, "src/z.java").renameTo(new File(b, "src/y.java")); // same contents, other name
        assertFalse(FileUtils.compareDirectoryContents(a, b));
        try {
            // The first argument is a regular file, so the directory comparison refuses it.
            FileUtils.compareDirectoryContents(new File(a, "a.txt"), b);
            fail();
        }
        catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void compareFileContentsBlocksAndWhitespace() throws IOException {
        // A 70000-byte file puts the differing byte near the end of a long file.
        char[] big = new char[70000];
        Arrays.fill(big, 'x');
        File x = write(tmp.newFile(), new String(big));
        big[69999] = 'y';
        File y = write(tmp.newFile(), new String(big));
        assertFalse(FileUtils.compareFileContents(x, y));
        assertFalse(FileUtils.compareFileContents(x, write(tmp.newFile(), new String(big, 0, 69999))));
        // 69999 chars plus "x" rebuild x's content exactly, so these files match.
        assertTrue(FileUtils.compareFileContents(x, write(tmp.newFile(), new String(big, 0, 69999) + "x")));

        File spaced = write(tmp.newFile(), " a b\n\tc ");
        File tight = write(tmp.newFile(), "abc");
        // With whitespace ignored, " a b\n\tc " reduces to "abc"; without that, the two differ.
        assertTrue(FileUtils.compareFileContents(spaced, tight, true));
        assertFalse(FileUtils.compareFileContents(spaced, tight, false));
        assertFalse(FileUtils.compareFileContents(tight, write(tmp.newFile(), "a c"), false));
        assertFalse(FileUtils.compareFileContents(tight, write(tmp.newFile(), "a bd"), true));
    }

    @Test
    public void writeFileToStreamAndStreamToFile() throws IOException {
        // 10000 'q' plus "end" make 10003 bytes to copy through the streams.
        char[] text = new char[10000];
        Arrays.fill(text, 'q');
        File source = write(tmp.newFile(), new String(text) + "end");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.writeFileToOutput(source, out);
        assertArrayEquals(Files.readAllBytes(source.toPath()), out.toByteArray());

        final boolean[] closed = {false};
        // The stream records its close, so the test checks that writeInputToFile closes its input.
        InputStream in = new ByteArrayInputStream(out.toByteArray()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The parents new/dir do not exist, so writeInputToFile must create them.
        File target = new File(tmp.getRoot(), "new/dir/out.bin");
        FileUtils.writeInputToFile(in, target);
        assertTrue(FileUtils.compareFileContents(source, target));
        assertTrue(closed[0]);
    }

    @Test
    public void readlinkAndIsSymlink() throws IOException {
        File dir = tmp.newFolder("links");
        File plain = write(new File(dir, "plain.txt"), "p");
        // The link stores the relative text "plain.txt", which readlink returns unresolved.
        File link = Files.createSymbolicLink(new File(dir, "link").toPath(), new File("plain.txt").toPath()).toFile();
        File dangling = Files.createSymbolicLink(new File(dir, "dangling").toPath(), new File("gone").toPath()).toFile();

        assertEquals("plain.txt", FileUtils.readlink(link));
        assertEquals("gone", FileUtils.readlink(dangling));
        // readlink returns null for a path that is not a link.
        assertNull(FileUtils.readlink(plain));
        assertTrue(FileUtils.isSymlink(link) && FileUtils.isSymlink(dangling));
        assertFalse(FileUtils.isSymlink(plain) || FileUtils.isSymlink(dir));
        try {
            // A path that does not exist at all raises IOException instead of null.
            FileUtils.readlink(new File(dir, "missing"));
            fail("on Unix a missing path is an error, not 'no link'");
        }
        catch (IOException expected) {
        }
    }

    /** The Unix-based code path, in a class loader of its own so the system property is read. */
    @Test
    public void readlinkAndIsSymlinkWithoutJava7() throws Exception {
        File dir = tmp.newFolder("links");
        File plain = write(new File(dir, "plain.txt"), "p");
        File link = Files.createSymbolicLink(new File(dir, "link").toPath(), new File("plain.txt").toPath()).toFile();

        // With the platform loader as parent, FileUtils is loaded afresh from these locations
        // rather than taken from the test's class loader; log4j is added for FileUtils to use.
        URL[] path = {
            FileUtils.class.getProtectionDomain().getCodeSource().getLocation(),
            org.apache.log4j.Logger.class.getProtectionDomain().getCodeSource().getLocation()};
        String property = "com.torrotix.commons.fileutils.FileUtils.disableJava7Features";
        // Set before the class loads and cleared afterwards, so only this isolated copy sees it.
        System.setProperty(property, "true");
        try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
            // Passing true runs the static initializers now, while the property is still set.
            Class<?> isolated = Class.forName(FileUtils.class.getName(), true, loader);
            // Reflection is needed because the isolated class is a different type from the
            // FileUtils this test compiles against.
            Method readlink = isolated.getMethod("readlink", File.class);
            Method isSymlink = isolated.getMethod("isSymlink", File.class);

            assertEquals("plain.txt", readlink.invoke(null, link));
            assertNull(readlink.invoke(null, plain));
            assertEquals(true, isSymlink.invoke(null, link));
            assertEquals(false, isSymlink.invoke(null, plain));
            // documented: a path that does not exist counts as a link
            assertEquals(true, isSymlink.invoke(null, new File(dir, "missing")));
        }
        finally {
            System.clearProperty(property);
        }
    }
}
