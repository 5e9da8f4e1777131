/*
 * Robolectric tests of PhotoActivity, which is given an image URL in its "title" extra. The tests
 * cover loading and showing the image, dragging and pinch zoom, the copy, open, save and share
 * menu items, and the ad. Before each test a local HTTP server starts serving a generated PNG, and
 * it is stopped after. await polls both real time and looper time, because the image arrives from
 * another thread. shows searches the screen for a message's text.
 */
package fbl.intercom.allsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

// Native graphics, so that MediaStore can decode the shared picture.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String imageUrl;

    /** Serves one PNG on this machine, as the photo's host would. */
    @Before
    public void serveImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 blank bitmap in PNG form. PNG is lossless, so the quality of 100 is ignored.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system pick a free port, read back below. A backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same PNG with a fixed length, sent as the whole body.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The file name matters: saving is expected to keep it and add ".jpg".
        imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png";
        // The host's start-up part: Robolectric creates Picasso's provider only when first used.
        app.getContentResolver().getType(Uri.parse("content://" + app.getPackageName() + ".com.squareup.picasso"));
    }

    @After
    public void stopServer() {
        // Stops at once, with no delay for exchanges still open.
        server.stop(0);
    }

    private PhotoActivity start() {
        // The image URL travels in the "title" extra.
        Intent intent = new Intent(app, PhotoActivity.class).putExtra("title", imageUrl);
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, which is about 5 s of both real and looper time. The final
        // assert fails the test if the condition never became true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // Picasso batches its answers on a timer of its own: the clock moves on too.
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search for a TextView whose whole text matches exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each point is an {x, y} pair, and its pointer id equals its index. The event is built with
     * no meta state or buttons, precision 1, and device, edge flags, source and flags all 0.
     */
    private static void touch(View view, int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // Dispatched rather than sent to onTouchEvent, so the view's touch listener gets it first.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void showsTheImageThatCanBeDraggedAndPinchZoomed() throws Exception {
        final PhotoActivity activity = start();
        // The progress bar going away marks the end of loading.
        await(() -> activity.progressBar.getVisibility() == View.GONE);
        assertNotNull(activity.touchImageView.getDrawable());

        View image = activity.touchImageView;
        touch(image, MotionEvent.ACTION_DOWN, new float[]{100, 100});
        // At scale 1, a move of (30, 20) from the press point becomes a translation of (30, 20).
        touch(image, MotionEvent.ACTION_MOVE, new float[]{130, 120});
        assertEquals(30f, image.getTranslationX(), 0f);
        assertEquals(20f, image.getTranslationY(), 0f);

        // A second finger goes down at index 1, coded into the action bits. The two fingers start
        // 100 px apart.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{100, 100}, new float[]{200, 100});
        // They move to 200 px apart, so the scale goes from 1 to 1 × 200 / 100 = 2.
        touch(image, MotionEvent.ACTION_MOVE, new float[]{50, 100}, new float[]{250, 100});
        assertEquals(2f, image.getScaleX(), 0f);
        assertEquals(2f, image.getScaleY(), 0f);
    }

    @Test
    public void menuCopiesOpensSavesAndSharesTheImage() throws Exception {
        PhotoActivity activity = start();
        View screen = activity.getWindow().getDecorView();

        shadowOf(activity).clickMenuItem(R.id.photo_copy);
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(imageUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(shows(screen, "Link copied to the clipboard"));

        shadowOf(activity).clickMenuItem(R.id.photo_open);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(imageUrl, browser.getDataString());

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Without the storage permission, saving only asks for it, with request code 1, and starts
        // no download.
        shadowOf(activity).clickMenuItem(R.id.photo_save);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Removes the intent that the permission request started, so later checks see only what
        // comes after.
        shadowOf(activity).getNextStartedActivity();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertTrue(shows(screen, "Unable to access storage"));
        // Once the permission is granted, the pending save runs. The download's destination is the
        // URL's file name with ".jpg" added.
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath().endsWith("/photo.png.jpg"));

        // The media store's first picture. Robolectric has no media store: the test takes the bytes.
        Uri stored = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Writes to that Uri land in this buffer, so the test can check the bytes.
        shadowOf(app.getContentResolver()).registerOutputStream(stored, jpeg);
        // Share asks too, and the grant then shares, not saves again.
        shadowOf(activity).clickMenuItem(R.id.photo_share);
        shadowOf(activity).getNextStartedActivity();
        // Granted in the shadow as well, so the activity's own permission check now passes.
        shadowOf(app).grantPermissions(storage);
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        // The chooser arrives some time after the grant, so the test polls for it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Still one request: the grant carried out the share and did not save again.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // A content Uri that the receiving app may read, not a bare file path.
        assertEquals(stored, share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(jpeg.size() > 0);
        // Lets the chosen app read the Uri without holding a permission of its own.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void adsLoadOnResumeAndTheInterstitialIsSpentWhenShown() {
        Activity activity = start();
        // The ad object is present once the activity has resumed. Opening the photo shows it and
        // clears the field.
        assertNotNull(ReflectionHelpers.getField(activity, "mInterstitialAd"));
        shadowOf(activity).clickMenuItem(R.id.photo_open);
        assertNull(ReflectionHelpers.getField(activity, "mInterstitialAd"));
    }
}
