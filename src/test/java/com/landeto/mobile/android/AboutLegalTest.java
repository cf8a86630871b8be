/*
 * Checks that the About and Legal entries open their screens, and that each loaded document's MD5
 * matches the value the config gives for it.
 */
package com.landeto.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.core.GDViewController;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.mgr.AboutManager;
import com.landeto.mobile.mgr.LegalManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(StandInTestRunner.class)
public class AboutLegalTest {

    /** Opens the screen the navigation's view type names and returns it once its texts show the text. */
    static Activity open(String viewType, final String text) throws Exception {
        GoDaddyMainActivity home = LauncherTest.launch();
        GDView view = new GDView();
        view.type = viewType;
        GDViewController.launchIntentForView(home, view);
        // The launcher only records the started intent, so its component class is resolved here
        // and built as a real activity whose views can be inspected.
        final Activity screen = Robolectric.buildActivity(
                Class.forName(shadowOf(home).getNextStartedActivity().getComponent().getClassName()).asSubclass(Activity.class))
                .setup().get();
        // Waits for the expected text to appear, since the document content may show up after
        // setup.
        ShopperLoginTest.await(() -> StartApp.texts(screen.getWindow().getDecorView()).contains(text));
        return screen;
    }

    @Test
    public void aboutListsTheStandInsAboutDocument() throws Exception {
        Activity about = open(GDViewController.ABOUT_VIEW, "Answers and how-to guides");
        assertTrue(about instanceof AboutActivity);
        // Passes once the loaded About document's MD5 equals the config's AboutMD5 value.
        ShopperLoginTest.await(() -> Config.getConfigValue("AboutMD5").equals(AboutManager.getInstance().getCSAObject().getMD5()));
    }

    @Test
    public void legalListsTheStandInsLegalDocument() throws Exception {
        Activity legal = open(GDViewController.LEGAL_VIEW, "Agreements");
        assertTrue(legal instanceof LegalActivity);
        // Runs the same check against the config's LegalMD5 value.
        ShopperLoginTest.await(() -> Config.getConfigValue("LegalMD5").equals(LegalManager.getInstance().getCSAObject().getMD5()));
    }
}
