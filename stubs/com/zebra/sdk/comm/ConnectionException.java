/*
 * Stand-in for the Zebra printer SDK (a printer device's library, not to be had here): a failed
 * link.
 */
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
