/*
 * Holds a DataList's header fields: list ID, name, version, update time and deletion flag. They
 * are copied once in the constructor, so later changes to the DataList are not seen here.
 */
package com.cynolin.mobiliteam.lib_persistence.utils;

import com.cynolin.mobiliteam.core.domain.DataList;

public class MetaListDb{
	
	/**
	 * The constructor never sets this, so it stays 0 until setID is called; it is separate from
	 * ListId, which holds the DataList's string ID.
	 */
	private int Id=0;
	private String ListId="";
	private String Name="";
	private int Version=0;
	private String UpdatedOn="";
	private boolean IsDeleted=false;	
	
	public MetaListDb(DataList datalist){
		
		setListId(datalist.getID());
		this.setIsDeleted(datalist.getIsDeleted());
		this.setName(datalist.getName());
		this.setUpdatedOn(datalist.getUpdatedOn());		
		this.setVersion(datalist.getVersion());
			
	}
	
	public void setID(int id){
		this.Id=id;
	}
	
	public int getID(){
		return this.Id;
	}
	
	public void setListId(String id){
		this.ListId=id;
	}
	
	public String getListId(){
		return this.ListId;
	}
	
	public void setName(String name){
		this.Name=name;
	}
	
	public String getName(){
		return this.Name;
	}
	
	public void setVersion(int Ver){
		this.Version=Ver;
	}
	
	public int getVersion(){
		return this.Version;
	}	
	public String getUpdatedOn() {
		return UpdatedOn;
	}
	public void setUpdatedOn(String updatedOn) {
		this.UpdatedOn = updatedOn;
	}
	public boolean getIsDeleted() {
		return IsDeleted;
	}
	public void setIsDeleted(boolean isDeleted) {
		this.IsDeleted = isDeleted;
	}
	
}
