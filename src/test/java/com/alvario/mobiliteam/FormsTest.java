package com.alvario.mobiliteam;

import static com.alvario.mobiliteam.MainScreenTest.idle;
import static com.alvario.mobiliteam.MainScreenTest.open;
import static com.alvario.mobiliteam.MainScreenTest.shown;
import static com.cynolin.mobiliteam.lib_communication.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cynolin.mobiliteam.lib_communication.StandInServer;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.FormDb;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormCreator;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormWidget;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The form jobs, with the form types the stand-in serves: two forms to choose from, one with a field
 * of each kind, and a rule.
 */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {

    private DatabaseHandler db;
    private MainActivity main;

    private static JSONObject field(String name, String type, int sequence, String settings) throws Exception {
        return new JSONObject("{\"Name\":\"" + name + "\",\"ID\":\"" + name + "\",\"Type\":\"" + type + "\",\"Sequence\":\""
                + sequence + "\",\"Status\":\"Active\",\"Settings\":{\"en\":{\"label\":\"" + name + "\",\"value\":\"\"}" + settings + "}}");
    }

    @Before
    public void setUp() throws Exception {
        db = MainScreenTest.member();
        JSONArray forms = new JSONArray(new String(Files.readAllBytes(StandInServer.data("forms.json"))));
        forms.getJSONObject(0).getJSONObject("Metadata").getJSONArray("MetadataFields")
                .put(field("Clip", "video", 7, "")).put(field("Memo", "VoiceMemo", 8, "")).put(field("Code", "CodeReader", 9, ""));
        forms.put(new JSONObject("{\"ID\":5,\"Name\":\"Survey\",\"Version\":1,\"TitleFormat\":\"\",\"DescriptionFormat\":\"\","
                + "\"DescriptionFormat2\":\"\",\"PluginSettings\":{\"isSubForm\":false,\"Help\":\"\",\"Hint\":\"Visit survey\"},"
                + "\"Rules\":[{\"Conditions\":[{\"Field\":\"Visited\",\"Value\":\"true\",\"Join\":\"0\"}],"
                + "\"Actions\":[{\"ControlName\":\"Remarks\",\"Action\":\"1\"}]}]}")
                .put("Metadata", new JSONObject().put("MetadataFields", new JSONArray()
                        .put(field("Visited", "CheckBox", 1, "")).put(field("Remarks", "TextArea", 2, "")))));
        StandInServer.replace("forms.json", forms.toString());
        main = MainScreenTest.mainSynced();
    }

    private ExternalFragmentHandler addForm() {
        shadowOf(main).clickMenuItem(R.id.add_form);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentType.ADD_FORM, intent.getSerializableExtra("fragmenttype"));
        return open(intent, ExternalFragmentHandler.class);
    }

    /** The form of that name, opened from the form list. */
    private ExternalFragmentHandler form(String name) throws Exception {
        ExternalFragmentHandler host = addForm();
        await(() -> host.getFormUploderService() != null);
        ListView list = (ListView) shown(host, R.id.external_content).getView().findViewById(R.id.add_forms_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().contains(name) || name.equals(
                    ((com.cynolin.mobiliteam.lib_persistence.utils.FormSchemaDb) list.getAdapter().getItem(i)).getName()))
                shadowOf(list).performItemClick(i);
        idle();
        return host;
    }

    static FormCreator creator(Activity host) throws Exception {
        Field field = DynamicFormActivity.class.getDeclaredField("formCreator");
        field.setAccessible(true);
        return (FormCreator) field.get(shown(host, R.id.external_content));
    }

    static void type(FormWidget widget, String text) {
        for (View view : widget.getView().getFocusables(View.FOCUS_DOWN))
            if (view instanceof EditText)
                ((EditText) view).setText(text);
    }

    static void choose(FormWidget widget, String value) {
        widget.setValue(value);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static JSONObject lastReceivedForm() throws Exception {
        File last = null;
        for (File file : StandInServer.data("received").toFile().listFiles((dir, name) -> name.startsWith("form-")))
            if (last == null || file.getName().compareTo(last.getName()) > 0)
                last = file;
        return new JSONObject(new String(Files.readAllBytes(last.toPath())));
    }

    @Test
    public void theFormListShowsTheFormsThatAreNoSubFormsAndFindsAndOpensOne() throws Exception {
        ExternalFragmentHandler host = addForm();
        View list = shown(host, R.id.external_content).getView();
        ListView forms = (ListView) list.findViewById(R.id.add_forms_list);
        assertEquals(2, forms.getAdapter().getCount());

        EditText search = (EditText) shadowOf(host).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setText("surv");
        assertEquals(1, forms.getAdapter().getCount());
        search.setText("");
        shadowOf(forms).performItemClick(0);
        idle();
        assertTrue(shown(host, R.id.external_content) instanceof DynamicFormActivity);
    }

    @Test
    public void anInvalidFormIsRefusedAndAValidOneIsSavedAndSentWithListCodes() throws Exception {
        ExternalFragmentHandler host = form("Inspection");
        FormCreator form = creator(host);
        shadowOf(host).clickMenuItem(R.id.save);
        idle();
        assertEquals(0, db.getAllForms("all").size());
        assertNotNull(((EditText) form.getWidget("Site").getView().getFocusables(View.FOCUS_DOWN).get(0)).getError());

        type(form.getWidget("Site"), "North yard");
        choose(form.getWidget("Condition"), "Broken");
        shadowOf(host).clickMenuItem(R.id.save);
        idle();
        assertEquals(1, db.getAllForms("all").size());
        await(() -> "sent".equals(db.getAllForms("all").get(0).getStatus()));
        JSONObject sent = lastReceivedForm().getJSONObject("Data");
        assertEquals("North yard", sent.getString("Site"));
        assertEquals("BAD", new JSONObject(sent.getString("Condition")).getString("Key"));
    }

    @Test
    public void helpShowsTheFormsHelpAndASecondFormForATaskIsRefused() throws Exception {
        ExternalFragmentHandler host = form("Inspection");
        shadowOf(host).clickMenuItem(R.id.menu_item_help);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Inspect the site and note its condition.", shadowOf(help).getMessage().toString());

        // the first task's form, saved once, is not taken a second time
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        shadowOf(drawer).performItemClick(1);
        idle();
        ListView tasks = (ListView) shown(main, R.id.content_frame).getView().findViewById(R.id.listview_main);
        tasks.getAdapter().getView(0, null, tasks).findViewWithTag("front").performClick();
        ExternalFragmentHandler detail = open(shadowOf(main).getNextStartedActivity(), ExternalFragmentHandler.class);
        await(() -> detail.getFormUploderService() != null);
        shown(detail, R.id.external_content).getView().findViewById(R.id.button_formAction).performClick();
        idle();
        type(creator(detail).getWidget("Site"), "North yard");
        shadowOf(detail).clickMenuItem(R.id.save);
        idle();
        assertEquals(1, db.getAllForms("all").size());
        shadowOf(detail).clickMenuItem(R.id.save);
        idle();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview_message);
        assertEquals("Already Submitted.", message.getText().toString());
        assertEquals(1, db.getAllForms("all").size());
    }

    @Test
    public void rulesShowAndHideFieldsAsValuesChange() throws Exception {
        ExternalFragmentHandler host = form("Survey");
        FormCreator form = creator(host);
        assertTrue(form.getWidget("Remarks").isHidden());
        form.getWidget("Visited").setValue("true");
        assertFalse(form.getWidget("Remarks").isHidden());
        assertEquals(View.VISIBLE, form.getWidget("Remarks").getView().getVisibility());
        form.getWidget("Visited").setValue("false");
        assertTrue(form.getWidget("Remarks").isHidden());
    }
}
