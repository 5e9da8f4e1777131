/*
 * Provides a ViewPager whose swiping can be turned off. While paging is off, it neither intercepts
 * nor handles touches, so they stay with its children.
 */
package fbl.intercom.allsocial.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
	/**
	 * Both touch handlers read this field, so changing it takes effect on the next touch event.
	 */
	public boolean pagingEnabled = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!pagingEnabled) return false;

		// An IllegalArgumentException thrown by the pager's own handling is swallowed, and the
		// event is treated as not intercepted.
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return false;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pagingEnabled) return false;

		// Same handling as interception: an IllegalArgumentException from the pager is reported as
		// an unhandled event rather than passed on.
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setPagingEnabled(boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}
}
