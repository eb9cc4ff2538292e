package com.lorreto.vblocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.StandInServer;

/**
 * The README's start command (not a test of the suite): runs the app under Robolectric as a
 * device does. Robolectric creates BlockerApplication from the manifest; this starts the launcher
 * activity from its MAIN/LAUNCHER intent (or the activity named by -Dstart), follows each
 * activity that one starts in turn, and prints the title and visible texts of the screen it lands
 * on, saving a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.phone();
        app.getSharedPreferences("cmb_pref", 0).edit().putString("server_base_url", StandInServer.start(0)).commit();
        String name = System.getProperty("start", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            // A bare name is taken as an activity in the app's activity package:
            // -Dstart=HomeActivity starts com.lorreto.vblocker.activity.HomeActivity. A name
            // containing a dot is used as given.
            intent = new Intent().setClassName(app, (name.contains(".") ? "" : "com.lorreto.vblocker.activity.") + name);
        }
        Activity activity = null;
        // Eight hops bound a chain of activities that keep starting one another; activity keeps
        // the last one built.
        for (int hop = 0; intent != null && hop < 8; hop++) {
            System.out.println("start: " + intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Runs posted and delayed work due within the next five seconds of looper time, so an
            // activity that moves on after a delay has done so.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            intent = shadowOf(activity).getNextStartedActivity();
        }
        StandInServer.stop();
        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(root);
        // The decor view's laid-out size sets the image size, and native graphics mode makes
        // draw() render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Views that are not shown, or have no part on screen, are skipped together with all their
        // children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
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
