/*
 * Builds the main screen: a pager with exactly two pages, Instagram at position 0 and Twitter at
 * every other position, joined to a tab bar that takes its labels from the adapter. The two
 * fragment fields are the one shared state. getItem hands them out, instantiateItem overwrites
 * them with whatever the fragment manager restored, and the back key, permission results and tab
 * reselection all reach a tab by reading these fields. That way they act on the fragment that is
 * actually attached, even after the activity is rebuilt.
 */
package fbl.intercom.allsocial;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

import fbl.intercom.allsocial.views.CustomViewPager;
import fbl.intercom.allsocial.views.fragment.InstagramFragment;
import fbl.intercom.allsocial.views.fragment.TwitterFragment;

/**
 * The main screen: the Instagram and Twitter tabs in a CustomViewPager, with the tab bar at the
 * bottom that BottomLayoutBehavior slides away while a page scrolls.
 */
public class AllinActivity extends AppCompatActivity {
    public CustomViewPager mCustomViewPager;
    /**
     * Created with the activity, but replaced by instantiateItem after a restart, so code must
     * read the field each time rather than keep its own copy.
     */
    public InstagramFragment instagramFragment = new InstagramFragment();
    public TwitterFragment twitterFragment = new TwitterFragment();
    public TabsAdapter tabsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allin);
        mCustomViewPager = findViewById(R.id.viewPager);
        // The adapter attaches its pages through the support fragment manager, which is also where
        // restored pages are looked up by instantiateItem.
        tabsAdapter = new TabsAdapter(getSupportFragmentManager());
        mCustomViewPager.setAdapter(tabsAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        // Builds one tab per adapter page, titled by getPageTitle, and keeps the selected tab and
        // the current page in step both ways.
        tabLayout.setupWithViewPager(mCustomViewPager);
        // Only the reselect callback does anything, so tapping the tab already shown scrolls its
        // page and switching tabs scrolls nothing.
        tabLayout.addOnTabSelectedListener(new TabReselectedListener());
    }

    @Override
    public void onBackPressed() {
        // Back first leaves Twitter's fullscreen video, which turns tab swiping back on.
        if (twitterFragment.isCustomViewShowing()) {
            twitterFragment.hideCustomView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // getItem returns the field, not a new fragment, so after a restart the result still
        // reaches the instance that instantiateItem recorded.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The tabs ask through this activity, so the answer goes on to the tab on screen.
        tabsAdapter.getItem(mCustomViewPager.getCurrentItem()).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public class TabsAdapter extends FragmentPagerAdapter {
        public TabsAdapter(FragmentManager fragmentManager) {
            // Only the page on screen is moved to resumed; the neighbour the pager keeps alive
            // stays started.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Positions 0 and 1 are the only ones asked for, since getCount is 2.
            return position == 0 ? instagramFragment : twitterFragment;
        }

        // After a restart the pager gets back the fragments that were saved, not those in getItem.
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The base class first looks for a fragment already in the manager for this position
            // and calls getItem only if none is found.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Uses the same position split as getItem, so each cast meets the type that getItem
            // first created there.
            if (position == 0) {
                instagramFragment = (InstagramFragment) fragment;
            } else {
                twitterFragment = (TwitterFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Instagram" : "Twitter";
        }
    }

    public class TabReselectedListener implements TabLayout.OnTabSelectedListener {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Goes through the fields, so a restored fragment is the one scrolled.
            if (tab.getPosition() == 0) {
                instagramFragment.animateScrollToTop();
            } else {
                twitterFragment.scrollToTop();
            }
        }
    }
}
