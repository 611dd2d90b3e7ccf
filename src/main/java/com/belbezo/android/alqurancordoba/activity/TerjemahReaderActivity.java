/*
 * Shows a Quran translation reader with one page per ViewPager position, 604 in all, and keeps the
 * toolbar title, subtitle and analytics screen name in step with the selected page. onCreate picks
 * the starting page from the intent or saved settings and converts it to a pager position with
 * CommonUtils.getPage. It then registers a listener that converts each selected position back to a
 * page. The inner adapter builds each PageTerjemahFragment once per position, caches it and makes
 * this activity its listener, so fragment taps reach onClick and isPageVisible here. onResume and
 * isPageVisible map between page and position as 604 minus the other.
 */
package com.belbezo.android.alqurancordoba.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belbezo.android.alqurancordoba.AlquranCordobaApplication;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.common.AlquranCordobaSettings;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.fragments.PageTerjemahFragment;
import com.belbezo.android.alqurancordoba.manager.BookmarkManager;
import com.belbezo.android.alqurancordoba.utils.CommonUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TerjemahReaderActivity extends AppCompatActivity implements
        PageTerjemahFragment.PageTerjemahListener {
    private Toolbar toolbar;
    private ViewPager viewPager;
    private AlquranCordobaSettings settings;
    private TerjemahReaderPageAdapter quranReaderPageAdapter;
    private BookmarkManager bookmarkManager;
    private long readingStart = System.currentTimeMillis();
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    public static final int ONE_MINUTE = 1000 * 60;
    public static final long AVERAGE_READING_TIME_CONSUME = 300;
    private int prevPage;
    private Bitmap cacheToolbar;


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Clearing the translucent status flag lets the primary colour set below be drawn behind
        // the status bar on Lollipop and later.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_terjemah_reader);

        bookmarkManager = new BookmarkManager(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPager) findViewById(R.id.pager);

        settings = AlquranCordobaSettings.getInstance(this);

        readingStart = System.currentTimeMillis();

        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        toolbar.setNavigationIcon(upArrow);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.primary));
        }

        // Keeps three pages on each side of the current one alive, so nearby fragments stay built
        // while swiping.
        viewPager.setOffscreenPageLimit(3);

        // The adapter is set before setCurrentItem below, since the pager can only move to a
        // position its adapter reports.
        quranReaderPageAdapter = new TerjemahReaderPageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(quranReaderPageAdapter);

        int currentpage = 1;
        // An explicit "page" extra wins. Without it the last opened page is used unless it is -1;
        // otherwise page 1.
        if (getIntent() != null && getIntent().hasExtra("page"))
            currentpage = getIntent().getExtras().getInt("page");
        else if (settings.lastOpeningPage != -1)
            currentpage = settings.lastOpeningPage;

        // The opening title puts the translation label before the sura name; titles set on later
        // page changes show the sura name alone.
        getSupportActionBar().setTitle(getString(R.string.translate) + " " + QuranInfo.getSuraNameFromPage(currentpage));
        getSupportActionBar().setSubtitle(getString(R.string.page_subtitle, currentpage, QuranInfo.getJuzByPage(currentpage)));

        // The starting page is turned into a pager position here; onPageSelected turns positions
        // back into pages with the same helper.
        viewPager.setCurrentItem(CommonUtils.getPage(currentpage));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // Every selection sends an analytics screen view and refreshes the toolbar; moving
                // to page 50, for example, reports its sura name followed by " Page 50".
                int selectedPage = CommonUtils.getPage(position);
                AlquranCordobaApplication application = (AlquranCordobaApplication) getApplication();
                Tracker mTracker = application.getDefaultTracker();
                mTracker.setScreenName("Reading Terjemah ~ " + QuranInfo.getSuraNameFromPage(selectedPage)
                        + " Page " + selectedPage);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                getSupportActionBar().setTitle(QuranInfo.getSuraNameFromPage(selectedPage));
                getSupportActionBar().setSubtitle(getString(R.string.page_subtitle, selectedPage, QuranInfo.getJuzByPage(selectedPage)));
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
    }

    /**
     * Looks up the platform's status bar height dimension by name and returns it in pixels, or 0
     * when no resource id is found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AlquranCordobaApplication application = (AlquranCordobaApplication) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        // Position and page run in opposite directions: position 0 is page 604, and position 603
        // is page 1.
        int currentPage = 604 - viewPager.getCurrentItem();
        mTracker.setScreenName("Reading Terjemah ~ " + QuranInfo.getSuraNameFromPage(currentPage) + " Page " + currentPage);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    public void onClick(int page) {
        // Acts only when the toolbar is hidden, showing it again with the current page fragment's
        // blurred image as its background. The fragment comes from the adapter's cache, which
        // holds only positions that getItem has built.
        if (toolbar.getVisibility() != View.VISIBLE) {
            toolbar.setVisibility(View.VISIBLE);
            BitmapDrawable bgDrawable = new BitmapDrawable(getResources(),
                    quranReaderPageAdapter.getFragmentAt(viewPager.getCurrentItem()).getBlurImage());
            toolbar.setBackground(bgDrawable);
        }
    }

    @Override
    public boolean isPageVisible(int page) {
        // True only for the page at the current position; page 1, for example, is visible when the
        // current item is 603.
        return viewPager.getCurrentItem() == 604 - page;
    }

    private class TerjemahReaderPageAdapter extends FragmentPagerAdapter {

        /**
         * Fragments keyed by pager position, filled by getItem and read by getFragmentAt.
         */
        private SparseArray<PageTerjemahFragment> fragList = new SparseArray<PageTerjemahFragment>();

        public TerjemahReaderPageAdapter(FragmentManager fm) {
            super(fm);

        }

        /**
         * A cached fragment is returned as is. Otherwise a new one for the mapped page is created,
         * wired to this activity and stored, so each position gets its listener set once.
         */
        @Override
        public Fragment getItem(int position) {
            PageTerjemahFragment fragment;
            if (fragList.get(position) != null)
                fragment = fragList.get(position);
            else {
                fragment = PageTerjemahFragment.getInstance(CommonUtils.getPage(position));
                fragment.setPageTerjemahListener(TerjemahReaderActivity.this);
                fragList.put(position, fragment);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed page count; this 604 matches the arithmetic in onResume and isPageVisible.
            return 604;
        }

        /**
         * Returns null for any position that getItem has not built yet.
         */
        public PageTerjemahFragment getFragmentAt(int position) {
            return fragList.get(position);
        }

    }

}
