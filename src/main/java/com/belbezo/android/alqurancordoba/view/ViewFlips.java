package com.belbezo.android.alqurancordoba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: child i fills screen i (children side by side, one screen wide each), and one
 * screen is shown at a time. A horizontal drag moves the screens, a release snaps to the nearest
 * one (or the next one on a fling); setToScreen jumps, snapToScreen animates. When a snap settles,
 * the CustomScrollListeners gets the current screen. Subclasses may also scroll the whole group
 * vertically through mScroller, mScrollY and scrollBy.
 */
public class ViewFlips extends ViewGroup {

    public interface CustomScrollListeners {
        void onEndScrolling(int currentScreen);
    }

    protected static final int TOUCH_STATE_REST = 0;
    protected static final int TOUCH_STATE_SCROLLING = 1;
    /** Pixels per second above which a release flips to the neighbour screen. */
    private static final int SNAP_VELOCITY = 1000;
    private static final int MAX_SNAP_DURATION = 500;

    protected int mCurrentScreen = 0;
    protected Scroller mScroller;
    protected VelocityTracker mVelocityTracker;
    protected float mLastMotionX;
    protected float mLastMotionY;
    protected int mTouchState = TOUCH_STATE_REST;
    protected int mScrollX = 0;
    protected int mScrollY = 0;
    private int mTouchSlop;
    private boolean mEndPending = false;
    private CustomScrollListeners customScrollListeners;

    /** Steps the scroller frame by frame, also where nothing draws (computeScroll runs on draw). */
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            computeScroll();
        }
    };

    public ViewFlips(Context context) {
        super(context);
        init(context);
    }

    public ViewFlips(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, heightMeasureSpec);
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            }
        }
        setMeasuredDimension(width, resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // keeps the current screen in view when the width becomes known or changes
        mScroller.abortAnimation();
        mScrollX = mCurrentScreen * w;
        mScrollY = getScrollY();
        scrollTo(mScrollX, mScrollY);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            mScrollX = mScroller.getCurrX();
            mScrollY = mScroller.getCurrY();
            scrollTo(mScrollX, mScrollY);
            removeCallbacks(mScrollStep);
            postOnAnimation(mScrollStep);
        } else if (mEndPending) {
            mEndPending = false;
            if (customScrollListeners != null) {
                customScrollListeners.onEndScrolling(mCurrentScreen);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
            return true;
        }
        final float x = ev.getX();
        final float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;
            case MotionEvent.ACTION_MOVE:
                // only a mostly horizontal drag is taken from the child
                float xDiff = Math.abs(x - mLastMotionX);
                if (xDiff > mTouchSlop && xDiff > Math.abs(y - mLastMotionY)) {
                    mTouchState = TOUCH_STATE_SCROLLING;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
                break;
        }
        return mTouchState != TOUCH_STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        final float x = ev.getX();
        mScrollX = getScrollX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = (int) (mLastMotionX - x);
                mLastMotionX = x;
                if (deltaX < 0) {
                    if (mScrollX > 0) {
                        scrollBy(Math.max(-mScrollX, deltaX), 0);
                    }
                } else if (deltaX > 0) {
                    int available = (getChildCount() - 1) * getWidth() - mScrollX;
                    if (available > 0) {
                        scrollBy(Math.min(available, deltaX), 0);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) mVelocityTracker.getXVelocity();
                if (ev.getAction() == MotionEvent.ACTION_UP && velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                    snapToScreen(mCurrentScreen - 1);
                } else if (ev.getAction() == MotionEvent.ACTION_UP && velocityX < -SNAP_VELOCITY
                        && mCurrentScreen < getChildCount() - 1) {
                    snapToScreen(mCurrentScreen + 1);
                } else {
                    snapToDestination();
                }
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                mTouchState = TOUCH_STATE_REST;
                break;
        }
        mScrollX = getScrollX();
        return true;
    }

    /** Snaps to the screen that holds most of the view. */
    protected void snapToDestination() {
        int width = getWidth();
        snapToScreen(width > 0 ? (getScrollX() + width / 2) / width : mCurrentScreen);
    }

    private int clampScreen(int whichScreen) {
        return Math.max(0, Math.min(whichScreen, getChildCount() - 1));
    }

    /**
     * Animates to the screen; mCurrentScreen is set at once. The listeners hear of it when the
     * animation settles, also when it returns to the same screen.
     */
    public void snapToScreen(int whichScreen) {
        whichScreen = clampScreen(whichScreen);
        boolean changed = whichScreen != mCurrentScreen;
        mCurrentScreen = whichScreen;
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        mScrollX = getScrollX();
        mScrollY = getScrollY();
        int deltaX = whichScreen * getWidth() - mScrollX;
        // a new screen starts at its top
        int deltaY = changed ? -mScrollY : 0;
        int duration = Math.min(Math.max(Math.abs(deltaX), Math.abs(deltaY)) * 2, MAX_SNAP_DURATION);
        mScroller.startScroll(mScrollX, mScrollY, deltaX, deltaY, duration);
        mEndPending = true;
        invalidate();
        removeCallbacks(mScrollStep);
        postOnAnimation(mScrollStep);
    }

    /** Shows the screen at once, without animation and without telling the listeners. */
    public void setToScreen(int whichScreen) {
        whichScreen = clampScreen(whichScreen);
        boolean changed = whichScreen != mCurrentScreen;
        mCurrentScreen = whichScreen;
        if (!changed && !mScroller.isFinished()) {
            // a snap or fling towards this screen is running: let it finish
            return;
        }
        mScroller.abortAnimation();
        mScrollX = whichScreen * getWidth();
        mScrollY = changed ? 0 : getScrollY();
        scrollTo(mScrollX, mScrollY);
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    public CustomScrollListeners getCustomScrollListeners() {
        return customScrollListeners;
    }

    public void setCustomScrollListeners(CustomScrollListeners customScrollListeners) {
        this.customScrollListeners = customScrollListeners;
    }
}
