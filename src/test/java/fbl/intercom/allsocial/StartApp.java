/*
 * Launches the app's launcher activity the way the platform would, found through the package's
 * launch intent, then draws its window into a PNG and walks through the tabs. Before the launch it
 * queries a content URI so Robolectric creates the manifest provider behind it. After drawing,
 * each tab is selected in turn with the main looper idled so its fragment can load. printWebViews
 * then searches the decor view recursively for web views and prints each one's resource entry name
 * and last requested URL.
 */
package fbl.intercom.allsocial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: `mvn -B test -Dtest=StartApp`. Prints the
 * tabs and the page each tab's web view was asked to load, and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's start-up part: Robolectric creates manifest providers only when first used.
        app.getContentResolver().getType(Uri.parse("content://" + app.getPackageName() + ".com.squareup.picasso"));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name from the launch intent is loaded by reflection and narrowed to Activity,
        // so whichever activity the manifest marks as launcher is the one started.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which comes from the @Config screen
        // qualifiers; NATIVE graphics mode makes draw put real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the file lands under target only when
        // the test runs from the project root.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            ShadowLooper.idleMainLooper();
            System.out.println("tab " + i + ": " + tabs.getTabAt(i).getText());
        }
        printWebViews(screen);
        System.out.println("screen written to target/start.png");
    }

    /**
     * Depth-first walk: a WebView is printed, any other ViewGroup recurses into each child, and
     * leaf views are skipped. Each WebView found needs an id resource for its entry name to
     * resolve.
     */
    private static void printWebViews(View view) {
        if (view instanceof WebView) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + " web view loads " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printWebViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
