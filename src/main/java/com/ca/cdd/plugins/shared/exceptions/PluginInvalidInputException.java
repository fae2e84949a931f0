/*
 * Unchecked error for a supplied value that cannot be used; its message carries the input name,
 * the raw value and the reason.
 */
package com.ca.cdd.plugins.shared.exceptions;

public class PluginInvalidInputException extends RuntimeException {

    public enum InvalidationReason {
        MALFORMED_URL
    }

    public PluginInvalidInputException (String inputName, String value, InvalidationReason reason) {
        super (String.format ("Invalid input: [%s], value: [%s], reason: [%s]", inputName, value, reason));
    }
}
