/*
 * Draws a single character from a bundled bold font as a square, tintable icon. The character
 * comes from the IconName passed in, and the glyph is scaled to fill the drawable's bounds.
 * Setters return this so calls can be chained, and enabled state changes the drawn alpha.
 */
package fbl.intercom.allsocial.views.Drawer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

public class MyDrawable extends Drawable {

	public final Context context;
	/**
	 * Supplies the one character that draw renders.
	 */
	public final IconType.IconName type;

	public TextPaint paint;
	/**
	 * Stays -1 until setSize is called, so the intrinsic width and height report no preferred size
	 * until then.
	 */
	public int size = -1;
	/**
	 * Holds the alpha chosen by callers, so setState can halve it without losing the full value.
	 */
	public int alpha = 255;

	public MyDrawable(Context context, IconType.IconName type) {
		this.context = context;
		this.type = type;
		paint = new TextPaint();

		// The typeface is kept in a static field on IconType and loaded once for every instance.
		// If loading fails, the exception is swallowed, the field stays null, and the paint gets a
		// null typeface.
		if (IconType.typeface == null)
			try {
				IconType.typeface = Typeface.createFromAsset(context.getAssets(), "robotobold.ttf");
			} catch (Exception ex) {
			}

		paint.setTypeface(IconType.typeface);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setUnderlineText(false);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);

	}

	public MyDrawable setPaintColor(int color) {
		paint.setColor(color);
		invalidateSelf();
		return this;
	}

	/**
	 * Takes a color resource id, unlike setPaintColor, which takes a color value directly.
	 */
	public MyDrawable setColor(int color) {
		paint.setColor(context.getResources().getColor(color));
		invalidateSelf();
		return this;
	}

	public MyDrawable setSize(int size_dp) {
		// Converts dp to pixels with the display density, for example 24 dp at density 2.0 gives
		// 48 px. The bounds are then set to a square of that size.
		size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size_dp, context.getResources().getDisplayMetrics());
		setBounds(0, 0, size, size);
		invalidateSelf();
		return this;
	}

	@Override
	public void clearColorFilter() {
		paint.setColorFilter(null);
	}

	@Override
	public void draw(Canvas c) {
		// The text size equals the bounds height, so the glyph scales with whatever bounds the
		// drawable is given.
		paint.setTextSize(getBounds().height());
		Rect r = new Rect();
		String text = String.valueOf(type.character);
		paint.getTextBounds(text, 0, 1, r);
		float x = getBounds().width() / 2f;
		// Centers the glyph's measured box vertically. Example: height 48 and a glyph box from -30
		// to 2 (height 32) give y = 8 + 32 - 2 = 38, so the glyph spans 8 to 40.
		float y = (getBounds().height() - r.height()) / 2f + r.height() - r.bottom;
		c.drawText(text, x, y, paint);
	}

	@Override
	public int getIntrinsicHeight() {
		return size;
	}

	@Override
	public int getIntrinsicWidth() {
		return size;
	}

	@Override
	public int getOpacity() {
		// Only the glyph is drawn; the rest of the bounds stays transparent.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	// Draws at half alpha unless the state set contains state_enabled.
	@Override
	public boolean setState(int[] state) {
		int oldAlpha = paint.getAlpha();
		boolean enabled = false;
		for (int i = 0, j = state.length; i < j; i++) {
			if (state[i] == android.R.attr.state_enabled) {
				enabled = true;
				break;
			}
		}
		// Example: alpha 255 while disabled gives 127, and integer division rounds down.
		int newAlpha = enabled ? alpha : alpha / 2;
		paint.setAlpha(newAlpha);
		// Returning true only when the alpha changed tells the framework a redraw is needed.
		return oldAlpha != newAlpha;
	}

	@Override
	public boolean isStateful() {
		// Returning true makes the framework pass state changes to setState.
		return true;
	}
}
