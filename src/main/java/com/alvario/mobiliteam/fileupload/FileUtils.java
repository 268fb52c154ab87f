/*
 * Static helpers for local files: copying one file to another, renaming a regular file, and
 * re-encoding an image file in place as JPEG. The copy and compression helpers catch their own
 * exceptions and log them only when AppConf.DEBUG is set, so callers get no result to check.
 */
package com.alvario.mobiliteam.fileupload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cynolin.mobiliteam.core.util.AppConf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FileUtils {
	
	public static void copyFileToHome(File from, File to){
		BufferedInputStream from_s = null;
		BufferedOutputStream to_s = null;
		try{
			from_s = new BufferedInputStream(new FileInputStream(from));
			to_s = new BufferedOutputStream(new FileOutputStream(to));
			int c;
			// Copies one byte per read until -1 marks the end of input; the buffered streams stop
			// each single-byte call from going to the file directly.
			while((c=from_s.read())!=-1){
				to_s.write(c);
			}

			if(AppConf.DEBUG)
				Log.i("COPY FILE","Copied "+from.getName());
		}catch(Exception e){
			if(AppConf.DEBUG)
				Log.e("COPY FILE","Cannot copy file "+from.getAbsolutePath());
		}
		finally{
			// Each close has its own try, so a failure closing the input still lets the output
			// close, and closing the output is what flushes its buffer.
			try{
				if(from_s!=null)
					from_s.close();
			}catch(Exception e){
				
			}
			try{
				if(to_s!=null)
					to_s.close();
			}catch(Exception e){
				
			}
		}
}
	
	public static void ImageCompression(String path)
    {
        try
        {
            Bitmap bmp=BitmapFactory.decodeStream(new FileInputStream(new File(path)));
            // A file that is not an image is left as it is.
            if (bmp == null)
                return;
            // The same path is opened for writing only after a successful decode, because opening
            // it truncates the original.
            OutputStream fOut = new FileOutputStream(path);
            bmp.compress(Bitmap.CompressFormat.JPEG, 30, fOut);
            fOut.close();
        }
        catch (Exception e)
        {
            if(AppConf.DEBUG)
                e.printStackTrace();
        }

    }
	
	public static void renameFile(File f,String newpath){
		if(f.isFile()){
			File f_new=new File(newpath);
			f.renameTo(f_new);
		}
	}
	
	public static void ImageCompression(String path, int quality)
    {
        try
        {
            Bitmap bmp=BitmapFactory.decodeStream(new FileInputStream(new File(path)));
            // A file that is not an image is left as it is.
            if (bmp == null)
                return;
            OutputStream fOut = new FileOutputStream(path);
            // Quality is inverted: passing 70 gives JPEG quality 100 - 70 = 30, the same as the
            // one-argument overload.
            bmp.compress(Bitmap.CompressFormat.JPEG, (100-quality), fOut);
            fOut.close();
        }
        catch (Exception e)
        {
            if(AppConf.DEBUG)
                e.printStackTrace();
        }

    }

}
