/*
 * Checks that a language saved in preferences is applied to both the app's resource configuration
 * and the JVM default locale when the application's onCreate runs again.
 */
package com.lorreto.vblocker;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lorreto.vblocker.util.PreferenceStore;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppLanguageTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    private Locale before;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The default locale is saved because onCreate changes it for the whole JVM, and tearDown
        // restores it so later tests are not left in French.
        before = Locale.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(before);
    }

    @Test
    public void theStoredLanguageIsAppliedWhenTheAppStarts() {
        Application app = RuntimeEnvironment.getApplication();
        // The fresh app starts in English, so the later "fr" results can only come from the stored
        // setting.
        assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());

        PreferenceStore.setLanguage(app, "fr");
        // Calling onCreate by hand replays app start-up with the stored language in place.
        app.onCreate();

        assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
        assertEquals("fr", Locale.getDefault().getLanguage());
    }
}
