/*
 * Matches paths by extension suffix to pick images, audio and video, or to name a file's type. The
 * checks compare plain suffixes with no dot, so "xpng" counts as png.
 */
package com.cynolin.mobiliteam.lib_communication.utils;

import java.io.File;
import java.io.FileFilter;

public class ImageFilter implements FileFilter {

	private final String[] okFileExtensions = new String[] { "jpg", "png",
			"gif", "jpeg" };
	private final String[] audioFileExtensions = new String[] { "wav", "amr",
			"aas", "mp3", "m4a" };
	private final String[] videoFileExtensions = new String[] { "mp4", "3gp" };
	private final String[] allFileExtensions = new String[] { "jpg", "png",
			"gif", "jpeg", "txt", "mp3", "avi", "doc", "docx", "pdf" };
	File file;
	String strfile;

	public ImageFilter(File newfile) {
		file = newfile;
	}

	public ImageFilter(String file) {
		strfile = file;
	}

	public ImageFilter() {

	}

	@Override
	public boolean accept(File pathname) {
		// Lowercases the name first, so "A.JPG" passes here, while accept(String) is
		// case-sensitive and rejects it.
		for (String extension : okFileExtensions) {
			if (pathname.getName().toLowerCase().endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	public boolean accept(String path) {
		for (String extension : okFileExtensions) {
			if (path.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first match in allFileExtensions order from the lowercased path, or "" if there
	 * is none. Example: "Doc.PDF" gives "pdf".
	 */
	public String getExention(String path) {
		for (String extension : allFileExtensions) {
			if (path.toLowerCase().endsWith(extension)) {
				return extension;
			}
		}
		return "";
	}

	/**
	 * Case-sensitive, so "song.MP3" is rejected.
	 */
	public boolean acceptAudio(String path) {
		for (String extention : audioFileExtensions) {
			if (path.endsWith(extention)) {
				return true;
			}
		}
		return false;
	}

	public boolean acceptVideo(String path) {
		for (String extention : videoFileExtensions) {
			if (path.endsWith(extention)) {
				return true;
			}
		}
		return false;
	}

}
