package com.alvario.mobiliteam.fileupload;

/**
 * Called once an upload batch ends; registered through IMainActivityViewModel.
 */
public interface UploadFilesCompleteListener {
	/**
	 * @param code error code of the upload.
	 * @param ids Collection of the ids of uploaded files in the server.
	 */
	public void onCompleted(UploadErrorCode code,String[] ids);
}
