/*
 * Presents a WebView that takes part in nested scrolling as a child, so a parent such as a
 * CoordinatorLayout can take vertical drag distance before and after the page scrolls. Each
 * nested-scroll call is forwarded to a NestedScrollHelper, which stores the enabled flag and the
 * parent chosen for the current gesture. onTouchEvent starts the nested scroll on touch down. On
 * each move it first offers the drag to the parent and then reports what the page itself scrolled.
 * It keeps the copied event in step with how far the view has moved on screen during the gesture.
 */
package fbl.intercom.allsocial.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;

import fbl.intercom.allsocial.views.fragment.NestedScrollHelper;

public class ExperimentalWebView extends WebView {
    public NestedScrollHelper nestedHelper = new NestedScrollHelper(this);
    public int lastMotionY;
    /**
     * These two arrays are reused on every move: the helper fills them with the view's movement in
     * the window and the distance the parent consumed.
     */
    public final int[] scrollOffset = new int[2];
    public final int[] scrollConsumed = new int[2];
    /**
     * Reset on each touch down, so it covers only the current gesture.
     */
    public int nestedYOffset;

    public ExperimentalWebView(Context context) {
        this(context, null);
    }

    public ExperimentalWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public ExperimentalWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // By the time this runs, field initializers have created nestedHelper, so the call sets
        // the helper's flag.
        setNestedScrollingEnabled(true);
    }
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }
    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }
    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }
    public int currentScrollY;

    // Intentionally a no-op.
    public void setTouchInterceptionViewGroup(ViewGroup layout){

    }

    public int getCurrentScrollY (){

        return this.currentScrollY;
    }
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // t is the new vertical scroll position, which getCurrentScrollY reports.
        this.currentScrollY = t;
    }
    @Override
    public boolean hasNestedScrollingParent() {
        return this.nestedHelper.hasNestedScrollingParent();
    }
    @Override
    public boolean isNestedScrollingEnabled() {
        return this.nestedHelper.nestedScrollingEnabled;
    }
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // An ongoing nested scroll is stopped before the flag changes, so the stored parent is
        // cleared and notified.
        if (this.nestedHelper.nestedScrollingEnabled) {
            this.nestedHelper.view.stopNestedScroll();
        }
        this.nestedHelper.nestedScrollingEnabled = enabled;
    }
    public boolean firstTouch = true;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Works on a copy so that shifting its location leaves the caller's event unchanged.
        MotionEvent vtev = MotionEvent.obtain(ev);
        int action = vtev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            this.nestedYOffset = 0;
        }
        // y is read before the shift, so lastMotionY tracks the raw finger position.
        int y = (int) vtev.getY();
        // Shifting by the gesture's accumulated offset lets the WebView see coordinates as if the
        // view had not moved in the window.
        vtev.offsetLocation(0.0f, this.nestedYOffset);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                boolean downResult = super.onTouchEvent(vtev);

                // On the very first gesture the stored position is 5 px lower than the finger, so
                // a first move at the same y gives deltaY = -5.
                if(firstTouch){
                    lastMotionY = y - 5;
                    firstTouch = false;
                }else {
                    lastMotionY = y ;
                }

                // The parent is found once per gesture and reused by later moves.
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                return downResult;
            case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    return super.onTouchEvent(vtev);
                case MotionEvent.ACTION_MOVE:
                    // Positive when the finger moves up.
                    int deltaY = lastMotionY - y;
                    // Example: lastMotionY 500 and y 470 give deltaY 30. If the parent consumes 20
                    // and moves the view up 20, scrollOffset[1] = -20. Then deltaY becomes 10,
                    // lastMotionY becomes 490, and the event shifts by +20.
                    if (dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset)) {
                    deltaY -= this.scrollConsumed[1];
                    lastMotionY = y - this.scrollOffset[1];
                    vtev.offsetLocation(0.0f, -this.scrollOffset[1]);
                    // Added up, so that it holds how far the view has moved in this gesture.
                    this.nestedYOffset += this.scrollOffset[1];
                }
                // The WebView's real scroll change is measured around its own handling, since it
                // may scroll less than deltaY.
                int oldScrollY = getScrollY();
                boolean result = super.onTouchEvent(vtev);
                int scrolledY = getScrollY() - oldScrollY;



                    // What the WebView scrolled itself is reported as consumed, and the rest is
                    // offered to the parent as unconsumed.
                    if (dispatchNestedScroll(0, scrolledY, 0, deltaY - scrolledY, this.scrollOffset)) {
                    vtev.offsetLocation(0.0f, this.scrollOffset[1]);
                    this.nestedYOffset += this.scrollOffset[1];
                    lastMotionY -= deltaY;
                }
                return result;
            }



            // Other actions, such as extra pointers going down or up, pass straight to the
            // WebView.
            return super.onTouchEvent(vtev);
        }
    @Override
    public boolean startNestedScroll(int axes) {
        // Routes through the helper as a touch-type scroll, so the found parent is stored where
        // the touch-type dispatch calls look for it.
        return this.nestedHelper.startNestedScrollInternal(axes, ViewCompat.TYPE_TOUCH);
    }
    @Override
    public void stopNestedScroll() {
        this.nestedHelper.stopNestedScrollInternal(ViewCompat.TYPE_TOUCH);
    }

}
