/*
 * Holds one data list's header fields and its items as plain get/set properties, with field names
 * spelled like the JSON keys ID, Type, Name, HasCode, IsDeleted, UpdatedOn and Items that the list
 * parsers read.
 */
package com.cynolin.mobiliteam.core.parsers;

import java.util.List;

public class ListMapperClass {
	
	private int ID = 0;
	private String Type = "";
	private String Name = "";
	private boolean HasCode;
	private boolean IsDeleted;
	private String UpdatedOn = "";
	/**
	 * Null until setItems is called; the getter returns the same list reference the setter
	 * received.
	 */
	private List<ListItemModel> Items;
	
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public String getType() {
		return Type;
	}
	public void setType(String type) {
		Type = type;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public boolean isHasCode() {
		return HasCode;
	}
	public void setHasCode(boolean hasCode) {
		HasCode = hasCode;
	}
	public boolean isIsDeleted() {
		return IsDeleted;
	}
	public void setIsDeleted(boolean isDeleted) {
		IsDeleted = isDeleted;
	}
	public List<ListItemModel> getItems() {
		return Items;
	}
	public void setItems(List<ListItemModel> items) {
		Items = items;
	}
	public String getUpdatedOn() {
		return UpdatedOn;
	}
	public void setUpdatedOn(String updatedOn) {
		UpdatedOn = updatedOn;
	}


}
