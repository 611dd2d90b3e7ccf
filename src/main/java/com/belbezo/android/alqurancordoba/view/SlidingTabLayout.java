/*
 * setViewPager fills an inner TabStrip with one equally weighted TextView per adapter page. Both
 * pager page changes and tab clicks lead to selectTab. selectTab marks the chosen child as
 * selected, stores its index on the strip for the underline drawn in onDraw, and scrolls the row
 * to it.
 */
package com.belbezo.android.alqurancordoba.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a ViewPager: one tab per page, titled by the adapter's getPageTitle. A tab
 * click shows its page; the selected tab follows the pager and is underlined.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int INDICATOR_DP = 3;
    private static final int INDICATOR_COLOR = 0xFFFFFFFF;

    private final TabStrip tabStrip;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        // Fill-viewport and MATCH_PARENT let the weighted tabs share the full width when they fit.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** Builds the tabs from the pager's adapter and keeps them in step with the pager. */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Drops the tabs of any earlier pager; a null pager leaves the row empty.
        tabStrip.removeAllViews();
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        PagerAdapter adapter = viewPager.getAdapter();
        // A pager without adapter gets no tabs; selectTab then finds no child and does nothing
        // visible.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = createTabView(adapter.getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only moves the pager; the page-change listener above then updates the
                    // selection.
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the strip evenly, e.g. 4 tabs on a 1080 px strip get
            // 270 px each.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // The listener fires only on later changes, so the starting page is selected here.
        selectTab(viewPager.getCurrentItem());
    }

    protected TextView createTabView(CharSequence title) {
        TextView tab = new TextView(getContext());
        int padding = dp(16);
        tab.setPadding(padding, padding, padding, padding);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setAllCaps(true);
        tab.setText(title);
        return tab;
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        // The strip reads this index in onDraw; invalidate is needed because the index change
        // alone does not redraw it.
        tabStrip.selected = position;
        tabStrip.invalidate();
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Brings the tab's left edge to the start; HorizontalScrollView clamps the offset at
            // the row's ends.
            smoothScrollTo(tab.getLeft(), 0);
        }
    }

    private int dp(int value) {
        // Truncates, e.g. 3 dp at density 1.5 is 4.5 and gives 4 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /** The tabs in a row, with a line under the selected one. */
    private class TabStrip extends LinearLayout {
        int selected = 0;
        private final Paint paint = new Paint();

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this the underline is never drawn.
            setWillNotDraw(false);
            paint.setColor(INDICATOR_COLOR);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(selected);
            if (tab != null) {
                int height = getHeight();
                // A bar INDICATOR_DP tall along the strip's bottom, spanning the selected tab's
                // left to right edge.
                canvas.drawRect(tab.getLeft(), height - dp(INDICATOR_DP), tab.getRight(), height, paint);
            }
        }
    }
}
