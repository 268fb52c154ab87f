/*
 * Stand-in for the Zebra printer SDK (a printer device's library, not to be had here): a printer
 * on a connection.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;

public interface ZebraPrinter {

    void sendCommand(String command) throws ConnectionException;
}
