/*
 * Shows Quran pages as horizontally flipped screens, where screen n maps to page 604 minus n, and
 * scrolls each page vertically by hand. It also keeps a small bitmap cache. When a scroll settles
 * or a screen is set, assignImages updates the action bar title and loads bitmaps for the current
 * screen and its two neighbours. On scroll end the bookmark menu icon is also refreshed from the
 * bookmark manager. popCache and pushCache keep the cache bounded, evicting entries that are not
 * one of those three children first. Callers feed vertical drags to onTouch and taps to
 * gestureDetectorOnTouch; tap handling needs setViewParent to have been called first.
 */
package com.belbezo.android.alqurancordoba.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.activity.QuranCordobaViewFlipsActivity;
import com.belbezo.android.alqurancordoba.activity.TafsirViewFlipsActivity;
import com.belbezo.android.alqurancordoba.business.sql.impl.AyahBlockImpl;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.manager.BookmarksManagerImpl;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.iface.ImageViewFlips;
import com.belbezo.android.alqurancordoba.view.iface.InterfaceQuranReader;
import com.belbezo.android.alqurancordoba.view.iface.InterfaceViewFlips;
import com.fenvibex.android.graphics.animation.tools.DrawingRectangle;
import com.fenvibex.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class QuranCordobaViewFlips extends ViewFlips implements InterfaceViewFlips, InterfaceQuranReader {

    /**
     * Activity that receives single-tap toggles; it is set through setViewParent and used without
     * a null check.
     */
    protected QuranCordobaViewFlipsActivity parent;
    /**
     * Last screen for which images were assigned. It lets scroll-end and setToScreen skip
     * reloading when the screen did not change. It starts at no screen, so the first screen set,
     * screen 0 included, gets its images.
     */
    private int prevSnap = -1;
    /**
     * Hosting context; assignImages casts it to QuranCordobaViewFlipsActivity, so any other
     * context makes the title update throw, which is caught and printed.
     */
    private Context context;
    private GestureDetector gestureDetector;
    /**
     * Page images currently holding bitmaps; when filled only through pushCache it settles at six
     * entries, because at six one is popped before each add.
     */
    public List<ImageViewFlips> cache = new ArrayList<ImageViewFlips>();

    /**
     * Used to keep track of moving vertically
     */
    protected int mTouchSlopY = 0;
    protected boolean mTouchStateY = false;
    protected static final int TOUCH_Y_STATE_SCROLLING = 1;
    /**
     * Optional menu item whose icon shows whether the current page is bookmarked; scroll-end skips
     * the update while it is null.
     */
    private MenuItem bookmarkIcon;

    public QuranCordobaViewFlips(Context context) {
        super(context);
        this.context = context;
        this.gestureDetector = new GestureDetector(context, new QuranGestureDetector());
        // Resets the static loading counter in QuranUtils for this new view.
        QuranUtils.pageLoading = 0;
        setCustomScrollListeners(new CustomScrollListeners() {

            // Runs once a scroll settles; work is done only when the screen differs from prevSnap,
            // so a fling back to the same page reloads nothing. For example, settling on screen 10
            // sets the icon from whether page 594 is bookmarked.
            @Override
            public void onEndScrolling(int currentScreen) {
                if (prevSnap != currentScreen) {
                    assignImages();
                    changeTematikText();
                    if (bookmarkIcon != null) {
                        if (BookmarksManagerImpl.instance.contains(QuranCordobaViewFlips.this.getCurrentPage())) {
                            bookmarkIcon.setIcon(QuranCordobaViewFlips.this.getResources().getDrawable(R.drawable.bookmarks));
                        } else {
                            bookmarkIcon.setIcon(QuranCordobaViewFlips.this.getResources().getDrawable(R.drawable.ic_bookmark_disable));
                        }
                    }
                }

                // Recorded even when unchanged, so setToScreen and the next scroll compare against
                // the settled screen.
                prevSnap = currentScreen;
            }
        });
    }

    /**
     * Same setup as the single-argument constructor, used when the view is inflated with
     * attributes, with the comparison also logged.
     */
    public QuranCordobaViewFlips(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.gestureDetector = new GestureDetector(context, new QuranGestureDetector());
        QuranUtils.pageLoading = 0;
        setCustomScrollListeners(new CustomScrollListeners() {

            @Override
            public void onEndScrolling(int currentScreen) {

                Logger.log("currentScreen=>" + prevSnap);
                Logger.log("currentScreen=>" + currentScreen);
                Logger.log("prevSnap != currentScreen=>" + (prevSnap != currentScreen));
                if (prevSnap != currentScreen) {
                    assignImages();
                    changeTematikText();
                    if (bookmarkIcon != null) {
                        if (BookmarksManagerImpl.instance.contains(QuranCordobaViewFlips.this.getCurrentPage())) {
                            bookmarkIcon.setIcon(QuranCordobaViewFlips.this.getResources().getDrawable(R.drawable.bookmarks));
                        } else {
                            bookmarkIcon.setIcon(QuranCordobaViewFlips.this.getResources().getDrawable(R.drawable.ic_bookmark_disable));
                        }
                    }
                }

                prevSnap = currentScreen;
            }
        });
    }

    /**
     * Child for mCurrentScreen, typed through the ImageCordoba getChildAt.
     */
    public ImageViewFlips getCurrentChild() {
        return getChildAt(getCurrentScreen());
    }

    public static void recyclePage() {
    }

    @Override
    public void setPlayingMurottal(boolean isMurottal) {
        return;
    }

    @Override
    public void drawBlock(List<AyahBlockImpl> listAyah) {
    }

    @Override
    public DrawingRectangle getDrawingTool() {
        // Delegates to the child at mCurrentScreen, so the tool follows whichever page is showing.
        return getChildAt(mCurrentScreen).getDrawingTool();
    }

    @Override
    public void clearBlock() {
    }

    public void setViewParent(QuranCordobaViewFlipsActivity parent) {
        this.parent = parent;
    }

    protected void changeTematikText() {
    }

    /**
     * Sura name for the showing page with a separator appended; screen 0 gives the name for page
     * 604 followed by " : ".
     */
    public String getTematikTitle() {
        return QuranInfo.getSuraNameFromPage(604 - mCurrentScreen) + " : ";
    }

    /**
     * Each pop removes exactly one entry, falling back to neighbours once no other entries remain,
     * so the loop always ends with an empty list.
     */
    public void clearCache() {
        while (cache.size() > 0) {
            popCache();
        }
    }

    @Override
    public synchronized void popCache() {
        Logger.log("poping cache size=>" + cache.size());
        ImageViewFlips imgRemove;
        if (cache.size() > 0) {
            int i = 0;
            ImageViewFlips img = null;
            // skip cached images that belong to the previous, current or next page
            while (true) {
                // Stops once i passes the last entry, meaning every entry was one of the three
                // neighbours.
                if (cache.size() - 1 < i) {
                    break;
                }
                if (i < cache.size()) {
                    img = cache.get(i);
                }
                // These bounds mirror assignImages: there is no previous child at screen 0 and no
                // next child past screen 603.
                if (mCurrentScreen - 1 > -1) {
                    Logger.log("getChildAt(" + (mCurrentScreen - 1) + ").equals(img)=>" + (getChildAt(mCurrentScreen - 1).equals(img)));
                    if (getChildAt(mCurrentScreen - 1).equals(img)) {
                        i++;
                        continue;
                    }
                }
                if (mCurrentScreen > -1 && mCurrentScreen < 604) {
                    Logger.log("getChildAt(" + mCurrentScreen + ").equals(img)=>" + (getChildAt(mCurrentScreen).equals(img)));
                    if (getChildAt(mCurrentScreen).equals(img)) {
                        i++;
                        continue;
                    }
                }
                if (mCurrentScreen + 1 < 604) {
                    Logger.log("getChildAt(" + (mCurrentScreen + 1) + ").equals(img)=>" + (getChildAt(mCurrentScreen + 1).equals(img)));
                    if (getChildAt(mCurrentScreen + 1).equals(img)) {
                        i++;
                        continue;
                    }
                }

                // img is not a neighbour, so i points at the entry to evict.
                break;
            }

            // A found non-neighbour is evicted; for example, cache [prev, cur, other] gives i = 2
            // and "other" is removed.
            if (i < cache.size()) {
                Logger.log("imgRemove " + (img.getPage()) + "=>" + i);
                imgRemove = cache.remove(i);
                imgRemove.clearBitmap();
            } else {
                // Every entry is a neighbour: remove the first that is not the current child,
                // scanning no further than the last entry, so the current page goes last. Example:
                // [cur, next] removes next; a single entry at index 0 is removed whatever it is.
                int index = 0;
                if (cache.size() != 1) {
                    while (cache.size() > index + 1) {
                        if (!getChildAt(mCurrentScreen).equals(cache.get(index))) {
                            break;
                        }
                        index++;
                    }
                }
                Logger.log("imgRemove=>" + index);
                imgRemove = cache.remove(index);
                imgRemove.clearBitmap();
            }
        }
    }

    @Override
    public void pushCache(ImageViewFlips image) {
        // With six entries one is popped first, so adding keeps the count at six.
        if (cache.size() > 5) {
            popCache();
        }
        Logger.log("push cache size=>" + cache.size());
        cache.add(image);
    }

    public Integer getCacheCount() {
        return cache.size();
    }


    /**
     * Routes an event only to QuranGestureDetector; it is separate from onTouch, so callers decide
     * which events reach tap handling and which reach vertical scrolling.
     */
    public boolean gestureDetectorOnTouch(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // The base class still handles the event, but returning false means this view does not
        // claim the touch sequence from here.
        super.onTouchEvent(me);

        return false;
    }

    /**
     * Scrolls the page vertically, clamped between offset 0 and the point where the page bottom
     * meets the screen bottom below the title bar; velocity is tracked across one gesture and
     * released on ACTION_UP.
     */
    public void onTouch(MotionEvent me) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(me);
        final float y = me.getY();
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any fling still running, so the drag starts from the current
                // offset.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, which scrolls further down the page.
                int deltaY = (int) (mLastMotionY - y);
                mLastMotionY = y;
                if (deltaY < 0) {
                    // Moving toward the top is clamped to the current offset, so the offset never
                    // drops below 0.
                    if (mScrollY > 0) {
                        scrollBy(0, Math.max(-mScrollY, deltaY));
                    }
                } else if (deltaY > 0) {
                    int size = QuranSettings.getInstance().getTitleBarSize();
                    // Pixels of page still hidden below the visible area. Example: height 2000,
                    // offset 500, device height 1280 and title bar 80 give 1500 - 1200 = 300, so a
                    // 400-pixel drag moves only 300.
                    int bottomEdge = (getHeight() - mScrollY) - (TafsirViewFlipsActivity.deviceHeight - size);
                    if (bottomEdge > 0) {
                        scrollBy(0, Math.min(bottomEdge, deltaY));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                final VelocityTracker velocityTracker = mVelocityTracker;
                // Velocity is in pixels per 200 ms; anything from -10 to 10 starts no fling.
                velocityTracker.computeCurrentVelocity(200);

                // is dragging towards the bottom of the screen enough that we want to scroll manually
                int velocityY = (int) velocityTracker.getYVelocity();
                // A positive velocity means the finger moved down, which flings back toward the
                // top.
                if (velocityY > 10) {
                    scrollDown(velocityY);
                } else if (velocityY < -10) {
                    scrollUp(velocityY);
                }

                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                mTouchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.i("DragableSpace", "event : cancel");
                mTouchState = TOUCH_STATE_REST;
                break;
        }

        // Keeps mScrollY equal to the real offset after scrollBy, since the clamps above read it.
        mScrollY = getScrollY();
    }

    /**
     * Starts an animation that raises the offset by the fling speed, capped by the hidden part
     * below, at 2 ms per pixel. Example: velocity -150 with 300 pixels hidden moves 150 pixels
     * over 300 ms.
     */
    public void scrollUp(int velocityY) {
        int size = QuranSettings.getInstance().getTitleBarSize();
        int bottomEdge = (getHeight() - mScrollY) - (TafsirViewFlipsActivity.deviceHeight - size);
        int thisYVel = Math.abs(velocityY);
        thisYVel = Math.min(thisYVel, bottomEdge);
        mScroller.startScroll(mScrollX, mScrollY, 0, thisYVel, Math.abs(thisYVel) * 2);
    }

    /**
     * Starts an animation back toward offset 0, moving by the fling speed but no more than the
     * current offset. Example: offset 100 and velocity 150 move -100 over 200 ms.
     */
    public void scrollDown(int velocityY) {
        int bottomEdge = -mScrollY;
        bottomEdge = Math.abs(bottomEdge);
        int thisYVel = Math.min(velocityY, bottomEdge);
        mScroller.startScroll(mScrollX, mScrollY, 0, -thisYVel, Math.abs(thisYVel) * 2);
    }

    @Override
    public void setToScreen(int whichScreen) {
        super.setToScreen(whichScreen);
        if (prevSnap != mCurrentScreen) {
            assignImages();
        }

        prevSnap = mCurrentScreen;
        changeTematikText();
    }

    @Override
    public void snapToScreen(int whichScreen) {
        super.snapToScreen(whichScreen);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs on every measure pass; the prevSnap check in setToScreen keeps repeated layouts
        // from reloading bitmaps.
        setToScreen(mCurrentScreen);
    }

    /**
     * Sets the activity title with the page number, then loads bitmaps for the current screen and
     * its two neighbours, marking only the current child active. Each block catches its own
     * exceptions, so a failed title still lets loading run, but a failure on one child skips the
     * later ones.
     */
    protected void assignImages() {
        try {
            int pageIndex = 604 - mCurrentScreen;
            ((QuranCordobaViewFlipsActivity) context).setCustomTitle(QuranInfo.getTitleActionBar(pageIndex), "    Page " + pageIndex);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        try {
            if (mCurrentScreen - 1 > -1) {
                getChildAt(mCurrentScreen - 1).setActive(false);
                getChildAt(mCurrentScreen - 1).loadBitmap();
            }

            if (mCurrentScreen > -1 && mCurrentScreen < 604) {
                getChildAt(mCurrentScreen).setActive(true);
                getChildAt(mCurrentScreen).loadBitmap();
            }

            if (mCurrentScreen + 1 < 604) {
                getChildAt(mCurrentScreen + 1).setActive(false);
                getChildAt(mCurrentScreen + 1).loadBitmap();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ImageCordoba getChildAt(int index) {
        return (ImageCordoba) super.getChildAt(index);
    }

    public void showMenuHold() {
        final CharSequence[] items = {"Menu1", "Menu2"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Menu");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();

        alert.show();
    }

    public void alertShowMap(final int index) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(R.string.menu_bookmarks);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Logger.log(this, "page save on bookmark" + index + "1");
            }
        });

        alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alert.show();
    }

    @Override
    public int getCurrentPage() {
        // Screens run backwards: screen 0 is page 604 and screen 603 is page 1.
        return 604 - mCurrentScreen;
    }

    /**
     * Handles single taps, which toggle the parent activity's pop-up elements; flings and double
     * taps return false.
     */
    protected class QuranGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            Log.d("log-info", "double tap click");
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent mv) {
            Log.d("log-info", "single tap click");
            parent.togglePopUpElements();

            return true;
        }
    }

    public MenuItem getBookmarkIcon() {
        return bookmarkIcon;
    }

    public void setBookmarkIcon(MenuItem bookmarkIcon) {
        this.bookmarkIcon = bookmarkIcon;
    }
}
