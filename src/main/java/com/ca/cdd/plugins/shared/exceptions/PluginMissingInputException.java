/*
 * Unchecked error for a required input that is absent; the message names that input.
 */
package com.ca.cdd.plugins.shared.exceptions;

public class PluginMissingInputException extends RuntimeException {

    public PluginMissingInputException (String inputName) {
        super (String.format ("Missing input: [%s]", inputName));
    }
}
