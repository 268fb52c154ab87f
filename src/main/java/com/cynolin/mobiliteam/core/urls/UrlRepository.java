/*
 * Keeps one process-wide map from URL identifiers to base endpoint addresses and builds request
 * URLs from it. getEncodedUrl appends a caller-supplied path fragment, then the query built from a
 * parameter map. It also appends the device header's query part when that is non-empty, then
 * escapes spaces as %20. Any exception is caught and logged in debug builds; if it happens before
 * the URL is assembled, the result is null.
 */
package com.cynolin.mobiliteam.core.urls;

import android.content.Context;
import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UrlRepository {

	Context mContext;
    private Map<String, String> urlMap;
    
    public static final String URL_REQUEST_TOKEN = "URL_REQUEST_TOKEN";
    public static final String URL_VERIFY_TOKEN = "URL_VERIFY_TOKEN";
    public static final String URL_GET_TASKS = "URL_GET_TASKS";
    public static final String URL_GET_TASKTYPE = "URL_GET_TASKTYPE";
    public static final String URL_PUT_PROFILE = "URL_PUT_PROFILE";
    public static final String URL_POST_FORM = "URL_POST_FORM";    
    public static final String URL_GET_FORMTYPE = "URL_GET_FORMTYPE";
    public static final String URL_GET_LIST = "URL_GET_LIST";
    public static final String URL_GET_UPGRADE = "URL_GET_UPGRADE";
    public static final String URL_GET_OBJECTTYPE = "URL_GET_OBJECTTYPE";
    public static final String URL_GET_OBJECTINSTANCE = "URL_GET_OBJECTINSTANCE";
    public static final String URL_GET_LISTITEM = "URL_GET_LISTITEM";
     
	private static UrlRepository urlRepository;
	
	/**
	 * Creates the singleton lazily under the class lock; the context from the first call is kept,
	 * and contexts passed later are ignored.
	 */
	public static synchronized UrlRepository getInstance(Context context) {
		
		if (urlRepository == null)
			urlRepository = new UrlRepository(context);

		return urlRepository;
	}
	
	private UrlRepository(Context context) {
		
		mContext = context;
		
		urlMap = new HashMap<String, String>();
		
		// Each base address ends in '?', so the appended fragment and parameters land in the
		// query; the request-token and verify-token identifiers share one endpoint.
		urlMap.put(URL_REQUEST_TOKEN, "https://app.fieldteam.example/api/v1/Token?");
		urlMap.put(URL_VERIFY_TOKEN, "https://app.fieldteam.example/api/v1/Token?");
		urlMap.put(URL_GET_TASKS, "https://app.fieldteam.example/api/v1/Task?");
		urlMap.put(URL_GET_TASKTYPE, "https://app.fieldteam.example/api/v1/TaskType?");
		urlMap.put(URL_PUT_PROFILE, "https://app.fieldteam.example/api/v1/Member?");		
		urlMap.put(URL_POST_FORM,"https://app.fieldteam.example/api/v1/Form?");
		urlMap.put(URL_GET_FORMTYPE,"https://app.fieldteam.example/api/v1/FormType?");
		urlMap.put(URL_GET_LIST,"https://app.fieldteam.example/api/v1/List?");
		urlMap.put(URL_GET_UPGRADE,"https://app.fieldteam.example/api/v1/version/app?");
		urlMap.put(URL_GET_OBJECTTYPE,"https://app.fieldteam.example/api/v1/ObjectType?");
		urlMap.put(URL_GET_OBJECTINSTANCE,"https://app.fieldteam.example/api/v1/ObjectInstance?");
		urlMap.put(URL_GET_LISTITEM,"https://app.fieldteam.example/api/v1/ListItem?");
													
		
	}
	
	public String getEncodedUrl(String urlIdentifier,String urlAppender,Map<String,String> paramsMap,int headerMode) {		
		
		String encodedUrl = null;
		try 

		{
			// A fresh UrlHeaderCreator runs on every call and reads preferences, battery, package
			// and cell data, although only getUrlHeader is used below.
			HeaderInfo header=new UrlHeaderCreator(mContext).getHeaderstatic(headerMode);
			
			String params = composeUrlParams(paramsMap);
			String allParams;
			// The header is joined with '&' only when it is non-null and non-empty; modes 0 and 1
			// give "" and other modes give null, so with the shown creator only params reach the
			// URL.
			if (header.getUrlHeader()!=null &&!header.getUrlHeader().equalsIgnoreCase(""))
			{
				allParams = params +"&"+ header.getUrlHeader();
			}
			else
			{
				allParams=params;
			}

			
			// An unknown identifier makes urlMap.get return null, which StringBuilder appends as
			// the text "null". Example: URL_GET_TASKS, appender "" and {id=5} give the Task base
			// address followed by id=5.
			encodedUrl = 
					(new StringBuilder())
					.append(urlMap.get(urlIdentifier))
					.append(urlAppender)
					.append(allParams)					
					.toString();	
		
			// Only spaces are escaped; other reserved characters in keys or values pass through
			// unchanged.
			if(encodedUrl != null)
				encodedUrl = encodedUrl.replace(" ", "%20");

			if (AppConf.DEBUG)
				Log.v(getClass().getName(), "encodedUrl " + encodedUrl);
			
		} catch (Exception e) {
			
			if (AppConf.DEBUG)
				Log.e(getClass().getName(), e.getMessage());
		}
		
		return encodedUrl;
		
	}	
	
	/**
	 * Joins key=value pairs with '&' in the map's iteration order, so a HashMap gives no fixed
	 * order; an empty map yields "", and a null map throws inside getEncodedUrl's try, making it
	 * return null.
	 */
	private String composeUrlParams(Map<String,String> paramsMap) {
		
		String params = "";
		Set<String> keySet = paramsMap.keySet();
		int i =0;
		for(String key : keySet) {
			
			params += key + "=" + paramsMap.get(key);
			
			// Comparing the counter with size minus one omits the '&' after the last pair.
			// Example: {a=1, b=2} gives "a=1&b=2" or "b=2&a=1".
			if(i != (keySet.size()-1))
				params+= "&";
			i++;
			}			
		return params;
	}
	
	
}
