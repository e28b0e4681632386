/*
 * Static argument guards: each returns quietly for an acceptable value and otherwise throws
 * IllegalArgumentException, whose message names the parameter except in nonNull.
 */
package com.torrotix.commons.util;

import java.util.Collection;

/**
 * Argument checks that throw IllegalArgumentException.
 */
public final class Check {

    public static void nonNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("The parameter must be non-null.");
        }
    }

    public static void nonBlank(String value, String name) {
        // Blank covers null, empty and whitespace-only text after trim, so "  " fails while " a "
        // passes.
        if (value == null || value.trim().length() == 0) {
            throw new IllegalArgumentException("The parameter " + name + " must be non-blank.");
        }
    }

    /**
     * The collection itself and every element in it must be non-null.
     */
    public static void allNonNull(Collection<?> values, String name) {
        if (values == null) {
            throw new IllegalArgumentException("The parameter " + name + " must be non-null.");
        }
        // Runs only once the collection is known to be non-null; the first null element ends the
        // check.
        for (Object value : values) {
            if (value == null) {
                throw new IllegalArgumentException("The parameter " + name + " must not hold null.");
            }
        }
    }

    private Check() {
        super();
    }
}
