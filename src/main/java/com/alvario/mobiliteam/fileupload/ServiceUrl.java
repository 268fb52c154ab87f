/*
 * Holds the base address of the upload REST service as one public constant.
 */
package com.alvario.mobiliteam.fileupload;

public class ServiceUrl {
    public static final String REST_SERVICE_URL = "http://staging.upload-service.example/api/v1/upload/";
}
