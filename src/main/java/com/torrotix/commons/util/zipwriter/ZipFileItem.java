package com.torrotix.commons.util.zipwriter;

import com.torrotix.commons.fileutils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

/**
 * A file's entry: its content and last modified time come from the file.
 */
public class ZipFileItem extends ZipContentItemBase {
    private final File file;

    /**
     * @param permissionViews may hold a UnixPermissions; without one the default file mode is used
     */
    public ZipFileItem(String path, File file, Set<?> permissionViews) {
        // The time is read once, here, and not at write time. A missing file gives 0.
        super(path, file.lastModified(), permissionViews);
        this.file = file;
    }

    @Override
    void writeContent(OutputStream out) throws IOException {
        // The content is read when the entry is written, not when the item is made.
        FileUtils.writeFileToOutput(this.file, out);
    }

    @Override
    InfoZipUtil.Type getType() {
        return InfoZipUtil.Type.FILE;
    }
}
