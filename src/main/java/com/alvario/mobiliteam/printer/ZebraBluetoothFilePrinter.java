/*
 * Prints form labels to a Zebra printer through the Zebra SDK, overriding three steps of
 * BluetoothFilePrinter. StartBluetoothConnection opens a Bluetooth connection to the address saved
 * as bluetoothPrinterMac. printLabel collects label texts into a row until their widths add up to
 * 12. printData sends a command over the connection and then closes it.
 */
package com.alvario.mobiliteam.printer;

import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;

import org.json.JSONObject;

public class ZebraBluetoothFilePrinter extends BluetoothFilePrinter{

    private Connection connection;

    @Override
    protected void printLabel(PrintElement p, String columns, int totalWidth) {
        try{
            // Tokens in the label text are filled from the form data parsed as JSON. A parse
            // failure lands in the catch and the label is dropped.
            String actualText=replaceTokens(p.getText(),new JSONObject(formDb.getData()));

            this.columns=new StringBuilder(String.valueOf(columns)).append(actualText).append("#al").toString();
            // The width is parsed from its fifth character on. With 6 already collected, a label
            // adding 6 makes 12 and prints the row.
            this.totalWidth = Integer.parseInt(p.getWidth().substring(4)) + totalWidth;

            // Only an exact total of 12 prints, and the row then starts again empty. All four font
            // sizes make the same call.
            if(this.totalWidth == 12) {
                if (p.getFontSize().equals("small")) {
                    printData(this.columns);
                } else if (p.getFontSize().equals("medium")) {
                    printData(this.columns);
                } else if (p.getFontSize().equals("large")) {
                    printData(this.columns);
                } else {
                    printData(this.columns);
                }
                this.columns = "";
                this.totalWidth = 0;
            }
        }catch(Exception e){
            if(AppConf.DEBUG){
                Log.e(new StringBuilder(String.valueOf(TAG)).append(" printLabel").toString(), e.toString());
            }
        }
    }

    @Override
    protected void printData(String rawFontCommand){
        try {
            ZebraPrinter printer = ZebraPrinterFactory.getInstance(connection);
            printer.sendCommand("! 0 200 200 210 1\r\nLEFT\r\nT 0 4 1 1 TEST\r\nCENTER\r\nT 0 4 1 1 TEST\r\nRIGHT\r\nT 0 4 1 1 TEST\r\nPRINT\r\n");
            connection.close();
            Thread.sleep(1000);
        } catch (Exception e) {
            if(AppConf.DEBUG){
                Log.e(new StringBuilder(String.valueOf(TAG)).append(" printData").toString(), e.toString());
            }
        }
    }

    @Override
    protected void StartBluetoothConnection(){
        try {
            connection = new BluetoothConnection(databaseHandler.getSettings("bluetoothPrinterMac"));
            connection.open();
        } catch (Exception e){
            if(AppConf.DEBUG){
                Log.e(new StringBuilder(String.valueOf(TAG)).append(" StartBluetoothConnection").toString(), e.toString());
            }
        }
    }

}
