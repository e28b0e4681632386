package com.torrotix.ds.client;

/**
 * A required option has no value on the command line, in its environment variable or as a
 * default.
 */
public class MissingRequiredParameterException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only this message is printed, so it has to name the missing option itself.
     */
    public MissingRequiredParameterException(String message) {
        super(message);
    }

    /**
     * Only the message, since DeployCLI.main prints toString() for this exception alone.
     */
    @Override
    public String toString() {
        return getMessage();
    }
}
