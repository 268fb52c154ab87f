/*
 * Stand-in for the Zebra printer SDK (a printer device's library, not to be had here): a link to a
 * printer.
 */
package com.zebra.sdk.comm;

public interface Connection {

    void open() throws ConnectionException;

    void write(byte[] data) throws ConnectionException;

    void close() throws ConnectionException;
}
