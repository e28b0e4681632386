package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.util.unix.UnixPermissions;
import com.torrotix.commons.util.zipwriter.ZipContentItem;
import com.torrotix.commons.util.zipwriter.ZipDirectoryItem;
import com.torrotix.commons.util.zipwriter.ZipFileItem;
import com.torrotix.commons.util.zipwriter.ZipWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A request body holding a zip of the lister's files, with paths relative to its base directory.
 * The files are listed and read again each time the body is written.
 */
public class ZipRequestEntity extends AbstractHttpEntity {
    private final FileLister lister;
    private final boolean saveExecuteBits;

    public ZipRequestEntity(FileLister lister) {
        this(lister, false);
    }

    /**
     * @param saveExecuteBits whether an executable file keeps its own permission bits; otherwise
     * every entry gets its type's default mode
     */
    public ZipRequestEntity(FileLister lister, boolean saveExecuteBits) {
        this.lister = lister;
        this.saveExecuteBits = saveExecuteBits;
        // Fixed here; every body this entity writes is a zip.
        setContentType("application/zip");
    }

    /**
     * @return the zip entries for the lister's files, in listing order
     */
    List<ZipContentItem> getItems() throws IOException {
        // The entry path drops the base path and one separator: base "/w/app" and file
        // "/w/app/lib/a.jar" give "lib/a.jar".
        String base = this.lister.getBaseDir().getPath();
        List<ZipContentItem> items = new ArrayList<ZipContentItem>();
        for (File file : this.lister.getFiles()) {
            // The lister only returns files below its base directory.
            String path = file.getAbsolutePath().substring(base.length() + 1).replace(File.separatorChar, '/');
            // Entry names use '/' on every platform, hence the separator swap above.
            if (file.isDirectory()) {
                // Directories get no permission views, so they always take the default mode.
                items.add(new ZipDirectoryItem(path, file.lastModified(), Collections.emptySet()));
            }
            else {
                items.add(new ZipFileItem(path, file, getPermissionViews(file)));
            }
        }
        return items;
    }

    private Set<?> getPermissionViews(File file) throws IOException {
        // A file that is not executable, or any file on a system without POSIX attributes, gets
        // the default mode.
        if (this.saveExecuteBits && file.canExecute()
                && FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            int mode = 0;
            // The enum lists owner, group and others read, write and execute in mode bit order.
            for (PosixFilePermission permission : Files.getPosixFilePermissions(file.toPath())) {
                // OWNER_READ has ordinal 0 and gives 0400; OTHERS_EXECUTE has ordinal 8 and gives
                // 0001, so rwxr-xr-x becomes 0755.
                mode |= 0400 >> permission.ordinal();
            }
            return Collections.singleton(new UnixPermissions(mode));
        }
        return Collections.emptySet();
    }

    @Override
    public boolean isRepeatable() {
        // Each write rebuilds the zip from disk, so a retried request resends the files as they
        // are at that moment.
        return true;
    }

    @Override
    public long getContentLength() {
        // The length is unknown until the zip has been built.
        return -1;
    }

    @Override
    public InputStream getContent() throws IOException {
        // The whole zip is held in memory, so its size is bounded by the heap.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        ZipWriter writer = new ZipWriter(out);
        for (ZipContentItem item : getItems()) {
            writer.write(item);
        }
        // Ends the archive after the last item.
        writer.finish();
    }

    @Override
    public boolean isStreaming() {
        // The content is generated on each write, not read once from a stream.
        return false;
    }
}
