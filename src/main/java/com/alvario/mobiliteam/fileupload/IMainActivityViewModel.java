/*
 * Contract for listing local and upload files, uploading a list, and reporting completion through
 * a registered listener.
 */
package com.alvario.mobiliteam.fileupload;

import com.cynolin.mobiliteam.lib_communication.utils.HDFile;

import java.util.List;

public interface IMainActivityViewModel {
	public List<HDFile> getLocalFiles();
	
	public List<HDFile> getUploadFiles();
	
	public void setUploadFilesCompleteListener(final UploadFilesCompleteListener listener);
	
	public void uploadFiles(List<HDFile> files);
}
