/*
 * Launches the app's launcher activity under Robolectric on a fixed-size screen and saves a PNG of
 * its window. The launcher intent is resolved, the activity is built and set up, and the main
 * looper is drained before the decor view is drawn into a bitmap and written to a file.
 */
package com.daldenor.daldenor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: Robolectric plays the device, launches the manifest's launcher activity and
 * draws its screen into target/main-screen.png. Run on its own with -Dtest=StartApp (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // Needs the manifest to declare a launcher activity; asSubclass fails the test if that
        // class is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the views are laid out and sized.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // Runs posted tasks, such as the speech engine's onInit callback, before the screen is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File picture = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality value 100 is ignored; a false return fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Main screen: " + picture.getAbsolutePath());
    }
}
