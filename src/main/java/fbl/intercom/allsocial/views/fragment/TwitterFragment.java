/*
 * Hosts the Twitter mobile site in a WebView inside a fragment and adapts it to the app.
 * onCreateView configures the WebView and wires the key, refresh, page and chrome listeners, and
 * onResume loads the login page the first time a connection is available. TwitterWebViewClient
 * keeps navigation on twitter.com hosts and rewrites pages with asset stylesheets and an injected
 * settings entry, and those page scripts call back through the JavaScript bridge named Home.
 * TwitterChromeClient fades out the splash, opens file pickers whose results return through
 * onActivityResult, and swaps the WebView for full-screen custom views. The fields customView,
 * filePathCallback, uploadMessage, cameraPhotoPath and cameraOutputUri carry state between these
 * callbacks, and the activity's pager is locked or unlocked as photos and full-screen views come
 * and go.
 */
package fbl.intercom.allsocial.views.fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import fbl.intercom.allsocial.Settings;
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
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fbl.intercom.allsocial.AllinActivity;
import fbl.intercom.allsocial.AllinApp;
import fbl.intercom.allsocial.R;
import androidx.core.content.ContextCompat;
import fbl.intercom.allsocial.views.ExperimentalWebView;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.InputStream;

public class TwitterFragment extends Fragment {
    /**
     * Created in onCreateView; handleKeyEvent and hideCustomView call onHideCustomView through it,
     * so both need onCreateView to have run first.
     */
    public WebChromeClient chromeClient;

    /**
     * Assigned in onCreateView; the page client and the lifecycle methods reach the WebView
     * through this field rather than through their view arguments.
     */
    public ExperimentalWebView webView;

    /**
     * Passed to startActivityForResult by both file choosers and matched in onActivityResult to
     * decide which pending callback gets the result.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;

    /**
     * Set by onShowFileChooser to "file:" plus the absolute path of the planned camera photo;
     * onActivityResult parses it into a Uri when the chooser returns no data.
     */
    public String cameraPhotoPath;

    // Request code used when asking for permission to write to external storage
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Holds a full-screen custom view and is visible only between onShowCustomView and
     * onHideCustomView.
     */
    public FrameLayout customViewContainer;

    /**
     * Kept from onShowCustomView and told the view is gone when onHideCustomView removes it.
     */
    public WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Non-null exactly while a custom view is showing; isCustomViewShowing tests it, and
     * onShowCustomView refuses a second view while it is set.
     */
    public View customView;

    /**
     * Pending single-Uri callback from the legacy openFileChooser path; onActivityResult delivers
     * to it once and clears it.
     */
    public ValueCallback<Uri> uploadMessage;

    /**
     * Pending callback from onShowFileChooser; onActivityResult checks it before uploadMessage,
     * delivers once and sets it to null, and a new chooser first answers a stale one with null.
     */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Set once the login URL has been requested, so onResume loads the page on the first resume
     * that has a connection and leaves later navigation alone.
     */
    public boolean urlLoaded = false;

    /**
     * The splash views are shown in onCreateView and faded out by onProgressChanged;
     * videoProgressView is inflated lazily by getVideoLoadingProgressView and then reused.
     */
    public View splashBackground, videoProgressView;
    public ImageView splashIcon;

    /**
     * Inflates the layout, shows the splash, configures the WebView and attaches every listener
     * and client before returning the view; the page itself is loaded later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.twitter_fragment, container, false);

        splashBackground = view.findViewById(R.id.twSplashBG);
        splashIcon = view.findViewById(R.id.twSplashIcon);
        splashIcon.setVisibility(View.VISIBLE);

        splashBackground.setVisibility(View.VISIBLE);

        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The theme preference defaults to "" when unset, which TwitterWebViewClient treats like
        // any value other than "dark", so settings.css is injected.
        String theme = sharedPreferences.getString("theme","");
        // The splash colour stays the same whatever the theme preference holds.
        splashBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.twitter));

        webView = view.findViewById(R.id.twitter);

        customViewContainer = view.findViewById(R.id.customViewContainer);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes this fragment's @JavascriptInterface methods, getPhotosCount and settings, to
        // page scripts as the global object Home, which the scripts injected by
        // TwitterWebViewClient call.
        webView.addJavascriptInterface(this, "Home");
        // Every request carries this fixed user agent string instead of the WebView default.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.169 Safari/537.36");

        // Long presses on the WebView then reach onCreateContextMenu, which adds the Save Image
        // item.
        registerForContextMenu(webView);

        // The root view's listener closes a full-screen custom view on Back, while the WebView's
        // own listener steps back through page history.
        view.setOnKeyListener(new RootKeyListener(this));
        webView.setOnKeyListener(new WebViewBackKeyListener());

        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new ReloadOnRefreshListener());

        webView.getSettings().setAllowFileAccess(true);
        chromeClient = new TwitterChromeClient(swipeRefresh);
        // The theme is read once here, so a changed preference takes effect only when the view is
        // created again.
        webView.setWebViewClient(new TwitterWebViewClient(swipeRefresh, theme));
        webView.setWebChromeClient(chromeClient);

        return view;
    }

    /**
     * Routes a chooser result to whichever callback is pending. filePathCallback is tried first,
     * so when both are set only it receives the result. Example: RESULT_OK with no intent data and
     * cameraPhotoPath "file:/x/IMG_1.jpg" yields a one-element array holding that parsed Uri,
     * while RESULT_CANCELED yields null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == INPUT_FILE_REQUEST_CODE && filePathCallback != null) {
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // Camera apps that write to EXTRA_OUTPUT may return no data intent, so a missing
                // Uri is read as a photo taken to the planned path.
                if(intent == null || intent.getData() == null) {
                    // If there is not data, then we may have taken a photo
                    if(cameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(cameraPhotoPath)};
                    }
                }
                else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // Delivering null, including on cancel, ends the page's pending file request; the
            // field is cleared so a later result with the same code falls through.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
            return;
        }
        // The older chooser of openImageChooser waits for one Uri: the picked file, the photo
        // taken into cameraOutputUri, or null.
        if (requestCode == INPUT_FILE_REQUEST_CODE && uploadMessage != null) {
            Uri result = null;
            if (resultCode == Activity.RESULT_OK) {
                // cameraOutputUri is used when the result carries no data, which is the camera
                // case; it is still null if openImageChooser never set it.
                result = intent == null || intent.getData() == null ? cameraOutputUri : intent.getData();
            }
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
            return;
        }

        // Results with other request codes, or with no pending callback, go to the default
        // handling.
        super.onActivityResult(requestCode, resultCode, intent);

    }

    /**
     * Planned camera output for the legacy chooser, written by openImageChooser and read by
     * onActivityResult.
     */
    public Uri cameraOutputUri = null;


    /**
     * Stores the callback, plans a camera output file, then offers a chooser of image content
     * pickers with the camera capture intent among the choices. The answer returns to
     * onActivityResult under INPUT_FILE_REQUEST_CODE. Any exception is shown as a toast, and the
     * callback then stays pending.
     */
    public void openImageChooser(ValueCallback<Uri> uploadMsg) {

        uploadMessage = uploadMsg;

        try {
            // Photos go to a "Social One" folder under the shared Pictures directory, which is
            // created on first use.
            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    , "Social One");

            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }

            // The millisecond timestamp gives each photo a new name, for example IMG_123456.jpg.
            File file = new File(
                    imageStorageDir + File.separator + "IMG_"
                            + String.valueOf(System.currentTimeMillis())
                            + ".jpg");

            cameraOutputUri = Uri.fromFile(file);

            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            Intent chooserIntent = Intent.createChooser(i, "Select image...");
            // EXTRA_INITIAL_INTENTS places the camera capture beside the content pickers in the
            // same chooser.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    //    Handles the result of the request for permission to write to external storage
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only REQUEST_WRITE_EXTERNAL_STORAGE is handled, and other codes return silently. An
        // empty grantResults array, which the platform passes when the request is interrupted,
        // counts as a denial.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "Hurray! Now you can download images", Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast.makeText(getActivity(), "Unable to download images without storage permission", Toast.LENGTH_SHORT).show();
                return;
            }
            default: {
                return;
            }
        }
    }

    public final boolean shouldOpenExternally(Uri uri) {
        Log.i(ContentValues.TAG, "Uri =" + uri);
        String host = uri.getHost();
        // A URI without a host, such as a mailto: link, is not on the site. The suffix test
        // with the leading dot matches subdomains such as mobile.twitter.com but not a host like
        // nottwitter.com.
        if(host != null && (host.equals("twitter.com") || host.endsWith(".twitter.com"))){
            return false;
        }
        else
        {
            SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getActivity());
            String tabsEnabled = sharedPreferences.getString("alleppoTabsEnabled","");
            // Only a stored value that is non-empty and not "yes" starts the outside viewer.
            if(!tabsEnabled.equals("yes") && !tabsEnabled.isEmpty()){
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            }
            return true;
        }
    }

    /**
     * Only key-down events count, so the matching key-up is not acted on a second time. Back while
     * a custom view shows closes it, unlocks the pager and consumes the key; anything else returns
     * false so other listeners can act.
     */
    public boolean handleKeyEvent(View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        Log.e("VIEWPAGER",  "onKey: "+isCustomViewShowing());
        if (keyCode == KeyEvent.KEYCODE_BACK && isCustomViewShowing()) {
            chromeClient.onHideCustomView();
            ((AllinActivity) getActivity()).mCustomViewPager.setPagingEnabled(true);
            Log.d("VIEWPAGER:","onShowCustomView: Enabling SWIPING");
            return true;
        }

        return false;
    }

    /**
     * Keeps an explicit fragment reference and forwards root-view key events to handleKeyEvent.
     */
    public final class RootKeyListener implements View.OnKeyListener {

        private final TwitterFragment fragment;

        public RootKeyListener(TwitterFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final boolean onKey(View v, int keyCode, KeyEvent event) {
            return fragment.handleKeyEvent(v, keyCode, event);
        }
    }

    /**
     * Pull-to-refresh stops any load in progress and reloads the current page; onPageFinished
     * later turns the spinner off.
     */
    public class ReloadOnRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            webView.stopLoading();
            webView.reload();
        }
    }

    /**
     * Keeps navigation on twitter.com hosts and rewrites pages as their resources load; the theme
     * is fixed for each instance.
     */
    public class TwitterWebViewClient extends WebViewClient {

        public final SwipeRefreshLayout refreshLayout;

        public final String theme;

        public TwitterWebViewClient (SwipeRefreshLayout layout, String themePref) {
            refreshLayout = layout;
            theme = themePref;
        }

        /**
         * Runs for every resource a page fetches, so each step here repeats many times per page,
         * and it branches on the top-level page URL rather than on the url argument. On the home
         * timeline it applies the theme stylesheet. Elsewhere it unlocks the pager unless the URL
         * contains "photo", applies hide.css and asks the page for a photo counter. It then always
         * runs the settings-entry script, whose check for an element with id settingsclass keeps
         * repeated runs from adding a second entry.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            if(webView!=null) {
                if (webView.getUrl() != null) {
                    Log.d(ContentValues.TAG, "onLoadResource: URL = " + webView.getUrl());

                    // Inject the theme stylesheet on the home timeline
                    if (webView.getUrl().endsWith("https://mobile.twitter.com/home")) {
                        if (theme.equals("dark")) {
                            injectCss("settings_dark.css");
                        } else {
                            injectCss("settings.css");
                        }
                        Log.d(ContentValues.TAG, "onLoadResource: Hiding NOT");
                    } else {

                        // A URL containing "photo" keeps whatever pager state getPhotosCount last
                        // set, while on other pages swiping is turned back on.
                        if(!webView.getUrl().contains("photo")) {
                            FragmentActivity activity = getActivity();
                            if (activity instanceof AllinActivity) {
                                ((AllinActivity) activity).mCustomViewPager.setPagingEnabled(true);
                            }
                        }


                        // hide.css is applied on every page except the home timeline.
                        injectCss("hide.css");
                        Log.d(ContentValues.TAG, "onLoadResource: Hiding");

                        // When the counter element exists, the script calls Home.getPhotosCount,
                        // which locks the pager; when it is absent, nothing is called.
                        webView.evaluateJavascript("var photoCounter = document.querySelector(\"div.css-1dbjc4n.r-13awgt0.r-184en5c > div:nth-child(1) > span\");\n" +
                                "if(photoCounter){\n" +
                                "var count = photoCounter.innerText;\n" +
                                "Home.getPhotosCount(count);\n" +
                                "}", null);
                    }
                }
            }

            // Adds an "App Settings" entry to the page menu that calls back into settings()
            webView.evaluateJavascript("document.onload = createSettings();\n" +
                    "\n" +
                    "function createSettings(){\n" +
                    "var settingsEntry = document.getElementById(\"settingsclass\");\n" +
                    "if(!settingsEntry) \n {\n" +
                    "\n" +
                    "var div = document.createElement(\"div\"); \n" +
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
                    "oImg.setAttribute('height', '25pt');\n" +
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
                    "var element = document.querySelector(\".r-136ojw6\");\n" +
                    "insertAfter(element, div);\n" +
                    "\n" +
                    "function insertAfter(referenceNode, newNode) {\n" +
                    "    referenceNode.parentNode.insertBefore(newNode, referenceNode.nextSibling);\n" +
                    "}\n }\n}", null);
        }

        /**
         * Ends the pull-to-refresh spinner once a page finishes, whether the load came from a
         * refresh or from ordinary navigation.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default implementation cancels the load on certificate errors
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * On API 24 and later the platform calls this overload; it forwards to the String overload
         * so both routes share shouldOpenExternally.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning the result of shouldOpenExternally makes the WebView load twitter.com URLs
            // itself and skip all others.
            return shouldOpenExternally(Uri.parse(url));
        }
    }

    /**
     * Animates the WebView's scrollY property from its current offset to 0; a null webView, before
     * onCreateView has run, is caught and only logged.
     */
    public void scrollToTop() {
        try {
            final int scrollY = webView.getScrollY();
            ObjectAnimator animator = ObjectAnimator.ofInt(webView, "scrollY",  scrollY, 0);
            animator.addUpdateListener(new ScrollAnimatorUpdateListener(this, scrollY, animator));
            animator.start();

        } catch(NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    public void hideCustomView()
    {
        // Closes a showing custom view; onHideCustomView returns right after its base call when
        // none is showing.
        chromeClient.onHideCustomView();
    }

    /**
     * Called from the page script in onLoadResource when a photo counter is on screen. It disables
     * paging on the activity's pager, and onLoadResource enables it again on a URL without
     * "photo".
     */
    @JavascriptInterface
    public void getPhotosCount(String countString)
    {
        FragmentActivity activity = getActivity();
        if (activity instanceof AllinActivity) {
            ((AllinActivity) activity).mCustomViewPager.setPagingEnabled(false);
        }
    }

    /**
     * Shared by the Save Image item and onShowFileChooser; it checks the permission against the
     * fragment's activity, so the fragment has to be attached.
     */
    public static boolean hasStoragePermission(TwitterFragment fragment) {
        return ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reached from the "App Settings" entry injected by onLoadResource, whose click handler calls
     * Home.settings().
     */
    @JavascriptInterface
    public void settings()
    {
        startActivity(new Intent(getActivity(), Settings.class));
    }

    /**
     * The showing state is tracked only through customView, which onShowCustomView sets and
     * onHideCustomView clears.
     */
    public boolean isCustomViewShowing() {
        return (customView != null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * Lets the activity add its own items first, then adds Save Image only when the long-pressed
     * element is an image or a linked image.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().onCreateContextMenu(menu, v, menuInfo);

        WebView.HitTestResult result = webView.getHitTestResult();

        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.add(Menu.NONE, 1, Menu.NONE, "Save Image")
                    .setOnMenuItemClickListener(new SaveImageClickListener(result));
        }

    }

    /**
     * Back steps through WebView history while there is any; at the first page it returns false,
     * so Back falls through to other handlers.
     */
    public class WebViewBackKeyListener implements View.OnKeyListener {
        @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            WebView webViewObject = (WebView) v;

            if (keyCode == KeyEvent.KEYCODE_BACK && webViewObject.canGoBack()) {
                webViewObject.goBack();
                return true;
            }

            return false;
        }
    }

    /**
     * Saves the long-pressed image through DownloadManager. The hit-test result is captured when
     * the menu is built, so the URL is the one that was long-pressed then.
     */
    public class SaveImageClickListener implements MenuItem.OnMenuItemClickListener {

        public final WebView.HitTestResult hitTestResult;

        public SaveImageClickListener(final WebView.HitTestResult result) {
            this.hitTestResult = result;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            // getExtra holds the image URL for the two image hit types; a value that is not a
            // valid URL makes the item do nothing.
            String imgUrl = hitTestResult.getExtra();
            if (URLUtil.isValidUrl(imgUrl)) {

                // if we have permission to write to external storage, download the image...
                if (hasStoragePermission(TwitterFragment.this)) {

                    try {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(imgUrl));
                        // The guessed name always gets ".jpg" appended, and the file goes to the
                        // shared Pictures directory.
                        String fileName = URLUtil.guessFileName(imgUrl, null, null);
                        // The notification stays after the download finishes.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, fileName + ".jpg");
                        request.setVisibleInDownloadsUi(true);

                        // get download service and enqueue file
                        DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                        // enqueue hands the download to the system service, which carries on after
                        // this call returns.
                        manager.enqueue(request);

                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                // if we don't have permission to write to external storage, request it from the user
                else {
                    // The tap itself saves nothing when permission is missing, and
                    // onRequestPermissionsResult only shows a toast, so the image is saved by
                    // choosing Save Image again.
                    ActivityCompat.requestPermissions(
                            getActivity(), new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE
                    );
                }
            }

            // Returning false leaves the click unconsumed for any other menu handling.
            return false;
        }
    }

    @Override
    public void onPause() {
        // Pauses the WebView before the fragment pauses; onResume undoes it.
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    /**
     * Reads a whole asset into memory, Base64-encodes it and appends it to the page head as a
     * style element through a javascript: URL. Base64 keeps quotes and newlines in the CSS from
     * breaking the script's string literal. Each call adds one more style element, and any
     * failure, such as a missing asset, is only logged.
     */
    public final void injectCss(String settingsCss) {
        try {
            InputStream inputStream = getActivity().getAssets().open(settingsCss);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            webView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    // The browser Base64-decodes the stylesheet
                    "style.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(style)" +
                    "})()");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The login page is requested only once. Offline, urlLoaded stays false, so a later
        // resume tries again.
        if (!urlLoaded) {
            // The application context is cast to AllinApp for its connection check.
            if (((AllinApp) getActivity().getApplicationContext()).hasInternet()) {
                webView.loadUrl("https://mobile.twitter.com/login");
                urlLoaded = true;
            } else {
                Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
            }
        }

        if (webView != null) {
            // Resumes the WebView and its timers on every resume, even when no page was loaded
            // this time; resumeTimers applies to all WebViews in the process.
            webView.onResume();
            webView.resumeTimers();
        }
    }

    /**
     * Created by scrollToTop with the starting offset. On each animation frame it sets the
     * animator's duration from that offset: 0 above 20000 pixels, otherwise 500 ms, so a start at
     * scrollY 1500 gives 500.
     */
    public class ScrollAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        public final ObjectAnimator animator;
        public final int scrollY;

        public ScrollAnimatorUpdateListener(TwitterFragment fragment, int scrollY, ObjectAnimator animator) {
            this.scrollY = scrollY;
            this.animator = animator;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            this.animator.setDuration(scrollY > 20000 ? 0 : 500);
        }
    }

    /**
     * Handles the chrome side of the WebView: the splash fade, file choosers, confirm dialogs and
     * full-screen custom views. Its refresh layout is the same one that TwitterWebViewClient
     * stops.
     */
    public class TwitterChromeClient extends WebChromeClient
    {
        public final SwipeRefreshLayout refreshLayout;

        public TwitterChromeClient (SwipeRefreshLayout layout) {
            refreshLayout = layout;
        }

        /**
         * Without storage permission it asks for it and returns false, leaving the page's callback
         * unused, so the user has to start the upload again after granting. With permission it
         * stores the callback, plans a camera file and opens a chooser of image or video pickers
         * plus the camera. Returning true promises a later onReceiveValue, made by
         * onActivityResult.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            if( !hasStoragePermission(TwitterFragment.this) ) {
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // No explanation needed; request the permission
                    Log.e("Home", "No storage permission at the moment. Requesting...");
                    ActivityCompat.requestPermissions(getActivity(), perms, REQUEST_WRITE_EXTERNAL_STORAGE);
                } else {
                    // Permission already granted
                    Log.e("Home", "We already have storage permission. Yay!");
                }
                return false;
            }
            // Double check that we don't have any existing callbacks
            if (TwitterFragment.this.filePathCallback != null) {
                TwitterFragment.this.filePathCallback.onReceiveValue(null);
            }
            TwitterFragment.this.filePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera file and its path are planned only when some app can take the picture.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go

                File imageStorageDir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                        , "Social One");

                if (!imageStorageDir.exists()) {
                    imageStorageDir.mkdirs();
                }

                File file = new File(
                        imageStorageDir + File.separator + "IMG_"
                                + String.valueOf(System.currentTimeMillis())
                                + ".jpg");

                takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);

                // The "file:" prefix lets Uri.parse in onActivityResult turn the string straight
                // back into a file Uri.
                cameraPhotoPath = "file:" + file.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            }


            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/* video/*");

            Intent[] intentArray = {takePictureIntent};

            // Built by hand rather than with createChooser, with the content intent as
            // EXTRA_INTENT and the camera in EXTRA_INITIAL_INTENTS.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select image...");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            return true;
        }

        /**
         * Once progress passes 45 of 100, pull-to-refresh is enabled only while the user is logged
         * out, and the splash fades over 600 ms. The runnable then sets both splash views to GONE,
         * removing them from the layout. Every later progress call above 45 starts the fade and
         * posts the runnable again.
         */
        @Override
        public void onProgressChanged(WebView webView, int progress) {
            if (progress > 45) {
                refreshLayout.setEnabled(!isLoggedIn());

                splashIcon.animate().alpha(0f).setDuration(600).start();
                splashBackground.animate().alpha(0f).setDuration(600).start();

                class HideSplashRunnable implements Runnable {
                    @Override
                    public void run() {
                        splashIcon.setVisibility(View.GONE);
                        splashBackground.setVisibility(View.GONE);
                    }
                }
                splashIcon.postDelayed(new HideSplashRunnable(), 600);

            }
            super.onProgressChanged(webView, progress);
        }

        // Legacy file chooser callbacks, not part of the public WebChromeClient API
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {

            openImageChooser(uploadMsg);

        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
            openImageChooser(uploadMsg);
        }

        /**
         * Returning true tells the WebView that this method shows the dialog and will answer
         * through result; OK confirms and Cancel cancels through the two listener classes.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Please confirm!")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new ConfirmClickListener(result))
                    .setNegativeButton(android.R.string.cancel, new CancelClickListener(result))
                    .create()
                    .show();
            return true;
        }
        /**
         * Holds the JsResult so that the OK button answers the page's confirm() with true.
         */
        public class ConfirmClickListener implements DialogInterface.OnClickListener {
            public final JsResult result;
            public ConfirmClickListener(final JsResult result) {
                this.result = result;
            }
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                result.confirm();
            }
        }

        /**
         * Holds the JsResult so that the Cancel button answers the page's confirm() with false.
         */
        public class CancelClickListener implements DialogInterface.OnClickListener {
            public final JsResult result;
            public CancelClickListener(final JsResult result) {
                this.result = result;
            }
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                result.cancel();
            }
        }

        /**
         * Inflated on the first request and returned again afterwards.
         */
        @Override
        public View getVideoLoadingProgressView() {

            if (videoProgressView == null) {
                LayoutInflater inflater    = LayoutInflater.from(getActivity());
                videoProgressView = inflater.inflate(R.layout.video_progress, null);
            }

            return videoProgressView;
        }

        /**
         * A second show request while a view is up is refused by telling its callback at once that
         * it is hidden. Otherwise the WebView is hidden, the pager is locked and the view is
         * placed in customViewContainer until onHideCustomView.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            customView = view;
            webView.setVisibility(View.GONE);
            ((AllinActivity) getActivity()).mCustomViewPager.setPagingEnabled(false);
            Log.d("VIEWPAGER:","onShowCustomView: DISABLING SWIPING");
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }

        /**
         * Undoes onShowCustomView: it shows the WebView, hides the container, unlocks the pager,
         * removes the view, notifies the saved callback and clears customView so
         * isCustomViewShowing turns false. With nothing showing it returns right after the base
         * call, so repeated calls change nothing here.
         */
        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (customView == null)
                return;

            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            ((AllinActivity) getActivity()).mCustomViewPager.setPagingEnabled(true);

            customView.setVisibility(View.GONE);
            customViewContainer.removeView(customView);
            customViewCallback.onCustomViewHidden();


            customView = null;
        }
    }

    /**
     * Logged in means the cookie string for the mobile site contains "auth_token"; getCookie
     * returns null when no cookies are set, which counts as logged out.
     */
    public final boolean isLoggedIn() {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie("https://mobile.twitter.com/");
        return (cookie != null && cookie.contains("auth_token"));
    }

}
