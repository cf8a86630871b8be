/*
 * Runs under StandInTestRunner like the other tests; the texts helper is shared with them to read
 * what a screen shows.
 */
package com.landeto.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landeto.mobile.android.activity.GDNavActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does, under Robolectric: the application from the manifest, then the
 * manifest's launcher activity with its navigation panel open. Prints the texts the screen shows
 * and writes a screenshot to target/start-screenshot.png. Not part of the default test run:
 * {@code mvn test -Dtest=StartApp}.
 */
@RunWith(StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest, so the activity class is loaded by name
        // from its component rather than named in code.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AppStartTest.awaitConfigAndCatalog();
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Only a GDNavActivity has the navigation panel. toggle opens it, and the looper is idled
        // again so the queued work runs before the texts and screenshot are taken.
        if (activity instanceof GDNavActivity) {
            ((GDNavActivity) activity).toggle();
            shadowOf(Looper.getMainLooper()).idle();
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + launcher.getSimpleName() + ": " + activity.getTitle());
        System.out.print(texts(screen));

        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes the
        // drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /** The texts a view shows, a line each. */
    static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        // An invisible or gone view adds nothing, and neither do its children, because the
        // recursion stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Empty texts are skipped. Buttons and EditTexts are TextViews too, so their labels and
        // typed text are included, in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
