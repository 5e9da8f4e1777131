package fbl.intercom.allsocial;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows one image whose URL arrives in the "title" extra. Save and share both ask for storage
 * permission with request code 1, and the pendingSave/pendingShare flags decide which of them runs
 * once permission is granted.
 */
public class PhotoActivity extends AppCompatActivity {
    public final String TAG;
    public ValueCallback<Uri[]> fileChooserCallback;
    public String imageUrl;
    public String pendingImageUri;
    ProgressBar progressBar;
    public boolean pendingShare;
    public boolean pendingSave;
    public ImageView touchImageView;
    public Toolbar toolbar;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    /**
     * Static and holding only a weak reference, so a running download does not keep a finished
     * activity in memory.
     */
    public static class ImageShareTask extends AsyncTask<String, Void, Uri> {
        public WeakReference<PhotoActivity> activityRef;

        public ImageShareTask(PhotoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Uri doInBackground(String[] args) {
            try {
                // A null bitmap from a failed download throws at compress. The outer catch turns
                // that into a null result, so nothing is shared.
                Bitmap bitmap = downloadBitmap(args[0]);
                String fileName = "share_export_x.png";
                String externalStorageDirectory = Environment.getExternalStorageDirectory().toString();
                File file = new File(externalStorageDirectory, fileName);
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                // The media store keeps a JPEG copy, and its content Uri is what other apps may
                // read. If the activity has already been collected, get() yields null, and a
                // failed insert gives no Uri: either exception makes the outer catch return null.
                return Uri.parse(MediaStore.Images.Media.insertImage(activityRef.get().getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName()));
            } catch (Exception e2) {
                return null;
            }
        }

        // Returns null when the server does not answer 200 or the download fails
        private Bitmap downloadBitmap(String url) {
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                int statusCode = urlConnection.getResponseCode();
                if (statusCode != 200) {
                    return null;
                }
                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream == null) {
                    return null;
                }
                // decodeStream returns null for data it cannot decode. The stream is read before
                // the finally block disconnects.
                return BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                Log.d("URLCONNECTIONERROR", e.toString());
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                Log.w("ImageDownloader", "Error downloading image from " + url);
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        @Override
        public void onPostExecute(Uri result) {
            // The activity is checked again here because the task can finish after the activity
            // has closed.
            if (!(result == null || activityRef.get() == null || activityRef.get().isFinishing())) {
                // Flag 3 combines the read and write URI permission grants (1 | 2) for the
                // receiving app.
                activityRef.get().startActivity(Intent.createChooser(new Intent().setAction("android.intent.action.SEND").setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, result).addFlags(3), "Share"));
                Log.e("TODO", "onPostExecute");
            }
        }
    }

    public PhotoActivity() {
        this.TAG = PhotoActivity.class.getSimpleName();
        pendingShare = false;
        pendingSave = false;
    }

    public final void downloadImage(String url) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // guessFileName keeps an extension taken from the URL, so "a.png" is saved as
            // "a.png.jpg".
            String fileName = URLUtil.guessFileName(url, null, null);
            // 1 keeps the notification visible, and it stays after the download completes.
            request.setNotificationVisibility(1);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, Outline.concatStrings(fileName, ".jpg"));
            request.setVisibleInDownloadsUi(true);
            ((DownloadManager) getSystemService("download")).enqueue(request);
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("*/*");
        } catch (Exception e) {
            // Any failure, including a bad URL, is shown as a short toast with the exception text.
            Toast.makeText(this, e.toString(), 0).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (requestCode == 1 && fileChooserCallback != null) {
            if (resultCode == -1) {
                String filePath;
                Uri[] results;
                if (data == null || data.getData() == null) {
                    // When the result intent carries no data, the URI saved earlier in
                    // pendingImageUri is used instead.
                    filePath = pendingImageUri;
                    if (filePath != null) {
                        results = new Uri[]{Uri.parse(filePath)};
                        fileChooserCallback.onReceiveValue(results);
                        fileChooserCallback = null;
                    }
                } else {
                    filePath = data.getDataString();
                    if (filePath != null) {
                        results = new Uri[]{Uri.parse(filePath)};
                        fileChooserCallback.onReceiveValue(results);
                        fileChooserCallback = null;
                    }
                }
            }
            // Still pending only when no file was delivered above
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(null);
            }
            fileChooserCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photoviewer);
        progressBar = (ProgressBar) findViewById(R.id.photoprogress);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        getString(R.string.app_name).replace(" ", "");
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        AdRequest adRequest = new AdRequest.Builder().build();
        this.mAdView = (AdView) findViewById(R.id.adView);
        this.mAdView.loadAd(adRequest);
        this.touchImageView = (ImageView) findViewById(R.id.pictureholder);
        this.touchImageView.setOnTouchListener(new MultiTouchListener2());
        // Throws if the activity is started without extras. The "title" extra holds the image URL.
        String imageUri = getIntent().getExtras().getString("title");
        if (imageUri != null && !imageUri.isEmpty()) {
            this.imageUrl = imageUri;
            if (!isFinishing()) {
                Picasso.get().load(imageUri).into(this.touchImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // 8 is GONE. The bar is hidden only after a successful load; on error it
                        // stays visible.
                        PhotoActivity.this.progressBar.setVisibility(8);
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(this.TAG, "onDestroy: Destroying...");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String action = "android.intent.action.VIEW";
        Intent intent;
        switch (item.getItemId()) {
            case R.id.photo_copy:
                ((ClipboardManager) getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("Image Share", this.imageUrl));
                Snackbar.make(this.touchImageView, "Link copied to the clipboard", -1).show();
                return true;
            case R.id.photo_open:
                intent = new Intent(action);
                try {
                    intent.setData(Uri.parse(this.imageUrl));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("shouldOverrideUrlLoad", Outline.newBuilder("").append(e.getMessage()).toString());
                    e.printStackTrace();
                }
                // The interstitial shows only if one has finished loading; otherwise nothing
                // happens.
                showAds();
                return true;
            case R.id.photo_save:
                // Set before the permission check so the grant callback can resume the download.
                // Only the request made last is pending.
                this.pendingSave = true;
                this.pendingShare = false;
                String[] perms = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                if (!hasStoragePermission()) {
                    ActivityCompat.requestPermissions(this, perms, 1);
                } else if (this.imageUrl != null) {
                    downloadImage(this.imageUrl);
                }
                showAds();
                return true;
            case R.id.photo_share:
                showAds();
                shareImage();
                return true;
            default:
                if (item.getItemId() == android.R.id.home) {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                    return true;
                }
                return super.onOptionsItemSelected(item);
        }
    }

    private void showAds() {
        InterstitialAd interstitialAd = mInterstitialAd;
        if (interstitialAd != null) {
            interstitialAd.show(this);
        }
    }

    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView = findViewById(R.id.adView);
        mAdView.loadAd(adRequest);
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // Kept so showAds can use it. Cleared on dismissal or show failure so a spent ad
                // is never shown twice.
                PhotoActivity.this.mInterstitialAd = interstitialAd;
                Log.i("FadeMove", "onAdLoaded");
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        PhotoActivity.this.mInterstitialAd = null;
                        Log.d("TAG", "The ad was dismissed.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        PhotoActivity.this.mInterstitialAd = null;
                        Log.d("TAG", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("TAG", "The ad was shown.");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i("FadeMove", loadAdError.getMessage());
                PhotoActivity.this.mInterstitialAd = null;
                String.format("domain: %s, code: %d, message: %s", new Object[]{loadAdError.getDomain(), Integer.valueOf(loadAdError.getCode()), loadAdError.getMessage()});
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty result means the request was cancelled, and 0 means granted. Only the
            // request made last, save or share, is pending.
            if (grantResults.length <= 0 || grantResults[0] != 0) {
                Snackbar.make(this.touchImageView, "Unable to access storage", -1).show();
            } else if (this.imageUrl != null && this.pendingSave) {
                downloadImage(this.imageUrl);
                return;
            } else if (this.imageUrl != null && this.pendingShare) {
                shareImage();
                return;
            }
        }
        // Reached only on denial, for other request codes, or when nothing is pending.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the banner reloads and a fresh interstitial is requested each
        // time.
        loadAd();
    }

    public final void shareImage() {
        // Without permission, the request is made and onRequestPermissionsResult calls this method
        // again after a grant.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            this.pendingShare = true;
            this.pendingSave = false;
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
            return;
        }
        Snackbar.make(this.touchImageView, "Processing image...", -1).show();
        // A null imageUrl makes the download fail inside the task, and no chooser appears.
        new ImageShareTask(this).execute(new String[]{this.imageUrl});
    }

    public final boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
    }
}
