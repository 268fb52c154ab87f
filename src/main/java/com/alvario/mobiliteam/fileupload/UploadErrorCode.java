/*
 * Enumerates the three result codes that UploadFilesCompleteListener.onCompleted receives.
 */
package com.alvario.mobiliteam.fileupload;

public enum UploadErrorCode {
	OK,
	Failed,
	PartlySuccessful
}
