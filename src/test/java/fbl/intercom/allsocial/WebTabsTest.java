/*
 * Exercises AllinActivity's two web tabs, reached as instagramFragment and twitterFragment,
 * through the WebViewClient, the WebChromeClient and the "Home" JavaScript interface found on each
 * tab's web view. start() builds the activity; for the second tab it moves the view pager to page
 * 1 before idling, so that fragment's views exist. Preferences are written straight to the default
 * shared preferences, and the link tests change them mid-test, so the tabs have to read them at
 * the moment they act. RecordingWebView is put into a fragment's field so that later loadUrl and
 * evaluateJavascript calls can be inspected, while the client on the original web view still
 * handles events.
 */
package fbl.intercom.allsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import fbl.intercom.allsocial.views.ExperimentalWebView;
import fbl.intercom.allsocial.views.fragment.InstagramFragment;
import fbl.intercom.allsocial.views.fragment.TwitterFragment;

@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Page 1 of mCustomViewPager is the Twitter tab; the idle after the switch lets its fragment
     * attach.
     */
    private AllinActivity start(boolean twitterShown) {
        AllinActivity activity = Robolectric.buildActivity(AllinActivity.class).setup().get();
        if (twitterShown) {
            activity.mCustomViewPager.setCurrentItem(1);
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void setting(String key, String value) {
        // commit() writes synchronously, so the value is in place before the next assertion reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    private void grantStorage() {
        // Grants at the application shadow, so later permission checks pass without any request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * True means the tab's WebViewClient kept the URL out of the web view.
     */
    private static boolean blocks(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Each call takes the next started activity off the shadow's queue, so it returns null once
     * nothing more was started.
     */
    private static Intent opened(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Records every page and script a tab sends to its web view. */
    static class RecordingWebView extends ExperimentalWebView {
        final List<String> urls = new ArrayList<>();
        final List<String> scripts = new ArrayList<>();

        RecordingWebView(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            // Records the URL, then still passes it to the real load so the shadow sees it.
            urls.add(url);
            super.loadUrl(url);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Scripts are only recorded and never run, so the callback is never called.
            scripts.add(script);
        }
    }

    private String injected(String asset) throws Exception {
        try (InputStream in = app.getAssets().open(asset)) {
            // Reads the asset into a buffer sized by available() and base64-encodes it without
            // line breaks, giving the window.atob('...') text the tabs are expected to embed in
            // the URLs they load.
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            return "window.atob('" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "')";
        }
    }

    /** Off-site links stay blocked while the setting is unset or "yes", and open elsewhere. */
    private void otherSitesFollowTheSetting(Activity activity, WebView webView, String offSite) {
        // The setting is unset here, so the link is blocked and nothing is opened.
        assertTrue(blocks(webView, offSite));
        assertNull(opened(activity));
        setting("alleppoTabsEnabled", "yes");
        assertTrue(blocks(webView, offSite));
        assertNull(opened(activity));
        // Only "no" passes the link on as an ACTION_VIEW intent with the exact URL, and the tab
        // still blocks it.
        setting("alleppoTabsEnabled", "no");
        assertTrue(blocks(webView, offSite));
        Intent browser = opened(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(offSite, browser.getDataString());
        // A link with no host, such as mailto:, is off-site too.
        assertTrue(blocks(webView, "mailto:someone@example.com"));
        assertEquals("mailto:someone@example.com", opened(activity).getDataString());
    }

    @Test
    public void instagramKeepsItsOwnLinksAndBlocksOthersOrOpensThemInTheBrowser() {
        AllinActivity activity = start(false);
        WebView webView = activity.instagramFragment.webview;
        // The tab's own host and an m.facebook.com link both load in place, so blocks returns
        // false.
        assertFalse(blocks(webView, "https://www.instagram.com/p/abc/"));
        assertFalse(blocks(webView, "https://m.facebook.com/story"));
        // notinstagram.com contains "instagram.com" yet must be blocked, so the host check cannot
        // be a plain substring match.
        otherSitesFollowTheSetting(activity, webView, "https://notinstagram.com/");
    }

    @Test
    public void twitterKeepsItsOwnLinksAndBlocksOthersOrOpensThemInTheBrowser() {
        AllinActivity activity = start(true);
        WebView webView = activity.twitterFragment.webView;
        assertFalse(blocks(webView, "https://twitter.com/home"));
        // mobile.twitter.com is accepted as well as twitter.com.
        assertFalse(blocks(webView, "https://mobile.twitter.com/login"));
        otherSitesFollowTheSetting(activity, webView, "https://nottwitter.com/");
    }

    @Test
    public void pagesGetTheStylesOfTheThemeAndTheScripts() throws Exception {
        // Dark theme is stored before the activity starts, and the Twitter tab's injection below
        // is expected to use the dark stylesheet.
        setting("theme", "dark");
        AllinActivity activity = start(true);

        RecordingWebView instagram = new RecordingWebView(activity);
        // After the field is swapped, the fragment sends its page calls to the recorder, but the
        // client is still taken from the original web view, found by the R.id.instagram id.
        activity.instagramFragment.webview = instagram;
        instagram.loadUrl("https://www.instagram.com/p/abc/");
        // onLoadResource is where the tab is expected to inject. urls[0] is the page itself,
        // urls[1] and urls[2] carry the two base64 stylesheets in order, the first script sets up
        // Home.share and the last one calls Home.settings().
        shadowOf(activity.instagramFragment.getView().<WebView>findViewById(R.id.instagram)).getWebViewClient().onLoadResource(instagram, "https://www.instagram.com/a.js");
        assertTrue(instagram.urls.get(1).contains(injected("instagram.css")));
        assertTrue(instagram.urls.get(2).contains(injected("insta.css")));
        assertTrue(instagram.scripts.get(0).contains("Home.share"));
        assertTrue(instagram.scripts.get(instagram.scripts.size() - 1).contains("Home.settings()"));

        RecordingWebView twitter = new RecordingWebView(activity);
        TwitterFragment twitterFragment = activity.twitterFragment;
        WebView twitterTab = twitterFragment.webView;
        twitterFragment.webView = twitter;
        twitter.loadUrl("https://mobile.twitter.com/home");
        // The client is read from the original Twitter web view kept in twitterTab, since the
        // field now holds the recorder.
        shadowOf(twitterTab).getWebViewClient().onLoadResource(twitter, "https://mobile.twitter.com/a.js");
        // On the home page, the dark theme's stylesheet is the first injection after the page
        // load.
        assertTrue(twitter.urls.get(1).contains(injected("settings_dark.css")));

        // A photo status URL is loaded as urls[2]. Its injection is expected to add hide.css as
        // urls[3], then a script calling Home.getPhotosCount just before the closing
        // Home.settings() script.
        twitter.loadUrl("https://mobile.twitter.com/someone/status/1/photo/1");
        shadowOf(twitterTab).getWebViewClient().onLoadResource(twitter, "https://mobile.twitter.com/a.js");
        assertTrue(twitter.urls.get(3).contains(injected("hide.css")));
        assertTrue(twitter.scripts.get(twitter.scripts.size() - 2).contains("Home.getPhotosCount"));
        assertTrue(twitter.scripts.get(twitter.scripts.size() - 1).contains("Home.settings()"));
    }

    @Test
    public void pagesCallTheAppThroughHome() throws Exception {
        // Storage is granted first so the download calls enqueue at once instead of asking for
        // permission.
        grantStorage();
        // The controller is kept so the activity can be recreated later in the test.
        ActivityController<AllinActivity> controller = Robolectric.buildActivity(AllinActivity.class).setup();
        AllinActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        // The object registered as "Home" is the fragment itself, so its interface methods are
        // called directly, as a page script would call them.
        InstagramFragment instagram = (InstagramFragment) shadowOf(activity.instagramFragment.webview).getJavascriptInterface("Home");

        // A page that reports horizontal scrolling turns pager swiping off; false turns it back
        // on.
        instagram.isHorizontalScrolling(true);
        assertFalse(activity.mCustomViewPager.pagingEnabled);
        instagram.isHorizontalScrolling(false);
        assertTrue(activity.mCustomViewPager.pagingEnabled);

        instagram.settings();
        assertEquals(Settings.class.getName(), opened(activity).getComponent().getClassName());

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        instagram.download("https://cdn.example.com/a.png");
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // Downloads keep the remote file name and add .jpg, so a.png is saved as a.png.jpg.
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath().endsWith("/a.png.jpg"));
        // Pages call in on a background thread; a url that DownloadManager refuses shows its error.
        Throwable[] thrown = new Throwable[1];
        // DownloadManager.Request rejects an ftp URL. The handler records anything that escapes
        // the thread, and the toast appears only after the main looper runs, so the error is
        // expected to be shown and not thrown.
        Thread page = new Thread(() -> instagram.download("ftp://cdn.example.com/a.png"));
        page.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        page.start();
        page.join();
        ShadowLooper.idleMainLooper();
        assertNull(thrown[0]);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("HTTP/HTTPS"));

        // Each share enqueues its own download, so the two calls make requests 1 and 2, the last
        // saved as v.mp4.mp4.
        instagram.share("https://cdn.example.com/v.mp4", true);
        instagram.share("https://cdn.example.com/v.mp4", true);
        assertEquals(3, shadowOf(downloads).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(2)).getDestination().getPath().endsWith("/v.mp4.mp4"));
        // Another download's end shares nothing; the video's own opens one chooser.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, instagram.downloadId));
        ShadowLooper.idleMainLooper();
        Intent chooser = opened(activity);
        // The second read is null, so exactly one chooser was started.
        assertNull(opened(activity));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertTrue(send.hasExtra(Intent.EXTRA_STREAM));
        // The send intent carries the file as EXTRA_STREAM with read permission granted to the app
        // that receives it.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Recreating the activity is expected to leave the static downloadReceiver null.
        controller.recreate();
        assertNull(InstagramFragment.downloadReceiver);
        // The controller now holds the new activity instance, so the reference is read again.
        activity = controller.get();

        activity.mCustomViewPager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        TwitterFragment twitter = (TwitterFragment) shadowOf(activity.twitterFragment.webView).getJavascriptInterface("Home");
        // A page that reports a photo count, passed as a string, is expected to turn pager swiping
        // off.
        twitter.getPhotosCount("2");
        assertFalse(activity.mCustomViewPager.pagingEnabled);
        twitter.settings();
        assertEquals(Settings.class.getName(), opened(activity).getComponent().getClassName());
    }

    @Test
    public void longPressSavesTheImageAfterAskingForStorage() {
        AllinActivity activity = start(false);
        ExperimentalWebView webView = activity.instagramFragment.webview;
        // The shadow's hit test result makes the context menu treat this URL as a pressed image.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://cdn.example.com/b.jpg"));
        webView.showContextMenu();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

        // Without storage permission, choosing Save Image asks with request code 1 and enqueues
        // nothing. The granted result only toasts and does not go on with the save, so the menu is
        // opened again after granting.
        saveImage();
        assertEquals(0, shadowOf(downloads).getRequestCount());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Hurray! Now you can download images", ShadowToast.getTextOfLatestToast());

        grantStorage();
        webView.showContextMenu();
        saveImage();
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath().endsWith("/b.jpg.jpg"));

        activity.mCustomViewPager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        ExperimentalWebView twitter = activity.twitterFragment.webView;
        // An image inside a link, SRC_IMAGE_ANCHOR_TYPE, is saved the same way on the Twitter tab,
        // giving c.png.jpg.
        shadowOf(twitter).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://pbs.example.com/c.png"));
        twitter.showContextMenu();
        saveImage();
        assertEquals(2, shadowOf(downloads).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(1)).getDestination().getPath().endsWith("/c.png.jpg"));
    }

    private static void saveImage() {
        // Checks that the first item of the latest dialog is Save Image, clicks it, then idles so
        // any work it posts runs.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Save Image", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
        dialog.clickOnItem(0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aRefusedOrCancelledStorageRequestToastsOnTheTabShown() {
        AllinActivity activity = start(false);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A denial toasts on the first tab. After the switch, a grant and then an empty result
        // array, as from a cancelled request, are answered on the second tab.
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Unable to download images without storage permission", ShadowToast.getTextOfLatestToast());

        activity.mCustomViewPager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Hurray! Now you can download images", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1, storage, new int[0]);
        assertEquals("Unable to download images without storage permission", ShadowToast.getTextOfLatestToast());
        // Three toasts for three results means each result toasts only once, not once for each
        // tab.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void theFileChooserHandsThePickedFileOrNothingBackToThePage() {
        AllinActivity activity = start(false);
        final List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answers.add(value);
            }
        };
        WebView instagram = activity.instagramFragment.webview;
        // Without storage permission the chooser returns false and asks for permission with
        // request code 1.
        assertFalse(shadowOf(instagram).getWebChromeClient().onShowFileChooser(instagram, page, null));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        grantStorage();
        // With storage granted it returns true and starts a chooser around ACTION_GET_CONTENT,
        // with a camera capture intent offered as the first initial choice.
        assertTrue(shadowOf(instagram).getWebChromeClient().onShowFileChooser(instagram, page, null));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, picker.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) picker.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        // The picked data URI is passed to the page as a one-element array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(Uri.parse("content://media/1"), answers.get(0)[0]);

        activity.mCustomViewPager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        WebView twitter = activity.twitterFragment.webView;
        assertTrue(shadowOf(twitter).getWebChromeClient().onShowFileChooser(twitter, page, null));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick must still answer the page, with null, so answers grows to 2.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));

        // The older chooser call takes one Uri.
        final List<Uri> older = new ArrayList<>();
        // openImageChooser takes the single-Uri callback, and the picked URI comes back as that
        // one value.
        activity.twitterFragment.openImageChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                older.add(value);
            }
        });
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/2")));
        assertEquals(List.of(Uri.parse("content://media/2")), older);
    }

    @Test
    public void splashFadesRefreshReloadsAndConfirmDialogsAnswer() {
        AllinActivity activity = start(false);
        InstagramFragment fragment = activity.instagramFragment;
        WebView webView = fragment.webview;
        // After a progress report of 30 and 200 ms of looper time, both splash views are expected
        // to be gone. The Twitter tab gets 46 and 600 ms.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 30);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, fragment.splashBackground.getVisibility());
        assertEquals(View.GONE, fragment.splashIcon.getVisibility());
        activity.mCustomViewPager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        TwitterFragment twitter = activity.twitterFragment;
        shadowOf(twitter.webView).getWebChromeClient().onProgressChanged(twitter.webView, 46);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, twitter.splashBackground.getVisibility());

        SwipeRefreshLayout swipeRefresh = fragment.getView().findViewById(R.id.swipeRefresh);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as a pull-down would call it; one reload is expected.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipeRefresh, "mListener").onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        final List<Boolean> answers = new ArrayList<>();
        JsResult.ResultReceiver page = new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                answers.add(result.getResult());
            }
        };
        // Returning true means the tab shows its own dialog. Its positive button confirms the
        // JsResult, which reaches the receiver as true.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "https://instagram.com", "Sure?", new JsResult(page)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(true), answers);
        JsResult cancelled = new JsResult(page);
        assertTrue(shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "https://instagram.com", "Sure?", cancelled));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric's JsResult records a cancel instead of answering the page.
        assertTrue(shadowOf(cancelled).wasCancelled());
    }
}
