/*
 * Pairs a query-string header with a JSON device header; getHeader serializes the JSON, so the
 * object must be non-null.
 */
package com.cynolin.mobiliteam.core.urls;

import org.json.JSONObject;

public class HeaderInfo {
	
	private String urlHeader = "";
	private JSONObject jsonHeader = null;
	public HeaderInfo(String urlHeader,JSONObject jsonHeader) {
		
		this.urlHeader = urlHeader;
		this.jsonHeader=jsonHeader;
	}
	
	public String getUrlHeader() {
		return urlHeader;
	}
	
	public String getHeader(){
		
		return this.jsonHeader.toString();
	}
}
