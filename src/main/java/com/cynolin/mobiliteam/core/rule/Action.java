/*
 * Holds one action of a rule: the control it targets and the action code that FormCreator compares
 * with "1".
 */
package com.cynolin.mobiliteam.core.rule;

/**
 * What a rule does to a control when its conditions hold: action "1" shows it, any other hides it.
 */
public class Action {

	private String controlName;
	private String action;

	public Action(String controlName, String action) {
		this.controlName = controlName;
		this.action = action;
	}

	public String getControlName() {
		return controlName;
	}

	public String getAction() {
		return action;
	}
}
