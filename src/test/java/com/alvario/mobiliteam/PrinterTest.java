/*
 * Robolectric tests for Bluetooth printing: choosing the printer from the settings screen,
 * printing a sent form whose type enables printing, and the device list after the user declines to
 * turn Bluetooth on. setUp enables the default adapter's shadow and bonds one named device at
 * PRINTER, so BTWrapperActivity lists exactly one entry. The bluetooth helper walks
 * BTWrapperActivity through its enable request and returns it ready. The print test connects
 * through that screen, feeds the printer's status byte into the shadow socket and reads back what
 * the app wrote.
 */
package com.alvario.mobiliteam;

import static com.alvario.mobiliteam.MainScreenTest.idle;
import static com.alvario.mobiliteam.MainScreenTest.shown;
import static com.cynolin.mobiliteam.lib_communication.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvario.mobiliteam.printer.BTWrapperActivity;
import com.alvario.mobiliteam.printer.BluetoothFilePrinter;
import com.cynolin.mobiliteam.lib_communication.StandInServer;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.FormDb;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.android.controller.ActivityController;

/**
 * The Bluetooth printer jobs; Robolectric's Bluetooth shadows are the devices.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    /**
     * The bonded device's address; choosing the device must store it as bluetoothPrinterMac.
     */
    private static final String PRINTER = "00:11:22:33:44:55";
    private DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        // The member's database, through which the tests store and read printer settings.
        db = MainScreenTest.member();
        // the device's Bluetooth is on and paired with the printer
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
        shadowOf(printer).setName("Field printer");
        // Only this device is bonded, so it is item 0 of the device list.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    /** The printer screen as started for a result, once the system has turned Bluetooth on for it. */
    private static BTWrapperActivity bluetooth(Intent started) {
        // setup() runs the screen through create, start and resume; it must then have asked for
        // Bluetooth to be enabled.
        ActivityController<BTWrapperActivity> screen = Robolectric.buildActivity(BTWrapperActivity.class, started).setup();
        Intent enable = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Pause, result, resume matches the order Android uses to deliver an activity result, so
        // onActivityResult runs before onResume as it would on a device.
        screen.pause();
        shadowOf(screen.get()).receiveResult(enable, Activity.RESULT_OK, new Intent());
        screen.resume();
        idle();
        return screen.get();
    }

    @Test
    public void thePrinterIsChosenFromTheSettings() throws Exception {
        MainActivity main = MainScreenTest.mainSynced();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The last drawer row opens the settings screen.
        shadowOf(drawer).performItemClick(drawer.getAdapter().getCount() - 1);
        idle();
        View settings = shown(main, R.id.content_frame).getView();
        settings.findViewById(R.id.searchDevice).performClick();
        Intent search = null;
        // Keeps the last started intent, the device search, skipping any others still queued.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
            search = started;
        assertTrue(search.getBooleanExtra("forDeviceSetup", false));

        BTWrapperActivity devices = bluetooth(search);
        ListView list = devices.getListView();
        // Each list item is the device name, a newline, then its address.
        assertEquals("Field printer\n" + PRINTER, list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        // Choosing the device saves its address and closes the list; the check is polled because
        // this may finish after the click returns.
        await(() -> PRINTER.equals(db.getSettings("bluetoothPrinterMac")) && devices.isFinishing());
        assertEquals("Field printer", db.getSettings("bluetoothPrinterName"));

        // Delivers the device screen's result to the main screen, which refreshes the settings to
        // show the configured name.
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals("Field printer", ((TextView) shown(main, R.id.content_frame).getView()
                .findViewById(R.id.configuredDevice)).getText().toString());
    }

    @Test
    public void aSentFormOfAPrintingTypeIsPrinted() throws Exception {
        // Storing the address up front means printing needs no device choice.
        db.updateSettings("bluetoothPrinterMac", PRINTER);
        JSONArray forms = new JSONArray(new String(Files.readAllBytes(StandInServer.data("forms.json"))));
        // Enables printing on the first form type with a layout of a label holding a [form.site]
        // token, a line, and a narrower "Checked" label.
        forms.getJSONObject(0).put("EnablePrint", true).put("PrintLayout", new JSONObject().put("elements", new JSONArray()
                .put(new JSONObject("{\"Type\":\"label\",\"Text\":\"Site: [form.site]\",\"Align\":\"left\",\"FontSize\":\"small\",\"Width\":\"xxxx12\"}"))
                .put(new JSONObject("{\"Type\":\"line\",\"Text\":\"\",\"Align\":\"left\",\"FontSize\":\"small\",\"Width\":\"xxxx12\"}"))
                .put(new JSONObject("{\"Type\":\"label\",\"Text\":\"Checked\",\"Align\":\"left\",\"FontSize\":\"small\",\"Width\":\"xxxx6\"}"))));
        StandInServer.replace("forms.json", forms.toString());
        StandInServer.syncAll();
        // The first sync brings the changed form types; clearing the queue leaves only intents the
        // upload starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // An unsent form of type 3 whose Site is "North yard"; row is its database id.
        long row = db.addForm(new FormDb(3, 0, "Inspection", "{\"Site\":\"North yard\"}", "unsent", "now", "[]"));

        // This sync sends the form, and sending a form of a printing type starts
        // BluetoothFilePrinter.
        StandInServer.syncAll();
        Intent print = null;
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (BluetoothFilePrinter.class.getName().equals(started.getComponent().getClassName()))
                print = started;
        // The printer intent carries the stored form with the new row's id.
        assertEquals((int) row, ((FormDb) print.getSerializableExtra("formdb")).getId());

        ActivityController<BluetoothFilePrinter> printer = Robolectric.buildActivity(BluetoothFilePrinter.class, print).setup();
        // The printer screen starts BTWrapperActivity for a result to get its connection.
        Intent connect = shadowOf(printer.get()).getNextStartedActivityForResult().intent;
        // the stored printer connects off the main thread, and then the screen closes
        BTWrapperActivity chosen = bluetooth(connect);
        await(() -> {
            idle();
            return chosen.isFinishing();
        });
        // the printer answers the status query: ready
        shadowOf(BTWrapperActivity.getSocket()).getInputStreamFeeder().write(0x80);
        // The sink collects every byte the app writes to the socket.
        InputStream printed = shadowOf(BTWrapperActivity.getSocket()).getOutputStreamSink();
        // Returns the connection result to the printer screen in the same pause, result, resume
        // order.
        printer.pause();
        shadowOf(printer.get()).receiveResult(connect, Activity.RESULT_OK, new Intent());
        printer.resume();
        // Polls until the stored form is flagged as printed.
        await(() -> db.getFormByID((int) row, 3).isFormPrinted());
        byte[] bytes = new byte[printed.available()];
        printed.read(bytes);
        // ISO-8859-1 maps each byte to one character, so the raw printer bytes can be searched as
        // text.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // The token was resolved from the form data, and the line element printed as a run of
        // dashes.
        assertTrue(text, text.contains("Site: North yard") && text.contains("--------------------------------"));
        // a last row narrower than the page is printed too
        assertTrue(text, text.contains("Checked"));
    }

    @Test
    public void declinedBluetoothLeavesTheDeviceListUsable() throws Exception {
        // Built with no intent, so the screen is not in device setup mode.
        ActivityController<BTWrapperActivity> screen = Robolectric.buildActivity(BTWrapperActivity.class).setup();
        Intent enable = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // The progress dialog is up while the enable request is pending.
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
        // Declining must dismiss the dialog rather than leave it blocking the list.
        shadowOf(screen.get()).receiveResult(enable, Activity.RESULT_CANCELED, new Intent());
        idle();
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
    }
}
