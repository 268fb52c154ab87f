/*
 * Decides whether submitted values satisfy a rule's conditions, which are kept alongside its
 * actions. The JSON overload sets a result on every condition by matching its field and value,
 * then folds those results strictly left to right through each condition's join. On an exception
 * it logs in debug builds and returns the answer reached so far.
 */
package com.cynolin.mobiliteam.core.rule;

import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Rule {

	private List<Condition> conditions = new ArrayList<Condition>();
	private List<Action> actions = new ArrayList<Action>();

	

	public void addCondition(Condition rule) {
		conditions.add(rule);
	}

	public Action getAction() {
		// multiple actions can be present for one rule
		return actions.get(0);
	}
	public void addAction(Action action) {
		this.actions.add(action);
	}

	public List<Action> getActions() {
		return actions;
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	/**
	 * Returns true as soon as one condition names this control, ignoring case, and expects exactly
	 * this value; the JSON object is not read.
	 */
	public boolean evaluate(JSONObject object, String controlName, String value) {
		for (Condition c : conditions) {

			if (c.getField().equalsIgnoreCase(controlName)
					&& c.getValue().equals(value))
				return true;
		}
		return false;
	}

	public boolean evaluate(JSONObject object) {
		boolean tempans=false;
		List<String> Keys = new ArrayList<String>();
		List<String> Values = new ArrayList<String>();
		int i;
		try {
			Iterator<String> itr = object.keys();
			while (itr.hasNext()) {
				Keys.add(itr.next().toString());
			}

			for (String key : Keys) {
				Values.add(object.getString(key));
			}

			for (Condition c : conditions) {
				// keys and fields are matched ignoring spaces and case
			    int index=-1;
				// If no key matches, the condition is false; if several match, the last one wins.
				for(String s:Keys)
				{
					String key=s.replace(" ", "");

					String cfield=c.getField().replace(" ","");
					if(key.equalsIgnoreCase(cfield))
					{
						index=Keys.indexOf(s);
					}
				}
				// Values also match ignoring case here, unlike the exact comparison in the other
				// overload.
				if (index >= 0 && c.getValue().equalsIgnoreCase(Values.get(index))) {
					c.result=true;
				}
				else {
					c.result=false;
				}
			}

			// join "0" combines with AND, join "1" with OR
			for(i=0;i<conditions.size();i++)
			{
				// The first condition seeds the answer, so its own join leaves it unchanged; other
				// join values skip a condition, and no conditions gives false. Example: results
				// true, false, true with joins 0, 0, 1 give true, then true AND false = false,
				// then false OR true = true.
				if(i==0)
					tempans=conditions.get(i).result;


				if(conditions.get(i).getJoin().equals("0"))
				{
					if(tempans && conditions.get(i).result  ) {
						tempans=true;
					}
					else
						tempans=false;
				}
				else if(conditions.get(i).getJoin().equals("1")) {
					if(tempans || conditions.get(i).result)
						tempans=true;
					else
						tempans=false;
				}

			}
		}

		catch(Exception e)
		{
			if (AppConf.DEBUG)
			Log.e("RULE", "evaluate: e"  + e.toString());

		}
		return tempans;
	}
}
