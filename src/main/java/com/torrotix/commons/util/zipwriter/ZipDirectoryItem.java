package com.torrotix.commons.util.zipwriter;

import java.io.OutputStream;
import java.util.Set;

/**
 * A directory's entry, with no content. Its path gets a trailing '/' when it lacks one.
 */
public class ZipDirectoryItem extends ZipContentItemBase {

    /**
     * @param permissionViews may hold a UnixPermissions; without one the default directory mode
     * is used
     */
    public ZipDirectoryItem(String path, long timestamp, Set<?> permissionViews) {
        // The trailing '/' marks the entry as a directory in the zip, so "a" becomes "a/".
        super(path.endsWith("/") ? path : path + "/", timestamp, permissionViews);
    }

    @Override
    void writeContent(OutputStream out) {
    }

    @Override
    InfoZipUtil.Type getType() {
        return InfoZipUtil.Type.DIRECTORY;
    }
}
