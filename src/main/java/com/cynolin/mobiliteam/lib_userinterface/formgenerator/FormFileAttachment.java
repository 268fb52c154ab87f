/*
 * Builds a file attachment field of repeatable sections, each with a camera, a file and a remove
 * button, and keeps the attached file URLs. The camera and file buttons send an
 * OPEN_UPLOAD_ACTIVITY broadcast carrying this control's name, but only when checkLimit allows
 * another file. The remove button sends DELETE_SELECTED_IMAGE for its section's file and rebuilds
 * the value. setValue turns an incoming FILEUPLOAD object into a JSON array of {"url": ...}
 * entries kept in data and fills filename from it; getValue returns data unchanged. Other helpers
 * find files in a Mobiliteam folder on external storage and decode scaled-down bitmaps.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;


import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormFileAttachment extends FormWidget {
    public static final String DELETE_SELECTED_IMAGE = "DELETE_SELECTED_IMAGE";
    LinearLayout MainLayout, SubLayout;
    ListView listView;
    GridView gv;
    LinearLayout ll, outerLayout;
    ColorStateList defaultTextColor;
    HorizontalScrollView sv;
    Gadapter adapter;
    private View.OnClickListener l;
    private Button button;
    private String TAG = "FormButton";
    private List<String> allfiles;
    private File HOME_DIR;
    private TextView control_lable, txtDescription;
    private int Count = 0;
    private TextView lblcount;
    /**
     * Attached file URLs in section order; the remove button uses a section's tag as an index into
     * this list, and checkLimit compares its size with the limit.
     */
    private List<String> filename = new ArrayList<String>();
    private Context mContext;
    private String description = "";
    private String OPEN_UPLOAD_ACTIVITY = "OPEN_UPLOAD_ACTIVITY";
    private final String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
    private String limit = "";
    private int intlimit = 0;
    private int sectionCount = 0;
    List<String> filelist = new ArrayList<>();
    /**
     * The current value as a JSON array of {"url": ...} objects, or the raw string given to
     * setValue when it held no FILEUPLOAD object; it starts empty so isValid sees no file.
     */
    private String data;

    public FormFileAttachment(Context context, String value) {
        super(context, value);
        Log.i("ButtonCreate ", "Inside FormButton: " + value);

        data = "";

        mContext = context;

        setOnClickListenernative(l);
        // Must run before the lookups below: it inflates MainLayout and puts the first section in
        // outerLayout, which the findViewById calls read.
        addSection(true);

        addSection = (TextView) MainLayout.findViewById(R.id.add_new_section);

        ImageView camera = (ImageView) outerLayout.findViewById(R.id.create_file);
        ImageView file = (ImageView) outerLayout.findViewById(R.id.add_file);
        ImageView remove_section = (ImageView) outerLayout.findViewById(R.id.remove_field);

        control_lable = (TextView) MainLayout.findViewById(R.id.control_name);
        control_lable.setText(getDisplayText());
        control_lable.setTypeface(null, Typeface.BOLD);

        txtDescription = new TextView(context);
        txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        txtDescription.setLayoutParams(FormCreator.defaultLayoutParams);
        txtDescription.setTypeface(null, Typeface.ITALIC);

        camera.setOnClickListener(cameraListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String name = FormFileAttachment.this.getControlName();
                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtra("control_name", name);
                broadcastIntent.putExtra("type", "camera");
                broadcastIntent.setAction(OPEN_UPLOAD_ACTIVITY);

                // checkLimit shows its own toast when the limit is reached, so a blocked tap gives
                // feedback without a broadcast.
                if (checkLimit()) {
                    mContext.sendBroadcast(broadcastIntent);
                }
            }
        });

        file.setOnClickListener(fileListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String name = FormFileAttachment.this.getControlName();
                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtra("control_name", name);
                broadcastIntent.putExtra("type", "files");
                broadcastIntent.setAction(OPEN_UPLOAD_ACTIVITY);
                if (checkLimit()) {
                    mContext.sendBroadcast(broadcastIntent);
                }
            }
        });

        remove_section.setOnClickListener(removeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String controlname = FormFileAttachment.this.getControlName();
                // The file of the section whose button was tapped, by the section's tag.
                int section = (Integer) ((View) v.getParent()).getTag();
                // A tap on a section that has no file yet does nothing, for example remove on the
                // second section while only one file is attached.
                if (section >= filename.size())
                    return;

                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtra("control_name", controlname);
                broadcastIntent.putExtra("value", filename.get(section).toString());
                broadcastIntent.setAction(DELETE_SELECTED_IMAGE);
                mContext.sendBroadcast(broadcastIntent);
                // The entry is removed after its URL is broadcast, then data is rebuilt through
                // makeData and refineValue so getValue returns the {"url": ...} array form again.
                filename.remove(section);
                data = refineValue(makeData());
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });
    }

    TextView addSection;
    /** The first section's button listeners, which each added section's buttons share. */
    View.OnClickListener cameraListener, fileListener, removeListener;

    private void addSection(boolean isFirstSection) {
        // Only the first call inflates MainLayout; later calls append to the same one. Each call
        // puts a new section in outerLayout, so that field always points at the newest section,
        // which AddSectionClickListener relies on.
        try {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (isFirstSection) {
                MainLayout = (LinearLayout) inflater.inflate(R.layout.file_attachment, null);
            }
            outerLayout = (LinearLayout) inflater.inflate(R.layout.file_attachment_section, null);
            // Each section is tagged with its index.
            outerLayout.setTag(new Integer(sectionCount));
            sectionCount++;
            // Removes the current last child, which after the first call is the previous "Add New"
            // label, so the new label added below stays after the newest section.
            MainLayout.removeViewAt(MainLayout.getChildCount() - 1);
            MainLayout.addView(outerLayout);
            TextView addNewSection = new TextView(mContext);
            addNewSection.setText("Add New");
            addNewSection.setTextSize(30f);
            MainLayout.addView(addNewSection);
            addNewSection.setOnClickListener(new AddSectionClickListener());
            _layout.addView(MainLayout);
        } catch (Exception e) {
            Log.e(TAG + " addSection", e.toString());
        }
    }

    public final boolean checkLimit() {
        boolean ismanageble = false;
        // Returns false with no toast unless limit is all digits, so an empty or "null" limit
        // blocks both upload buttons. A limit of 0 allows any number of files; otherwise limit "3"
        // passes with 2 files attached and shows the toast with 3.
        if (!"".equals(limit) && !"null".equalsIgnoreCase(limit) && limit.matches("\\d+")) {
            intlimit = Integer.parseInt(limit);
            if (intlimit == 0 || (intlimit > 0 ? (intlimit > filename.size()) : false)) {
                ismanageble = true;
            } else {
                Toast.makeText(mContext, "You can select maximum " + intlimit + " image.", Toast.LENGTH_SHORT).show();
                ismanageble = false;
            }
        }
        return ismanageble;
    }

    @Override
    public String getValue() {

        return (data);
    }

    public void setOnClickListenernative(View.OnClickListener l) {

        this.l = l;
    }

    public void setCount(int value) {

        Count = value;
        // This control's layout has no count label.
        if (lblcount != null)
            lblcount.setText(Count + " done.");
    }

    @Override
    public String getDefaultValue() {

        return "";
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
        if (!description.equals("") && !description.equals("null")) {
            txtDescription.setText(description);
            _layout.addView(txtDescription);
        }
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public boolean isValid() {

        boolean check = true;
        if (isRequired()) {
            // The field counts as empty when data is "" or the empty array "[]"; the error goes on
            // the label and a toast names the field.
            if (data.equalsIgnoreCase("") || data.equals("[]")) {
                control_lable.setError("No file attached");
                check = false;
                Toast.makeText(mContext, getDisplayText() + " Required", Toast.LENGTH_SHORT).show();
            }
        }
        return check;
    }

    @Override
    public void setValue(String value) {
        // getUrlListFromData appends only URLs not already in filename, so repeated calls do not
        // add duplicate entries.
        data = refineValue(value);
        getUrlListFromData(data, filename);
    }

    public String refineValue(String data) {
        // Each FILEUPLOAD entry with a FileUrl becomes {"url": FileUrl}; entries without one, and
        // keys such as Caption, are dropped. For example
        // {"FILEUPLOAD":[{"FileUrl":"a.jpg","Caption":""}]} becomes [{"url":"a.jpg"}]. Text
        // without FILEUPLOAD, or that fails to parse, comes back unchanged.
        String urllist = data;
        JSONArray resultjson = new JSONArray();
        try {

            if (data.contains("FILEUPLOAD")) {
                JSONObject json = new JSONObject(data);
                if (json.has("FILEUPLOAD")) {
                    JSONArray jarray = json.getJSONArray("FILEUPLOAD");
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject jobj = jarray.getJSONObject(i);
                        if (jobj.has("FileUrl")) {
                            JSONObject resjson = new JSONObject();
                            String url = jobj.getString("FileUrl");
                            resjson.put("url", url);
                            resultjson.put(resjson);
                        }
                    }
                    urllist = resultjson.toString();
                }
            }
        } catch (Exception e) {

        }
        return urllist;
    }

    public void getUrlListFromData(String data, List<String> filenamelist) {
        try {
            // Expects the array form made by refineValue; other text fails in the JSONArray parse
            // and is only logged, leaving the list as it was.
            if (!data.equals("")) {
                JSONArray jarray = new JSONArray(data);
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject json = jarray.getJSONObject(i);
                    if (json.has("url")) {
                        String url = json.getString("url");
                        if (!filenamelist.contains(url)) {
                            filenamelist.add(url);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ImageControl", "FormButton : getUrlListFormData: " + e.toString());
        }
        return;
    }

    public String makeData() {
        // Builds the upload form from filename, {"FILEUPLOAD":[{"FileUrl":...,"Caption":""},...]}.
        // An empty list gives {"FILEUPLOAD":[]}, which refineValue turns into "[]", the value
        // isValid treats as empty.
        String jsontring = "";
        try {
            JSONArray jarray = new JSONArray();
            for (String src : filename) {
                JSONObject json = new JSONObject();
                json.put("FileUrl", src);
                json.put("Caption", "");
                jarray.put(json);
            }
            JSONObject resultjson = new JSONObject();
            resultjson.put("FILEUPLOAD", jarray);
            jsontring = resultjson.toString();
        } catch (Exception e) {
            Log.e("ImageControl", "FormButton/makedata()" + e.toString());
        }

        return jsontring;
    }

    public void processData(String temp) {
        HOME_DIR = new File(sdCard, "/Mobiliteam");
        if (!HOME_DIR.exists()) { // check if directory is there and create if not
            if (!HOME_DIR.mkdirs()) {
                Log.i(TAG, "Directory Created");
            }
        }
        int i;
        // Resets both lists, then reads the text between the first "[" and the first "]" as
        // comma-separated names with their surrounding quotes stripped; ["a","b"] looks up a and
        // b.
        allfiles = new ArrayList<String>();
        filename = new ArrayList<String>();
        int start = temp.indexOf("[");
        int end = temp.indexOf("]");
        String[] newtemp = temp.substring(start + 1, end).split(",");
        for (i = 0; i < newtemp.length; i++) {
            String s = newtemp[i].replaceAll("^\"|\"$", "");
            final String temp1[] = search(s);
            // only keep names that match exactly one file
            if (temp1 != null && temp1.length > 0 && temp1.length < 2) {
                allfiles.add(temp1[0]);
            }
        }
    }

    public String[] search(final String s) {
        File dir = new File(sdCard, "/Mobiliteam");
        FilenameFilter select = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matches by prefix, so "img1" also matches "img10.jpg" and then counts as two
                // matches; File.list returns null when the folder does not exist, which
                // processData checks for.
                return name.startsWith(s.toString());
            }
        };
        final String children[] = dir.list(select);
        return children;
    }

    public void creatDIR() {

        HOME_DIR = new File(sdCard, "/Mobiliteam");
        if (!HOME_DIR.exists()) { // check if directory is there and create if not
            if (!HOME_DIR.mkdirs()) {
                Log.i(TAG, "Directory Created");
            }
        }
    }

    public void makeTile(String str) {
        ImageView img = new ImageView(context);
        Bitmap bm = Shrink(str.toString(), 1500, 150);
        img.setImageBitmap(bm);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 250));
        // This control's layout has no tile strip.
        if (sv != null)
            sv.addView(img);
    }

    public static Bitmap Shrink(String str, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes twice: the first pass only reads the image size into options, which calcSize
        // uses to choose a sample size for the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(str, options);
        options.inSampleSize = calcSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(str, options);
    }

    public static int calcSize(BitmapFactory.Options options, int reqWidth, int reqHeigth) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int size = 1;

        // Keeps 1 when the image fits the requested size; otherwise it divides the shorter side by
        // its requested value, so a 3000x2000 image with 1500x150 requested gives round(2000 /
        // 150) = 13.
        if (height > reqHeigth || width > reqWidth) {
            if (width > height) {
                size = Math.round((float) height / (float) reqHeigth);
            } else {
                size = Math.round((float) width / (float) reqWidth);
            }
        }
        return size;

    }

    @Override
    public void requestFocus() {

    }

    @Override
    public void removeFocus() {

    }

    @Override
    public void setLimit(String limit) {
        // checkLimit reads this field; getLimit below returns super.getLimit() and does not read
        // it.
        this.limit = limit;
    }

    @Override
    public String getLimit() {
        return super.getLimit();
    }

    class AddSectionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // addSection has just replaced outerLayout with the new section, so these lookups give
            // the new section's buttons the first section's listeners.
            addSection(false);
            outerLayout.findViewById(R.id.create_file).setOnClickListener(cameraListener);
            outerLayout.findViewById(R.id.add_file).setOnClickListener(fileListener);
            outerLayout.findViewById(R.id.remove_field).setOnClickListener(removeListener);
        }
    }
}
