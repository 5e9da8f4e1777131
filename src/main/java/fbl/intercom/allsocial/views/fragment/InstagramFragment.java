/*
 * Shows instagram.com in a WebView inside a fragment, adds asset stylesheets to the page, and
 * injects scripts that put download and share icons on posts and an App Settings entry in the
 * page. The page scripts call back into the fragment through the JavaScript interface named Home.
 * download and share start DownloadManager requests, settings opens the Settings screen, and
 * isHorizontalScrolling switches paging in the host activity. InstagramWebViewClient keeps
 * instagram.com and facebook.com hosts in the view and injects again on each resource load.
 * InstagramChromeClient drives the splash, pull-to-refresh and the file chooser, and shares
 * filePathCallback and cameraImagePath with onActivityResult under request code 1.
 */
package fbl.intercom.allsocial.views.fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fbl.intercom.allsocial.AllinActivity;
import fbl.intercom.allsocial.AllinApp;
import fbl.intercom.allsocial.Outline;
import fbl.intercom.allsocial.R;
import fbl.intercom.allsocial.Settings;
import androidx.core.content.ContextCompat;
import fbl.intercom.allsocial.views.Drawer.IconType;
import fbl.intercom.allsocial.views.Drawer.MyDrawable;
import fbl.intercom.allsocial.views.ExperimentalWebView;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public class InstagramFragment extends Fragment {

    /**
     * Assigned in onCreateView. Every client, listener and injection below works on this one view,
     * and onDestroy destroys it.
     */
    public ExperimentalWebView webview;
    /**
     * The splash views cover the WebView until loading first reaches 30 percent.
     * InstagramChromeClient then fades them out and sets them to GONE.
     */
    public View splashBackground;
    public ImageView splashIcon;
    /**
     * Set once the fade has started, so later progress events do not start it again. Nothing in
     * this class resets it to false.
     */
    public boolean splashHidden;
    /**
     * The "theme" preference read in onCreateView. A value of "dark" tints the splash background
     * and adds instagram.css on every resource load.
     */
    public String mTheme;
    /**
     * Id of the video most recently enqueued by share(), or -1 before any share.
     * DownloadCompleteReceiver ignores a completion that carries any other id.
     */
    public long downloadId = -1;
    /**
     * Becomes true once the start page is asked for, so later resumes do not load it again.
     */
    public boolean hasLoaded = false;
    /**
     * The WebView file-chooser callback still waiting for an answer, set in onShowFileChooser and
     * answered and cleared in onActivityResult. Each callback gets one answer, and a null answer
     * means nothing was picked.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * A "file:" URI string for the file the camera was told to write to. onActivityResult uses it
     * when a successful result carries no data.
     */
    public String cameraImagePath;
    /**
     * Static, so every instance of this fragment shares one receiver slot. share() replaces the
     * receiver and onDestroy unregisters it.
     */
    public static BroadcastReceiver downloadReceiver;

    /**
     * Function to scroll page to top with animation
     */

    public void animateScrollToTop() {
        try {
            // Animates the WebView's scrollY property from the current offset down to 0, and the
            // listener picks the duration from the starting offset. The catch covers a call made
            // before onCreateView, while webview is still null.
            ObjectAnimator scrollAnimator = ObjectAnimator.ofInt(webview, "scrollY", webview.getScrollY(), 0);
            scrollAnimator.addUpdateListener(new ScrollAnimationListener(this, webview.getScrollY(), scrollAnimator));
            scrollAnimator.start();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Check if user has given this app permission to access phone storage. Used for saving files
     */
    public final boolean hasStoragePermission() {
        // Checks only WRITE_EXTERNAL_STORAGE. downloadImage, share and onShowFileChooser each ask
        // for it with request code 1 when this returns false. getActivity() must be non-null, so
        // the fragment has to be attached.
        return (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to container, because the fragment system adds the returned
        // view itself.
        View view = inflater.inflate(R.layout.insta_fragment, container, false);

        webview = view.findViewById(R.id.instagram);

        // Set the background color for splash screen
        splashBackground = view.findViewById(R.id.instaSplashBG);

        // Set the colour of the brand on the splash icon
        splashIcon = view.findViewById(R.id.instaSplashIcon);
        MyDrawable myDrawable = new MyDrawable(getActivity(), IconType.IconName.zmdi_instagram);
        myDrawable.setColor(R.color.instagram);
        splashIcon.setImageDrawable(myDrawable);
        splashIcon.setVisibility(View.VISIBLE);

        splashBackground.setVisibility(View.VISIBLE);

        // Get current theme
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // Defaults to an empty string, so the later mTheme.equals calls never see null.
        mTheme = prefs.getString("theme", "");

        // Set background to brand colour if dark mode is activated
        if(mTheme.equals("dark"))
            splashBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.instagram));

        // Allow opening new window without blocking
        webview.getSettings().setSupportMultipleWindows(true);
        // Allow your app to handle onCreateWindow message
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Allow JS to work
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Exposes this fragment to page scripts as window.Home, and only methods annotated
        // @JavascriptInterface can be reached. The injected scripts call Home.download,
        // Home.share, Home.settings and Home.isHorizontalScrolling, so renaming the interface or
        // those methods breaks the injected icons and entries.
        webview.addJavascriptInterface(this, "Home");
        // Allow users to play video automatically
        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Use a fixed mobile Chrome user agent
        String newUA = "Mozilla/5.0 (Linux; Android 8.0.0; SM-G960F Build/R16NW) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.84 Mobile Safari/537.36";
        // Replaces the WebView's default user agent for every request this view makes.
        webview.getSettings().setUserAgentString(newUA);
        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are switched on for this one WebView; the call takes the view as its
        // argument rather than changing every WebView.
        cookieManager.setAcceptThirdPartyCookies(webview, true);

        // After this, a long press on the WebView opens a context menu built in
        // onCreateContextMenu.
        registerForContextMenu(webview);

        // Go back in webview instead of exiting app
        webview.setOnKeyListener(new BackKeyListener());

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new RefreshListener());
        // The chrome client gets the refresh layout so it can stop the spinner at 100 percent
        // progress and turn pull-to-refresh off on direct-message pages.
        webview.setWebChromeClient(new InstagramChromeClient(swipeRefreshLayout));
        // Every navigation decision and all CSS and script injection go through this client.
        webview.setWebViewClient(new InstagramWebViewClient());

        return view;
    }

    public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        public void onRefresh() {
            // Stopping first drops any load still in flight before reloading. The spinner started
            // by the swipe is cleared by onProgressChanged when progress reaches 100.
            webview.stopLoading();
            webview.reload();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 1 matches the startActivityForResult call in onShowFileChooser. When no
        // callback is pending, the result is ignored here.
        if (requestCode == 1 && null != filePathCallback) {
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // The camera intent was given EXTRA_OUTPUT, so a successful photo usually comes
                // back with no data and the image is at cameraImagePath. A gallery pick returns
                // its content URI as the data.
                if (intent == null || intent.getData() == null) {
                    // If there is not data, then we may have taken a photo
                    if (cameraImagePath != null) {
                        results = new Uri[]{Uri.parse(cameraImagePath)};
                        filePathCallback.onReceiveValue(results);
                        filePathCallback = null;
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                        filePathCallback.onReceiveValue(results);
                        filePathCallback = null;
                    }
                }
            }

            // The callback is already cleared when a result was delivered
            if (filePathCallback != null) {
                // Reached on cancel, or when a success supplied neither a data string nor a camera
                // path. Answering null ends the page's pick so that a later pick can start.
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }

            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Activity context = getActivity();

        // Make sure it's our storage permission request
        if (requestCode == 1) {
            // Request code 1 is shared by every storage request in this class. The toast only
            // reports the outcome: the download, share or upload that asked for permission is not
            // run again, so the user has to try once more.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(context, "Hurray! Now you can download images",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Unable to download images without storage permission",
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Decide whether a url stays in the webview
     *
     * @param url url about to be loaded
     * @return true if the webview must not load the url
     */
    public final boolean handleExternalUrl(Uri url) {

        Log.i("ContentValues", "Uri =" + url);
        // getHost() returns null for URLs that have no authority part, and those fall into the
        // else branch as external.
        String uri_host = url.getHost();

        /**
         * If url is related to facebook or instagram then open in webview
         * Else open in external browser
         */
        if (uri_host != null && (isDomainOrSubdomain(uri_host, "instagram.com") || isDomainOrSubdomain(uri_host, "facebook.com"))) {
            return false;
        } else {
            // This is where un needed urls are opened in browser
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Examples: "no" opens the url with ACTION_VIEW, while "yes" or an unset value opens
            // nothing. In all three cases true is returned, so the WebView itself never loads a
            // host outside the two domains.
            String tabsEnabled = pref.getString("alleppoTabsEnabled", "");

            /**
             * Open the url with an external app unless tabs are enabled or the setting is unset
             */
            if (!tabsEnabled.equals("yes") && !tabsEnabled.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                startActivity(intent);
            }
            return true;
        }
    }

    private static boolean isDomainOrSubdomain(String host, String domain) {
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals(domain) || h.endsWith("." + domain);
    }

    /**
     * Saves an image url to the public Pictures folder through DownloadManager when storage
     * permission is held. Otherwise it only asks for the permission with code 1, and this call
     * saves nothing.
     */
    public final void downloadImage(String imageUrl) {
        if (hasStoragePermission()) {
            try {
                // Initiate the download process
                DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(imageUrl));
                // The name is guessed from the url alone, with no Content-Disposition or MIME
                // type, and ".jpg" is appended to it when the destination is set.
                String filename = URLUtil.guessFileName(imageUrl, null, null);

                // This will show download progress in notification drawer
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Set the directory to immediate show image in gallery
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, filename + ".jpg");
                // Also lists the saved file in the system Downloads screen.
                request.setVisibleInDownloadsUi(true);

                // Enqueue the request to save the image
                downloadManager.enqueue(request);
            } catch (Exception e) {
                // Show the error
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Request app permission to save file
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Asked through the activity with code 1, the code that onRequestPermissionsResult
            // checks.
            ActivityCompat.requestPermissions(getActivity(), permissions, 1);
        }

    }

    /**
     * Function to inject our custom CSS inside given Webview
     *
     * @param cssDoc Name of css document form assets folder
     */
    public final void injectCss(String cssDoc) {
        try {
            InputStream inputStream = getActivity().getAssets().open(cssDoc);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            // Base64 keeps quotes, backslashes and newlines in the CSS from ending the JavaScript
            // string literal early. window.atob turns it back into the original text inside the
            // page.
            String encodedByte = Base64.encodeToString(buffer, Base64.NO_WRAP);
            String url = "javascript:(function() {"
                    + "var parent = document.getElementsByTagName('head').item(0);"
                    + "var style = document.createElement('style');"
                    + "style.type = 'text/css';"
                    // Tell the browser to BASE64-decode the string into the style
                    + "style.innerHTML = window.atob('"
                    + encodedByte
                    + "');" + "parent.appendChild(style)" + "})()";
            // A javascript: url runs the function in the current document instead of navigating
            // away. Each call appends a new style element to head.
            webview.loadUrl(url);

        } catch (Exception e) {
            // A missing asset or a detached fragment ends up here: a stack trace is printed and no
            // style is added.
            e.printStackTrace();
        }
    }

    /**
     * Called by the injected download icons with the src of an image or video that is on screen.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void download(final String url) {
        // Pages call in on a background thread, and downloadImage may show a toast.
        getActivity().runOnUiThread(() -> downloadImage(url));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (webview != null) {
            // Stops any load and frees the WebView's native resources. The view must not be used
            // after this.
            webview.stopLoading();
            webview.destroy();
        }
        if(downloadReceiver != null) {
            getActivity().unregisterReceiver(downloadReceiver);
            // Dropped, so that a later destroy does not unregister it a second time.
            downloadReceiver = null;
        }
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void isHorizontalScrolling(boolean value) {
        // Allow for horizontal scrolling in the stories section.
        // A touch on the stories strip sends true, which turns paging off so a sideways swipe
        // scrolls the stories instead of changing tabs. Lifting the finger sends false and turns
        // paging back on. The host activity must be an AllinActivity or this cast fails.
        ((AllinActivity) getActivity()).mCustomViewPager.setPagingEnabled(!value);
    }

    /**
     * Built each time the menu opens and holds the hit-test result taken at that moment. The url
     * is therefore read at click time from that snapshot, not from a new hit test.
     */
    public class SaveImageClickListener implements MenuItem.OnMenuItemClickListener {
        public final HitTestResult hitTestResult;

        public SaveImageClickListener(HitTestResult hitTestResult) {
            this.hitTestResult = hitTestResult;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Get the image url from hit test result
            String url = hitTestResult.getExtra();
            // For IMAGE_TYPE and SRC_IMAGE_ANCHOR_TYPE the extra holds the image url. A null or
            // unrecognised value makes the item do nothing.
            if (!URLUtil.isValidUrl(url)) {
                // Ignore invalid urls
                return false;
            }

            // Initiate the save process
            downloadImage(url);
            // Returning false does not consume the click, so the menu's other click handling still
            // runs.
            return false;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The activity builds its menu first, so its items come before Save Image.
        getActivity().onCreateContextMenu(menu, v, menuInfo);

        // Context menu on long press over an image
        final WebView.HitTestResult hitTestResult = webview.getHitTestResult();
        // Only image hits get the extra item. Long presses on links, text or empty space keep the
        // activity's menu as it is.
        if (hitTestResult.getType() == HitTestResult.IMAGE_TYPE ||
                hitTestResult.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

            // Add the option to menu along with click listener
            menu.add(Menu.NONE, 1, Menu.NONE, "Save Image").setOnMenuItemClickListener(new SaveImageClickListener(hitTestResult));
        }
    }

    @Override
    public void onPause() {
        // Pauses webview on fragment pause
        if (webview != null) {
            webview.onPause();
            // pauseTimers applies to every WebView in the process. It stops layout, parsing and
            // JavaScript timers, including the injected one-second interval, until resumeTimers
            // runs in onResume.
            webview.pauseTimers();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Load the start page only once
        if (!hasLoaded) {
            // The application object must be an AllinApp for this cast. When the device is
            // offline, hasLoaded stays false and the next resume tries again.
            if (((AllinApp) getActivity().getApplicationContext()).hasInternet()) {
                // Only this first url is chosen here. Redirects and handleExternalUrl decide where
                // the view goes after that.
                webview.loadUrl("https://instagram.com");
                hasLoaded = true;
            } else {
                Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
            }
        }
        // Resumes webview on fragment resume
        if (webview != null) {
            webview.onResume();
            webview.resumeTimers();
        }
    }

    public static class DownloadAsync extends AsyncTask<String, Void, File> {
        @Override
        protected File doInBackground(String... url) {
            return null;
        }


    }

    /**
     * Called when the injected App Settings entry is clicked, and opens the Settings activity from
     * the host activity.
     */
    @JavascriptInterface
    public void settings() {
        startActivity(new Intent(getActivity(), Settings.class));
    }

    /**
     * Called by the injected share icons with the media src and whether it came from a video
     * element. Without storage permission it only asks for it. With permission, a video is
     * downloaded into DCIM and then shared by DownloadCompleteReceiver.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void share(String src, boolean isVideo) {
        if (!hasStoragePermission()) {
            // Request app permission to save file
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(getActivity(), permissions, 1);
        } else {
            if (isVideo) {
                try {
                    // Initiate the download process
                    DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(src));
                    // As in downloadImage, the name comes from the url alone, and ".mp4" is
                    // appended when the destination is set.
                    String filename = URLUtil.guessFileName(src, null, null);

                    // Download without a notification
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    // Save the video into the camera folder
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM, filename + ".mp4");

                    // Enqueue the request to save the video
                    downloadId = downloadManager.enqueue(request);

                    // Share the video once the download completes
                    // Only the latest share's receiver and id are kept: an earlier share's
                    // receiver is unregistered before the new one goes in.
                    if (downloadReceiver != null) {
                        // Unregistering the earlier receiver first keeps only one registered. The
                        // new receiver reads the shared downloadId field, which now holds this
                        // call's id.
                        getActivity().unregisterReceiver(downloadReceiver);
                    }
                    downloadReceiver = new DownloadCompleteReceiver(downloadManager);
                    // Registered on the activity. It fires for every finished DownloadManager
                    // download, including the ones from downloadImage, which is why onReceive
                    // compares ids.
                    getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));


                } catch (Exception e) {
                    // Show the error, on the UI thread, since pages call in on a background thread
                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }
        }
    }

    /**
     * Shares the finished video through a chooser. It stays registered after it fires, until the
     * next share() replaces it or onDestroy removes it.
     */
    public class DownloadCompleteReceiver extends BroadcastReceiver {
        public final DownloadManager downloadManager;

        public DownloadCompleteReceiver(DownloadManager downloadManager) {
            this.downloadManager = downloadManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_DOWNLOAD_COMPLETE arrives for any finished download: only the one with
            // downloadId, from the most recent share() call, is shared.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                return;
            }
            // getUriForDownloadedFile returns null when that download did not succeed.
            Uri uriForFile = downloadManager.getUriForDownloadedFile(downloadId);

            // getUriForDownloadedFile gives a content URI, and FLAG_GRANT_READ_URI_PERMISSION lets
            // the app picked in the chooser read it. The send intent is typed video/mp4 to match
            // the saved file.
            getActivity().startActivity(Intent.createChooser(new Intent().setAction(Intent.ACTION_SEND)
                    .setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uriForFile)
                    .addFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES | Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share"));

        }
    }

    /**
     * Picks the scroll-to-top duration from the offset the animation started at.
     */
    public class ScrollAnimationListener implements ValueAnimator.AnimatorUpdateListener {
        public final int startScrollY;
        public final ObjectAnimator scrollAnimator;

        public ScrollAnimationListener(InstagramFragment fragment, int startScrollY, ObjectAnimator scrollAnimator) {
            this.startScrollY = startScrollY;
            this.scrollAnimator = scrollAnimator;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // Example: starting at scrollY 25000 sets the duration to 0, so the view jumps
            // straight to the top. Starting at 1500 sets 500 ms. The value is set inside the
            // update callback, which runs on every animation frame.
            if (startScrollY > 20000) {
                // No animation
                scrollAnimator.setDuration(0);
            } else {
                scrollAnimator.setDuration(500);
            }
        }
    }

    /**
     * Acts only on ACTION_DOWN of the back key. Every other key, and the matching ACTION_UP,
     * returns false and goes to default handling.
     */
    public class BackKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                WebView webView = (WebView) v;

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (webView.canGoBack()) {
                            if (webView.getUrl() != null && webView.getUrl().equals("https://www.instagram.com/")) {
                                // Exit app if can't go further back
                                return false;
                            } else {
                                // Consuming the event stops the activity from handling this same
                                // back press.
                                webView.goBack();
                                return true;
                            }
                        }
                        // Leaving the switch with no history returns false, so the activity
                        // handles back.
                        break;
                }
            }

            return false;
        }
    }

    /**
     * Sends navigation through handleExternalUrl and, on each resource load, injects the
     * stylesheets and page scripts again.
     */
    public class InstagramWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels the WebView's own load of the url, and false lets the load go
            // ahead.
            return handleExternalUrl(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // WebView calls the String overload on API levels below 24, and both overloads end in
            // the same check.
            return handleExternalUrl(Uri.parse(url));
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);

            if (view != null) {
                // Runs for every resource the page fetches, images included, so each injected step
                // must cope with being repeated. The dark sheet goes in first, and insta.css
                // follows for both themes.
                if (mTheme.equals("dark")) {
                    injectCss("instagram.css");

                }
                injectCss("insta.css");

                // The post script runs only when the current url contains /p/. It first looks for
                // an existing span.shareClass, so repeated loads do not add a second pair of
                // icons.
                if (webview != null)
                    if (webview.getUrl() != null)
                        if (webview.getUrl().contains("https://www.instagram.com/p/")) {
                            // Builds a span holding a download icon and then a share icon, and
                            // inserts it before span.wmtNn inside section.ltpMr.Slqrh; if that
                            // reference child is missing, insertBefore appends at the end. On
                            // click, it collects img.FFVAD elements, or video.tWeCl when no such
                            // image exists. An IntersectionObserver reports each element once and
                            // then stops watching it. Download needs half the element on screen
                            // (threshold .5), while share fires when any part is visible.
                            String webViewJS = "  var done = document.querySelector(\"span.shareClass\")\n" +
                                    "  if (!done) {\n" +
                                    "\n" +
                                    "    var div = document.createElement(\"span\");\n" +
                                    "    div.setAttribute('class', 'shareClass');\n" +
                                    "\n" +
                                    "\n" +
                                    "    var svg = document.createElementNS('http://www.w3.org/2000/svg', 'svg');\n" +
                                    "    var path1 = document.createElementNS('http://www.w3.org/2000/svg', 'path');\n" +
                                    "    var path2 = document.createElementNS('http://www.w3.org/2000/svg', 'path');\n" +
                                    "\n" +
                                    "    svg.setAttribute(`aria-hidden`, true);\n" +
                                    "    svg.setAttribute('viewBox', '0 0 512 512');\n" +
                                    "    svg.setAttribute('width', '30px');\n" +
                                    "    svg.setAttribute('height', '30px');\n" +
                                    "    svg.setAttribute('id', 'share');\n" +
                                    "\n" +
                                    "    path1.setAttribute('d', 'M0 0h24v24H0z');\n" +
                                    "    path1.setAttribute('fill', 'none');\n" +
                                    "\n" +
                                    "    path2.setAttribute('d', `M352,256c-27.902,0-51.993,15.57-64.807,38.307l-139.844-53.785c1.214-5.333,1.984-10.827,1.984-16.522c0-7.388-1.41-14.385-3.418-21.13l143.579-66.275c13.333,20.458,36.32,34.072,62.505,34.072c41.167,0,74.667-33.5,74.667-74.667c0-41.167-33.5-74.667-74.667-74.667S277.333,54.833,277.333,96c0,7.388,1.41,14.385,3.418,21.13l-143.579,66.275c-13.333-20.458-36.32-34.072-62.505-34.072C33.5,149.333,0,182.833,0,224c0,41.167,33.5,74.667,74.667,74.667c27.902,0,51.994-15.57,64.807-38.307l139.844,53.785c-1.214,5.333-1.984,10.827-1.984,16.522c0,41.167,33.5,74.667,74.667,74.667s74.667-33.5,74.667-74.667C426.667,289.5,393.167,256,352,256z M352,42.667c29.406,0,53.333,23.927,53.333,53.333S381.406,149.333,352,149.333S298.667,125.406,298.667,96S322.594,42.667,352,42.667z M74.667,277.333c-29.406,0-53.333-23.927-53.333-53.333s23.927-53.333,53.333-53.333S128,194.594,128,224S104.073,277.333,74.667,277.333zM352,384c-29.406,0-53.333-23.927-53.333-53.333s23.927-53.333,53.333-53.333s53.333,23.927,53.333,53.333S381.406,384,352,384z`);\n" +
                                    "    path2.setAttribute('fill', '#000000');\n" +
                                    "\n" +
                                    "    svg.appendChild(path1);\n" +
                                    "    svg.appendChild(path2);\n" +
                                    "\n" +
                                    "\n" +
                                    "\n" +
                                    "    var svg3 = document.createElementNS('http://www.w3.org/2000/svg', 'svg');\n" +
                                    "    var path4 = document.createElementNS('http://www.w3.org/2000/svg', 'path');\n" +
                                    "    var path5 = document.createElementNS('http://www.w3.org/2000/svg', 'path');\n" +
                                    "\n" +
                                    "    svg3.setAttribute(`aria-hidden`, true);\n" +
                                    "    svg3.setAttribute('viewBox', '0 0 512 512');\n" +
                                    "    svg3.setAttribute('id', 'download');\n" +
                                    "\n" +
                                    "\n" +
                                    "    svg3.setAttribute('width', '30px');\n" +
                                    "    svg3.setAttribute('height', '30px');\n" +
                                    "\n" +
                                    "    path4.setAttribute('d', 'm0 447.793h482.239v34.446h-482.239z');\n" +
                                    "    path4.setAttribute('fill', 'none');\n" +
                                    "\n" +
                                    "    path5.setAttribute('d', `m396.091 223.863-24.287-24.354-113.462 113.462v-312.971h-34.446v312.971l-113.495-113.496-24.22 24.354 154.938 155.073z`);\n" +
                                    "    path5.setAttribute('fill', '#000000');\n" +
                                    "\n" +
                                    "    svg3.appendChild(path4);\n" +
                                    "    svg3.appendChild(path5);\n" +
                                    "\n" +
                                    "    div.appendChild(svg3);\n" +
                                    "    div.appendChild(svg);\n" +
                                    "\n" +
                                    "    var element = document.querySelector(\"section.ltpMr.Slqrh\");\n" +
                                    "    var refChild = document.querySelector(\"span.wmtNn\");\n" +
                                    "\n" +
                                    "\n" +
                                    "    svg.addEventListener('click', function(event) {\n" +
                                    "      var link;\n" +
                                    "      var isVideo = false;\n" +
                                    "      if (document.querySelector(\"img.FFVAD\") != null)\n" +
                                    "        link = document.querySelectorAll(\"img.FFVAD\");\n" +
                                    "      else {\n" +
                                    "        link = document.querySelectorAll(\"video.tWeCl\");\n" +
                                    "        isVideo = true;\n" +
                                    "      }\n" +
                                    "\n" +
                                    "      link.forEach((i) => {\n" +
                                    "        if (i) {\n" +
                                    "          var intersectionObserverOptions = {\n" +
                                    "            root: null,\n" +
                                    "            rootMargin: '0px'\n" +
                                    "          }\n" +
                                    "          var share = new IntersectionObserver(shareMedia, intersectionObserverOptions);\n" +
                                    "\n" +
                                    "          function shareMedia(entries, opts) {\n" +
                                    "            entries.forEach(entry => {\n" +
                                    "              if (entry.isIntersecting){\n" +
                                    "                     Home.share(entry.target.getAttribute(\"src\"), isVideo);\n" +
                                    "              }\n" +
                                    "            share.unobserve(entry.target)\n" +
                                    "\n" +
                                    "            })\n" +
                                    "          }\n" +
                                    "          share.observe(i);\n" +
                                    "        }\n" +
                                    "      })\n" +
                                    "    });\n" +
                                    "\n" +
                                    "\n" +
                                    "    svg3.addEventListener('click', function(event) {\n" +
                                    "      var link;\n" +
                                    "      if (document.querySelector(\"img.FFVAD\") != null)\n" +
                                    "        link = document.querySelectorAll(\"img.FFVAD\");\n" +
                                    "      else\n" +
                                    "        link = document.querySelectorAll(\"video.tWeCl\");\n" +
                                    "\n" +
                                    "      link.forEach((i) => {\n" +
                                    "        if (i) {\n" +
                                    "          var intersectionObserverOptions = {\n" +
                                    "            root: null,\n" +
                                    "            threshold: .5\n" +
                                    "          }\n" +
                                    "          var download = new IntersectionObserver(downloadMedia, intersectionObserverOptions);\n" +
                                    "\n" +
                                    "          function downloadMedia(entries, opts) {\n" +
                                    "            entries.forEach(entry => {\n" +
                                    "            if (entry.isIntersecting) {\n" +
                                    "                 Home.download(entry.target.getAttribute(\"src\"))\n" +
                                    "              }\n" +
                                    "              download.unobserve(entry.target)\n" +
                                    "\n" +
                                    "            })\n" +
                                    "          }\n" +
                                    "          download.observe(i);\n" +
                                    "        }\n" +
                                    "      })\n" +
                                    "    });\n" +
                                    "\n" +
                                    "    element.insertBefore(div, refChild);\n" +
                                    "  }";

                            // evaluateJavascript runs the script in the current document, and the
                            // null callback discards its result.
                            view.evaluateJavascript(webViewJS, null);
                        }
                // The interval body must stay idempotent, because onLoadResource runs this script
                // again on each resource and each run starts another one-second interval. Elements
                // of class _9AhH0 are marked and removed. A post gets icons only when it has no
                // span.shareClass yet.
                String webViewJS = "setInterval(function() {\n" +
                        "    var layer = document.getElementsByClassName(\"_9AhH0\");\n" +
                        "for (var i = 0; i < layer.length; i++) {\n" +
                        "    var done = layer[i].getAttribute(\"jdone\");\n" +
                        "    if (!done) {\n" +
                        "        layer[i].setAttribute(\"jdone\", true);\n" +
                        "        layer[i].parentNode.removeChild(layer[i]);\n" +
                        "    }\n" +
                        "}\n" +
                        "var posts = document.getElementsByClassName(\"_8Rm4L M9sTE h0YNM  SgTZ1\");\n" +
                        "\n" +
                        "for (var i = 0; i < posts.length; i++) {\n" +
                        "\n" +
                        "    var done = posts[i].querySelector(\"span.shareClass\")\n" +
                        "    if (!done) {\n" +
                        "\n" +
                        "        var div = document.createElement(\"span\");\n" +
                        "        div.setAttribute('class', 'shareClass');\n" +
                        "\n" +
                        "\n" +
                        "        var svg = document.createElementNS('http://www.w3.org/2000/svg', 'svg');\n" +
                        "        var path1 = document.createElementNS('http://www.w3.org/2000/svg', 'path');\n" +
                        "        var path2 = document.createElementNS('http://www.w3.org/2000/svg', 'path');\n" +
                        "\n" +
                        "        svg.setAttribute(`aria-hidden`, true);\n" +
                        "        svg.setAttribute('viewBox', '0 0 512 512');\n" +
                        "        svg.setAttribute('width', '30px');\n" +
                        "        svg.setAttribute('height', '30px');\n" +
                        "        svg.setAttribute('id', 'share');\n" +
                        "\n" +
                        "        path1.setAttribute('d', 'M0 0h24v24H0z');\n" +
                        "        path1.setAttribute('fill', 'none');\n" +
                        "\n" +
                        "        path2.setAttribute('d', `M352,256c-27.902,0-51.993,15.57-64.807,38.307l-139.844-53.785c1.214-5.333,1.984-10.827,1.984-16.522c0-7.388-1.41-14.385-3.418-21.13l143.579-66.275c13.333,20.458,36.32,34.072,62.505,34.072c41.167,0,74.667-33.5,74.667-74.667c0-41.167-33.5-74.667-74.667-74.667S277.333,54.833,277.333,96c0,7.388,1.41,14.385,3.418,21.13l-143.579,66.275c-13.333-20.458-36.32-34.072-62.505-34.072C33.5,149.333,0,182.833,0,224c0,41.167,33.5,74.667,74.667,74.667c27.902,0,51.994-15.57,64.807-38.307l139.844,53.785c-1.214,5.333-1.984,10.827-1.984,16.522c0,41.167,33.5,74.667,74.667,74.667s74.667-33.5,74.667-74.667C426.667,289.5,393.167,256,352,256z M352,42.667c29.406,0,53.333,23.927,53.333,53.333S381.406,149.333,352,149.333S298.667,125.406,298.667,96S322.594,42.667,352,42.667z M74.667,277.333c-29.406,0-53.333-23.927-53.333-53.333s23.927-53.333,53.333-53.333S128,194.594,128,224S104.073,277.333,74.667,277.333zM352,384c-29.406,0-53.333-23.927-53.333-53.333s23.927-53.333,53.333-53.333s53.333,23.927,53.333,53.333S381.406,384,352,384z`);\n" +
                        "        path2.setAttribute('fill', '#000000');\n" +
                        "\n" +
                        "        svg.appendChild(path1);\n" +
                        "        svg.appendChild(path2);\n" +
                        "\n" +
                        "\n" +
                        "\n" +
                        "        var svg3 = document.createElementNS('http://www.w3.org/2000/svg', 'svg');\n" +
                        "        var path4 = document.createElementNS('http://www.w3.org/2000/svg', 'path');\n" +
                        "        var path5 = document.createElementNS('http://www.w3.org/2000/svg', 'path');\n" +
                        "\n" +
                        "        svg3.setAttribute(`aria-hidden`, true);\n" +
                        "        svg3.setAttribute('viewBox', '0 0 512 512');\n" +
                        "        svg3.setAttribute('id', 'download');\n" +
                        "\n" +
                        "\n" +
                        "        svg3.setAttribute('width', '30px');\n" +
                        "        svg3.setAttribute('height', '30px');\n" +
                        "\n" +
                        "        path4.setAttribute('d', 'm0 447.793h482.239v34.446h-482.239z');\n" +
                        "        path4.setAttribute('fill', 'none');\n" +
                        "\n" +
                        "        path5.setAttribute('d', `m396.091 223.863-24.287-24.354-113.462 113.462v-312.971h-34.446v312.971l-113.495-113.496-24.22 24.354 154.938 155.073z`);\n" +
                        "        path5.setAttribute('fill', '#000000');\n" +
                        "\n" +
                        "        svg3.appendChild(path4);\n" +
                        "        svg3.appendChild(path5);\n" +
                        "\n" +
                        "        div.appendChild(svg3);\n" +
                        "        div.appendChild(svg);\n" +
                        "\n" +
                        "        var element = posts[i].querySelector(\"section.ltpMr.Slqrh\");\n" +
                        "        var refChild = posts[i].querySelector(\"span.wmtNn\");\n" +
                        "\n" +
                        "\n" +
                        "        svg.addEventListener('click', function(event) {\n" +
                        "            var link;\n" +
                        "            var isVideo = false;\n" +
                        "            if (event.currentTarget.parentNode.parentNode.parentNode.parentNode.querySelector(\"img.FFVAD\") != null)\n" +
                        "                link = event.currentTarget.parentNode.parentNode.parentNode.parentNode.querySelectorAll(\"img.FFVAD\");\n" +
                        "            else{\n" +
                        "                link = event.currentTarget.parentNode.parentNode.parentNode.parentNode.querySelectorAll(\"video.tWeCl\");\n" +
                        "                isVideo = true; }\n" +
                        "\n" +
                        "            link.forEach((i) => {\n" +
                        "                if (i) {\n" +
                        "                    var intersectionObserverOptions = {\n" +
                        "                        root: null,\n" +
                        "                        threshold: .5\n" +
                        "                    }\n" +
                        "                    var share = new IntersectionObserver(shareMedia, intersectionObserverOptions);\n" +
                        "\n" +
                        "                    function shareMedia(entries, opts) {\n" +
                        "                        entries.forEach(entry => {\n" +
                        "                            var visible = entry.intersectionRatio >= opts.thresholds[0]\n" +
                        "                            if (visible) {\n" +
                        "                                Home.share(entry.target.getAttribute(\"src\"), isVideo);\n" +
                        "                            }\n" +
                        "                            share.unobserve(entry.target)\n" +
                        "\n" +
                        "                        })\n" +
                        "                    }\n" +
                        "                    share.observe(i);\n" +
                        "                }\n" +
                        "            })\n" +
                        "        });\n" +
                        "\n" +
                        "\n" +
                        "        svg3.addEventListener('click', function(event) {\n" +
                        "            var link;\n" +
                        "            if (event.currentTarget.parentNode.parentNode.parentNode.parentNode.querySelector(\"img.FFVAD\") != null)\n" +
                        "                link = event.currentTarget.parentNode.parentNode.parentNode.parentNode.querySelectorAll(\"img.FFVAD\");\n" +
                        "            else\n" +
                        "                link = event.currentTarget.parentNode.parentNode.parentNode.parentNode.querySelectorAll(\"video.tWeCl\");\n" +
                        "\n" +
                        "            link.forEach((i) => {\n" +
                        "                if (i) {\n" +
                        "                    var intersectionObserverOptions = {\n" +
                        "                        root: null,\n" +
                        "                        threshold: .5\n" +
                        "                    }\n" +
                        "                    var download = new IntersectionObserver(downloadMedia, intersectionObserverOptions);\n" +
                        "\n" +
                        "                    function downloadMedia(entries, opts) {\n" +
                        "                        entries.forEach(entry => {\n" +
                        "                            var visible = entry.intersectionRatio >= opts.thresholds[0]\n" +
                        "                            if (visible) {\n" +
                        "                                Home.download(entry.target.getAttribute(\"src\"))\n" +
                        "                            }\n" +
                        "                            download.unobserve(entry.target)\n" +
                        "\n" +
                        "                        })\n" +
                        "                    }\n" +
                        "                    download.observe(i);\n" +
                        "                }\n" +
                        "            })\n" +
                        "        });\n" +
                        "\n" +
                        "            element.insertBefore(div, refChild);\n" +
                        "        }\n" +
                        "    }\n" +
                        "}, 1000);";

                // The feed click handlers climb four parentNode levels from the clicked icon to
                // reach the post. They send only the elements at least half visible at click time.
                // Example: in a three-image post showing its second image, only that image's src
                // goes to Home.
                view.evaluateJavascript(webViewJS, null);


                // Marks the first element of class ku8Bn with a unimania attribute so its touch
                // listeners are attached only once. touchstart sends true and touchend sends false
                // to isHorizontalScrolling. stopPropagation keeps ancestor listeners from seeing
                // those touches.
                webViewJS = "var storiesHor = document.getElementsByClassName(\"ku8Bn\")[0];\n" +
                        "var compDone = storiesHor.getAttribute(\"unimania\");\n" +
                        "if (!compDone) {\n" +
                        "    storiesHor.setAttribute(\"unimania\", \"done\");\n" +
                        "    storiesHor.addEventListener('touchstart', function(e) {\n" +
                        "        e.stopPropagation();\n" +
                        "        Home.isHorizontalScrolling(true);\n" +
                        "    }, false);\n" +
                        "    storiesHor.addEventListener('touchend', function(e) {\n" +
                        "        e.stopPropagation();\n" +
                        "        Home.isHorizontalScrolling(false);\n" +
                        "    }, false);\n" +
                        "\n" +
                        "}";

                view.evaluateJavascript(webViewJS, null);

                // Adds an App Settings entry with id settingsclass, made of an icon and a text
                // paragraph, right after the first .zGtbP element, once per page, and a click on
                // it calls Home.settings. createSettings is called at once and its result is
                // assigned to document.onload, so the entry is built during this evaluation.
                webViewJS = "document.onload = createSettings();\n" +
                        "\n" +
                        "function createSettings(){\n" +
                        "var settingsEntry = document.getElementById(\"settingsclass\");\n" +
                        "if(!settingsEntry) \n" +
                        " {\n" +
                        "\n" +
                        "var div = document.createElement(\"span\"); \n" +
                        "div.setAttribute(\"id\", \"settingsclass\");\n" +
                        "var para = document.createElement(\"p\");\n" +
                        "var node = document.createTextNode(\"App Settings\");\n" +
                        "para.appendChild(node);\n" +
                        "\n" +
                        "var oImg = document.createElementNS(\"http://www.w3.org/2000/svg\", \"svg\");\n" +
                        "var path1 = document.createElementNS(\"http://www.w3.org/2000/svg\", 'path');\n" +
                        "var path2 = document.createElementNS(\"http://www.w3.org/2000/svg\", 'path');\n" +
                        "\n" +
                        "\n" +
                        "oImg.setAttribute('height', '32pt');\n" +
                        "oImg.setAttribute('width', '25pt');\n" +
                        "oImg.setAttribute('viewBox', '0 0 512 512');\n" +
                        "oImg.setAttribute(\"id\", \"socialone\");\n" +
                        "oImg.setAttribute('alt', 'Settings');\n" +
                        "\n" +
                        "path1.setAttribute('d', 'm499.953125 197.703125-39.351563-8.554687c-3.421874-10.476563-7.660156-20.695313-12.664062-30.539063l21.785156-33.886719c3.890625-6.054687 3.035156-14.003906-2.050781-19.089844l-61.304687-61.304687c-5.085938-5.085937-13.035157-5.941406-19.089844-2.050781l-33.886719 21.785156c-9.84375-5.003906-20.0625-9.242188-30.539063-12.664062l-8.554687-39.351563c-1.527344-7.03125-7.753906-12.046875-14.949219-12.046875h-86.695312c-7.195313 0-13.421875 5.015625-14.949219 12.046875l-8.554687 39.351563c-10.476563 3.421874-20.695313 7.660156-30.539063 12.664062l-33.886719-21.785156c-6.054687-3.890625-14.003906-3.035156-19.089844 2.050781l-61.304687 61.304687c-5.085937 5.085938-5.941406 13.035157-2.050781 19.089844l21.785156 33.886719c-5.003906 9.84375-9.242188 20.0625-12.664062 30.539063l-39.351563 8.554687c-7.03125 1.53125-12.046875 7.753906-12.046875 14.949219v86.695312c0 7.195313 5.015625 13.417969 12.046875 14.949219l39.351563 8.554687c3.421874 10.476563 7.660156 20.695313 12.664062 30.539063l-21.785156 33.886719c-3.890625 6.054687-3.035156 14.003906 2.050781 19.089844l61.304687 61.304687c5.085938 5.085937 13.035157 5.941406 19.089844 2.050781l33.886719-21.785156c9.84375 5.003906 20.0625 9.242188 30.539063 12.664062l8.554687 39.351563c1.527344 7.03125 7.753906 12.046875 14.949219 12.046875h86.695312c7.195313 0 13.421875-5.015625 14.949219-12.046875l8.554687-39.351563c10.476563-3.421874 20.695313-7.660156 30.539063-12.664062l33.886719 21.785156c6.054687 3.890625 14.003906 3.039063 19.089844-2.050781l61.304687-61.304687c5.085937-5.085938 5.941406-13.035157 2.050781-19.089844l-21.785156-33.886719c5.003906-9.84375 9.242188-20.0625 12.664062-30.539063l39.351563-8.554687c7.03125-1.53125 12.046875-7.753906 12.046875-14.949219v-86.695312c0-7.195313-5.015625-13.417969-12.046875-14.949219zm-243.953125 180.6875c-67.484375 0-122.390625-54.90625-122.390625-122.390625s54.90625-122.390625 122.390625-122.390625 122.390625 54.90625 122.390625 122.390625-54.90625 122.390625-122.390625 122.390625zm0 0');\n" +
                        "path1.setAttribute(\"fill\", \"#6aa9cc\");\n" +
                        "\n" +
                        "path2.setAttribute('d', 'm499.953125 197.703125-39.351563-8.554687c-3.421874-10.476563-7.660156-20.695313-12.664062-30.539063l21.785156-33.886719c3.890625-6.054687 3.035156-14.003906-2.050781-19.089844l-61.304687-61.304687c-5.085938-5.085937-13.035157-5.941406-19.089844-2.050781l-33.886719 21.785156c-9.84375-5.003906-20.0625-9.242188-30.539063-12.664062l-8.554687-39.351563c-1.527344-7.03125-7.753906-12.046875-14.949219-12.046875h-45.703125v133.640625c.785157-.015625 1.566407-.03125 2.355469-.03125 67.484375 0 122.390625 54.90625 122.390625 122.390625s-54.90625 122.390625-122.390625 122.390625c-.789062 0-1.570312-.015625-2.355469-.03125v133.640625h45.703125c7.195313 0 13.421875-5.015625 14.949219-12.046875l8.554687-39.351563c10.476563-3.421874 20.695313-7.660156 30.539063-12.664062l33.886719 21.785156c6.054687 3.890625 14.003906 3.039063 19.089844-2.050781l61.304687-61.304687c5.085937-5.085938 5.941406-13.035157 2.050781-19.089844l-21.785156-33.886719c5.003906-9.84375 9.242188-20.0625 12.664062-30.539063l39.351563-8.554687c7.03125-1.53125 12.046875-7.753906 12.046875-14.949219v-86.695312c0-7.195313-5.015625-13.417969-12.046875-14.949219zm0 0');\n" +
                        "path2.setAttribute(\"fill\", \"#6aa9cc\");\n" +
                        "\n" +
                        "oImg.appendChild(path1);\n" +
                        "oImg.appendChild(path2);\n" +
                        "\n" +
                        "div.appendChild(oImg);\n" +
                        "div.appendChild(para);\n" +
                        "div.addEventListener('click', function(event) {\n" +
                        "Home.settings();\n" +
                        " });\n" +
                        "var element = document.querySelector(\".zGtbP\");\n" +
                        "insertAfter(element, div);\n" +
                        "\n" +
                        "function insertAfter(referenceNode, newNode) {\n" +
                        "    referenceNode.parentNode.insertBefore(newNode, referenceNode.nextSibling);\n" +
                        "}\n" +
                        " }\n" +
                        "}";

                view.evaluateJavascript(webViewJS, null);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default handling cancels the load
            super.onReceivedSslError(view, handler, error);
        }

    }

    /**
     * Drives the splash fade, the refresh spinner, pull-to-refresh enabling, paging on the story
     * editor, JavaScript confirm dialogs and the file chooser for uploads.
     */
    public class InstagramChromeClient extends WebChromeClient {
        public final SwipeRefreshLayout refreshLayout;

        public InstagramChromeClient(SwipeRefreshLayout swipeRefreshLayout) {
            refreshLayout = swipeRefreshLayout;
        }

        /**
         * Makes the page's confirm() return true when OK is tapped.
         */
        public class ConfirmClickListener implements DialogInterface.OnClickListener {

            public final JsResult jsResult;

            public ConfirmClickListener(JsResult result) {
                this.jsResult = result;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                jsResult.confirm();
            }
        }

        /**
         * Makes the page's confirm() return false when Cancel is tapped.
         */
        public class CancelClickListener implements DialogInterface.OnClickListener {

            public final JsResult jsResult;

            public CancelClickListener(JsResult result) {
                this.jsResult = result;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                jsResult.cancel();
            }
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // The page's confirm() call waits until confirm or cancel is called on result, and the
            // two dialog buttons make that call.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Please confirm!")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new ConfirmClickListener(result))
                    .setNegativeButton(android.R.string.cancel, new CancelClickListener(result))
                    .create()
                    .show();
            // Return true to tell WebView we are handling this
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);

            // Swipe down to refresh and not needed on messaging tab
            if (view.getUrl() != null) {
                // An exact match on the story editor url. On any other url, each progress event
                // turns paging back on, which also undoes a false left behind by
                // isHorizontalScrolling.
                if (view.getUrl().equals("https://www.instagram.com/create/style/")) {
                    // When user is creating a story, disable paging
                    try {
                        ((AllinActivity) getActivity()).mCustomViewPager.setPagingEnabled(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ((AllinActivity) getActivity()).mCustomViewPager.setPagingEnabled(true);
                }
                refreshLayout.setEnabled(!view.getUrl().equals("https://www.instagram.com/direct/inbox/")
                        && !view.getUrl().contains("https://www.instagram.com/direct/t/"));

            }

            // Hide splash screen before page load finishes
            if (progress >= 30 && !splashHidden) {
                // Animate it for more style
                splashIcon.animate().alpha(0f).setDuration(200).start();
                splashBackground.animate().alpha(0f).setDuration(200).start();

                // Completely hide views after animation is finished
                splashIcon.postDelayed(new HideSplashRunnable(), 200);
                // Example: progress events of 10, 35 and 70 start the fade at 35 only. This flag
                // keeps 70, and any later page load, from starting it again.
                splashHidden = true;
            }

            // Completely finished loading page, stop refreshing
            if (progress == 100) {
                // Clears the spinner started by a pull-to-refresh. Progress can reach 100 more
                // than once in a load, and a repeat call changes nothing.
                refreshLayout.setRefreshing(false);
            }

        }

        /**
         * Runs 200 ms after the fade starts, matching its duration, so the views leave layout and
         * stop taking touches only once they are fully transparent.
         */
        public class HideSplashRunnable implements Runnable {
            public void run() {
                splashIcon.setVisibility(View.GONE);
                splashBackground.setVisibility(View.GONE);
            }
        }

        /**
         * Returning true tells WebView that filePathCallback will be answered, here from
         * onActivityResult. Returning false when permission is missing hands the pick to WebView's
         * default handling.
         */
        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            if (!hasStoragePermission()) {
                // Request app permission to save file
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.e("Home", "No storage permission at the moment. Requesting...");
                    ActivityCompat.requestPermissions(getActivity(), permissions, 1);
                } else {
                    Log.e("Home", "We already have storage permission. Yay!");
                }

                // The pick does not start. After permission is granted, the user has to open the
                // chooser again.
                return false;
            }
            if (InstagramFragment.this.filePathCallback != null) {
                // A callback still waiting from an earlier pick is answered with null first, since
                // each callback takes one answer and the new chooser replaces it.
                InstagramFragment.this.filePathCallback.onReceiveValue(null);
            }
            InstagramFragment.this.filePathCallback = filePathCallback;
            // Set up the intent to take a new photo
            Intent pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera output file is prepared only when some installed app can handle
            // ACTION_IMAGE_CAPTURE.
            if (pictureActionIntent.resolveActivity(getActivity().getPackageManager()) != null) {

                // Photos go into a "Social One" folder under the public Pictures directory, and
                // mkdirs creates any missing parent folders too.
                File mediaStorageDir = new File(
                        Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "Social One");
                // Create the storage directory if it does not exist
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }

                // Millisecond time keeps names apart for picks made at different moments, giving
                // names such as IMG_<millis>.jpg.
                long timestamp = System.currentTimeMillis();

                // Create the File where the photo should go
                File photoFile = new File(mediaStorageDir + File.separator + "IMG_"
                        + timestamp + ".jpg");

                pictureActionIntent.putExtra("PhotoPath", cameraImagePath);
                // Remember the photo path for onActivityResult
                cameraImagePath = Outline.newBuilder(
                        "file:")
                        .append(photoFile.getAbsolutePath())
                        .toString();
                // The camera app writes the photo straight into this file. That is why
                // onActivityResult falls back to cameraImagePath when no data comes back.
                pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
            }

            Intent galleryActionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryActionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryActionIntent.setType("image/*");

            Intent[] chooserIntent = new Intent[]{pictureActionIntent};

            Intent intent = new Intent(Intent.ACTION_CHOOSER);
            intent.putExtra(Intent.EXTRA_INTENT, galleryActionIntent);
            intent.putExtra(Intent.EXTRA_TITLE, "Select image...");
            // The gallery picker is the chooser's main target, and the camera intent is added as
            // an extra entry, so both sources appear in one list.
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, chooserIntent);
            // Request code 1 sends the result to onActivityResult, which answers filePathCallback.
            startActivityForResult(intent, 1);

            return true;

        }
    }
}
