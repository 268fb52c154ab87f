/*
 * Turns a form's client JSON into widgets keyed by control name and carries them through their
 * use. generateForm builds the widgets and rules, renderForm places them, the populate and object
 * methods fill values, and getFormData and validate read them back. One change listener, shared by
 * all widgets, first narrows dependent lists and then applies every rule again. The toggle handler
 * and the rules both change visibility on the same widget map. Object filling needs
 * setObjectDataSource, and for edit mode setObjectEditMode, to be called first.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cynolin.mobiliteam.core.exception.DataNotFoundException;
import com.cynolin.mobiliteam.core.exception.WidgetNotDefined;
import com.cynolin.mobiliteam.core.parsers.JsonParser_Tasks;
import com.cynolin.mobiliteam.core.rule.Action;
import com.cynolin.mobiliteam.core.rule.Condition;
import com.cynolin.mobiliteam.core.rule.Rule;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectDetailDb;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectTypeDB;
import com.cynolin.mobiliteam.lib_userinterface.utils.CustomOperators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a form from its client JSON ({controlname: widget JSON, ..., "meta": {...}}), shows it,
 * fills it, reads it back and validates it. The form's rules (meta.rules) and dependent lists are
 * applied whenever a value changes.
 */
public class FormCreator implements IFormCreator {

	private static final String TAG = "FormCreator";
	private static final String META = "meta";
	/**
	 * Captures the path inside [object.path]: [object.Address.City] gives Address.City.
	 */
	private static final Pattern OBJECT_TOKEN = Pattern.compile("\\[object\\.([^\\]]+)\\]");

	/**
	 * One shared, mutable LayoutParams instance given to widgets such as FormCheckBox; changing it
	 * changes every widget that uses it.
	 */
	public static LinearLayout.LayoutParams defaultLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	private final Context context;
	private final View rootView;
	/**
	 * Insertion-ordered, so getFormData, validate and ties in renderForm follow the order in which
	 * generateForm met the controls. Widgets are only ever added, so a second generateForm adds to
	 * the first.
	 */
	private final Map<String, FormWidget> widgets = new LinkedHashMap<String, FormWidget>();
	/**
	 * renderForm reads this set when it runs, so names may be added before or after generateForm.
	 */
	private final Set<String> filterComponents = new HashSet<String>();
	private final List<Rule> rules = new ArrayList<Rule>();
	private final FormWidgetToggleHandler toggleHandler = new FormWidgetToggleHandler();
	private ObjectDetailDb objectDataSource;
	private ObjectTypeDB objectType;
	private boolean objectEditMode;

	public FormCreator(Context context) {
		this(context, null);
	}

	/**
	 * With a root view, renderForm looks the container up in it; otherwise in the Activity.
	 */
	public FormCreator(Context context, View rootView) {
		this.context = context;
		this.rootView = rootView;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public FormWidgetToggleHandler getFormWidgetToggleHandler() {
		return toggleHandler;
	}

	/**
	 * The control is built like the others but not shown by renderForm; the screen places it.
	 */
	public void addFilterComponent(String controlName) {
		filterComponents.add(controlName);
	}

	public void setObjectEditMode(boolean objectEditMode) {
		this.objectEditMode = objectEditMode;
	}

	public void setObjectDataSource(ObjectDetailDb objectDataSource) {
		this.objectDataSource = objectDataSource;
	}

	public void setObjectType(ObjectTypeDB objectType) {
		this.objectType = objectType;
	}

	/**
	 * One widget per control; a control whose type has no widget is left out. The form's
	 * meta.rules are read, then applied once and again on every change.
	 */
	public void generateForm(String clientFormJson) {
		try {
			// A JSONException anywhere, such as a control that is not an object, ends the loop.
			// Controls already built stay; later controls and the rules are skipped. The listeners
			// and the first rule pass below still run.
			JSONObject form = new JSONObject(clientFormJson);
			Iterator<String> keys = form.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (META.equals(key))
					continue;
				JSONObject property = form.getJSONObject(key);
				try {
					// Only a control whose type the factory lacks is skipped; the loop goes on
					// with the next control.
					FormWidget widget = FormWidgetFactory.getInstance().getWidget(this, key, property);
					widget.setSchemaData(property);
					widgets.put(key, widget);
				} catch (WidgetNotDefined e) {
					if (AppConf.DEBUG)
						Log.e(TAG, e.getMessage());
				}
			}
			if (form.has(META))
				populateRule(form.getJSONObject(META), "rules", rules);
		} catch (JSONException e) {
			if (AppConf.DEBUG)
				Log.e(TAG, "generateForm: " + e.toString());
		}
		// On every change of any widget, filtering runs first and the rules run after it.
		IChangeEventListener onChange = new IChangeEventListener() {
			@Override
			public void changeEventInvoked(FormWidget widget) {
				filterDependentLists(widget);
				applyRules();
			}
		};
		for (FormWidget widget : widgets.values())
			widget.addChangeEventListener(onChange);
		// This first pass sets visibility from the starting values, before any change by the user.
		applyRules();
	}

	/**
	 * Adds the widgets to the container in priority order, leaving out the filter components.
	 */
	public void renderForm(int containerId) {
		// The container must be a ViewGroup with that id; without a root view the context must be
		// an Activity.
		ViewGroup container = (ViewGroup) (rootView != null ? rootView.findViewById(containerId)
				: ((Activity) context).findViewById(containerId));
		List<FormWidget> shown = new ArrayList<FormWidget>();
		for (Map.Entry<String, FormWidget> entry : widgets.entrySet()) {
			if (!filterComponents.contains(entry.getKey()))
				shown.add(entry.getValue());
		}
		// Sorted by ascending priority. Collections.sort is stable, so controls of equal priority
		// keep map order: priorities 2, 1, 2 give 1, 2, 2, with the two 2s in their generated
		// order.
		Collections.sort(shown, new Comparator<FormWidget>() {
			@Override
			public int compare(FormWidget a, FormWidget b) {
				return a.getPriority() - b.getPriority();
			}
		});
		for (FormWidget widget : shown)
			container.addView(widget.getView());
	}

	public FormWidget getWidget(String controlName) throws DataNotFoundException {
		FormWidget widget = widgets.get(controlName);
		if (widget == null)
			throw new DataNotFoundException("No control named " + controlName);
		return widget;
	}

	public List<FormWidget> getAllFormWidget() {
		return new ArrayList<FormWidget>(widgets.values());
	}

	/**
	 * {controlname: value} of every control.
	 */
	public JSONObject getFormData() {
		JSONObject data = new JSONObject();
		for (Map.Entry<String, FormWidget> entry : widgets.entrySet()) {
			try {
				// Every control is included, hidden and filter controls too. A null value leaves
				// its name out, as JSONObject.put removes a name given null.
				data.put(entry.getKey(), entry.getValue().getValue());
			} catch (JSONException e) {
				if (AppConf.DEBUG)
					Log.e(TAG, "getFormData: " + e.toString());
			}
		}
		return data;
	}

	/**
	 * Checks every shown control; a text control's validation expression, with [controlname]
	 * tokens replaced by their values, must hold too. Each failing control shows its error.
	 */
	public boolean validate() {
		boolean valid = true;
		for (FormWidget widget : widgets.values()) {
			// Hidden controls are never checked, so a control hidden by a rule cannot block
			// validation.
			if (widget.isHidden())
				continue;
			if (!widget.isValid()) {
				valid = false;
			} else if (widget instanceof FormEditText && !widget.getValue().isEmpty()) {
				FormEditText text = (FormEditText) widget;
				String expression = text.getValidationExpression();
				if (expression != null && !expression.isEmpty() && !"null".equals(expression)
						&& !CustomOperators.executeExpression(replaceControlTokens(expression))) {
					text.setError(text.getValidationMessage());
					// The loop goes on after a failure, so every invalid control shows its error
					// in one pass.
					valid = false;
				}
			}
		}
		return valid;
	}

	private String replaceControlTokens(String text) {
		for (Map.Entry<String, FormWidget> entry : widgets.entrySet())
			text = text.replace("[" + entry.getKey() + "]", entry.getValue().getValue());
		return text;
	}

	/**
	 * Sets each control named in the {controlname: value} JSON.
	 */
	public void populate(String json) {
		try {
			// Malformed JSON sets nothing, and names that have no widget are ignored.
			JSONObject values = new JSONObject(json);
			Iterator<String> keys = values.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				FormWidget widget = widgets.get(key);
				if (widget != null)
					widget.setValue(values.getString(key));
			}
		} catch (JSONException e) {
			if (AppConf.DEBUG)
				Log.e(TAG, "populate: " + e.toString());
		}
	}

	/**
	 * Fills the controls from a task's fields ({Name, DisplayName, Value}): a control named like a
	 * field takes its value, and a default holding [task.&lt;lower-case name&gt;] tokens takes the
	 * default with the values put in.
	 */
	public void populate(List<HashMap<String, ?>> taskFields) {
		if (taskFields == null)
			return;
		for (FormWidget widget : widgets.values()) {
			String defaultValue = widget.getDefaultValue();
			try {
				// A default holding task tokens is applied first. A field with the control's name
				// is applied after it, so the field wins.
				if (defaultValue != null && defaultValue.contains("[task."))
					widget.setValue(new JsonParser_Tasks().replaceTokens(defaultValue, taskFields));
			} catch (Exception e) {
				if (AppConf.DEBUG)
					Log.e(TAG, "populate task: " + e.toString());
			}
			for (HashMap<String, ?> field : taskFields) {
				// Names are compared as text from String.valueOf, so a missing Name reads "null".
				// When several fields match, the last one sets the value.
				if (String.valueOf(field.get("Name")).equals(widget.getControlName()))
					widget.setValue(String.valueOf(field.get("Value")));
			}
		}
	}

	/**
	 * A control whose default holds [object.&lt;field&gt;] tokens takes the default with the object's
	 * values put in (its addresses, contact details or fields, as ObjectDetailDb.findValue reads
	 * them).
	 */
	public void applydirectObject() {
		if (objectDataSource == null)
			return;
		for (FormWidget widget : widgets.values()) {
			String defaultValue = widget.getDefaultValue();
			// Only defaults holding an object token are used; the other controls keep their
			// values.
			if (defaultValue == null || !defaultValue.contains("[object."))
				continue;
			Matcher matcher = OBJECT_TOKEN.matcher(defaultValue);
			StringBuffer value = new StringBuffer();
			while (matcher.find()) {
				// Only the first and last path parts are passed: Address.City gives Address and
				// City, Phone gives Phone twice, and the middle parts of a longer path are
				// dropped.
				String[] path = matcher.group(1).split("\\.");
				String found = objectDataSource.findValue(path[0], path[path.length - 1]);
				// A missing value becomes empty text. quoteReplacement keeps a $ or \ in a value
				// literal, so it is not read as a group reference.
				matcher.appendReplacement(value, Matcher.quoteReplacement(found == null ? "" : found));
			}
			matcher.appendTail(value);
			// Text outside the tokens is kept: "[object.A], x", with A found as 5, gives "5, x".
			widget.setValue(value.toString());
		}
	}

	/**
	 * In edit mode each of the object's fields fills the control of the same name.
	 */
	public void objectInEditModeMappedWithForm() {
		// Sets nothing unless setObjectEditMode(true) and setObjectDataSource were called
		// beforehand.
		if (!objectEditMode || objectDataSource == null)
			return;
		try {
			// getAllFields must give a JSON array of objects with Name and Value; a malformed
			// entry stops the fields after it.
			JSONArray fields = new JSONArray(objectDataSource.getAllFields());
			for (int i = 0; i < fields.length(); i++) {
				FormWidget widget = widgets.get(fields.getJSONObject(i).getString("Name"));
				if (widget != null)
					widget.setValue(fields.getJSONObject(i).getString("Value"));
			}
		} catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e(TAG, "objectInEditModeMappedWithForm: " + e.toString());
		}
	}

	/**
	 * Reads the rules in holder[arrayKey] into the list and returns it. A rule is
	 * {"Conditions": [{"Field": controlname, "Value": value, "Join": "0" (AND) | "1" (OR)}],
	 * "Actions": [{"ControlName": controlname, "Action": "1" (show when the conditions hold,
	 * hide otherwise) | other (hide when they hold)}]}. A rule without an action is left out.
	 */
	public List<Rule> populateRule(JSONObject holder, String arrayKey, List<Rule> into) {
		JSONArray array = holder.optJSONArray(arrayKey);
		// A missing array leaves the list as it is, and an entry that is not an object is skipped.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item == null)
				continue;
			Rule rule = new Rule();
			JSONArray conditions = item.optJSONArray("Conditions");
			for (int c = 0; conditions != null && c < conditions.length(); c++) {
				JSONObject condition = conditions.optJSONObject(c);
				// A missing Join defaults to "0", meaning AND; a missing Field or Value becomes
				// empty text.
				rule.addCondition(new Condition(condition.optString("Field"), condition.optString("Value"),
						condition.optString("Join", "0")));
			}
			JSONArray actions = item.optJSONArray("Actions");
			for (int a = 0; actions != null && a < actions.length(); a++) {
				JSONObject action = actions.optJSONObject(a);
				rule.addAction(new Action(action.optString("ControlName"), action.optString("Action")));
			}
			// A rule with no action could change nothing, so it is dropped.
			if (!rule.getActions().isEmpty())
				into.add(rule);
		}
		// Returns the list that was passed in, with the new rules appended.
		return into;
	}

	private void applyRules() {
		if (rules.isEmpty())
			return;
		// Values are read once, before any rule acts, so all rules in a pass see the same data.
		JSONObject data = getFormData();
		for (Rule rule : rules) {
			boolean holds = rule.evaluate(data);
			for (Action action : rule.getActions()) {
				FormWidget widget = widgets.get(action.getControlName());
				if (widget != null)
					widget.setHidden(holds != "1".equals(action.getAction()));
			}
		}
	}

	/**
	 * When a list control changes, another list whose items carry an attribute named after the
	 * changed list, with the chosen value, shows only those items.
	 */
	private void filterDependentLists(FormWidget changed) {
		String category = changed.getCategory();
		String value = changed.getValue();
		// Nothing is filtered unless the changed control has a category, a list id above 0 and a
		// non-empty value.
		if (category == null || changed.getListID() <= 0 || value == null || value.isEmpty())
			return;
		// A new DatabaseHandler is made on every change that passes the check above.
		DatabaseHandler db = new DatabaseHandler(context);
		for (FormWidget widget : widgets.values()) {
			// A list is narrowed only when the database has items for it under that category and
			// value. Lists with no matching items are left as they were, not emptied.
			if (widget != changed && widget.getListID() > 0
					&& !db.getListValues(widget.getListID(), category, value).isEmpty())
				widget.setFilterValue(category, value);
		}
	}

	/**
	 * Shows the controls a value toggles on and hides those it toggles off.
	 */
	public class FormWidgetToggleHandler {

		/**
		 * As an inner class, the handler reads this form's widget map. Hiding runs before showing,
		 * so a control named in both lists ends up shown; names with no widget are skipped.
		 */
		public void toggle(FormWidget widget) {
			for (String name : widget.getToggledOff()) {
				FormWidget target = widgets.get(name);
				if (target != null)
					target.setHidden(true);
			}
			for (String name : widget.getToggledOn()) {
				FormWidget target = widgets.get(name);
				if (target != null)
					target.setHidden(false);
			}
		}
	}
}
