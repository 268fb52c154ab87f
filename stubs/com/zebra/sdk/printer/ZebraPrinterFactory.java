/*
 * Stand-in for the Zebra printer SDK (a printer device's library, not to be had here): a printer
 * that writes each command to its connection as it is.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.nio.charset.Charset;

public final class ZebraPrinterFactory {

    private ZebraPrinterFactory() {
    }

    public static ZebraPrinter getInstance(final Connection connection) {
        return new ZebraPrinter() {
            @Override
            public void sendCommand(String command) throws ConnectionException {
                connection.write(command.getBytes(Charset.forName("US-ASCII")));
            }
        };
    }
}
