/*
 * Tests file names for image extensions and reports which known extension, image or document, a
 * name ends with.
 */
package com.cynolin.mobiliteam.lib_userinterface.utils;

import java.io.File;
import java.io.FileFilter;

public class ImageFilter implements FileFilter {

    private final String[] okFileExtensions = new String[] { "jpg", "png", "gif","jpeg" };
    private final String[] allFileExtensions = new String[] { "jpg", "png", "gif","jpeg","txt","mp3","avi","doc","docx","pdf","xls" };
    File file;
    String strfile;

    /**
     * The stored file or name is not consulted by the accept methods, which test their arguments.
     */
    public ImageFilter(File newfile){
        file = newfile;
    }

    public ImageFilter(String file) {
        strfile = file;
    }

    @Override
    public boolean accept(File pathname) {
        // Case-insensitive suffix match against okFileExtensions, applied to the File given.
        boolean accept = false;
        for (String extension : okFileExtensions) {

            if (pathname.getName().toLowerCase().endsWith(extension)) {
                accept =  true;
                break;
            }
        }
        return accept;
    }

    public boolean accept(String filename) {
        boolean accept = false;
        for (String extension : okFileExtensions) {

            // This check is case-sensitive, unlike accept(File), so "PHOTO.JPG" is rejected.
            if (filename.endsWith(extension)) {
                accept =  true;
                break;
            }
        }

        return accept;
    }
    /**
     * Matches suffixes only, with no dot, so "xpng" yields "png"; no match gives an empty string.
     */
    public String getExention(String file){


        for (String extension : allFileExtensions) {

            if (file.toLowerCase().endsWith(extension)) {
                return extension;
            }
        }
        return "";
    }
}
