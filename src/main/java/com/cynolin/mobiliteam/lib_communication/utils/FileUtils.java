/*
 * Static helpers that copy a file, recompress an image in place as JPEG, or rename a file. Each
 * one swallows errors and logs them only in debug builds.
 */
package com.cynolin.mobiliteam.lib_communication.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils {
	/**
	 * Copies one byte per read through buffered streams and overwrites the destination. The
	 * finally block closes both streams even after a failure, and close errors are ignored.
	 */
	public static void copyFileToHome(File sourcePathName, File destinationPathName) {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(sourcePathName));
			out = new BufferedOutputStream(new FileOutputStream(destinationPathName));
			int nextChar;
			while ((nextChar = in.read()) != -1)
				out.write(nextChar);
			if (AppConf.DEBUG)
				Log.i("COPY FILE", "Copied " + sourcePathName.getName());
		} catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e("COPY FILE", "Cannot copy file " + sourcePathName.getAbsolutePath());
			}
			finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Decodes the whole image before opening the output, because opening the same path for writing
	 * truncates it. The result is rewritten as JPEG at quality 30, whatever the original format.
	 */
	public static void ImageCompression(String filename) {
		try {
			Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(new File(filename)));
			FileOutputStream fops = new FileOutputStream(filename);
			bmp.compress(Bitmap.CompressFormat.JPEG, 30, fops);
			fops.close();
		} catch (Exception e) {
			if (AppConf.DEBUG)
				e.printStackTrace();
		}
	}
	
	/**
	 * compression is the reduction in quality: 70 gives JPEG quality 30, and 0 gives 100.
	 */
	public static void ImageCompression(String filename, int compression) {
		try {
			Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(
					new File(filename)));
			FileOutputStream fops = new FileOutputStream(filename);
			bmp.compress(Bitmap.CompressFormat.JPEG, (100 - compression), fops);
			fops.close();
		} catch (Exception e) {
			if (AppConf.DEBUG)
				e.printStackTrace();
		}
	}
	
	/**
	 * Renames only when src is a regular file. newName is a full path, and the renameTo result is
	 * not checked.
	 */
	public static void renameFile(File src, String newName) {
		if (src.isFile()) {
			File newfile = new File(newName);
			src.renameTo(newfile);
		}
	}

}
