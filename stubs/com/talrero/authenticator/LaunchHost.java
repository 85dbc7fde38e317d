/*
 * Runs as a single JUnit test: the URL field gets the property that AppLauncher sets, or stays
 * empty when the test runs alone, and the printout walks the view tree depth-first, showing a
 * visible text view's hint in parentheses when its text is empty.
 */
package com.talrero.authenticator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talrero.stubs.keystore.AndroidKeyStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Hosts the app in Robolectric for AppLauncher: installs the keystore stand-in, lets the manifest
 * create App, launches MainActivity with the server's URL in the form, prints the screen's texts
 * and writes a PNG of the window to target/main-activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchHost {

    static final String SERVER_URL_PROPERTY = "signing.server.url";

    @Test
    public void launch() throws Exception {
        AndroidKeyStoreStub.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_url)).setText(System.getProperty(SERVER_URL_PROPERTY, ""));
        System.out.println("LaunchHost: " + RuntimeEnvironment.getApplication().getClass().getName()
                + " started " + activity.getClass().getName());

        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-activity.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("LaunchHost: screen written to " + png.getAbsolutePath());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            System.out.println("  [" + view.getClass().getSimpleName() + "] "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
