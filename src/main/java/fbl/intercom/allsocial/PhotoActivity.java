/*
 * Shows one image in a touch-handled ImageView, loaded by Picasso from the URL in the launching
 * intent's "title" extra, with a banner ad and an interstitial ad shown after some menu actions.
 * The options menu copies the URL to the clipboard, opens it in another app, saves it through the
 * system DownloadManager, or shares it. Save and share both need the write-storage permission.
 * When it is missing they set pendingSave or pendingShare and request it with code 1, and
 * onRequestPermissionsResult resumes whichever flag is set. Sharing runs in ImageShareTask, which
 * downloads the bitmap off the main thread, writes it to external storage, registers it with the
 * media store and opens a send chooser.
 */
package fbl.intercom.allsocial;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class PhotoActivity extends AppCompatActivity {
    /**
     * Set once in the constructor and used only as the log tag in onDestroy.
     */
    public final String TAG;
    /**
     * Receives the chosen file Uri, or null, in onActivityResult for request code 1, and is
     * cleared afterwards so it is never answered twice.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Set in onCreate only when the "title" extra is non-empty; copy, open, save and share all use
     * it, and save, including save resumed after a grant, does nothing while it is null.
     */
    public String imageUrl;
    /**
     * Fallback Uri handed to fileChooserCallback when the result intent carries no data.
     */
    public String pendingImageUri;
    ProgressBar progressBar;
    /**
     * pendingShare and pendingSave are always set as a pair, so after a save or share request at
     * most one of them is true.
     */
    public boolean pendingShare;
    public boolean pendingSave;
    public ImageView touchImageView;
    public Toolbar toolbar;
    private AdView mAdView;
    /**
     * Null until a load succeeds, and reset to null on a failed load and after the ad is dismissed
     * or fails to show; showAds does nothing while it is null.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Holds the activity only through a weak reference, so a running download does not keep the
     * activity reachable.
     */
    public static class ImageShareTask extends AsyncTask<String, Void, Uri> {
        public WeakReference<PhotoActivity> activityRef;

        public ImageShareTask(PhotoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Uri doInBackground(String[] args) {
            try {
                Bitmap bitmap = downloadBitmap(args[0]);
                // The name is fixed, so each share overwrites the file left by the previous share.
                String fileName = "share_export_x.png";
                String externalStorageDirectory = Environment.getExternalStorageDirectory().toString();
                File file = new File(externalStorageDirectory, fileName);
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                // The media store keeps a JPEG copy, and its content Uri is what other apps may
                // read. If the activity has already been collected, get() yields null, and a
                // failed insert gives no Uri: either exception makes the outer catch return null.
                return Uri.parse(MediaStore.Images.Media.insertImage(activityRef.get().getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName()));
            } catch (Exception e) {
                return null;
            }
        }

        // Returns null when the server does not answer 200 or the download fails
        private Bitmap downloadBitmap(String url) {
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                // getResponseCode makes the connection and sends the request, so network errors
                // surface here and reach the catch.
                int statusCode = urlConnection.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream == null) {
                    return null;
                }
                // decodeStream yields null when the bytes are not a decodable image, and that null
                // is passed on to the caller.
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
            // The chooser opens only for a non-null Uri while the activity is still alive and not
            // finishing; otherwise the result is dropped without notice.
            if (!(result == null || activityRef.get() == null || activityRef.get().isFinishing())) {
                // The receiving app gets both the read and the write URI permission.
                activityRef.get().startActivity(Intent.createChooser(new Intent().setAction(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, result).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), "Share"));
                Log.e("TODO", "onPostExecute");
            }
        }
    }

    public PhotoActivity() {
        this.TAG = PhotoActivity.class.getSimpleName();
        pendingShare = false;
        pendingSave = false;
    }

    /**
     * DownloadManager runs the download outside the activity. The guessed name gets ".jpg"
     * appended, so a URL ending in /cat.png is saved as cat.png.jpg in the public Pictures folder.
     */
    public final void downloadImage(String url) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            String fileName = URLUtil.guessFileName(url, null, null);
            // The notification stays visible after the download completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, Outline.concatStrings(fileName, ".jpg"));
            request.setVisibleInDownloadsUi(true);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
        } catch (Exception e) {
            // Any failure while building or enqueuing the request is shown only as a short toast
            // with the exception text.
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is also used for the storage permission request, but that result arrives through
        // onRequestPermissionsResult, not here.
        if (requestCode == 1 && fileChooserCallback != null) {
            if (resultCode == RESULT_OK) {
                String filePath;
                Uri[] results;
                // With no data in the result intent, pendingImageUri is used instead; if that is
                // null too, the callback is still pending and receives null below.
                if (data == null || data.getData() == null) {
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
            // Cleared on every path, so a later result cannot answer the same callback again.
            fileChooserCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slides out in the reverse direction of the entrance animation set in onCreate.
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photoviewer);
        progressBar = findViewById(R.id.photoprogress);
        // Entrance animation; onBackPressed and the toolbar's up button use the reverse animation.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        getString(R.string.app_name).replace(" ", "");
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        AdRequest adRequest = new AdRequest.Builder().build();
        this.mAdView = findViewById(R.id.adView);
        this.mAdView.loadAd(adRequest);
        this.touchImageView = findViewById(R.id.pictureholder);
        this.touchImageView.setOnTouchListener(new MultiTouchListener2());
        // The launching intent must carry extras, and the image URL is read from its "title" key.
        String imageUri = getIntent().getExtras().getString("title");
        if (imageUri != null && !imageUri.isEmpty()) {
            this.imageUrl = imageUri;
            // Skips starting a Picasso load for an activity that is already finishing.
            if (!isFinishing()) {
                Picasso.get().load(imageUri).into(this.touchImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The bar is hidden only after a successful load; on error it stays
                        // visible.
                        PhotoActivity.this.progressBar.setVisibility(View.GONE);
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
        Intent intent;
        switch (item.getItemId()) {
            case R.id.photo_copy:
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Image Share", this.imageUrl));
                Snackbar.make(this.touchImageView, "Link copied to the clipboard", Snackbar.LENGTH_SHORT).show();
                return true;
            case R.id.photo_open:
                intent = new Intent(Intent.ACTION_VIEW);
                // With no app able to view the URL, the error is only logged and the interstitial
                // is still shown.
                try {
                    intent.setData(Uri.parse(this.imageUrl));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("shouldOverrideUrlLoad", Outline.newBuilder("").append(e.getMessage()).toString());
                    e.printStackTrace();
                }
                showAds();
                return true;
            case R.id.photo_save:
                // Set before the permission check so the grant callback can resume the download.
                // Only the request made last is pending.
                this.pendingSave = true;
                this.pendingShare = false;
                String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // With permission already granted the download starts at once; otherwise
                // onRequestPermissionsResult starts it after the grant, using the flags set above.
                if (!hasStoragePermission()) {
                    ActivityCompat.requestPermissions(this, perms, 1);
                } else if (this.imageUrl != null) {
                    downloadImage(this.imageUrl);
                }
                // The interstitial is shown whether or not the permission dialog appeared.
                showAds();
                return true;
            case R.id.photo_share:
                // The ad is shown before sharing starts, so it can appear on top of the permission
                // dialog or the chooser.
                showAds();
                shareImage();
                return true;
            default:
                // The toolbar's up button closes the screen with the same exit animation as back.
                if (item.getItemId() == android.R.id.home) {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                    return true;
                }
                return super.onOptionsItemSelected(item);
        }
    }

    private void showAds() {
        // Nothing is shown until the callback in loadAd has stored a loaded ad.
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
        }
    }

    /**
     * Runs on every onResume, so each resume requests a new banner and a new interstitial; a
     * successful load replaces mInterstitialAd.
     */
    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView = findViewById(R.id.adView);
        mAdView.loadAd(adRequest);
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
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
                String.format("domain: %s, code: %d, message: %s", loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1, used by both save and share, is handled here; a denial shows a message and
        // then falls through to super, as do other codes.
        if (requestCode == 1) {
            // An empty result means the request was cancelled. Only the request made last, save
            // or share, is pending.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(this.touchImageView, "Unable to access storage", Snackbar.LENGTH_SHORT).show();
            } else if (this.imageUrl != null && this.pendingSave) {
                downloadImage(this.imageUrl);
                return;
            } else if (this.imageUrl != null && this.pendingShare) {
                shareImage();
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAd();
    }

    public final void shareImage() {
        // Without permission, share is recorded as the pending action, save is cleared, and the
        // method returns. After a grant, onRequestPermissionsResult calls it again and the check
        // passes.
        if (!hasStoragePermission()) {
            this.pendingShare = true;
            this.pendingSave = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        }
        Snackbar.make(this.touchImageView, "Processing image...", Snackbar.LENGTH_SHORT).show();
        // Each call starts a new task. AsyncTask.execute runs tasks one after another, so repeated
        // shares queue up behind each other.
        new ImageShareTask(this).execute(this.imageUrl);
    }

    public final boolean hasStoragePermission() {
        // Only WRITE_EXTERNAL_STORAGE is checked; both saving and sharing depend on this result.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
