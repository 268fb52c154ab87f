/*
 * Holds one stored form type: its id, version, name, the schema JSON in data, the details JSON,
 * help and hint, and a sub-form flag. Every field can be set through the full constructor or a
 * setter, except isSubForm, which only the constructor sets. An instance made with the no-argument
 * constructor is therefore never a sub-form.
 */
package com.cynolin.mobiliteam.lib_persistence.utils;

/**
 * One form type as stored locally: its schema in client form JSON (data), its details (title and
 * description formats, EnablePrint), help and hint.
 */
public class FormSchemaDb {

	private int formId;
	private int version;
	private String name;
	private String data;
	private String details;
	private String help;
	private String hint;
	private boolean isSubForm;

	public FormSchemaDb() {
	}

	public FormSchemaDb(int formId, int version, String name, String data,
			String details, String help, String hint, boolean isSubForm) {
		this.formId = formId;
		this.version = version;
		this.name = name;
		this.data = data;
		this.details = details;
		this.help = help;
		this.hint = hint;
		this.isSubForm = isSubForm;
	}

	public int getFormId() {
		return formId;
	}

	public void setFormId(int formId) {
		this.formId = formId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public boolean isSubForm() {
		return isSubForm;
	}
}
