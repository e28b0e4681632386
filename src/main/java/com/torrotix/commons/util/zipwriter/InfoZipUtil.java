package com.torrotix.commons.util.zipwriter;

import com.torrotix.commons.util.unix.UMask;

import java.util.Date;

import org.apache.commons.compress.archivers.zip.X5455_ExtendedTimestamp;
import org.apache.commons.compress.archivers.zip.ZipExtraField;

/**
 * The Unix modes and timestamps Info-ZIP stores in zip entries.
 */
final class InfoZipUtil {
    enum Type {
        /**
         * The type bits are the standard Unix st_mode values for a regular file and a directory.
         * The default modes apply before the umask.
         */
        FILE(0100000, 0666), DIRECTORY(040000, 0777);

        private final int typeBits;
        private final int defaultMode;

        Type(int typeBits, int defaultMode) {
            this.typeBits = typeBits;
            this.defaultMode = defaultMode;
        }

        /**
         * @return the mode a new entry of this type gets under the umask, e.g. 0644 for a file
         * under 022
         */
        int getDefaultMode(UMask umask) {
            return umask.apply(this.defaultMode);
        }
    }

    /**
     * @return the type bits joined with the permission bits of the mode, for
     * ZipArchiveEntry.setUnixMode
     */
    static int createUnixMode(Type type, int mode) {
        // The mask keeps the permission, setuid, setgid and sticky bits, and drops any type bits
        // in mode. For example, FILE with 0755 gives 0100755.
        return type.typeBits | (mode & 07777);
    }

    /**
     * @return an extended timestamp field holding the modify time (stored in whole seconds)
     */
    static ZipExtraField createTimestampField(long timestamp) {
        X5455_ExtendedTimestamp field = new X5455_ExtendedTimestamp();
        // For example, 1500 ms is stored as second 1.
        field.setModifyJavaTime(new Date(timestamp));
        return field;
    }

    private InfoZipUtil() {
    }
}
