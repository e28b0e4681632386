package com.torrotix.ds.client;

/**
 * The command named on the command line is not in the downloaded configuration.
 */
public class UnknownCommandException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause is kept.
     */
    public UnknownCommandException(String message) {
        super(message);
    }
}
