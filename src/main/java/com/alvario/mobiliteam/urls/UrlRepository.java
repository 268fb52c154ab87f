/*
 * Maps request identifiers to base endpoint URLs, each ending in "?", and builds full request URLs
 * from them. One shared instance is created by getInstance. getEncodedUrl appends the caller's
 * text, the parameters joined by composeUrlParams and the device header string from
 * UrlHeaderCreator.getHeaderstatic, then encodes spaces.
 */
package com.alvario.mobiliteam.urls;

import android.content.Context;
import android.util.Log;

import com.cynolin.mobiliteam.core.urls.HeaderInfo;
import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class manages all the url-based operations  
 * 
 *
 */
public class UrlRepository {
	/**
	 * Context from the first getInstance call; it is kept for the life of the singleton and handed
	 * to UrlHeaderCreator.
	 */
	Context mContext;
	private Map<String, String> urlMap;
	private static UrlRepository urlRepository;
	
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
	
	/**
	 * Constructor, fills the map of url identifiers to base urls.
	 * 
	 * @param mContext current context
	 */
	private UrlRepository(Context mContext){
		this.mContext	=	mContext;
		urlMap = new HashMap<String, String>();
		urlMap.put(URL_REQUEST_TOKEN, "https://backend.example/api/v1/Token?");
		urlMap.put(URL_VERIFY_TOKEN, "https://backend.example/api/v1/Token?");
		urlMap.put(URL_GET_TASKS, "https://backend.example/api/v1/Task?");
		urlMap.put(URL_GET_TASKTYPE, "https://backend.example/api/v1/TaskType?");
		urlMap.put(URL_PUT_PROFILE, "https://backend.example/api/v1/Member?");
		urlMap.put(URL_POST_FORM, "https://backend.example/api/v1/Form?");
		urlMap.put(URL_GET_FORMTYPE, "https://backend.example/api/v1/FormType?");
		urlMap.put(URL_GET_LIST, "https://backend.example/api/v1/List?");
		urlMap.put(URL_GET_UPGRADE, "https://backend.example/api/v1/version/app?");
		urlMap.put(URL_GET_OBJECTTYPE, "https://backend.example/api/v1/ObjectType?");
	}
	
	/**
	 * Creates a single instance of UrlRepository only 
	 * and returns it on every call
	 * 
	 * @param mContext current context
	 * @return single instance of urlRepository
	 */
	public synchronized static UrlRepository getInstance(Context mContext){
		// Later calls return the first instance and ignore their context argument.
		if(urlRepository == null){
			urlRepository = new UrlRepository(mContext);
		}
		return urlRepository;
	}
	
	/**
	 * Returns a url-encoded default url string 
	 * based on provided parameters.
	 * 
	 * @param url url identifying string
	 * @param urlParam text appended to the base url
	 * @param paramList url parameters
	 * @param mode mode as per url header params
	 * @return url encoded url string
	 */
	public String getEncodedUrl(String url, String urlParam, Map<String, String> paramList, int mode){
		String	encodedUrl	=	null;
		String []	finalurl	=	new String[2];
		String	paramString	=	null;
		
		try{
			UrlHeaderCreator urlHeader = new UrlHeaderCreator(mContext);
			// The header is never null here. Its string holds the login pairs for MODE_LOGIN, is
			// empty for MODE_ALL and is null otherwise, so only MODE_LOGIN adds to the URL.
			HeaderInfo	header	=	urlHeader.getHeaderstatic(mode);
			
			paramString	=	this.composeUrlParams(paramList);
			String	finalParamString = paramString;
			if(header!=null){
				if (header.getUrlHeader()!=null && !header.getUrlHeader().equalsIgnoreCase("")) {
					finalParamString =finalParamString+"&"+header.getUrlHeader();
				}
			}
			// Example: URL_GET_TASKS with urlParam "", params {a=1} and MODE_LOGIN gives the Task
			// base URL followed by "a=1&IdentificationNumber=...". With an empty map the header
			// part starts with "&". An identifier missing from the map gives a string starting
			// with "null", since concatenation never yields null.
			encodedUrl	=	urlMap.get(url)+urlParam+finalParamString;
			
			if(encodedUrl!=null){
				// Only spaces are encoded; other reserved characters pass through unchanged.
				encodedUrl	=	encodedUrl.replace(" ", "%20");
			}
			if(AppConf.DEBUG){Log.v(this.getClass().getName(), "encodedUrl "+encodedUrl);}
			finalurl[0] = encodedUrl;
		}catch(Exception ex){
			// Any failure, such as a null paramList, is logged in debug builds and the method
			// returns null.
			if(AppConf.DEBUG){Log.e(this.getClass().getName(), ex.getMessage());}
		}
		return encodedUrl;
	}

	/**
	 * Returns composed url parameters as required
	 * for composing complete url.
	 * 
	 * @param paramList	list of url parameters to be formated
	 * @return properly formated url parameters
	 */
	private String composeUrlParams(Map<String, String> paramList){
		// Joins entries as key=value with "&" between them and none at the end, so {a=1, b=2}
		// gives "a=1&b=2" and an empty map gives "". The order follows the map's key iteration.
		String	composedParams	=	"";
		Set<String> keyset	=	paramList.keySet();
		int	counterIndex	=	0;
		for(String key	:	keyset){
			composedParams	+=	key+"="+paramList.get(key);
			if(counterIndex!=keyset.size()-1){
				composedParams	+=	"&";
			}
			counterIndex++;
		}
		return composedParams;
	}
}
