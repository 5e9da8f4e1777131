/*
 * Robolectric tests of the scrolling parts: NestedScrollHelper's dispatch, ExperimentalWebView's
 * nested drag, BottomLayoutBehavior's limits, and CustomViewPager's paging switch.
 * HalfTakingParent is a parent whose share of each scroll is known in advance, so the helper's
 * consumed and offset results can be checked against exact numbers.
 */
package fbl.intercom.allsocial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewProvider;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.NestedScrollingParent3;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import fbl.intercom.allsocial.views.BottomLayoutBehavior;
import fbl.intercom.allsocial.views.CustomViewPager;
import fbl.intercom.allsocial.views.ExperimentalWebView;
import fbl.intercom.allsocial.views.fragment.NestedScrollHelper;

@RunWith(RobolectricTestRunner.class)
public class ScrollingTest {
    /**
     * A plain activity, used as the context and window for each test's views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A parent that takes half of each scroll and moves its child up by what it took. */
    static class HalfTakingParent extends FrameLayout implements NestedScrollingParent3 {
        /**
         * Records what the helper sent, so the tests can read it back.
         */
        boolean stopped;
        int dyConsumed, dyUnconsumed;

        HalfTakingParent(Activity activity) {
            super(activity);
        }

        @Override
        public boolean onStartNestedScroll(@NonNull View child, @NonNull View target, int axes, int type) {
            // Accepts every scroll, on any axis and of any type.
            return true;
        }

        @Override
        public void onNestedScrollAccepted(@NonNull View child, @NonNull View target, int axes, int type) {
        }

        @Override
        public void onStopNestedScroll(@NonNull View target, int type) {
            stopped = true;
        }

        @Override
        public void onNestedScroll(@NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, @NonNull int[] consumed) {
            this.dyConsumed = dyConsumed;
            this.dyUnconsumed = dyUnconsumed;
            // Adds to what is already in consumed, and moves the child up by the same half, so the
            // helper's offset reports it.
            consumed[1] += dyUnconsumed / 2;
            target.offsetTopAndBottom(-dyUnconsumed / 2);
        }

        @Override
        public void onNestedScroll(@NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        }

        @Override
        public void onNestedPreScroll(@NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
            // Sets consumed, rather than adding to it, to half of dy.
            consumed[1] = dy / 2;
            target.offsetTopAndBottom(-dy / 2);
        }
    }

    @Test
    public void theHelperFindsTheParentAndReportsWhatItConsumedAndMoved() {
        HalfTakingParent parent = new HalfTakingParent(activity);
        View view = new View(activity);
        parent.addView(view);
        activity.setContentView(parent);
        NestedScrollHelper helper = new NestedScrollHelper(view);
        // Must be set first: a helper left at the default starts nothing, as the third test shows.
        helper.nestedScrollingEnabled = true;

        // The helper looks up the view's parents and records this one for touch scrolls only.
        assertTrue(helper.startNestedScrollInternal(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH));
        assertSame(parent, helper.nestedScrollParentTouch);
        assertFalse(helper.hasNestedScrollingParent(ViewCompat.TYPE_NON_TOUCH));

        // Pre-filled with 7s to show the helper clears consumed. For dy 40 the parent takes 20 and
        // moves the view up 20, so the offset is -20.
        int[] consumed = {7, 7};
        int[] offset = new int[2];
        assertTrue(helper.dispatchNestedPreScroll(0, 40, consumed, offset));
        assertArrayEquals(new int[]{0, 20}, consumed);
        assertArrayEquals(new int[]{0, -20}, offset);
        // Nothing consumed: the parent was asked, but false comes back.
        assertFalse(helper.dispatchNestedPreScroll(0, 1, consumed, offset));

        // The parent moves the view up by half of the 30 left, so the offset is -15. True means a
        // parent was there.
        assertTrue(helper.dispatchNestedScroll(0, 10, 0, 30, offset));
        assertArrayEquals(new int[]{0, -15}, offset);
        consumed = new int[]{0, 5};
        // The bridge adds to the 5 already in consumed: 5 + 15 = 20. A null offset array is
        // accepted.
        helper.dispatchNestedScrollBridge(0, 0, 0, 30, null, ViewCompat.TYPE_TOUCH, consumed);
        assertArrayEquals(new int[]{0, 20}, consumed);

        offset = new int[]{3, 3};
        // With all deltas zero nothing is dispatched, and the offset array is zeroed.
        assertFalse(helper.dispatchNestedScroll(0, 0, 0, 0, offset));
        assertArrayEquals(new int[2], offset);

        // Tells the parent the scroll has ended and forgets it.
        helper.stopNestedScrollInternal(ViewCompat.TYPE_TOUCH);
        assertTrue(parent.stopped);
        assertNull(helper.nestedScrollParentTouch);
    }

    @Test
    public void aDragTellsTheParentWhatThePageScrolledAndKeepsHowFarTheViewMoved() {
        HalfTakingParent parent = new HalfTakingParent(activity);
        ExperimentalWebView webView = new ExperimentalWebView(activity);
        parent.addView(webView);
        activity.setContentView(parent);
        // Robolectric's WebView takes no touch: this one scrolls its page 10 px on each move.
        Object provider = ReflectionHelpers.getField(webView, "mProvider");
        Object viewDelegate = ((WebViewProvider) provider).getViewDelegate();
        // Wraps the real view delegate: each move scrolls the page 10 px, then every call goes on
        // to the real delegate.
        Object scrolling = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewProvider.ViewDelegate.class}, (proxy, method, args) -> {
            if (method.getName().equals("onTouchEvent") && ((MotionEvent) args[0]).getActionMasked() == MotionEvent.ACTION_MOVE) {
                webView.scrollBy(0, 10);
            }
            return method.invoke(viewDelegate, args);
        });
        // Swaps in a provider proxy that hands out the wrapped delegate and passes all other calls
        // to the real provider.
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewProvider.class},
                (proxy, method, args) -> method.getName().equals("getViewDelegate") ? scrolling : method.invoke(provider, args)));

        MainScreenTest.touch(webView, MotionEvent.ACTION_DOWN, 300);
        // The first touch ever counts 5 px less: a 40 px drag. The parent took 20 before, and the
        // page scrolled 10 of the rest.
        MainScreenTest.touch(webView, MotionEvent.ACTION_MOVE, 255);
        assertEquals(10, parent.dyConsumed);
        assertEquals(10, parent.dyUnconsumed);
        // From 255 to 215 is 40 px, with no first-touch cut: 20 before the page scrolls, plus half
        // of the 10 it leaves.
        MainScreenTest.touch(webView, MotionEvent.ACTION_MOVE, 215);
        // The parent moved the view up 25 px on each move.
        assertEquals(-50, webView.getTop());
        // The view keeps its running vertical offset, which here equals how far the parent moved
        // it.
        assertEquals(webView.getTop(), webView.nestedYOffset);
    }

    @Test
    public void aPlainParentIsTakenToConsumeAllAndADisabledHelperDispatchesNothing() {
        CoordinatorLayout coordinator = new CoordinatorLayout(activity);
        View view = new View(activity);
        View bar = new View(activity);
        coordinator.addView(view);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(100, 100);
        // The bar gets BottomLayoutBehavior, so scrolls dispatched by the sibling view reach it
        // through the coordinator.
        params.setBehavior(new BottomLayoutBehavior<>(activity, null));
        coordinator.addView(bar, params);
        activity.setContentView(coordinator);
        // Lets the coordinator lay out, so the bar has a height.
        ShadowLooper.idleMainLooper();
        // A parent with no nested-scrolling interface, which accepts a scroll through the
        // framework method only.
        FrameLayout plain = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }
        };
        View inPlain = new View(activity);
        plain.addView(inPlain);

        NestedScrollHelper helper = new NestedScrollHelper(inPlain);
        helper.nestedScrollingEnabled = true;
        assertTrue(helper.startNestedScrollInternal(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH));
        int[] consumed = {0, 0};
        helper.dispatchNestedScrollBridge(0, 0, 0, 30, null, ViewCompat.TYPE_TOUCH, consumed);
        // Such a parent is taken to consume all 30 px that were left.
        assertArrayEquals(new int[]{0, 30}, consumed);

        NestedScrollHelper disabled = new NestedScrollHelper(view);
        // nestedScrollingEnabled is false by default, so nothing starts.
        assertFalse(disabled.startNestedScrollInternal(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH));
        NestedScrollHelper toBar = new NestedScrollHelper(view);
        toBar.nestedScrollingEnabled = true;
        assertTrue(toBar.startNestedScrollInternal(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH));
        toBar.nestedScrollingEnabled = false;
        // Disabled after the start: nothing is dispatched and the bar stays put. Null arrays are
        // accepted.
        assertFalse(toBar.dispatchNestedPreScroll(0, 30, null, null));
        assertEquals(0f, bar.getTranslationY(), 0f);
        toBar.nestedScrollingEnabled = true;
        // Now the bar moves 30 px, but the behavior consumes nothing, so the call still returns
        // false.
        assertFalse(toBar.dispatchNestedPreScroll(0, 30, null, null));
        assertEquals(30f, bar.getTranslationY(), 0f);
    }

    @Test
    public void theBarBehaviorTakesOnlyVerticalScrollsAndStaysWithinItsHeight() {
        BottomLayoutBehavior<View> behavior = new BottomLayoutBehavior<>(activity, null);
        CoordinatorLayout coordinator = new CoordinatorLayout(activity);
        View bar = new View(activity);
        bar.layout(0, 0, 100, 100);
        // Vertical alone is accepted, but vertical together with horizontal is refused.
        assertTrue(behavior.onStartNestedScroll(coordinator, bar, bar, bar, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH));
        assertFalse(behavior.onStartNestedScroll(coordinator, bar, bar, bar, ViewCompat.SCROLL_AXIS_VERTICAL | ViewCompat.SCROLL_AXIS_HORIZONTAL, ViewCompat.TYPE_TOUCH));

        int[] consumed = new int[2];
        bar.setTranslationY(80);
        behavior.onNestedPreScroll(coordinator, bar, bar, 0, 30, consumed, ViewCompat.TYPE_TOUCH);
        // 80 + 30 = 110, capped at the bar's height of 100.
        assertEquals(100f, bar.getTranslationY(), 0f);
        behavior.onNestedPreScroll(coordinator, bar, bar, 0, -150, consumed, ViewCompat.TYPE_TOUCH);
        // 100 - 150 = -50, raised to 0. consumed stays zero both times.
        assertEquals(0f, bar.getTranslationY(), 0f);
        assertArrayEquals(new int[2], consumed);
    }

    @Test
    public void aPagerWithPagingOffLeavesTouchesToItsPages() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CustomViewPager pager = new CustomViewPager(host, null);
        // FragmentPagerAdapter needs the pager to have an id, because it uses the id in its
        // fragment tags.
        pager.setId(View.generateViewId());
        host.setContentView(pager);
        pager.setAdapter(new FragmentPagerAdapter(host.getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return new Fragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // With paging on, the pager takes the press.
        assertTrue(pager.onTouchEvent(down));
        pager.setPagingEnabled(false);
        // With paging off, it neither intercepts nor handles the touch, so the touch goes to the
        // page under it.
        assertFalse(pager.onInterceptTouchEvent(down));
        assertFalse(pager.onTouchEvent(down));
    }
}
