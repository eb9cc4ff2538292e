/*
 * Runs a swipeable tutorial with six fragment pages, five dot indicators and skip, next, done and
 * watch-video buttons. The page-change listener keeps the dots and button visibility in step with
 * the current page, and switches the pager background while the last tutorial page is scrolled
 * away. Skip, done, or selecting the sixth page all start SplashActivity and finish this one. The
 * page transformer is chosen once from the API level: fade above ICE_CREAM_SANDWICH, zoom
 * otherwise.
 */
package com.lorreto.vblocker.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewHelper;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.activity.fragment.IntroScreenFragment;
import com.lorreto.vblocker.billing.TrackerManager;

public class HowToUseActivity extends AppCompatActivity {

    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private LinearLayout circlesContainer;
    /**
     * True while the pager shows its light background; the scroll callback checks it so the colour
     * is set only when the state actually flips, not on every scroll frame.
     */
    private boolean transparentBackground = true;
    private Button skipButton;
    private ImageButton nextButton;
    private Button doneButton;
    private Button watchVideoButton;
    /**
     * Kept so the anonymous click listeners can hand an activity Context to the tracker.
     */
    private Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        // Any exception from setting the translucent status flag is swallowed, so the layout below
        // is still inflated.
        try{
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }catch (Exception e){

        }
        setContentView(R.layout.how_to_use_layout);
        watchVideoButton =(Button)findViewById(R.id.btn_watch_video);
        skipButton = (Button) findViewById(R.id.btn_skip);
        nextButton = (ImageButton) findViewById(R.id.btn_next);
        doneButton =  Button.class.cast( findViewById(R.id.done));
        watchVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //open Youtube video
                try{
                    startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://youtu.be/u9Jgwo6WSak")));
                }catch (Exception e){

                }
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openSplashAndFinish();
                // The tracking event is sent after the splash is started and finish() is
                // requested, using the saved activity context.
                TrackerManager.getInstance().trackScreen(activityContext, "Start up - Tutorial Skip");
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Next is visible only on pages 0 to 3, so in practice it moves at most onto page
                // 4, where done replaces it.
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openSplashAndFinish();
            }
        });

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // API 15 and above get FadePageTransformer; API 14 and below get ZoomPageTransformer.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            pager.setPageTransformer(true, new FadePageTransformer());}
        else{
            pager.setPageTransformer(true, new ZoomPageTransformer());
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // page scrolled
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // arg0 is the left visible page and arg1 the offset, so page 4 with an offset
                // above zero means the user is dragging from the last tutorial page toward page 5;
                // the background goes transparent for that drag and returns to the light colour on
                // any other scroll.
                if (arg0 == 4 && arg1 > 0) {
                    if (transparentBackground) {
                        pager.setBackgroundColor(Color.TRANSPARENT);
                        transparentBackground = false;
                    }
                } else {
                    if (!transparentBackground) {
                        pager.setBackgroundColor(getResources().getColor(R.color.primary_material_light));
                        transparentBackground = true;
                    }
                }

            }

            // page selected
            @Override
            public void onPageSelected(int arg0) {
                selectCircle(arg0);
                // Page 4 is the last tutorial page, so skip and next give way to done and the
                // video button.
                if (arg0 == 4) {
                    skipButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.VISIBLE);
                    watchVideoButton.setVisibility(View.VISIBLE);
                } else if (arg0 < 4) {
                    skipButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);
                    watchVideoButton.setVisibility(View.GONE);
                } else if (arg0 == 5) {
                    openSplashAndFinish();
                }
            }

            // scroll state changed
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        addCircleIndicators();
    }

    /**
     * Builds one dot per tutorial page (five, for pages 0 to 4) inside the circles container and
     * highlights the first. Must run after setContentView, and before selectCircle is used.
     */
    private void addCircleIndicators() {
        circlesContainer = (LinearLayout) findViewById(R.id.circles);
        // Converts 5dp to pixels, rounded: with density 2.0, 5 * 2.0 + 0.5 = 10.5, cast to 10 px
        // on each side.
        int padding = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
        for (int i = 0; i < 5; i++) {
            ImageView circle = new ImageView(this);
            circle.setImageResource(R.drawable.ic_checkbox_blank_circle_white_18dp);
            circle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            circle.setAdjustViewBounds(true);
            circle.setPadding(padding, 0, padding, 0);
            circlesContainer.addView(circle);
        }

        selectCircle(0);
    }

    /**
     * Tints the dot at index with the selected colour and every other dot with the transparent
     * colour. For index 5 no dot matches, so all five are dimmed while the pager is on the exit
     * page. It relies on addCircleIndicators having added exactly five children.
     */
    private void selectCircle(int index) {
        if (index < 6) {
            for (int i = 0; i < 5; i++) {
                ImageView circle = (ImageView) circlesContainer.getChildAt(i);
                if (i == index) {
                    circle.setColorFilter(getResources().getColor(R.color.text_selected));
                } else {
                    circle.setColorFilter(getResources().getColor(R.color.transparent_bg));
                }
            }
        }
    }

    /**
     * Shared exit path for skip, done and page 5: starts the splash screen and removes this
     * activity from the back stack.
     */
    private void openSplashAndFinish() {
        startActivity(new Intent(HowToUseActivity.this, SplashActivity.class));
        finish();
    }

    /**
     * Back steps one page toward the start; only on page 0 does it fall through to the default
     * behaviour of closing the activity.
     */
    @Override
    public void onBackPressed() {
        if (pager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    /**
     * FragmentStatePagerAdapter can destroy off-screen fragments and save their state, recreating
     * them through getItem when they come back into view.
     */
    private class IntroPagerAdapter extends FragmentStatePagerAdapter {

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // fragment for the given page
        @Override
        public Fragment getItem(int position) {
            // Each page gets a fresh IntroScreenFragment built from its own layout; pages 4 and 5
            // both end with the fragment_screen5 layout.
            Fragment fragment = null;
            IntroScreenFragment screenFragment;
            switch (position) {
                case 0:
                    screenFragment = new IntroScreenFragment();
                    fragment = IntroScreenFragment.newInstance(R.layout.fragment_screen1);
                    break;
                case 1:
                    screenFragment = new IntroScreenFragment();
                    fragment = IntroScreenFragment.newInstance(R.layout.fragment_screen2);
                    break;
                case 2:
                    screenFragment = new IntroScreenFragment();
                    fragment = IntroScreenFragment.newInstance(R.layout.fragment_screen3);
                    break;
                case 3:
                    screenFragment = new IntroScreenFragment();
                    fragment = IntroScreenFragment.newInstance(R.layout.fragment_screen4);
                    break;
                case 4:
                    screenFragment = new IntroScreenFragment();
                    fragment = IntroScreenFragment.newInstance(R.layout.fragment_screen5);
                case 5:
                    screenFragment = new IntroScreenFragment();
                    fragment = IntroScreenFragment.newInstance(R.layout.fragment_screen5);
                default:
                    break;
            }
            return fragment;
        }

        // page count
        @Override
        public int getCount() {
            // Six pages: five tutorial screens plus the trailing page whose selection ends the
            // tutorial.
            return 6;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        skipButton = null;
        doneButton = null;
        nextButton = null;
        pagerAdapter  = null;
        circlesContainer = null;
        // Clearing the listeners stops scroll or selection callbacks from touching the nulled
        // buttons after destruction.
        if(pager != null){
            pager.clearOnPageChangeListeners();
        }
    }

    /**
     * Keeps the page itself still while swiping and instead slides and fades its image, heading
     * and description; child views that a page lacks are skipped.
     */
    public class FadePageTransformer implements ViewPager.PageTransformer {
        float maxAlpha = 1.0f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            View mainLayout = view.findViewById(R.id.welcome_fragment);
            View img = view.findViewById(R.id.img);
            View screen_heading = view.findViewById(R.id.screen_heading);
            View screen_desc = view.findViewById(R.id.screen_desc);

            // Translating by -position * width cancels the pager's own slide. With width 1000 and
            // position 0.25 the page moves by -250, so it stays in place on screen.
            if (0 <= position && position < 1) {
                ViewHelper.setTranslationX(view, pageWidth * -position);
            }
            if (-1 < position && position < 0) {
                ViewHelper.setTranslationX(view, pageWidth * -position);
            }

            // At exactly 0 or at |position| of 1 or more, nothing is set, so those views keep
            // whatever values they last received.
            if (position <= -1 || position >= 1) {
            } else if (position == 0) {
            } else {
                if(mainLayout != null){
                    // Fades the whole layout linearly: position 0.25 gives alpha 0.75.
                    ViewHelper.setAlpha(mainLayout, 1-Math.abs(position));
                }
                if (img != null) {
                    // Children move by +position * width, undoing the page shift above, so with
                    // width 1000 and position 0.25 the image is offset by +250 relative to its
                    // page.
                    ViewHelper.setTranslationX(img, pageWidth * position);
                    ViewHelper.setAlpha(img, maxAlpha - Math.abs(position));
                }
                if (screen_heading != null) {
                    ViewHelper.setTranslationX(screen_heading, pageWidth * position);
                    ViewHelper.setAlpha(screen_heading, maxAlpha - Math.abs(position));
                }
                if (screen_desc != null) {
                    ViewHelper.setTranslationX(screen_desc, pageWidth * position);
                    ViewHelper.setAlpha(screen_desc, maxAlpha - Math.abs(position));
                }
            }
        }

    }

    /**
     * Shrinks and recentres pages as they move off-screen, and hides any page that is more than
     * one page-width away.
     */
    public class ZoomPageTransformer implements ViewPager.PageTransformer {
        private float minScale = 0.85f;
        private float minAlpha = 1.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) {
                ViewHelper.setAlpha(view, 0);
            } else if (position <= 1) {
                // The scale drops with distance but stops at minScale: position 0.5 gives
                // max(0.85, 0.5) = 0.85, and position 0 gives 1.
                float scaleFactor = Math.max(minScale, 1 - Math.abs(position));
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    // With scale 0.85, vertMargin is 0.075 of the height and horzMargin is 0.075
                    // of the width. A page on the left is shifted right by horzMargin - vertMargin
                    // / 2, and a page on the right is shifted left by the same amount.
                    ViewHelper.setTranslationX(view, (horzMargin - vertMargin / 2));
                } else {
                    ViewHelper.setTranslationX(view, (-horzMargin + vertMargin / 2));
                }

                ViewHelper.setScaleX(view, scaleFactor);
                ViewHelper.setScaleY(view, scaleFactor);
                // The alpha is interpolated between minAlpha and 1 over the scale range: at scale
                // 1 it is 1.5 + 1 * (1 - 1.5) = 1.0, and at scale 0.85 it is 1.5.
                ViewHelper.setAlpha(view, minAlpha +
                        (scaleFactor - minScale) /
                                (1 - minScale) * (1 - minAlpha));

            } else {
                ViewHelper.setAlpha(view, 0);

            }
        }
    }
}
