package com.torrotix.commons.util.unix;

/**
 * A file mode creation mask: the permission bits it holds are removed from new files' modes.
 */
public final class UMask {

    /**
     * The usual process umask, 022: group and others lose write permission.
     */
    private static final UMask GLOBAL = new UMask(022);

    public static UMask getGlobalInstance() {
        return GLOBAL;
    }

    private final int mask;

    /**
     * The mask is stored as given, with no range check.
     */
    public UMask(int mask) {
        this.mask = mask;
    }

    /**
     * @return the mode with this mask's bits removed, e.g. 0666 under 022 gives 0644
     */
    public int apply(int mode) {
        return mode & ~this.mask;
    }
}
