/*
 * Carries out the child side of nested scrolling on behalf of one view. It finds an ancestor
 * willing to take part, remembering one per input type, and passes pre-scroll, scroll, fling and
 * stop calls to it. For each parent it picks the richest interface that parent supports. The order
 * of calls matters: every dispatch needs a parent stored by startNestedScrollInternal, and
 * stopNestedScrollInternal clears it. The nestedScrollingEnabled flag guards starting and every
 * dispatch but not stopping, and the owning view sets it directly.
 */
package fbl.intercom.allsocial.views.fragment;

import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;

import com.google.android.material.tabs.TabLayout;

import androidx.core.view.NestedScrollingParent2;
import androidx.core.view.NestedScrollingParent3;

public class NestedScrollHelper {
    public final View view;
    /**
     * One parent is kept per input type, so a touch scroll and a non-touch scroll can be followed
     * at the same time.
     */
    public ViewParent nestedScrollParentNonTouch;
    public ViewParent nestedScrollParentTouch;
    public boolean nestedScrollingEnabled;
    /**
     * A scratch array used by both scroll dispatches when the caller passes no consumed array,
     * created on first use and then reused.
     */
    public int[] tempNestedScrollConsumed;

    public NestedScrollHelper(View view) {
        this.view = view;
    }

    /**
     * Any type other than touch or non-touch gives null, which makes every dispatch for that type
     * do nothing and return false.
     */
    public final ViewParent getNestedScrollParent(int type) {
        if (type == ViewCompat.TYPE_TOUCH) {
            return this.nestedScrollParentTouch;
        }
        return type == ViewCompat.TYPE_NON_TOUCH ? this.nestedScrollParentNonTouch : null;
    }

    /**
     * Unlike dispatchNestedScroll, this passes on the caller's consumed array and type, so a
     * parent that reports consumption can fill it in.
     */
    public void dispatchNestedScrollBridge(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type, int[] consumed) {
        dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type, consumed);
    }

    public boolean hasNestedScrollingParent() {
        return hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    /**
     * Only the touch parent receives flings. A parent lacking the method throws
     * AbstractMethodError, which is logged and reported as not consumed.
     */
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        if (this.nestedScrollingEnabled) {
            ViewParent parent = getNestedScrollParent(ViewCompat.TYPE_TOUCH);
            if (parent != null) {
                try {
                    return parent.onNestedFling(this.view, velocityX, velocityY, consumed);
                } catch (AbstractMethodError e) {
                    Log.e("ViewParentCompat", "ViewParent " + parent + " does not implement interface method onNestedFling", e);
                    return false;
                }
            }
        }
        return false;
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, ViewCompat.TYPE_TOUCH, null);
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return dispatchNestedPreScrollInternal(dx, dy, consumed, offsetInWindow, ViewCompat.TYPE_TOUCH);
    }

    public boolean hasNestedScrollingParent(int type) {
        return getNestedScrollParent(type) != null;
    }

    /**
     * Returns true whenever a parent exists, scrolling is enabled and any delta is non-zero,
     * whether or not the parent used the distance.
     */
    public final boolean dispatchNestedScrollInternal(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type, int[] consumed) {
        int startX;
        int startY;
        if (this.nestedScrollingEnabled) {
            ViewParent parent = getNestedScrollParent(type);
            if (parent != null) {
                if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                    startX = 0;
                    startY = 0;
                    if (offsetInWindow != null) {
                        // The view's position before the parent reacts, subtracted afterwards to
                        // give how far the view moved.
                        this.view.getLocationInWindow(offsetInWindow);
                        startX = offsetInWindow[0];
                        startY = offsetInWindow[1];
                    }
                    if (consumed == null) {
                        if (this.tempNestedScrollConsumed == null) {
                            this.tempNestedScrollConsumed = new int[2];
                        }
                        consumed = this.tempNestedScrollConsumed;
                        consumed[0] = 0;
                        consumed[1] = 0;
                    }
                    // A NestedScrollingParent3 reports for itself what it took from the unconsumed
                    // distance.
                    if (parent instanceof NestedScrollingParent3) {
                        ((NestedScrollingParent3) parent).onNestedScroll(this.view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
                    } else {
                        // Older parents cannot report, so all unconsumed distance is counted as
                        // consumed. Example: consumed [0, 0] with dyUnconsumed 15 becomes [0, 15].
                        // The values are added, so a caller's array keeps what it already held.
                        consumed[0] = consumed[0] + dxUnconsumed;
                        consumed[1] = consumed[1] + dyUnconsumed;
                        if (parent instanceof NestedScrollingParent2) {
                            ((NestedScrollingParent2) parent).onNestedScroll(this.view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
                        } else if (type == ViewCompat.TYPE_TOUCH) {
                            try {
                                parent.onNestedScroll(this.view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                            } catch (AbstractMethodError e) {
                                Log.e("ViewParentCompat", "ViewParent " + parent + " does not implement interface method onNestedScroll", e);
                            }
                        }
                    }
                    // After this, offsetInWindow holds how far the view moved during the call.
                    // Example: y 300 before and 280 after gives -20.
                    if (offsetInWindow != null) {
                        this.view.getLocationInWindow(offsetInWindow);
                        offsetInWindow[0] = offsetInWindow[0] - startX;
                        offsetInWindow[1] = offsetInWindow[1] - startY;
                    }
                    return true;
                } else if (offsetInWindow != null) {
                    offsetInWindow[0] = 0;
                    offsetInWindow[1] = 0;
                }
            }
        }
        return false;
    }

    /**
     * Notifies the parent and then forgets it, so the next start searches again. This runs even
     * when nested scrolling is disabled.
     */
    public void stopNestedScrollInternal(int type) {
        ViewParent parent = getNestedScrollParent(type);
        if (parent != null) {
            if (parent instanceof NestedScrollingParent2) {
                ((NestedScrollingParent2) parent).onStopNestedScroll(this.view, type);
            } else if (type == ViewCompat.TYPE_TOUCH) {
                try {
                    parent.onStopNestedScroll(this.view);
                } catch (AbstractMethodError e) {
                    Log.e("ViewParentCompat", "ViewParent " + parent + " does not implement interface method onStopNestedScroll", e);
                }
            }
            if (type == ViewCompat.TYPE_TOUCH) {
                this.nestedScrollParentTouch = null;
            } else if (type == ViewCompat.TYPE_NON_TOUCH) {
                this.nestedScrollParentNonTouch = null;
            }
        }
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if (this.nestedScrollingEnabled) {
            ViewParent parent = getNestedScrollParent(ViewCompat.TYPE_TOUCH);
            if (parent != null) {
                try {
                    return parent.onNestedPreFling(this.view, velocityX, velocityY);
                } catch (AbstractMethodError e) {
                    Log.e("ViewParentCompat", "ViewParent " + parent + " does not implement interface method onNestedPreFling", e);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * The consumed array is always zeroed first, even when it is the caller's, so the result
     * reflects only this parent's answer.
     */
    public boolean dispatchNestedPreScrollInternal(int dx, int dy, int[] consumed, int[] offsetInWindow, int type) {
        int startX;
        int startY;
        if (this.nestedScrollingEnabled) {
            ViewParent parent = getNestedScrollParent(type);
            if (parent != null) {
                if (dx != 0 || dy != 0) {
                    startX = 0;
                    startY = 0;
                    if (offsetInWindow != null) {
                        this.view.getLocationInWindow(offsetInWindow);
                        startX = offsetInWindow[0];
                        startY = offsetInWindow[1];
                    }
                    if (consumed == null) {
                        if (this.tempNestedScrollConsumed == null) {
                            this.tempNestedScrollConsumed = new int[2];
                        }
                        consumed = this.tempNestedScrollConsumed;
                    }
                    consumed[0] = 0;
                    consumed[1] = 0;
                    if (parent instanceof NestedScrollingParent2) {
                        ((NestedScrollingParent2) parent).onNestedPreScroll(this.view, dx, dy, consumed, type);
                    } else if (type == ViewCompat.TYPE_TOUCH) {
                        try {
                            parent.onNestedPreScroll(this.view, dx, dy, consumed);
                        } catch (AbstractMethodError e) {
                            Log.e("ViewParentCompat", "ViewParent " + parent + " does not implement interface method onNestedPreScroll", e);
                        }
                    }
                    if (offsetInWindow != null) {
                        this.view.getLocationInWindow(offsetInWindow);
                        offsetInWindow[0] = offsetInWindow[0] - startX;
                        offsetInWindow[1] = offsetInWindow[1] - startY;
                    }
                    // True only if the parent took some of the distance, which the caller uses to
                    // decide whether to adjust its delta and position.
                    return consumed[0] != 0 || consumed[1] != 0;
                } else if (offsetInWindow != null) {
                    offsetInWindow[0] = 0;
                    offsetInWindow[1] = 0;
                }
            }
        }
        return false;
    }

    public boolean startNestedScrollInternal(int axes, int type) {
        // When a parent is already stored for this type, it is reused without asking again, so
        // repeated starts within a gesture are cheap.
        if (getNestedScrollParent(type) != null) {
            return true;
        }
        View child;
        if (this.nestedScrollingEnabled) {
            // child tracks the ancestor's direct child that contains the view, as the start and
            // accepted callbacks expect.
            child = this.view;
            ViewParent p = this.view.getParent();
            while (p != null) {

                boolean result;
                // This only logs and does not affect which parent is chosen.
                if(p instanceof TabLayout){
                    Log.e("parent", "is TableLayout");
                }

                if (p instanceof NestedScrollingParent2) {
                    result = ((NestedScrollingParent2) p).onStartNestedScroll(child, this.view, axes, type);
                } else {
                    result = false;
                    if (type == ViewCompat.TYPE_TOUCH) {
                        try {
                            result = p.onStartNestedScroll(child, this.view, axes);
                        } catch (AbstractMethodError e) {
                            Log.e("ViewParentCompat", "ViewParent " + p + " does not implement interface method onStartNestedScroll", e);
                        }
                    }
                }
                // The first ancestor that accepts becomes the parent, and ancestors above it are
                // not asked.
                if (result) {
                    if (type == ViewCompat.TYPE_TOUCH) {
                        this.nestedScrollParentTouch = p;
                    } else if (type == ViewCompat.TYPE_NON_TOUCH) {
                        this.nestedScrollParentNonTouch = p;
                    }
                    if (p instanceof NestedScrollingParent2) {
                        ((NestedScrollingParent2) p).onNestedScrollAccepted(child, this.view, axes, type);
                    } else if (type == ViewCompat.TYPE_TOUCH) {
                        try {
                            p.onNestedScrollAccepted(child, this.view, axes);
                        } catch (AbstractMethodError e) {
                            Log.e("ViewParentCompat", "ViewParent " + p + " does not implement interface method onNestedScrollAccepted", e);
                        }
                    }
                    return true;
                }
                // Parents that are not Views leave child unchanged while the walk moves on upward.
                if (p instanceof View) {
                    child = (View) p;
                }
                p = p.getParent();
            }
        }
        // Reached when scrolling is disabled or no ancestor accepted, leaving no parent stored.
        return false;
    }
}
