/*
 * Presents the tutorial as a swipeable pager of eight fragments, one per Page value, with a row of
 * radio-button dots kept in step with the current page. Reaching the last page, tapping the last
 * dot or pressing skip all lead to skipTutorialExit. On first run it stores the shown flag and
 * opens the main screen with the drawer open; in every case it then closes this screen. The
 * already-shown flag is read from preferences only on a fresh start and is carried across
 * recreation in the saved state.
 */
package com.cymelia.docushare.android.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.base.BaseActivity;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

/**
 * Tutorial screen with an image in the top of the view, followed by a title in the middle and text
 * in the bottom. On smaller screens it is locked to portrait mode.
 * 
 */
public class TutorialActivity extends BaseActivity {

    private static final String TAG = "TutorialActivity";

    /**
     * Saved-state key, prefixed with the class name.
     */
    private final static String KEY_IS_TUTORIAL_ALREADY_SHOWN = TutorialActivity.class.getSimpleName()
            + ".is_tutorial_shown";

    private ViewPager viewPager;
    private SectionsPagerAdapter sectionsPagerAdapter;

    /**
     * True if the tutorial had already been shown before this screen was opened
     */
    private boolean isTutorialAlreadyShown;
    private ApplicationPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);
        prefs = new ApplicationPreferences(this);
        // On recreation the saved value is used, so the flag reflects this session, including a
        // first-run exit that has already set it.
        if (savedInstanceState != null) {
            isTutorialAlreadyShown = savedInstanceState.getBoolean(KEY_IS_TUTORIAL_ALREADY_SHOWN);
        } else {
            isTutorialAlreadyShown = prefs.isTutorialShown();
        }

        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        // Index 7 is the FINAL page, and arriving there by scrolling or by selection leaves the
        // tutorial. That page therefore acts as the exit rather than as content.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // leave the tutorial once the last page is reached
                if (position == 7) {
                    skipTutorialExit(null);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 7) {
                    skipTutorialExit(null);
                }
                // The dot is still updated after the exit has called finish.
                selectDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Checks the dot for the starting page, which is 0 on a fresh pager.
        selectDot(viewPager.getCurrentItem());
        // apply fonts
        ((Button) findViewById(R.id.skip_btn)).setTypeface(getDocuShareApp().typefaceRobotoLight);

        // use locked orientation only when using smartphones
        if (!getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Maps a page index 0..7 to its dot; any other index checks nothing.
     */
    private void selectDot(int index) {
        RadioButton radioButton = null;
        switch (index) {
            case 0:
                radioButton = (RadioButton) findViewById(R.id.dot0);
                break;

            case 1:
                radioButton = (RadioButton) findViewById(R.id.dot1);
                break;

            case 2:
                radioButton = (RadioButton) findViewById(R.id.dot2);
                break;

            case 3:
                radioButton = (RadioButton) findViewById(R.id.dot3);
                break;

            case 4:
                radioButton = (RadioButton) findViewById(R.id.dot4);
                break;

            case 5:
                radioButton = (RadioButton) findViewById(R.id.dot5);
                break;

            case 6:
                radioButton = (RadioButton) findViewById(R.id.dot6);
                break;

            case 7:
                radioButton = (RadioButton) findViewById(R.id.dot7);
                break;
        }
        if (radioButton != null) {
            radioButton.setChecked(true);
        }
    }

    private void selectPage(int page) {
        // Smooth-scrolls to the page. The page listener then updates the dot and handles the last
        // page.
        viewPager.setCurrentItem(page, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_TUTORIAL_ALREADY_SHOWN, isTutorialAlreadyShown);
    }

    /**
     * Takes a View parameter so it can serve as a click handler.
     */
    public void onSkipIntroBtnClicked(View v) {
        skipTutorialExit(v);
    }

    /**
     * On first run marks the tutorial as shown and starts the main activity, then closes this screen.
     */
    public void skipTutorialExit(View view) {
        // After a first-run exit the flag is true, so the repeated calls that onPageScrolled can
        // make start the main screen at most once.
        if (!isTutorialAlreadyShown) {

            // set tutorial as shown
            prefs.setTutorialShown(true);
            isTutorialAlreadyShown = true;

            // start main activity with the drawer menu open

            Intent i = new Intent(TutorialActivity.this, MainActivity.class);
            i.putExtra("open_drawer_menu", true);
            startActivity(i);
        }

        // Runs in both cases; when the tutorial had already been shown, this only closes the
        // screen and starts nothing new.
        finish();
    }

    public void onDotClicked(View v) {
        // Dots 0..6 scroll to their page. The last dot exits directly instead of scrolling to page
        // 7.
        switch (v.getId()) {
            case R.id.dot0:
                selectPage(0);
                break;

            case R.id.dot1:
                selectPage(1);
                break;

            case R.id.dot2:
                selectPage(2);
                break;

            case R.id.dot3:
                selectPage(3);
                break;

            case R.id.dot4:
                selectPage(4);
                break;

            case R.id.dot5:
                selectPage(5);
                break;

            case R.id.dot6:
                selectPage(6);
                break;

            case R.id.dot7:
                skipTutorialExit(null);
                break;
        }

    }

    /**
     * Creates a fresh PageFragment for each position. The count equals the number of Page values,
     * eight.
     */
    private static class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return PageFragment.Page.values().length;
        }
    }

    public static class PageFragment extends Fragment {

        private static final String KEY_PAGE = "page";

        /**
         * Stores the Page constant for the index in the fragment arguments. An index outside 0..7
         * throws ArrayIndexOutOfBoundsException.
         */
        public static PageFragment newInstance(int page) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putSerializable(KEY_PAGE, Page.values()[page]);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The order of the constants is the page order. Each holds the image, title and body
         * resources for one page.
         */
        enum Page {

            WELCOME(R.drawable.ic_mf_tour_01, R.string.tutorial_title_1, R.string.tutorial_text_1),
            ACCOUNTS(R.drawable.ic_mf_tour_02, R.string.tutorial_title_2, R.string.tutorial_text_2),
            FIND(R.drawable.ic_mf_tour_03, R.string.tutorial_title_3, R.string.tutorial_text_3),
            DOWNLOAD(R.drawable.ic_mf_tour_04, R.string.tutorial_title_4, R.string.tutorial_text_4),
            CONTENT(R.drawable.ic_mf_tour_05, R.string.tutorial_title_5, R.string.tutorial_text_5),
            SEND(R.drawable.ic_mf_tour_06, R.string.tutorial_title_6, R.string.tutorial_text_6),
            ANOTHER(R.drawable.ic_mf_tour_07, R.string.tutorial_title_6, R.string.tutorial_text_6),
            FINAL(R.drawable.ic_product, R.string.tutorial_title_6, R.string.tutorial_text_6);

            public final int imageResId;
            public final int titleResId;
            public final int textResId;


            Page(int imageResId, int titleResId, int textResId) {
                this.imageResId = imageResId;
                this.titleResId = titleResId;
                this.textResId = textResId;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Reads back the Page stored by newInstance, so the fragment must be created through
            // that method or the arguments are null.
            Page page = (Page) getArguments().getSerializable(KEY_PAGE);
            View rootView = inflater.inflate(R.layout.fragment_tutorial_page, container, false);

            FindView findView = FindView.inView(rootView);
            findView.image(R.id.image).setImageResource(page.imageResId);

            TextView titleTextView = findView.text(R.id.title);
            TextView textTextView = findView.text(R.id.text);

            titleTextView.setText(page.titleResId);
            textTextView.setText(page.textResId);
            // Both text views use the application's shared light typeface, as the skip button
            // does.
            Typeface typefaceRobotoLight = DocuShareApp.get(getActivity()).typefaceRobotoLight;

            titleTextView.setTypeface(typefaceRobotoLight);
            textTextView.setTypeface(typefaceRobotoLight);
            return rootView;
        }

    }

}
