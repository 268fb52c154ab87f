/*
 * Holds the path of one local file as a value that is never changed.
 */
package com.cynolin.mobiliteam.lib_communication.utils;

/**
 * A file on the device that is to be uploaded.
 */
public class HDFile {

	private String filePath;

	public HDFile(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}
}
