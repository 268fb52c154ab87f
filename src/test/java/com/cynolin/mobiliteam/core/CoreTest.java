/*
 * Tests the core's conversions on inline JSON without the app's screens or server. Form schemas go
 * through JsonAdapter and member records through the PROFILE data adaptor. Tasks go through
 * JsonParser_Tasks and task types through TaskTypeJsonAdapter, followed by Rule evaluation and
 * DateFormatter. Each test builds one input, runs one conversion and checks single keys of the
 * result, so the assertions record the mapping from server keys to client keys.
 */
package com.cynolin.mobiliteam.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynolin.mobiliteam.core.domain.TaskClass;
import com.cynolin.mobiliteam.core.exception.DateConversionException;
import com.cynolin.mobiliteam.core.parsers.DataAdaptorFactory;
import com.cynolin.mobiliteam.core.parsers.JsonAdapter;
import com.cynolin.mobiliteam.core.parsers.JsonParser_Tasks;
import com.cynolin.mobiliteam.core.parsers.TaskTypeJsonAdapter;
import com.cynolin.mobiliteam.core.rule.Action;
import com.cynolin.mobiliteam.core.rule.Condition;
import com.cynolin.mobiliteam.core.rule.Rule;
import com.cynolin.mobiliteam.core.util.DateFormatter;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * One metadata field in the server's shape, shared by the form and profile tests. The label
     * sits under Settings.en. The assertions expect that label to become name, the field's Name to
     * become controlname and SingleLineText to become type string.
     */
    private static final String FIELD = "{\"Name\":\"Site\",\"Type\":\"SingleLineText\",\"Sequence\":\"2\",\"Status\":\"Active\","
            + "\"Settings\":{\"en\":{\"label\":\"Site name\",\"value\":\"\",\"description\":\"\"},\"required\":true,"
            + "\"valueProperty\":\"\",\"restriction\":\"\",\"isHidden\":false,\"canEdit\":true}}";

    @Test
    public void formSchemaBecomesClientFormJson() throws Exception {
        JSONObject server = new JSONObject("{\"ID\":3,\"TitleFormat\":\"[Site]\",\"DescriptionFormat\":\"\","
                + "\"DescriptionFormat2\":\"\",\"Version\":2,\"Name\":\"Inspection\",\"EnablePrint\":true,"
                + "\"Metadata\":{\"MetadataFields\":[" + FIELD + "]},"
                + "\"Rules\":[{\"Field\":\"Site\"}],\"PluginSettings\":{\"isSubForm\":false,\"Help\":\"h\"}}");
        // The result splits into formDetails, which keeps the schema's own keys such as ID and
        // EnablePrint, and formData. In formData each field is keyed by its Name beside a meta
        // entry holding the form's Name and its Rules.
        Map<String, JSONObject> client = new JsonAdapter().adapt(server);

        JSONObject details = client.get("formDetails");
        assertEquals(3, details.getInt("ID"));
        assertTrue(details.getBoolean("EnablePrint"));
        JSONObject data = client.get("formData");
        JSONObject site = data.getJSONObject("Site");
        assertEquals("string", site.getString("type"));
        assertEquals("Site name", site.getString("name"));
        assertEquals("Site", site.getString("controlname"));
        assertEquals("Inspection", data.getJSONObject("meta").getString("name"));
        assertEquals(1, data.getJSONObject("meta").getJSONArray("rules").length());
    }

    @Test
    public void eachFieldKeepsItsOwnSettings() throws Exception {
        // Three fields are checked apart. Customer's valueProperty must not carry over to City,
        // which has none and comes out null. canEdit false is set on Parts outside its Settings,
        // yet it still survives.
        JSONObject server = new JSONObject("{\"ID\":4,\"TitleFormat\":\"\",\"DescriptionFormat\":\"\",\"DescriptionFormat2\":\"\","
                + "\"Version\":1,\"Name\":\"Visit\",\"EnablePrint\":false,\"Rules\":[],\"PluginSettings\":{},\"Metadata\":{\"MetadataFields\":["
                + "{\"Name\":\"Customer\",\"Type\":\"AutoComplete\",\"Sequence\":\"1\",\"Settings\":{\"en\":{\"label\":\"Customer\"},"
                + "\"valueProperty\":\"Code\"}},"
                + "{\"Name\":\"City\",\"Type\":\"AutoComplete\",\"Sequence\":\"2\",\"Settings\":{\"en\":{\"label\":\"City\"}}},"
                + "{\"Name\":\"Parts\",\"Type\":\"DetailForm\",\"Sequence\":\"3\",\"canEdit\":false,"
                + "\"Settings\":{\"en\":{\"label\":\"Parts\"}}}]}}");
        JSONObject data = new JsonAdapter().adapt(server).get("formData");
        assertEquals("Code", data.getJSONObject("Customer").getString("valueProperty"));
        assertTrue(data.getJSONObject("City").isNull("valueProperty"));
        assertFalse(data.getJSONObject("Parts").getBoolean("canEdit"));
    }

    @Test
    public void profileSchemaBecomesClientFormJson() throws Exception {
        JSONObject member = new JSONObject("{\"ID\":9,\"Mobile\":\"5550100\",\"HintQuestion\":\"Pet?\",\"HintAnswer\":\"Rex\","
                + "\"Metadata\":{\"MetadataFields\":[" + FIELD + "]}}");
        // The same field mapping is applied to a member record. meta name is Profile here, though
        // the member has no Name key.
        JSONObject form = DataAdaptorFactory.getInstance().getDataAdaptor("PROFILE").getJsonData(member);
        assertEquals("Site name", form.getJSONObject("Site").getString("name"));
        assertEquals("Profile", form.getJSONObject("meta").getString("name"));

        // a single field stands as an object, not in an array
        member.getJSONObject("Metadata").put("MetadataFields", new JSONObject(FIELD));
        form = DataAdaptorFactory.getInstance().getDataAdaptor("PROFILE").getJsonData(member);
        assertEquals("Site name", form.getJSONObject("Site").getString("name"));
    }

    @Test
    public void tasksAreParsedAndATaskMissingAMetadataKeyIsRefused() throws Exception {
        // Task 8 has a field with no Value and no other metadata keys. The parser refuses that
        // task.
        String tasks = "[{\"ID\":7,\"Title\":\"Fix pump\",\"TaskType_ID\":4,\"Priority\":2,\"DueOn\":\"2026-01-02T10:00:00\","
                + "\"Metadata\":{\"Addresses\":[{\"ID\":1,\"AddressCategory\":\"Home\",\"Street1\":\"Main St\",\"Street2\":\"\","
                + "\"City\":\"Oslo\",\"State\":\"\",\"PostalCode\":\"0150\",\"Country\":\"NO\",\"Latitude\":59.9,\"Longitude\":10.7,"
                + "\"Altitude\":0}],\"ContactDetails\":[{\"ID\":1,\"ContactDetailType\":\"Phone\",\"ContactDetailCategory\":\"Work\","
                + "\"Value\":\"5550100\"}],\"Fields\":[{\"Name\":\"Pump\",\"DisplayName\":\"Pump\",\"Value\":\"P-4\"}],"
                + "\"Actions\":[{\"Name\":\"Inspect\",\"DisplayName\":\"Inspect\",\"Form\":3}]}},"
                + "{\"ID\":8,\"Metadata\":{\"Fields\":[{\"Name\":\"Pump\",\"DisplayName\":\"Pump\"}]}}]";
        JsonParser_Tasks parser = new JsonParser_Tasks();
        // Splitting the array does no checking, so both objects come back. The refusal happens in
        // getParsedDataNew, which returns null for task 8.
        List<JSONObject> objects = parser.getTaskObjects(tasks);
        assertEquals(2, objects.size());

        TaskClass task = parser.getParsedDataNew(objects.get(0), "not done");
        assertEquals(7, task.getID());
        assertEquals("Fix pump", task.getTitle());
        assertEquals(4, task.getTaskType_ID());
        assertEquals("Oslo", task.getAddresses().get(0).get("City"));
        assertEquals("P-4", task.getFields().get(0).get("Value"));
        // Lists such as Addresses, Fields and Actions become lists of maps, and Form keeps its
        // numeric value.
        assertEquals(3, task.getActions().get(0).get("Form"));
        assertNull(parser.getParsedDataNew(objects.get(1), "not done"));
    }

    @Test
    public void taskTypesBecomeClientMaps() throws Exception {
        // In taskTypeData a field's settings are flattened: the label from Settings.en and
        // isHidden from Settings end up side by side. Rules is wrapped as an object holding a
        // Rules array, and PluginSettings passes through as given.
        JSONArray types = new JSONArray("[{\"TitleFormat\":\"[Title]\",\"DescriptionFormat\":\"\",\"DescriptionFormat2\":\"\",\"ID\":4,"
                + "\"Account_ID\":1,\"IsDeleted\":false,\"Name\":\"Repair\",\"Version\":1,\"CreatedOn\":\"\",\"CreatedBy\":\"\","
                + "\"ModifiedOn\":\"\",\"ModifiedBy\":\"\",\"Metadata\":{\"MetadataFields\":[{\"Name\":\"Pump\",\"Type\":\"SingleLineText\","
                + "\"Settings\":{\"isHidden\":true,\"en\":{\"label\":\"Pump no.\"}}}]},\"PluginSettings\":{\"showDistance\":true},"
                + "\"Rules\":[]}]");
        Map<String, JSONObject> type = new TaskTypeJsonAdapter().adapt(types).get(0);
        assertEquals("Repair", type.get("taskTypeDetails").getString("Name"));
        JSONObject pump = type.get("taskTypeData").getJSONObject("Pump");
        assertEquals("Pump no.", pump.getString("label"));
        assertTrue(pump.getBoolean("isHidden"));
        assertTrue(type.get("PluginSettings").getBoolean("showDistance"));
        assertEquals(0, type.get("Rules").getJSONArray("Rules").length());
    }

    /**
     * Conditions come in threes: field, value and a join flag. The flag on a later condition joins
     * it to what came before, "0" by AND and "1" by OR. Each rule gets the same single action on
     * Reason.
     */
    private static Rule rule(String... conditions) {
        Rule rule = new Rule();
        for (int i = 0; i < conditions.length; i += 3)
            rule.addCondition(new Condition(conditions[i], conditions[i + 1], conditions[i + 2]));
        rule.addAction(new Action("Reason", "1"));
        return rule;
    }

    @Test
    public void rulesJoinTheirConditionsByAndOr() throws Exception {
        JSONObject values = new JSONObject("{\"Status\":\"Broken\",\"Part Type\":\"Pump\"}");
        // True although the value and the field name differ in case and spacing from the record:
        // "broken" matches Broken and PartType matches Part Type.
        assertTrue(rule("Status", "broken", "0", "PartType", "Pump", "0").evaluate(values));
        assertFalse(rule("Status", "Broken", "0", "Part Type", "Valve", "0").evaluate(values));
        // Status fails but Pump matches, and its flag "1" makes the join OR, so the rule holds.
        // The next line fails both and so is false.
        assertTrue(rule("Status", "Fixed", "0", "Part Type", "Pump", "1").evaluate(values));
        assertFalse(rule("Status", "Fixed", "0", "Part Type", "Valve", "1").evaluate(values));
        // The extra name and value pair is checked against the condition alongside the record.
        // Lower-case status still meets the Status condition.
        assertTrue(rule("Status", "Broken", "0").evaluate(values, "status", "Broken"));
        // a condition on a field the record lacks is not met by another field's value
        assertFalse(rule("Reason", "Broken", "0").evaluate(values));
    }

    @Test
    public void datesRoundTripInTheServerFormatAndBadTextIsRefused() throws Exception {
        // The input has milliseconds, and the round trip drops them: the output stops at the
        // seconds.
        assertEquals("2026-03-04T05:06:07",
                DateFormatter.getStringDate(DateFormatter.getDate("2026-03-04T05:06:07.123")));
        try {
            DateFormatter.getDate("04/03/2026");
            // Sits inside the try but outside the catch, so it fails the test only when no
            // DateConversionException was thrown.
            throw new AssertionError("no error for a bad date");
        } catch (DateConversionException expected) {
        }
    }
}
