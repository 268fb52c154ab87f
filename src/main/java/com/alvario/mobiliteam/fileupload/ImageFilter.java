/*
 * Tests file names by suffix against fixed extension lists for images, audio and a wider set of
 * file types.
 */
package com.alvario.mobiliteam.fileupload;

import java.io.File;
import java.io.FileFilter;

public class ImageFilter implements FileFilter {
    private final String[] okFileExtensions = {
            "jpg", "png", "gif", "jpeg"

    };
    private final String[] audioFileExtensions = {
            "wav", "amr", "aas", "mp3", "mp4", "3gp","m4a"
    };
    private final String[] allFileExtensions = {
            "jpg", "png", "gif", "jpeg", "txt", "mp3", "avi", "doc", "docx", "pdf"
    };

    File file;
    String strfile;

    public ImageFilter(File f) {
        file = f;
    }
    public ImageFilter(String f) {
        strfile = f;
    }

    /**
     * Lower-cases the name first, so PHOTO.JPG is accepted.
     */
    public boolean accept(File file) {
        for (String extension : okFileExtensions) {
            if (file.getName().toLowerCase().endsWith(extension))
                return true;
        }
        return false;
    }
    /**
     * Compares case-sensitively, unlike the File overload, so PHOTO.JPG is rejected here.
     */
    public boolean accept(String file) {
        for (String extension : okFileExtensions) {
            if (file.endsWith(extension))
                return true;
        }
        return false;
    }
    /**
     * Returns the first listed extension that the lower-cased name ends with, or an empty string
     * when none matches.
     */
    public String getExention(String file) {
        for (String extension : allFileExtensions) {
            if (file.toLowerCase().endsWith(extension))
                return extension;
        }
        return "";
    }
    /**
     * A case-sensitive suffix test, like accept(String), so any name ending in mp4 counts as
     * audio.
     */
    public boolean acceptAudio(String file) {
        for (String extention : audioFileExtensions) {
            if (file.endsWith(extention))
                return true;
        }
        return false;
    }


}
