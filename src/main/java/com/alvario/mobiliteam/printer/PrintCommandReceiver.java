/*
 * Relays a broadcast's FormDb extra to a newly started BluetoothFilePrinter activity under the
 * same "formdb" key.
 */
package com.alvario.mobiliteam.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cynolin.mobiliteam.lib_persistence.utils.FormDb;

public class PrintCommandReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        FormDb formDb=(FormDb)intent.getSerializableExtra("formdb");

        Intent printer=new Intent(context,BluetoothFilePrinter.class);
        // Starting an activity from a receiver's context requires FLAG_ACTIVITY_NEW_TASK.
        printer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        printer.putExtra("formdb",formDb);
        context.startActivity(printer);
    }
}
