/*
 * Unchecked error for a failed connection; its message names the URL and the reason, either an
 * unresolved host or a refused login.
 */
package com.ca.cdd.plugins.shared.exceptions;

public class PluginConnectionException extends RuntimeException {

    public enum ConnectionErrorReason {
        UNKNOWN_HOST,
        UNAUTHORIZED
    }

    public PluginConnectionException (String url, ConnectionErrorReason reason) {
        super (String.format ("Connection to [%s] failed: [%s]", url, reason));
    }
}
