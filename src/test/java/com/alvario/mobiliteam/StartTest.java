/*
 * Starts the StandInServer, resolves the manifest's MAIN and LAUNCHER intent for the app's own
 * package and checks that it names LoginActivity, then builds that activity with the same intent
 * and checks the texts a new user sees. The static helpers are reused by other tests: texts walks
 * a view tree collecting what is shown, and screenshot lays the window out at a fixed size and
 * writes it as a PNG. The native graphics mode on the class is what lets the screenshot hold real
 * pixels.
 */
package com.alvario.mobiliteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvario.mobiliteam.authentication.LoginActivity;
import com.cynolin.mobiliteam.lib_communication.StandInServer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher activity of the manifest, shown as a new user sees it. It prints the
 * screen's texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * Depth-first walk in child order. A view that is not VISIBLE is skipped with its whole
     * subtree, so nothing inside a hidden or gone container is listed. EditText is a TextView, so
     * input fields are included. An empty TextView is listed by its hint in brackets: an empty
     * field hinted "Token" becomes "[Token]", which is the form the login assertion matches.
     */
    static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.add(text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at exactly 480 by 800, and the bitmap
        // has the same size, so the drawing fills the image with nothing clipped or left blank at
        // the edges.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // try-with-resources closes the stream even if compression throws. FileOutputStream does
        // not create missing folders, so the target directory must already exist.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void theLauncherShowsTheLoginScreen() throws Exception {
        StandInServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns what the manifest registers for MAIN and LAUNCHER in this
        // package. The assertion below ties that entry to LoginActivity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(LoginActivity.class.getName(), info.activityInfo.name);

        // setup() runs create, start, resume and visible, so the views exist and are attached
        // before their texts are read.
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();

        List<String> texts = new ArrayList<String>();
        texts(login.findViewById(android.R.id.content), texts);
        System.out.println("The login screen shows: " + texts);
        screenshot(login, "target/start.png");
        // The collected texts are the failure message, so a missing label shows everything the
        // screen did show.
        assertTrue(texts.toString(), texts.contains("[Mobile number]") && texts.contains("[Token]")
                && texts.contains("Verify") && texts.contains("Request token"));
    }
}
