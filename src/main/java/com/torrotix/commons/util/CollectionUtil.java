package com.torrotix.commons.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collection helpers.
 */
public final class CollectionUtil {

    /**
     * @return a copy of the set in its iteration order, or null when the set is null
     */
    public static <T> Set<T> copySet(Set<T> set) {
        // Only the set is copied, not its elements. Changes to the copy leave the original
        // unchanged.
        return set == null ? null : new LinkedHashSet<T>(set);
    }

    private CollectionUtil() {
        super();
    }
}
