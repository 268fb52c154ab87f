/*
 * Robolectric tests that build a server form schema, turn it into client form JSON through
 * JsonAdapter, and render it with FormCreator into a bare activity. They then check the widgets
 * made, their order, filling from stored values and task fields, validation errors, and how rules,
 * toggles and attribute-filtered drop-downs show, hide and narrow controls. setUp stores a profile
 * and the Severity and Conditions lists, then installs the custom operators. build always runs
 * addFilterComponent, generateForm and renderForm in that order. choose goes through the main
 * looper because change notices arrive there, while type writes straight into the EditText.
 */
package com.cynolin.mobiliteam.lib_userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.cynolin.mobiliteam.core.domain.DataList;
import com.cynolin.mobiliteam.core.exception.DataNotFoundException;
import com.cynolin.mobiliteam.core.parsers.JsonAdapter;
import com.cynolin.mobiliteam.core.parsers.JsonParserDataList;
import com.cynolin.mobiliteam.core.parsers.JsonParser_Tasks;
import com.cynolin.mobiliteam.core.rule.Rule;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.ListItemDb;
import com.cynolin.mobiliteam.lib_persistence.utils.Profile;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormCheckBox;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormCodeReader;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormCreator;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormDatePicker;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormEditText;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormSubFormControl;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormWidget;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormWidgetFactory;
import com.cynolin.mobiliteam.lib_userinterface.utils.CustomOperators;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormCreatorTest {

    /**
     * root becomes the activity's content view, and container is the child with a generated id
     * into which renderForm places the controls.
     */
    private Activity activity;
    private LinearLayout root;
    private LinearLayout container;
    private DatabaseHandler db;

    /**
     * Name, ID and id all take the given name. The settings argument is appended inside Settings
     * after the en block, so a non-empty one must begin with a comma.
     */
    private static JSONObject field(String name, String type, int sequence, String settings) throws Exception {
        return new JSONObject("{\"Name\":\"" + name + "\",\"ID\":\"" + name + "\",\"id\":\"" + name + "\",\"Type\":\"" + type
                + "\",\"Sequence\":\"" + sequence + "\",\"Status\":\"Active\",\"Settings\":{\"en\":{\"label\":\"" + name
                + " label\",\"value\":\"\",\"description\":\"\"}" + settings + "}}");
    }

    /** A server form schema with a field of each type, made into client form JSON as the sync service does. */
    private String clientForm(String rules) throws Exception {
        // Sequence sets display order: Count at 1 comes before Site at 2, and Pump at 13 is last.
        JSONArray fields = new JSONArray()
                .put(field("Site", "SingleLineText", 2, ",\"canEdit\":true,\"required\":true,\"min_length\":\"2\","
                        + "\"max_length\":\"10\",\"restriction_regex\":\"[A-Za-z ]*\",\"restriction_error\":\"Letters only\""))
                .put(field("Count", "SingleLineText", 1, ",\"canEdit\":true,\"validation_expression\":\"[Count]<=5\","
                        + "\"validation_message\":\"At most 5\""))
                .put(field("Severity", "DropDown", 3, ",\"en\":{\"label\":\"Severity\",\"value\":\"\",\"options\":\"[list.Severity]\"}"))
                .put(field("Condition", "DropDown", 4, ",\"en\":{\"label\":\"Condition\",\"value\":\"\",\"options\":\"[list.Conditions]\"}"))
                .put(field("Notes", "TextArea", 5, ""))
                .put(field("Checked", "CheckBox", 6, ""))
                .put(field("Visit", "DateTime", 7, ",\"mode\":\"datetime\""))
                .put(field("Photo", "Image", 8, ""))
                .put(field("Memo", "VoiceMemo", 9, ""))
                .put(field("Code", "CodeReader", 10, ""))
                .put(field("Parts", "DetailForm", 11, ",\"formtype\":\"4\""))
                .put(field("Kind", "RadioButton", 12, ",\"en\":{\"label\":\"Kind\",\"value\":\"A\",\"options\":\"A,B\"}"))
                .put(field("Pump", "SingleLineText", 13, ",\"canEdit\":true,\"en\":{\"label\":\"Pump\",\"value\":\"[task.pump]\"}"));
        // Form type 3 is not a sub-form, and its Rules come from the argument.
        JSONObject server = new JSONObject("{\"ID\":3,\"TitleFormat\":\"\",\"DescriptionFormat\":\"\",\"DescriptionFormat2\":\"\","
                + "\"Version\":1,\"Name\":\"Inspection\",\"PluginSettings\":{\"isSubForm\":false}}")
                .put("Metadata", new JSONObject().put("MetadataFields", fields))
                .put("Rules", new JSONArray(rules));
        // adapt returns a map, and its "formData" entry is the client form keyed by control name.
        JSONObject form = new JsonAdapter().adapt(server).get("formData");
        // a control whose type has no widget, and a toggle, which no parser emits
        form.put("Signature", new JSONObject("{\"type\":\"signature\",\"controlname\":\"Signature\",\"priority\":\"1\"}"));
        form.getJSONObject("Checked").put("toggles", new JSONObject("{\"true\":[\"Memo\"],\"false\":[\"Code\"]}"));
        return form.toString();
    }

    private void storeList(String id, String name, String items) {
        // The list's items are parsed from the JSON text and stored under the given id and name
        // through prepareListUpdate.
        DataList list = new DataList(id, name, 1, "", true);
        list.setDataItem(new JsonParserDataList().parseListItem(items));
        db.prepareListUpdate(new ListItemDb(list));
    }

    @Before
    public void setUp() {
        // setup drives the activity through its lifecycle, so it can host views at once.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        container = new LinearLayout(activity);
        container.setId(View.generateViewId());
        root.addView(container);
        activity.setContentView(root);
        // The drop-downs name their option sources as [list.Severity] and [list.Conditions], so
        // both lists must be stored before any form is built.
        db = new DatabaseHandler(activity);
        db.insertProfile(new Profile("{\"FirstName\":\"Ann\"}", "sent"));
        storeList("31", "Severity", "[{\"ID\":\"301\",\"Code\":\"L\",\"Value\":\"low\",\"IsDeleted\":false,\"Attributes\":[]},"
                + "{\"ID\":\"302\",\"Code\":\"H\",\"Value\":\"high\",\"IsDeleted\":false,\"Attributes\":[]}]");
        // Each Conditions item carries a severity attribute equal to one Severity value: Good is
        // low and Broken is high.
        storeList("13", "Conditions", "[{\"ID\":\"201\",\"Code\":\"OK\",\"Value\":\"Good\",\"IsDeleted\":false,"
                + "\"Attributes\":[{\"Key\":\"severity\",\"Value\":\"low\"}]},{\"ID\":\"202\",\"Code\":\"BAD\",\"Value\":\"Broken\","
                + "\"IsDeleted\":false,\"Attributes\":[{\"Key\":\"severity\",\"Value\":\"high\"}]}]");
        // Runs on every test before build, so it precedes any form that the test creates.
        new CustomOperators().initializeCustomOperators();
    }

    private FormCreator build(String rules) throws Exception {
        FormCreator creator = new FormCreator(activity, root);
        // Notes is named as a filter component before generateForm. It still gets a widget, but
        // its view never enters the container.
        creator.addFilterComponent("Notes");
        creator.generateForm(clientForm(rules));
        // renderForm locates the container by its id, which is why the container must sit inside
        // the content view.
        creator.renderForm(container.getId());
        return creator;
    }

    /** Sets a value as a user would: the widget's change notice comes from the main looper. */
    private static void choose(FormWidget widget, String value) {
        widget.setValue(value);
        // Idling for 100 ms also runs callbacks that were posted with short delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void type(FormWidget widget, String text) {
        ((EditText) ((FormEditText) widget).getEditText()).setText(text);
    }

    @Test
    public void buildsEachControlAndShowsThemByPriorityButTheFilteredOnes() throws Exception {
        FormCreator creator = build("[]");

        // The 13 schema fields plus the added Signature make 14 controls, and Signature has no
        // widget, which leaves 13. Without the filtered Notes, 12 of them are shown.
        assertEquals(13, creator.getAllFormWidget().size());
        assertEquals(12, container.getChildCount());
        assertEquals(creator.getWidget("Count").getView(), container.getChildAt(0));
        assertEquals(creator.getWidget("Site").getView(), container.getChildAt(1));
        assertEquals(creator.getWidget("Pump").getView(), container.getChildAt(container.getChildCount() - 1));
        assertNull(creator.getWidget("Notes").getView().getParent());
        assertTrue(creator.getWidget("Checked") instanceof FormCheckBox);
        // getWidget throws DataNotFoundException for a name that has no widget.
        try {
            creator.getWidget("Signature");
            throw new AssertionError("a control with no widget was built");
        } catch (DataNotFoundException expected) {
        }
    }

    @Test
    public void fillsFromStoredValuesAndTaskFieldsAndReadsThemBack() throws Exception {
        FormCreator creator = build("[]");
        // Unknown matches no widget and is dropped, as the final check confirms.
        creator.populate("{\"Site\":\"North yard\",\"Checked\":\"true\",\"Notes\":\"Leaks\",\"Unknown\":\"x\"}");
        // The task's Pump field, P-4, fills the control whose default value is [task.pump].
        List<HashMap<String, ?>> fields = new ArrayList<HashMap<String, ?>>(new JsonParser_Tasks().getParsedDataNew(
                new JSONObject("{\"ID\":7,\"Metadata\":{\"Fields\":[{\"Name\":\"Pump\",\"DisplayName\":\"Pump\",\"Value\":\"P-4\"}]}}"),
                "not done").getFields());
        creator.populate(fields);

        JSONObject data = creator.getFormData();
        assertEquals("North yard", data.getString("Site"));
        assertEquals("true", data.getString("Checked"));
        assertEquals("Leaks", data.getString("Notes"));
        assertEquals("P-4", data.getString("Pump"));
        // Kind keeps its default A from its settings, and Photo with no images reads as an empty
        // JSON array.
        assertEquals("A", data.getString("Kind"));
        assertEquals("[]", data.getString("Photo"));
        assertFalse(data.has("Unknown"));
    }

    @Test
    public void widgetsKeepStoredDatesAndTellEmptyFromMissing() throws Exception {
        FormDatePicker due = new FormDatePicker(activity, "Due", "date", new JSONObject());
        // Date and datetime pickers return a stored value exactly as it was set.
        due.setValue("07/03/2024");
        assertEquals("07/03/2024", due.getValue());
        FormDatePicker visit = new FormDatePicker(activity, "Visit", "datetime", new JSONObject());
        visit.setValue("07/03/2024 09:05");
        assertEquals("07/03/2024 09:05", visit.getValue());
        // an optional date may stay empty
        assertTrue(new FormDatePicker(activity, "Until", "date",
                new JSONObject("{\"Validation Expression\":\"\",\"Validation Message\":\"\"}")).isValid());

        // a checkbox list without options is still built
        assertNotNull(FormWidgetFactory.getInstance().getWidget(new FormCreator(activity, root), "Tools",
                new JSONObject("{\"type\":\"CheckboxList\",\"controlname\":\"Tools\",\"name\":\"Tools\"}")));

        // a code reader shows its description, and a required one without a code is not filled
        FormCodeReader serial = new FormCodeReader(activity, "Serial");
        serial.setDescription("On the plate");
        serial.setRequired(true);
        assertFalse(serial.isValid());

        // a required sub-form with no entries is not filled
        FormSubFormControl parts = new FormSubFormControl(activity, "Parts");
        parts.setRequired(true);
        parts.setValue("[]");
        assertFalse(parts.isValid());
    }

    @Test
    public void validationFailsWithTheControlsErrorAndPassesWhenMended() throws Exception {
        FormCreator creator = build("[]");
        FormWidget site = creator.getWidget("Site");
        EditText siteInput = (EditText) ((FormEditText) site).getEditText();

        // An empty required Site fails first, with the built-in blank message.
        assertFalse("required", creator.validate());
        assertEquals("The required field could not be blank", siteInput.getError().toString());
        // "N" is shorter than min_length 2.
        type(site, "N");
        assertFalse("too short", creator.validate());
        // The digit fails restriction_regex [A-Za-z ]*, so the field's restriction_error is shown.
        type(site, "North 4");
        assertFalse("regex", creator.validate());
        assertEquals("Letters only", siteInput.getError().toString());
        type(site, "North");
        // With Site valid, 7 breaks the validation_expression [Count]<=5 and shows its
        // validation_message.
        type(creator.getWidget("Count"), "7");
        assertFalse("expression", creator.validate());
        assertEquals("At most 5", ((EditText) ((FormEditText) creator.getWidget("Count")).getEditText()).getError().toString());

        // With 3, every check passes and Site's earlier error is cleared.
        type(creator.getWidget("Count"), "3");
        assertTrue(creator.validate());
        assertNull(siteInput.getError());
    }

    @Test
    public void rulesTogglesAndDependentListsShowHideAndFilter() throws Exception {
        // The rule has a single condition, Condition equals Broken, and action 1 on Parts. The
        // asserts show Parts hidden until the condition holds.
        FormCreator creator = build("[{\"Conditions\":[{\"Field\":\"Condition\",\"Value\":\"Broken\",\"Join\":\"0\"}],"
                + "\"Actions\":[{\"ControlName\":\"Parts\",\"Action\":\"1\"}]}]");
        FormWidget parts = creator.getWidget("Parts");
        // Child 1 of the Condition control's layout is its Spinner.
        Spinner conditions = (Spinner) ((LinearLayout) creator.getWidget("Condition").getView()).getChildAt(1);

        // the conditions list follows the chosen severity, and the rule shows Parts for a broken one
        choose(creator.getWidget("Severity"), "low");
        // Choosing low narrows Conditions to items whose severity attribute is low, leaving only
        // Good, which becomes the value. Parts stays hidden.
        assertEquals(1, conditions.getAdapter().getCount());
        assertEquals("Good", creator.getWidget("Condition").getValue());
        assertTrue(parts.isHidden());
        // Choosing high narrows the list to Broken. Choosing Broken then meets the rule, and Parts
        // is shown.
        choose(creator.getWidget("Severity"), "high");
        assertEquals("Broken", conditions.getAdapter().getItem(0));
        choose(creator.getWidget("Condition"), "Broken");
        assertFalse(parts.isHidden());

        // The toggle added in clientForm means true shows Memo and hides Code, and false does the
        // reverse.
        choose(creator.getWidget("Checked"), "true");
        assertFalse(creator.getWidget("Memo").isHidden());
        assertTrue(creator.getWidget("Code").isHidden());
        choose(creator.getWidget("Checked"), "false");
        assertTrue(creator.getWidget("Memo").isHidden());
        assertFalse(creator.getWidget("Code").isHidden());
    }

    @Test
    public void populateRuleReadsConditionsAndActionsAndLeavesOutARuleWithoutAction() throws Exception {
        // The rules are read from the array under the key "Rules". The second rule has no Actions
        // and is left out, so one rule comes back. Its Join of "1" is kept as a string.
        List<Rule> rules = new FormCreator(activity).populateRule(new JSONObject("{\"Rules\":["
                + "{\"Conditions\":[{\"Field\":\"Pump\",\"Value\":\"P-4\",\"Join\":\"1\"}],\"Actions\":[{\"ControlName\":\"Notes\",\"Action\":\"0\"}]},"
                + "{\"Conditions\":[{\"Field\":\"Pump\",\"Value\":\"P-9\"}]}]}"), "Rules", new ArrayList<Rule>());
        assertEquals(1, rules.size());
        assertEquals("Pump", rules.get(0).getConditions().get(0).getField());
        assertEquals("1", rules.get(0).getConditions().get(0).getJoin());
        assertEquals("Notes", rules.get(0).getAction().getControlName());
        assertNotNull(rules.get(0).getAction().getAction());
    }
}
