/*
 * Shows a list of Bluetooth devices and opens an RFCOMM serial-port socket to a printer, keeping
 * the socket in a static field that getSocket returns. onCreate resets state and asks the system
 * to enable Bluetooth. onActivityResult then either lists the bonded devices (setup mode) or
 * connects straight to the bonded device whose address is stored as bluetoothPrinterMac (print
 * mode). It also starts discovery, and mBTReceiver appends the devices it finds. Tapping a row
 * connects on a worker thread, saves that device's address and name as settings, and closes the
 * activity. The adapters and socket are static, so they outlive an instance until flushData resets
 * them.
 */
package com.alvario.mobiliteam.printer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public class BTWrapperActivity extends ListActivity {
    public static final int REQUEST_CONNECT_BT = 8960;
    private static final int REQUEST_ENABLE_BT = 4096;
    private static BluetoothAdapter mBluetoothAdapter = null;
    private static ArrayAdapter<String> mArrayAdapter = null;
    /**
     * Holds the device behind each row: position i here and in mArrayAdapter is the same device,
     * which onListItemClick relies on, so every place that fills one list adds to both.
     */
    private static ArrayAdapter<BluetoothDevice> btDevices = null;
    /**
     * The standard Serial Port Profile UUID, used for both RFCOMM sockets this activity creates.
     */
    private static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Assigned before each connect attempt. A failed list-item connect and flushData set it back
     * to null.
     */
    private static BluetoothSocket mbtSocket = null;

    /**
     * Read from the forDeviceSetup extra. True lists bonded devices for the user to pick. False,
     * the default, tries to connect to the stored printer at once.
     */
    boolean forDeviceSetup;
    /**
     * Created only in print mode, so it stays null when forDeviceSetup is true.
     */
    ProgressDialog pd=null;
    private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Skips a device that is already listed. getPosition compares with equals, and
            // BluetoothDevice equality is by address, so repeated reports of one device add a
            // single row.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Errors are swallowed here, for instance when btDevices is still null after
                // flushData.
                try {
                    if (btDevices.getPosition(device) < 0) {
                        btDevices.add(device);
                        mArrayAdapter.add(device.getName() + "\n"
                                + device.getAddress() + "\n");
                        mArrayAdapter.notifyDataSetInvalidated();
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("Bluetooth Devices");
        forDeviceSetup=getIntent().getBooleanExtra("forDeviceSetup", false);
        // Print mode shows a non-cancelable progress dialog, which the outcome of the connect
        // attempt dismisses.
        if(!forDeviceSetup){
            pd=new ProgressDialog(this);
            pd.setMessage("Connecting to the device");
            pd.show();
            pd.setCancelable(false);
        }
        try {
            // A non-zero result (-1 for no adapter, -2 when the request fails) or an exception
            // finishes before mBTReceiver is registered, so that path needs no unregister.
            if (initDevicesList() != 0) {
                finish();
                return;
            }
        } catch (Exception e) {
            finish();
            return;
        }
        IntentFilter btIntentFilter = new IntentFilter(
                BluetoothDevice.ACTION_FOUND);
        // Registered only after a successful init. The print-mode success path and the list-item
        // path unregister it before finishing.
        registerReceiver(mBTReceiver, btIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // flushData sets btDevices to null and initDevicesList does not recreate it, so this null
        // check is where this class makes a new one.
        if (btDevices == null)
            btDevices = new ArrayAdapter<BluetoothDevice>(
                    getApplicationContext(), android.R.id.text1);
    }

    /**
     * May return null, or a socket that is not yet connected, because print mode stores it before
     * connect runs.
     */
    public static BluetoothSocket getSocket() {
        return mbtSocket;
    }

    private void flushData() {
        // One try covers every step, so if closing the socket throws, the remaining resets are
        // skipped. Every error is swallowed.
        try {
            if (mbtSocket != null) {
                mbtSocket.close();
                mbtSocket = null;
            }
            if (mBluetoothAdapter != null)
                mBluetoothAdapter.cancelDiscovery();
            if (btDevices != null) {
                btDevices.clear();
                btDevices = null;
            }
            if (mArrayAdapter != null) {
                mArrayAdapter.clear();
                mArrayAdapter.notifyDataSetChanged();
                mArrayAdapter.notifyDataSetInvalidated();
                mArrayAdapter = null;
            }
            finalize();
        } catch (Exception e) {

        } catch (Throwable e) {

        }
    }

    /**
     * Returns -1 if bluetooth is not supported; -2 if enabling throws
     * exception; 0 otherwise.
     */
    private int initDevicesList() {
        // Each scan or rescan starts with no socket and empty lists.
        flushData();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(getApplicationContext(), "Bluetooth not supported!!",
                    Toast.LENGTH_LONG).show();
            return -1;
        }
        // Any running discovery is cancelled here; onActivityResult starts a fresh one.
        if (mBluetoothAdapter.isDiscovering())
            mBluetoothAdapter.cancelDiscovery();
        mArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),
                android.R.layout.simple_list_item_1);
        // Binds the new adapter to the ListView. Its rows come from onActivityResult and
        // mBTReceiver.
        setListAdapter(mArrayAdapter);
        Intent enableBtIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE);
        try {
            // The flow continues in onActivityResult with REQUEST_ENABLE_BT. If the request cannot
            // be started, -2 is returned.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } catch (Exception e) {
            return -2;
        }
        Toast.makeText(getApplicationContext(),
                "Getting all available Bluetooth Devices", Toast.LENGTH_SHORT)
                .show();
        return 0;
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent intent) {
        super.onActivityResult(reqCode, resultCode, intent);
        // Only the enable request is handled, but the discovery below starts for any request code
        // and result.
        switch (reqCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == RESULT_OK) {
                    // Bonded devices are read only once the user has accepted enabling Bluetooth.
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                            .getBondedDevices();
                    try {
                        if (pairedDevices.size() > 0) {
                            boolean printSuccess = false;
                            DatabaseHandler dbHandler=new DatabaseHandler(getBaseContext());
                            for (BluetoothDevice device : pairedDevices) {
                                // Setup mode lists every bonded device, so printSuccess becomes
                                // true whenever at least one exists.
                                if (forDeviceSetup) {
                                    printSuccess = true;
                                    btDevices.add(device);
                                    mArrayAdapter.add(device.getName() + "\n"
                                            + device.getAddress());
                                    mArrayAdapter.notifyDataSetInvalidated();
                                    if (pd != null)
                                        pd.dismiss();
                                }else{
                                    // Print mode connects only to the bonded device whose address
                                    // matches the stored setting. connect() blocks, so it runs on a
                                    // worker thread; a failure closes the activity.
                                    if (dbHandler.getSettings("bluetoothPrinterMac").equals(device.getAddress())
                                            && !forDeviceSetup) {
                                        printSuccess = true;
                                        mbtSocket = device
                                                .createRfcommSocketToServiceRecord(SPP_UUID);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    mbtSocket.connect();
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // On success the caller takes the open socket
                                                            // through getSocket after this activity finishes.
                                                            pd.dismiss();
                                                            unregisterReceiver(mBTReceiver);
                                                            finish();
                                                        }
                                                    });
                                                } catch (IOException e) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(BTWrapperActivity.this,"Failed to connect to the device.",Toast.LENGTH_LONG).show();
                                                            pd.dismiss();
                                                            finish();
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            }

                            // No bonded device matched the stored address. The list stays open for
                            // a manual pick and is filled by the discovery started below.
                            if (!printSuccess) {
                                Toast.makeText(this,"Print failed. Select device from the list.",Toast.LENGTH_LONG).show();
                                pd.dismiss();
                            }
                        } else if (pd != null) {
                            // No bonded device: the list is left for discovery to fill.
                            pd.dismiss();
                        }
                    } catch (IOException e) {
                        Toast.makeText(this,"Failed to connect to the device.",Toast.LENGTH_LONG).show();
                        pd.dismiss();
                        finish();
                    } catch (Exception ex) {
                        if (AppConf.DEBUG)
                            ex.printStackTrace();
                    }
                } else if (pd != null) {
                    pd.dismiss();
                }
                break;
        }
        // Runs after every result, so devices found nearby reach mBTReceiver and are appended as
        // rows.
        mBluetoothAdapter.startDiscovery();
    }

    private void showDialog() {
        AlertDialog.Builder alert=new AlertDialog.Builder(this);
        alert.setMessage("Print failed. Please check configured device in settings.");
        AlertDialog dialog=alert.create();
        dialog.show();
    }

    @Override
    protected void onListItemClick(ListView l, View v, final int position,
                                   long id) {
        super.onListItemClick(l, v, position, id);
        // Discovery is cancelled first because it slows down an RFCOMM connect.
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isDiscovering())
                mBluetoothAdapter.cancelDiscovery();
            Toast.makeText(
                    getApplicationContext(),
                    "Connecting to " + btDevices.getItem(position).getName()
                            + "," + btDevices.getItem(position).getAddress(),
                    Toast.LENGTH_SHORT).show();
            // connect blocks until it succeeds or fails, so it runs off the UI thread.
            Thread connectThread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                BluetoothDevice device = btDevices
                                        .getItem(position);
                                mbtSocket = device
                                        .createRfcommSocketToServiceRecord(SPP_UUID);
                                mbtSocket.connect();

                                DatabaseHandler dbHandler=new DatabaseHandler(BTWrapperActivity.this);
                                String deviceAddress=device.getAddress();
                                String deviceName=device.getName();

                                // These saved settings are what print mode compares against in
                                // onActivityResult and what ZebraBluetoothFilePrinter connects to.
                                dbHandler.updateSettings("bluetoothPrinterMac",deviceAddress);
                                dbHandler.updateSettings("bluetoothPrinterName",deviceName);

                            } catch (IOException e) {
                                // Shows the error and restarts discovery on the UI thread.
                                runOnUiThread(socketErrorRunnable);
                                try {
                                    if (mbtSocket != null)
                                        mbtSocket.close();
                                } catch (IOException e1) {
                                    if (AppConf.DEBUG)
                                        e1.printStackTrace();
                                }
                                mbtSocket = null;
                                // This return still runs the finally block, so a failed connect
                                // also closes the activity after the toast.
                                return;
                            }finally{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An earlier connect thread may have closed the screen.
                                        if (isFinishing())
                                            return;
                                        // A second unregisterReceiver call would throw
                                        // IllegalArgumentException, and the isFinishing check
                                        // above prevents it.
                                        unregisterReceiver(mBTReceiver);
                                        finish();
                                    }
                                });
                            }
                        }
                    });
            connectThread.start();
        }
    }

    private Runnable socketErrorRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), "Cannot establish connection",
                    Toast.LENGTH_SHORT).show();
            mBluetoothAdapter.startDiscovery();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is matched in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, "Refresh Scanning");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case 1:
                // Rescans: flushData drops the socket and rows, Bluetooth enabling is requested
                // again, and onActivityResult refills the list. The receiver stays registered from
                // onCreate.
                initDevicesList();
                break;
        }
        return true;
    }

}
