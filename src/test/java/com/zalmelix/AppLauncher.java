/*
 * Drives the whole app in one Robolectric test. A test API server is started before the run and
 * stopped after it, and after every screen change the test runs scheduled services and drains
 * queued activity starts. The activity that is finally reached has its view tree measured, laid
 * out and drawn to a bitmap at the configured screen size. Its visible texts are then printed
 * depth-first.
 */
package com.zalmelix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.ApiServer;

/**
 * Starts the app as a user's tap on its icon would, against the API stand-in. Robolectric creates
 * ZalmeLixApp from the manifest; this runs the service it scheduled, starts the launcher activity
 * and each activity a screen starts until one stays open, taps the views named in -Dtaps (ids,
 * comma-separated) on the way, then prints that screen's title and texts and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = ZalmeLixApp.class, qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Host.trackBackgroundWork();
        ApiServer server = Host.startApiServer();
        // The finally block stops the server even when a start, a tap or the drawing throws.
        try {
            Context app = RuntimeEnvironment.getApplication();
            Host.runServices();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = follow(Host.start(Host.activityClass(launch), launch));
            // With no -Dtaps the property is empty and splits into one empty string, which the
            // isEmpty check skips; the same check skips the empty entry left by a trailing comma.
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (!tap.isEmpty()) {
                    // Each name is looked up as an id resource of the app's package; a name with
                    // no such resource resolves to 0, finds no view and ends the run with an
                    // exception.
                    screen.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName())).performClick();
                    Host.idle();
                    // A tap may start another activity, so the chain is followed again, and the
                    // latest screen becomes the target of the next tap.
                    screen = follow(screen);
                }
            }
            show(screen);
        } finally {
            server.stop();
        }
    }

    private static Activity follow(Activity screen) throws Exception {
        Host.runServices();
        // Services run again after each new screen because starting a screen can schedule more
        // work; the loop ends once no activity start is left in the queue.
        for (Activity next = Host.startNextActivity(); next != null; next = Host.startNextActivity()) {
            screen = next;
            Host.runServices();
        }
        return screen;
    }

    private static void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        DisplayMetrics metrics = screen.getResources().getDisplayMetrics();
        // Exact measure specs force the root to the display size, which for w360dp-h640dp at xhdpi
        // (density 2) is 720 by 1280 pixels; without measure and layout the views would draw at
        // zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the output stream cannot be opened.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        printTexts(root);
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
