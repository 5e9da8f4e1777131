/*
 * Robolectric checks of three helpers: the two PrefManager flags, the static Outline string and
 * number helpers, and MyDrawable's size, drawing and enabled state. Each test builds its own
 * objects on the test application.
 */
package fbl.intercom.allsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fbl.intercom.allsocial.views.Drawer.IconType;
import fbl.intercom.allsocial.views.Drawer.MyDrawable;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void prefManagerFlagsDefaultToTrueAndPersist() {
        PrefManager prefs = new PrefManager(app);
        // On fresh storage both flags start out true.
        assertTrue(prefs.isFirstTimeLaunch());
        assertTrue(prefs.isInvalidVersion());
        prefs.setFirstTimeLaunch(false);
        prefs.setIsInvalidVersion(false);
        // A second manager on the same application reads what the first one wrote, so the values
        // outlive the instance.
        PrefManager again = new PrefManager(app);
        assertFalse(again.isFirstTimeLaunch());
        assertFalse(again.isInvalidVersion());
    }

    @Test
    public void outlineHelpersTreatNullAsTextAndAppendInPlace() {
        // A null argument counts as the four characters of "null", and adding 2 gives 6.
        assertEquals(6, Outline.lengthPlus(null, 2));
        StringBuilder builder = new StringBuilder("a");
        // The joined text is returned and also left in the builder that was passed in.
        assertEquals("abc", Outline.appendTwo(builder, "b", "c"));
        assertEquals("abc", builder.toString());
        assertEquals("xnull1", Outline.concatThree("x", null, "1"));
        assertEquals(5f, Outline.lerpScaled(5, 3, 2, 1), 0f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "xhdpi")
    public void myDrawableDrawsItsGlyphSizedAndColouredAtHalfAlphaWhenDisabled() {
        MyDrawable drawable = new MyDrawable(app, IconType.IconName.zmdi_play).setColor(R.color.instagram).setSize(24);
        // At xhdpi the density is 2, so a size of 24 comes out as 48 px both as the intrinsic
        // width and in the bounds setSize sets.
        assertEquals(48, drawable.getIntrinsicWidth());
        assertEquals(48, drawable.getBounds().bottom);
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        // The glyph covers the centre pixel in the chosen colour and leaves the corner untouched.
        assertEquals(app.getColor(R.color.instagram), bitmap.getPixel(24, 24));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(1, 1));

        // An empty state has no enabled flag, so alpha drops to 127 and setState reports a change.
        // Pressed alone is not enabled either, so alpha stays at 127 and false comes back. Enabled
        // restores 255.
        assertTrue(drawable.setState(new int[0]));
        assertEquals(127, drawable.paint.getAlpha());
        assertFalse(drawable.setState(new int[]{android.R.attr.state_pressed}));
        assertTrue(drawable.setState(new int[]{android.R.attr.state_enabled}));
        assertEquals(255, drawable.paint.getAlpha());
    }
}
