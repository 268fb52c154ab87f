/*
 * Holds the header of one server list and its items. The five-argument constructor leaves an empty
 * item list and IsDeleted false. The full constructor adds the items through setDataItem, so a
 * null item list also becomes empty and getAll never returns null.
 */
package com.cynolin.mobiliteam.core.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A server list (its header) with its items; a list parsed without items holds an empty item list.
 */
public class DataList {

	private String ID;
	private String Name;
	private int Version;
	private String UpdatedOn;
	private boolean HasCode;
	private boolean IsDeleted;
	/**
	 * Initialised here so the header-only constructor also leaves a usable list.
	 */
	private List<DataListItem> items = new ArrayList<DataListItem>();

	public DataList(String ID, String Name, int Version, String UpdatedOn,
			boolean HasCode, List<DataListItem> items, boolean isDeleted) {
		this(ID, Name, Version, UpdatedOn, HasCode);
		setDataItem(items);
		this.IsDeleted = isDeleted;
	}

	public DataList(String ID, String Name, int Version, String UpdatedOn,
			boolean HasCode) {
		this.ID = ID;
		this.Name = Name;
		this.Version = Version;
		this.UpdatedOn = UpdatedOn;
		this.HasCode = HasCode;
	}

	public String getID() {
		return ID;
	}

	public String getName() {
		return Name;
	}

	public int getVersion() {
		return Version;
	}

	public String getUpdatedOn() {
		return UpdatedOn;
	}

	public boolean getIsDeleted() {
		return IsDeleted;
	}

	public List<DataListItem> getAll() {
		// Returns the held list itself, so a caller's changes alter this list.
		return items;
	}

	public void setDataItem(List<DataListItem> items) {
		// Keeps the given list without copying it; null is replaced by a new empty list.
		this.items = items == null ? new ArrayList<DataListItem>() : items;
	}
}
