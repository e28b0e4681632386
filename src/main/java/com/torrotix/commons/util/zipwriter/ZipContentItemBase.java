/*
 * Holds a zip entry's trimmed path, timestamp and optional Unix permissions, and copies them onto
 * a ZipArchiveEntry. The constructor requires a non-blank path and non-null views, and keeps only
 * a UnixPermissions view. configureEntry uses the subclass's getType to choose the default mode
 * under the global umask when no permissions were given, then sets the Unix mode and the time.
 */
package com.torrotix.commons.util.zipwriter;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.CollectionUtil;
import com.torrotix.commons.util.unix.UMask;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

@BridgeMethodsAdded
abstract class ZipContentItemBase extends ZipContentItem {
    private final String path;
    private final long timestamp;
    private final UnixPermissions permissions;

    ZipContentItemBase(String path, long timestamp, Set<?> permissionViews) {
        permissionViews = CollectionUtil.copySet(permissionViews);
        
        Check.nonBlank(path, "path");
        Check.allNonNull(permissionViews, "permissionViews");
        
        UnixPermissions permissions = null;
        // Views of other types are ignored; if several are UnixPermissions, the last one iterated
        // wins.
        for (Object view : permissionViews) {
            if (view instanceof UnixPermissions) {
                permissions = (UnixPermissions) view;
            }
        }
        
        // Stored trimmed, so " a/b " becomes "a/b".
        this.path = path.trim();
        this.timestamp = timestamp;
        this.permissions = permissions;
    }
    
    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public void configureEntry(ZipArchiveEntry entry) {
        InfoZipUtil.Type type = getType();
        
        int mode = type.getDefaultMode(UMask.getGlobalInstance());
        if (this.permissions != null) {
            mode = this.permissions.getMode();
        }
        
        entry.setUnixMode(InfoZipUtil.createUnixMode(type, mode));
        // The timestamp goes both into an Info-ZIP extra field and the standard entry time, so
        // readers of either format see it. setTime comes first, since it drops time extra fields.
        entry.setTime(this.timestamp);
        entry.addExtraField(InfoZipUtil.createTimestampField(this.timestamp));
    }

    /**
     * Subclasses supply the type that sets the default mode and is passed with the mode to
     * createUnixMode.
     */
    abstract InfoZipUtil.Type getType();
}
