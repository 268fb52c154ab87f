/*
 * Plain data holder for one release entry, filled either field by field or through the full
 * constructor, which routes every value through its setter. Util.isNewUpdate reads getID and
 * getDiscontinued from two of these to decide whether an update exists.
 */
package com.cynolin.mobiliteam.lib_communication.utils;

import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;

public class VersionDetail {

	String ID;
	String KindValue;
	String	CodeName;
	String Name;
	String 	Version;
	String DownloadUri;
	/**
	 * A primitive field, so it is false for a record built with the no-argument constructor.
	 */
	boolean Discontinued;
	public VersionDetail() {
	}
	
	public VersionDetail (String ID,
			String KindValue,
			String	CodeName,
			String Name,
			String 	Version,
			String DownloadUri,
			boolean Discontinued){
		setID(ID);
		setKindValue(KindValue);
		setCodeName( CodeName);
		setName(Name);
		setVersion(Version);
		setDownloadUri(DownloadUri);
		setDiscontinued(Discontinued);
	}
	public String getID() {
		return ID;
	}
	/**
	 * Also logs the new ID in debug builds; the full constructor goes through here, so building a
	 * record logs too.
	 */
	public void setID(String iD) {
		ID = iD;
		if(AppConf.DEBUG)Log.i("VersionDetail", "ID"+ID);
	}
	public String getKindValue() {
		return KindValue;
	}
	public void setKindValue(String kindValue) {
		KindValue = kindValue;
	}
	public String getCodeName() {
		return CodeName;
	}
	public void setCodeName(String codeName) {
		CodeName = codeName;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getVersion() {
		return Version;
	}
	public void setVersion(String version) {
		Version = version;
	}
	public String getDownloadUri() {
		return DownloadUri;
	}
	public void setDownloadUri(String downloadUri) {
		DownloadUri = downloadUri;
	}
	public Boolean getDiscontinued() {
		return Discontinued;
	}
	/**
	 * The Boolean argument is unboxed into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setDiscontinued(Boolean discontinued) {
		Discontinued = discontinued;
	}
	
}
