/*
 * Holds the base address for REST uploads as one constant.
 */
package com.cynolin.mobiliteam.lib_communication.utils;

public class ServiceUrl {
	public static final String REST_SERVICE_URL = "http://staging.appserver.example/api/v1/upload/";

}
