package com.torrotix.commons.util.unix;

/**
 * A permission view holding a Unix permission mode such as 0755.
 */
public final class UnixPermissions {

    private final int mode;

    /**
     * The mode is stored as given, with no range check.
     */
    public UnixPermissions(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }
}
