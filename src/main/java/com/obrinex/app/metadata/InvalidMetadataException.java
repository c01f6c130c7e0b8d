/*
 * Checked exception raised when manifest metadata cannot be read, parsed or written, optionally
 * wrapping the cause.
 */
package com.obrinex.app.metadata;

public class InvalidMetadataException extends Exception {
    public InvalidMetadataException(String message) {
        super(message);
    }

    public InvalidMetadataException(String message, Throwable cause) {
        super(message, cause);
    }
}
