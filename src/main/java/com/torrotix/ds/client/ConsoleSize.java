package com.torrotix.ds.client;

import com.torrotix.commons.util.StringUtil;

/**
 * The width of the terminal that help text is wrapped to.
 */
public class ConsoleSize {

    static final int DEFAULT_COLUMNS = 80;

    /**
     * @return the COLUMNS environment variable when it holds a positive number, else 80
     */
    public int getColumns() {
        // An unset variable gives null here and skips parsing.
        String columns = StringUtil.trimToNull(System.getenv("COLUMNS"));
        if (columns != null) {
            try {
                int result = Integer.parseInt(columns);
                // Zero, negative and non-numeric values fall back to 80 columns.
                if (result > 0) {
                    return result;
                }
            }
            catch (NumberFormatException e) {
                // fall back to the default
            }
        }
        return DEFAULT_COLUMNS;
    }
}
