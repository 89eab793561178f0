/*
 * Runs a swipeable tutorial: a ViewPager holds the configured layout pages plus one trailing exit
 * page, with a row of indicator dots, back and next buttons, and a cross-fade transformer. The
 * static NUM_PAGES must be set in onCreate before the adapter and buildCircles use it. Swiping
 * more than halfway past the last content page, or selecting the exit page, ends the tutorial.
 * When ONBOARD_ask_location_permission is on, the location permission is asked once, from the next
 * button on the third page or from a drag toward the exit page. onRequestPermissionsResult
 * finishes the activity. The two location flags are shared by the buttons, the page listener and
 * that callback.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belbelio.android.ui.fragments.OnBoardingFragment;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.LocalLog;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.wantok.vtl.R;

public class OnBoardingScreenActivity extends BaseActivity{

    private boolean isOpaque = true;
    /**
     * This is the configured page count plus one trailing exit page; for example, 3 configured
     * pages give 4. It is static, so it keeps the value from the latest onCreate.
     */
    private static int NUM_PAGES;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ZalteriaButton mBackButton, mNextButton;
    private LinearLayout mCircles;
    /**
     * Set to true once a prompt has been issued with code 200, or when the first call in onCreate
     * returns true. It suppresses further prompts and stops selecting the exit page from ending
     * the tutorial.
     */
    private boolean mIsLocationPermissionAsked = false;
    /**
     * Assigned only in onCreate, from the first requestLocationPermission call. A later grant does
     * not change it.
     */
    private boolean mIsLocationHasPermission = false;

    /**
     * Populate the Linear Layout with paging indicator views
     */
    private void buildCircles() {
        mCircles = LinearLayout.class.cast(findViewById(R.id.circles));

        // Converts 5 dp to pixels and rounds. A density of 2.0 gives 5*2+0.5 = 10.5, which becomes
        // 10 px. A density of 1.5 gives 8.0, which becomes 8 px.
        float scale = getResources().getDisplayMetrics().density;
        int padding = (int) (5 * scale + 0.5f);

        // One dot per content page, and none for the trailing exit page; 4 pages give 3 dots.
        for (int i = 0; i < (NUM_PAGES - 1); i++) {
            ImageView circle = new ImageView(this);
            circle.setImageResource(R.drawable.ic_swipe_indicator_white_18dp);
            circle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            circle.setAdjustViewBounds(true);
            circle.setPadding(padding, 0, padding, 0);
            mCircles.addView(circle);
        }

        // Highlights the first dot, because the pager starts on page 0.
        setIndicator(0);
    }

    private void endTutorial() {
        finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Sets the indicator for a particular page in view
     * @param index the current page position in the ViewPager
     */
    private void setIndicator(int index) {
        // The loop runs over the dots only. When the exit page is selected (index NUM_PAGES-1, for
        // example 3 of 4), no dot matches and all three show the unselected colour.
        if (index < NUM_PAGES) {
            for (int i = 0; i < NUM_PAGES - 1; i++) {
                ImageView circle = (ImageView) mCircles.getChildAt(i);
                if (i == index) {
                    circle.setColorFilter(getResources().getColor(R.color.onboarding_selected_circle_color));
                } else {
                    circle.setColorFilter(getResources().getColor(R.color.onboarding_unselected_circle_color));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous page and leaves the activity only from the first page.
        if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard);

        getSupportActionBar().hide();

        // Adds the trailing exit page; a configured 3 gives 4 pages.
        NUM_PAGES = getResources().getInteger(R.integer.ONBOARDING_total_pages) + 1;

        if (!InviteHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mBackButton = ZalteriaButton.class.cast(findViewById(R.id.back));
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The buttons animate the page change, unlike the instant step used by system
                // back.
                mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
            }
        });

        // With a single content page there is nothing to go back to
        if (NUM_PAGES == 2) {
            mBackButton.setVisibility(View.GONE);
        }

        // This call's return value seeds both flags. When it is true, neither the next button nor
        // the drag will prompt again, and a drag past halfway toward the exit page ends the
        // tutorial.
        mIsLocationHasPermission = mIsLocationPermissionAsked = PermissionUtils.requestLocationPermission(this, -1);

        LocalLog.verbose("MM","mIsLocationPermissionAsked : "+ mIsLocationPermissionAsked);

        mNextButton = ZalteriaButton.class.cast(findViewById(R.id.next));
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the third page (index 2), with the flag on and no prompt yet, next asks for
                // the permission instead of advancing. The flag is set before the request, so a
                // later tap advances normally.
                if (getResources().getBoolean(R.bool.ONBOARD_ask_location_permission) && mPager.getCurrentItem() == 2 && !mIsLocationPermissionAsked) {
                    mIsLocationPermissionAsked=true;
                    PermissionUtils.requestLocationPermission(OnBoardingScreenActivity.this, 200);
                } else {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                }
            }
        });

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setPageTransformer(true, new CrossFadePageTransformer());
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                LocalLog.verbose("MM", "position " + position + " positionOffset " + positionOffset + " Page "+ mPager.getCurrentItem());
                // Matches a drag from the last content page toward the exit page. With NUM_PAGES 4
                // that is position 2 with a positive offset.
                if (position == NUM_PAGES - 2 && positionOffset > 0) {
                    if (getResources().getBoolean(R.bool.ONBOARD_ask_location_permission)) {
                        if(!mIsLocationPermissionAsked) {
                            // The permission is asked only once. The pager then jumps back to the
                            // current page without animation, which cancels the drag while the
                            // dialog is up.
                            PermissionUtils.requestLocationPermission(OnBoardingScreenActivity.this, 200);
                            mIsLocationPermissionAsked = true;
                            mPager.setCurrentItem(mPager.getCurrentItem(), false);
                        }

                        // A drag past halfway ends the tutorial only when the first permission
                        // call in onCreate returned true.
                        if(mIsLocationHasPermission && positionOffset > 0.5) {
                            endTutorial();
                        }

                    } else {
                        // With the permission flag off, dragging more than halfway onto the exit
                        // page ends the tutorial.
                        if(positionOffset > 0.5) {
                            endTutorial();
                        }
                    }
                } else {
                    if (!isOpaque) {
                        mPager.setBackgroundColor(0x0);//transparent
                        isOpaque = true;
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                setIndicator(position);

                // Back is hidden on the first page because there is nothing before it.
                if (position == 0) {
                    mBackButton.setVisibility(View.GONE);
                    mNextButton.setVisibility(View.VISIBLE);
                } else if (position == NUM_PAGES - 1) {
                    // The exit page closes the tutorial only if no permission prompt is involved.
                    // Otherwise the permission callback finishes the activity.
                    if (!mIsLocationPermissionAsked) {
                        endTutorial();
                    }
                } else {
                    mBackButton.setVisibility(View.VISIBLE);
                    mNextButton.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Set the number of pages that should be retained to either side of the
        // current page in the view hierarchy in an idle state. Pages beyond this
        // limit will be recreated from the adapter when needed.
        mPager.setOffscreenPageLimit(3);

        // Runs after NUM_PAGES is set, because the number of dots depends on it.
        buildCircles();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mPager != null){
            // Clearing the listeners stops scroll callbacks from reaching a destroyed activity.
            mPager.clearOnPageChangeListeners();
        }
    }

    /**
     * position is the page's offset from the centre in page widths. Translating the page by
     * -position*width cancels the slide, so pages stack in place, while the heading and content
     * move by position*width and fade to 1-|position|. At 0.25 the page shifts back a quarter
     * width, the heading moves forward a quarter width so it appears to slide normally, and alpha
     * is 0.75. The welcome container only fades.
     */
    public class CrossFadePageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {

            int pageWidth = view.getWidth();

            View welcome_fragment_container = view.findViewById(R.id.welcome_fragment);
            View heading = view.findViewById(R.id.heading);
            View content = view.findViewById(R.id.content);

            if (0 <= position && position < 1) {
                view.setTranslationX(-position*pageWidth);
            }

            if (-1 < position && position < 0) {
                view.setTranslationX(-position*pageWidth);
            }

            // Child views are left untouched for pages fully off screen (|position| >= 1) and for
            // the page exactly centred.
            if (position <= -1 || position >= 1) {
            } else if( position == 0 ) {
            } else {
                if (welcome_fragment_container != null){
                    welcome_fragment_container.setAlpha(1 - Math.abs(position));
                }
                if (heading != null) {
                    heading.setTranslationX(position * pageWidth);
                    heading.setAlpha(1 - Math.abs(position));
                }
                if (content != null) {
                    content.setTranslationX(position * pageWidth);
                    content.setAlpha(1 - Math.abs(position));
                }

            }

        }
    }

    /**
     * Adapter to handle pages
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Only positions 0 to 3 have a page, and any other position returns null. With NUM_PAGES
         * 4, position 3 is the exit page.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return OnBoardingFragment.newInstance(R.layout.fragment_on_boarding_1);
                case 1:
                    return OnBoardingFragment.newInstance(R.layout.fragment_on_boarding_2);
                case 2:
                    return OnBoardingFragment.newInstance(R.layout.fragment_on_boarding_3);
                case 3:
                    return OnBoardingFragment.newInstance(R.layout.fragment_on_boarding_5);
                default:
                    break;
            }

            return null;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    // callback received here only when location permission dialog is dismissed
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Every permission result finishes the activity, whatever the request code or the user's
        // choice.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }

}
