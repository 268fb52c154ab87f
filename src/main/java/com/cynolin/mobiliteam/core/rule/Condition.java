/*
 * Holds one rule condition as fixed field, value and join texts, plus a public result flag that is
 * overwritten each time the rule is evaluated.
 */
package com.cynolin.mobiliteam.core.rule;

/**
 * One condition of a rule: the field must hold the value. join "0" combines it with the result so
 * far by AND, "1" by OR. result is written by Rule.evaluate.
 */
public class Condition {

	private String field;
	private String value;
	private String join;
	public boolean result;

	public Condition(String field, String value, String join) {
		this.field = field;
		this.value = value;
		this.join = join;
	}

	public String getField() {
		return field;
	}

	public String getValue() {
		return value;
	}

	public String getJoin() {
		return join;
	}
}
