/*
 * Checks that choices made in the Settings screen's list preferences are stored in the default
 * shared preferences and then change how a newly built AllinActivity behaves. The helper choose
 * sets a ListPreference by entry index, so index 1 of "theme" must store "dark" and index 1 of
 * "alleppoTabsEnabled" must store "no". The activity is built only after both values are stored,
 * so its tabs find them already in place.
 */
package fbl.intercom.allsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.preference.ListPreference;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    // A choice as the list's dialog makes it: the entry's value is stored under the key.
    private static void choose(Settings settings, String key, int entry) {
        ((ListPreference) settings.findPreference(key)).setValueIndex(entry);
    }

    @Test
    public void theChoicesMadeThereChangeWhatTheTabsDo() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        choose(settings, "theme", 1);
        choose(settings, "alleppoTabsEnabled", 1);
        assertEquals("dark", PreferenceManager.getDefaultSharedPreferences(settings).getString("theme", ""));
        assertEquals("no", PreferenceManager.getDefaultSharedPreferences(settings).getString("alleppoTabsEnabled", ""));

        AllinActivity activity = Robolectric.buildActivity(AllinActivity.class).setup().get();
        // Runs posted main-thread work so the tab fragments have their views before their splash
        // and web view are read.
        ShadowLooper.idleMainLooper();
        int instagram = settings.getColor(R.color.instagram);
        // With the dark theme chosen, the test expects the Instagram splash to still use the
        // instagram colour resource.
        assertEquals(instagram, ((ColorDrawable) activity.instagramFragment.splashBackground.getBackground()).getColor());
        WebView webView = activity.instagramFragment.webview;
        // With the setting at "no", the client returns true so the off-site link stays out of the
        // web view, and the link is passed to an ACTION_VIEW activity instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
    }
}
