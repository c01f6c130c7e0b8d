/*
 * Checked exception for data too large to process, carrying a default message or one supplied by
 * the caller.
 */
package com.obrinex.core.data;

public class TooMuchDataException extends Exception {
    public TooMuchDataException() {
        super("Unable to process too much data");
    }

    public TooMuchDataException(String errorMessage) {
        super(errorMessage);
    }
}
