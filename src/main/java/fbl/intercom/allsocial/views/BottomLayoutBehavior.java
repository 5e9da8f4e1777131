/*
 * Makes a CoordinatorLayout child slide down out of view as content scrolls one way and back up as
 * it scrolls the other. It reacts only to nested vertical scrolls and moves the child by changing
 * its translationY.
 */
package fbl.intercom.allsocial.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public class BottomLayoutBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

	public BottomLayoutBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes, int type) {
		// Accepts only when the axes value equals the vertical flag exactly, so horizontal scrolls
		// and combined axes are ignored.
		return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
	}

	@Override
	public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed, int type) {
		// Slide the child by the scrolled distance, clamped between 0 and its height.
		child.setTranslationY(Math.max(0, Math.min(child.getHeight(), child.getTranslationY() + dy)));
		Log.e("onNestedPreScroll", "" + dy);
		super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
	}
}
