/*
 * Holds one form definition in mutable fields: id, name, version, a title format, two description
 * formats, a status, a date string, a form type id and a list of field maps. The full constructor
 * fills everything except date, formStatus and FormTypeID, so those keep null, null and 0 until
 * their setters run. Getters hand back the stored references, including the field list.
 */
package com.cynolin.mobiliteam.core.domain;

import java.util.HashMap;
import java.util.List;

public class FormClass {
	private String date;
	private int Id;
    private String TitleFormat;
    private String DescriptionFormat;
    private String DescriptionFormat2;
    private int Version;
    private String Name;
    private String formStatus;
    /**
     * Starts at 0 and is not a constructor parameter, so a form built with the full constructor
     * reports 0 until setFormTypeID is called.
     */
    private int FormTypeID=0;

	/**
	 * Leaves every String and the field list null and every int 0; callers fill the object through
	 * the setters.
	 */
	public FormClass() {

	}
	

	
	public FormClass(int Id, String TitleFormat, String DescriptionFormat,
			String DescriptionFormat2, int Version, String Name,
			List<HashMap<String, ?>> field) {
		super();

		this.Id = Id;
		this.TitleFormat = TitleFormat;
		this.DescriptionFormat = DescriptionFormat;
		this.DescriptionFormat2 = DescriptionFormat2;
		this.Version = Version;
		this.Name = Name;
		this.field = field;
	}

	/**
	 * One map per form field, keyed by String; the wildcard value type lets callers read values
	 * only as Object through this type.
	 */
	private List<HashMap<String, ?>> field;
	
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getFormStatus() {
		return formStatus;
	}
	public void setFormStatus(String formStatus) {
		this.formStatus = formStatus;
	}
	public int getId() {
		return Id;
	}
	public void setId(int id) {
		Id = id;
	}
	public String getTitleFormat() {
		return TitleFormat;
	}
	public void setTitleFormat(String titleFormat) {
		TitleFormat = titleFormat;
	}
	public String getDescriptionFormat() {
		return DescriptionFormat;
	}
	public void setDescriptionFormat(String descriptionFormat) {
		DescriptionFormat = descriptionFormat;
	}
	public String getDescriptionFormat2() {
		return DescriptionFormat2;
	}
	public void setDescriptionFormat2(String descriptionFormat2) {
		DescriptionFormat2 = descriptionFormat2;
	}
	public int getVersion() {
		return Version;
	}
	public void setVersion(int version) {
		Version = version;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public List<HashMap<String, ?>> getField() {
		return field;
	}
	public void setField(List<HashMap<String, ?>> field) {
		this.field = field;
	}
public void setFormTypeID(int formtypeid){
		FormTypeID =formtypeid;
	}
	public int getFormTypeID(){
		return FormTypeID;
	}

}
