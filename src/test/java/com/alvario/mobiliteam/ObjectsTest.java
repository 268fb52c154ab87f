/*
 * Robolectric tests that drive the object screens of MainActivity against the data StandInServer
 * serves: the list behind the drawer row at index 2, with its search and resync, the detail hosted
 * by ExternalFragmentHandler, the child-object repeater, an action's form, the edit that ends in a
 * PUT, and the map of markers. setUp patches the served forms.json before the member's main screen
 * syncs, so every test sees an inspection form whose third field's English value holds an
 * [object.Size] token and which has an extra editable Size field. The helpers chain: objects
 * clicks the drawer row, detail clicks a list row and opens the intent that click started, and
 * button finds a touchable Button by its label.
 */
package com.alvario.mobiliteam;

import static com.alvario.mobiliteam.FormsTest.creator;
import static com.alvario.mobiliteam.MainScreenTest.idle;
import static com.alvario.mobiliteam.MainScreenTest.open;
import static com.alvario.mobiliteam.MainScreenTest.shown;
import static com.cynolin.mobiliteam.lib_communication.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cynolin.mobiliteam.lib_communication.StandInServer;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectDetailDb;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The object jobs, from the drawer row of the object type the stand-in serves.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectsTest {

    /**
     * The member's database, which the edit test polls to see the saved form reach the "sent"
     * status.
     */
    private DatabaseHandler db;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        db = MainScreenTest.member();
        // the inspection form takes the object's size, and has a field the object edit fills
        JSONArray forms = new JSONArray(new String(Files.readAllBytes(StandInServer.data("forms.json"))));
        // The fields of the first served form; the edit test later reads the field at index 2 as
        // "Notes".
        JSONArray fields = forms.getJSONObject(0).getJSONObject("Metadata").getJSONArray("MetadataFields");
        // The [object.Size] token is expected to resolve against the opened object, so for row 0
        // the field reads "Size: Large".
        fields.getJSONObject(2).getJSONObject("Settings").getJSONObject("en").put("value", "Size: [object.Size]");
        // Appends an editable single-line Size field with an empty value, which the object edit
        // prefills with "Large" and the test overwrites with "Huge".
        fields.put(new JSONObject("{\"Name\":\"Size\",\"ID\":\"Size\",\"Type\":\"SingleLineText\",\"Sequence\":\"9\","
                + "\"Settings\":{\"en\":{\"label\":\"Size\",\"value\":\"\"},\"canEdit\":true}}"));
        // The replacement happens before mainSynced() builds the main screen, so the patched forms
        // are the ones served to it.
        StandInServer.replace("forms.json", forms.toString());
        main = MainScreenTest.mainSynced();
        // Drains every intent the main screen started while opening, so later
        // getNextStartedActivity calls return only intents the test itself triggers.
        while (shadowOf(main).getNextStartedActivity() != null)
            ;
    }

    /**
     * Clicks the drawer row at index 2, runs the looper so the fragment transaction commits, and
     * casts whatever fills content_frame; the cast fails if that row opens a different screen.
     */
    private ObjectsList objects() {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        shadowOf(drawer).performItemClick(2);
        idle();
        return (ObjectsList) shown(main, R.id.content_frame);
    }

    /**
     * Reads titles through the adapter, so the result reflects the current search filter and the
     * adapter's order.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((ObjectDetailDb) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    /**
     * Reopens the list through objects() on every call, clicks the given row, checks that the
     * started intent asks for OBJECT_DETAIL, then builds the host activity from that same intent.
     */
    private ExternalFragmentHandler detail(int position) {
        ListView list = (ListView) objects().getView().findViewById(R.id.objectList);
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentType.OBJECT_DETAIL, intent.getSerializableExtra("fragmenttype"));
        return open(intent, ExternalFragmentHandler.class);
    }

    /**
     * Only touchable views are searched and the label must match exactly; the AssertionError names
     * the missing label so the failure is readable.
     */
    private static Button button(View root, String text) {
        for (View view : root.getTouchables())
            if (view instanceof Button && text.equals(((Button) view).getText().toString()))
                return (Button) view;
        throw new AssertionError("no button " + text);
    }

    @Test
    public void theTypesObjectsAreListedSearchedAndRefreshed() throws Exception {
        ObjectsList objects = objects();
        ListView list = (ListView) objects.getView().findViewById(R.id.objectList);
        assertEquals("[North yard, South yard]", titles(list).toString());
        List<String> texts = new ArrayList<String>();
        // Row 0's own view shows the title and a second text, "Oslo".
        StartTest.texts(list.getAdapter().getView(0, null, list), texts);
        assertEquals("[North yard, Oslo]", texts.toString());

        // A PopupMenu supplies a Menu that onCreateOptionsMenu can inflate into, which exposes the
        // search item's EditText to the test.
        android.view.Menu menu = new android.widget.PopupMenu(main, list).getMenu();
        objects.onCreateOptionsMenu(menu, main.getMenuInflater());
        EditText search = (EditText) menu.findItem(R.id.action_search).getActionView();
        // Lower-case "south" keeps "South yard", so the filter ignores case.
        search.setText("south");
        assertEquals("[South yard]", titles(list).toString());
        // back from a detail, the search still holds
        objects.onPause();
        objects.onResume();
        assertEquals("[South yard]", titles(list).toString());
        // Clears the search so the list after the resync is unfiltered.
        search.setText("");

        JSONArray served = new JSONArray(new String(Files.readAllBytes(StandInServer.data("objectinstances.json"))));
        // Copies the second served object through toString, so the original entry is unchanged,
        // and gives the copy ID 42, Key "E-1" and Title "East yard".
        served.put(new JSONObject(served.getJSONObject(1).toString()).put("ID", 42).put("Key", "E-1").put("Title", "East yard"));
        StandInServer.replace("objectinstances.json", served.toString());
        StandInServer.syncAll();
        idle();
        // The list is checked without reopening it, so the resync must refresh the shown adapter;
        // the message prints the whole list on failure.
        assertTrue(titles(list).toString(), titles(list).contains("East yard"));
    }

    @Test
    public void theDetailShowsTheFieldsAndAChildObjectOpensInTheRepeater() throws Exception {
        ExternalFragmentHandler host = detail(0);
        View detail = shown(host, R.id.external_content).getView();
        List<String> texts = new ArrayList<String>();
        StartTest.texts(detail, texts);
        // Row 0's detail shows its Size field as "Large" and the child object "South yard".
        assertTrue(texts.toString(), texts.contains("Size") && texts.contains("Large") && texts.contains("South yard"));

        // Clicks every ImageButton in the detail; the child's button starts the repeater intent
        // with keyID "S-1".
        for (View view : detail.getTouchables())
            if (view instanceof ImageButton)
                view.performClick();
        Intent child = shadowOf(host).getNextStartedActivity();
        assertEquals("S-1", child.getStringExtra("keyID"));
        Activity repeater = open(child, RepeaterActivity.class);
        texts.clear();
        StartTest.texts(repeater.findViewById(R.id.repeaterActivity_mainLayout), texts);
        // The repeater shows the child's own Size, "Small".
        assertTrue(texts.toString(), texts.contains("Small"));
    }

    @Test
    public void anActionOpensItsFormFromTheObjectAndEditSendsThePut() throws Exception {
        ExternalFragmentHandler host = detail(0);
        // Polls until the host has its form upload service, so the action and the later save run
        // with it in place.
        await(() -> host.getFormUploderService() != null);
        button(shown(host, R.id.external_content).getView(), "Inspect").performClick();
        idle();
        // The token set in setUp is resolved from the object, giving "Size: Large".
        assertEquals("Size: Large", creator(host).getWidget("Notes").getValue());

        // Back closes the action form and returns to the detail before the edit menu is clicked.
        host.onBackPressed();
        idle();
        shadowOf(host).clickMenuItem(R.id.editMenu);
        idle();
        assertEquals("Large", creator(host).getWidget("Size").getValue());
        FormsTest.type(creator(host).getWidget("Site"), "North yard");
        FormsTest.type(creator(host).getWidget("Size"), "Huge");
        shadowOf(host).clickMenuItem(R.id.save);
        idle();
        // Waits until exactly one form is stored and its status is "sent", meaning the upload
        // finished.
        await(() -> db.getAllForms("all").size() == 1 && "sent".equals(db.getAllForms("all").get(0).getStatus()));
        // Received request bodies are read from form-* files under "received"; the loop keeps the
        // last one whose Method is PUT.
        File[] received = StandInServer.data("received").toFile().listFiles((dir, name) -> name.startsWith("form-"));
        JSONObject put = null;
        for (File file : received) {
            JSONObject form = new JSONObject(new String(Files.readAllBytes(file.toPath())));
            if ("PUT".equals(form.getString("Method")))
                put = form;
        }
        // The object at row 0 has instance ID 40, and the PUT carries the typed Size.
        assertEquals("40", put.getJSONObject("Query").getString("ObjectInstanceID"));
        assertEquals("Huge", put.getJSONObject("Data").getString("Size"));
    }

    @Test
    public void theMapShowsAMarkerPerObjectAndItsInfoWindowOpensTheDetail() throws Exception {
        objects();
        shadowOf(main).clickMenuItem(R.id.mapMenu);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ObjectTypeMapFragment map = open(intent, ObjectTypeMapFragment.class);
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapView);
        GoogleMap googleMap = fragment.getMap();
        // One marker per served object, two in all.
        assertEquals(2, googleMap.getMarkers().size());

        FrameLayout window = (FrameLayout) fragment.getView();
        List<String> texts = new ArrayList<String>();
        StartTest.texts(window, texts);
        // The info window shows the object's title and its address.
        assertTrue(texts.toString(), texts.contains("South yard") && texts.toString().contains("Dock Rd 4"));
        // Clicking the window's first child starts the detail and finishes the map screen.
        window.getChildAt(0).performClick();
        Intent detail = shadowOf(map).getNextStartedActivity();
        assertEquals(FragmentType.OBJECT_DETAIL, detail.getSerializableExtra("fragmenttype"));
        assertTrue(map.isFinishing());

        // A fresh map is built from the same intent because the first one is finishing; its list
        // menu item returns showList true as the result.
        ObjectTypeMapFragment again = open(intent, ObjectTypeMapFragment.class);
        shadowOf(again).clickMenuItem(R.id.list);
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("showList", false));
    }
}
