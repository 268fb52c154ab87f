/*
 * Uploads a set of files to a fixed endpoint in one multipart POST and returns the IDs the server
 * reports. runMe hands the paths given to the constructor to PostFile. PostFile first replaces
 * each image with a compressed copy under the external-storage temp folder made by
 * createCopyAndCompress, which records the copy in the destination field. It adds every file as a
 * binary part, sends the request and gunzips the reply if needed. getIDFromResponse then pulls the
 * "ID" values out of the reply before deleteTempFiles removes the recorded copy.
 */
package com.cynolin.mobiliteam.lib_communication.services;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.cynolin.mobiliteam.core.urls.UrlHeaderCreator;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_communication.utils.HDFile;
import com.cynolin.mobiliteam.lib_communication.utils.ImageFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FileUploadRunnable {
    private final String sdCard = Environment.getExternalStorageDirectory()
            .getAbsolutePath();
    /**
     * Paths given to the constructor; runMe reads them.
     */
    String[] hdfile;
    Context context;

    public FileUploadRunnable(String[] fileName, Context context) {
        hdfile = fileName;
        this.context = context;
    }
    List<Integer> ID;

    public List<Integer> runMe() {
        ID = new ArrayList<Integer>();
        // The empty list made just above is replaced at once, so runMe returns exactly what
        // PostFile returns, which can be null.
        ID = PostFile(hdfile);
        return ID;
    }

    /**
     * Returns null if an exception is caught or the response has no entity; otherwise it returns a
     * list, which is empty when no IDs were parsed.
     */
    public List<Integer> PostFile(String[] fileName) {

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("https://app.fieldforms.example/api/v1/upload/");

        // The device_metrics header value comes from UrlHeaderCreator in MODE_ALL.
        httpPost.addHeader("device_metrics", new UrlHeaderCreator(context).getHeaderstatic(UrlHeaderCreator.MODE_ALL).getHeader());
        List<Integer> id = null;
        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            // Each path becomes one binary part, added in array order.
            for (String filehd : fileName) {

                File ff = new File(filehd);
                long lastModifiedTime = ff.lastModified();
                Date dateCreated = new Date(lastModifiedTime);
                ImageFilter filter = new ImageFilter();
                // Images are uploaded from the compressed copy; every other file is uploaded from
                // its original path.
                if (filter.accept(filehd)) {
                    filehd = createCopyAndCompress(filehd);
                }
                File file = new File(filehd);

                // The part name and the uploaded filename are both the base name, e.g.
                // /sdcard/a/photo.jpg gives "photo.jpg"; a compressed copy keeps that same base
                // name.
                String name = file.getName();
                String filename = file.getName();

                JSONObject jObj = new JSONObject();

                try {
                    jObj.put("filename", filename);
                    jObj.put("timestamp", dateCreated.toString());
                } catch (JSONException e) {
                    if (AppConf.DEBUG) e.printStackTrace();
                }

                builder.addBinaryBody(name, file, ContentType.MULTIPART_FORM_DATA, filename);
            }

            HttpEntity httpEntity = builder.build();
            // add data to be uploaded to the form
            httpPost.setEntity(httpEntity);
            // add headers and post data
            httpPost.setHeader("Accept", "application/json");
            // Because gzip is requested here, the reply must be unwrapped when the server answers
            // with Content-Encoding gzip.
            httpPost.setHeader("Accept-Encoding", "gzip");
            // sending post and receiving response;
            HttpResponse httpResponse = httpClient.execute(httpPost);
            if (AppConf.DEBUG) Log.d("FILEUPLOAD", httpResponse.getStatusLine() + "");

            // check for null
            httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {

                // get response content
                InputStream is = httpEntity.getContent();

                Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
                // The encoding check ignores case, so "GZIP" also triggers decompression.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }

                // convert content stream to a String
                String resultString = convertStreamToString(is);

                int IDs[] = getIDFromResponse(resultString);
                if (AppConf.DEBUG) Log.i("FILEUPLOAD", "Response String" + resultString);

                // The list is created even when IDs is null, so a reply without IDs yields an
                // empty list rather than null.
                id = new ArrayList<Integer>();
                if (IDs != null) {
                    for (int i : IDs) {
                        id.add(i);
                        if (AppConf.DEBUG) Log.d("FILEUPLOAD", i + "");
                    }
                }
                // close the stream
                is.close();

                // convertStreamToString appends a newline to every line, so the newlines are
                // stripped here before the string is logged.
                if (resultString.contains("\n")) {
                resultString =   resultString.replace("\n", "");}
              if (AppConf.DEBUG)  Log.d("FILEUPLOAD", "ResultString " + resultString);

                if (resultString.contains("\n"))
                    resultString = resultString.replace("\n", "");

                // deleting copies created after compression.
                deleteTempFiles();
                return id;
            }


        } catch (UnsupportedEncodingException e) {
            if (AppConf.DEBUG) e.printStackTrace();
        } catch (ClientProtocolException e) {
            if (AppConf.DEBUG) e.printStackTrace();
        } catch (IOException e) {
            if (AppConf.DEBUG) e.printStackTrace();
        }
        // Reached only after a caught exception or when the response had no entity; in both cases
        // id is still null.
        return id;
    }

    /**
     * Path of the most recent compressed copy; each createCopyAndCompress call overwrites it.
     */
    private File destination;

    /**
     * Deletes only the copy recorded in destination, i.e. the one made by the last
     * createCopyAndCompress call.
     */
    private void deleteTempFiles() {
        if (destination != null && destination.exists()) {
            destination.delete();
        }
    }

    /**
     * Copies the file to <external storage>/temp/<base name>, compresses that copy in place and
     * returns its path. The path is returned even when copying failed, because the IOException is
     * caught. Two images with the same base name in different folders map to the same temp path.
     */
    private String createCopyAndCompress(String source) {
        File sourceFile = new File(source);
        String fileName = sourceFile.getName();
        String destination = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/temp/" + fileName;

        this.destination = new File(destination);
        try {
            FileUtils.copyFile(sourceFile, this.destination);
            // The fully qualified name is needed because the simple name FileUtils already refers
            // to the commons-io class used on the line above.
            com.cynolin.mobiliteam.lib_communication.utils.FileUtils.ImageCompression(destination, 30);
        } catch (IOException e) {
            if (AppConf.DEBUG) e.printStackTrace();
        }

        return destination;
    }

    private void rename(int idname, HDFile files) {

        File oldFile = new File(files.getFilePath());

        File HOME_DIR = new File(sdCard, "/Mobiliteam");

        ImageFilter imgf = new ImageFilter(oldFile);
        String ext = imgf.getExention(oldFile.getAbsolutePath());

        try {
            String path = HOME_DIR + "/" + idname + "." + ext;
            oldFile.renameTo(new File(path));
        } catch (Exception e) {
            if (AppConf.DEBUG) Log.e("FileUploadRunnable", "rename file");

        }

    }

    /**
     * Decodes with InputStreamReader's default charset and closes the stream in its finally block.
     * If reading fails, it returns whatever lines were read before the error.
     */
    private String convertStreamToString(InputStream is) {
        /*
         * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method. We iterate until the BufferedReader
		 * return null which means there's no more data to read. Each line will
		 * appended to a StringBuilder and returned as String.
		 */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            if (AppConf.DEBUG) e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                if (AppConf.DEBUG) e.printStackTrace();
            }
        }

        return sb.toString();
    }


    //    Reads the "ID" value of a JSON object, or of each object of a JSON array, e.g.
//    [{"previous_id":6804,"request_uri":"\/api\/v1\/jobs\/6804\/","ID":6805}]
    public int[] getIDFromResponse(String result) {

        // Stays null when the reply is neither a JSON object nor an array, when an object has no
        // "ID" key, or when parsing throws.
        int[] IDs = null;

        Object json = null;
        try {
            json = new JSONTokener(result).nextValue();
            if (json instanceof JSONObject) {
                JSONObject jo = (JSONObject) json;
                if (jo.has("ID")) {
                    int id = jo.getInt("ID");
                    IDs = new int[1];
                    IDs[0] = id;
                }

            } else if (json instanceof JSONArray) {
                JSONArray ja = (JSONArray) json;
                // Sized to the whole array, so elements without "ID" leave 0 in their slot; e.g.
                // [{"ID":7},{"x":1}] gives {7, 0}.
                IDs = new int[ja.length()];
                for (int r = 0; r < ja.length(); r++) {
                    // A non-object element throws JSONException, and the catch below returns the
                    // array filled so far; e.g. [{"ID":7},3] gives {7, 0}.
                    JSONObject job = ja.getJSONObject(r);
                    if (job.has("ID")) {

                        int id = job.getInt("ID");
                        IDs[r] = id;

                    }
                }

            }
        } catch (JSONException e) {
            if (AppConf.DEBUG) e.printStackTrace();
        }

        return IDs;
    }

//    custom toast function

    public void toast(String message) {
        // Toast.makeText needs a thread with a Looper, such as the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

}
