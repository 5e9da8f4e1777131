/*
 * Robolectric tests of the main screen as a whole: tab titles and first loads, offline behaviour,
 * reselect-to-top, the bottom bar sliding with a drag, the back key, and permission results after
 * a restart. start builds a fully set-up activity and drains the main looper. loaded reads the
 * last URL that Robolectric recorded for a web view, which is null until a load happens.
 */
package fbl.intercom.allsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import fbl.intercom.allsocial.views.ExperimentalWebView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private AllinActivity start() {
        AllinActivity activity = Robolectric.buildActivity(AllinActivity.class).setup().get();
        // Runs tasks posted during setup, so the first tab's load has already happened by the time
        // the test looks.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String loaded(ExperimentalWebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void startShowsTwoTabsThatLoadTheirSiteOnFirstShow() {
        AllinActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Instagram", tabs.getTabAt(0).getText().toString());
        assertEquals("Twitter", tabs.getTabAt(1).getText().toString());
        assertEquals("https://instagram.com", loaded(activity.instagramFragment.webview));
        // The pager creates the Twitter page off screen, but it loads nothing until it is shown.
        assertNull(loaded(activity.twitterFragment.webView));

        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        assertEquals("https://mobile.twitter.com/login", loaded(activity.twitterFragment.webView));
    }

    @Test
    public void withoutNetworkTheTabToastsInsteadOfLoadingAndLoadsOnAResumeOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be put back later in the test.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, AllinApp.hasInternet returns false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<AllinActivity> controller = Robolectric.buildActivity(AllinActivity.class).setup();
        AllinActivity activity = controller.get();
        activity.mCustomViewPager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertNull(loaded(activity.instagramFragment.webview));
        assertNull(loaded(activity.twitterFragment.webView));
        // One toast for each tab shown while offline, Instagram at start and Twitter after the
        // switch.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Only Twitter is on screen when the activity resumes online, so only Twitter loads.
        // Instagram loads once it is shown again.
        controller.pause().resume();
        assertEquals("https://mobile.twitter.com/login", loaded(activity.twitterFragment.webView));
        activity.mCustomViewPager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals("https://instagram.com", loaded(activity.instagramFragment.webview));
    }

    @Test
    public void reselectingATabScrollsItsPageToTheTop() {
        AllinActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        ExperimentalWebView instagram = activity.instagramFragment.webview;
        instagram.scrollTo(0, 800);
        // Tab 0 is already selected, so this is a reselect. The extra second of looper time lets
        // an animated scroll finish.
        tabs.getTabAt(0).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, instagram.getScrollY());

        // The first select switches tabs and is not a reselect. The second select of tab 1 is.
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        ExperimentalWebView twitter = activity.twitterFragment.webView;
        twitter.scrollTo(0, 800);
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, twitter.getScrollY());
    }

    @Test
    public void draggingAPageSlidesTheTabBarAwayAndBack() {
        AllinActivity activity = start();
        View tabs = activity.findViewById(R.id.tabs);
        ExperimentalWebView webView = activity.instagramFragment.webview;
        // Checks that the bar has been laid out, so the clamp to its height below means something.
        assertTrue(tabs.getHeight() > 20);

        touch(webView, MotionEvent.ACTION_DOWN, 300);
        touch(webView, MotionEvent.ACTION_MOVE, 290);
        // The first touch ever counts 5 px less, so a 10 px drag up moves the bar by 5.
        assertEquals(5f, tabs.getTranslationY(), 0f);
        // A 190 px drag up is more than the bar's height, so it stops at fully hidden.
        touch(webView, MotionEvent.ACTION_MOVE, 100);
        assertEquals(tabs.getHeight(), tabs.getTranslationY(), 0f);
        // A 500 px drag down brings the bar back to 0 and no further.
        touch(webView, MotionEvent.ACTION_MOVE, 600);
        assertEquals(0f, tabs.getTranslationY(), 0f);
        touch(webView, MotionEvent.ACTION_UP, 600);
    }

    // Robolectric's WebView takes no touch, so View.dispatchTouchEvent would end the nested
    // scroll at once: the events go to onTouchEvent, as a real WebView's dispatch sends them.
    static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        view.onTouchEvent(event);
        // Returns the event to the shared pool, so it must not be used after this.
        event.recycle();
    }

    @Test
    public void backStepsBackInThePageAndLeavesFullscreenVideo() {
        AllinActivity activity = start();
        ExperimentalWebView instagram = activity.instagramFragment.webview;
        // Robolectric's WebView keeps no history of its own: the pages visited are given to it.
        shadowOf(instagram).pushEntryToHistory("https://instagram.com");
        shadowOf(instagram).pushEntryToHistory("https://www.instagram.com/explore/");
        // Robolectric's WebView hands no key to its listener, so the test calls the listener set.
        View.OnKeyListener onKey = ReflectionHelpers.getField(ReflectionHelpers.getField(instagram, "mListenerInfo"), "mOnKeyListener");
        // True means the key was used to go back, which leaves the first history entry current.
        assertTrue(onKey.onKey(instagram, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("https://instagram.com", instagram.getUrl());

        final boolean[] hidden = {false};
        View video = new View(activity);
        // Called the way a web view calls it for fullscreen video. Paging turns off so a swipe
        // cannot leave the video.
        activity.twitterFragment.chromeClient.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        assertFalse(activity.mCustomViewPager.pagingEnabled);
        // The first back hides the video through its callback and turns paging back on, without
        // finishing the activity.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertFalse(activity.twitterFragment.isCustomViewShowing());
        assertTrue(activity.mCustomViewPager.pagingEnabled);
        assertFalse(activity.isFinishing());

        // With no video showing, back falls through to the default and finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterARestartTheJoinsReachTheRestoredTabs() {
        // recreate rebuilds the activity from saved state, so the pages are restored ones. isAdded
        // proves the field now points at an attached fragment, not the one created in the field
        // initializer.
        AllinActivity activity = Robolectric.buildActivity(AllinActivity.class).setup().recreate().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.instagramFragment.isAdded());
        // An empty result array still gets the refusal toast, which shows the call reached the
        // restored Instagram page that is on screen.
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[0]);
        assertEquals("Unable to download images without storage permission", ShadowToast.getTextOfLatestToast());
    }
}
