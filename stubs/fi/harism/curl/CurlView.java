// Stand-in for the unserved library fi.harism.curl (harism's android-pagecurl, an OpenGL page-curl
// view), written from its callers in this app (CurlActivity). It keeps the current index, asks its
// PageProvider for the bitmaps of the two pages around it and draws them flat, without a curl:
// the right page (index) shows its front side, the left page (index - 1) its back side, in the page
// rectangles that the view mode and margins give (as the library places them). A horizontal swipe
// turns one page: to the left shows index + 1, to the right index - 1. A tap clicks the view.
package fi.harism.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

public class CurlView extends View {

    public interface PageProvider {
        int getPageCount();

        void updatePage(CurlPage page, int width, int height, int index);
    }

    public interface SizeChangedObserver {
        void onSizeChanged(int width, int height);
    }

    public static final int SHOW_ONE_PAGE = 1;
    public static final int SHOW_TWO_PAGES = 2;

    public static final int CURL_NONE = 0;
    public static final int CURL_LEFT = 1;
    public static final int CURL_RIGHT = 2;

    /** CURL_LEFT or CURL_RIGHT while a page is being dragged, else CURL_NONE. */
    public int mCurlState = CURL_NONE;

    private int mCurrentIndex = 0;
    private int mViewMode = SHOW_ONE_PAGE;
    private final RectF mMargins = new RectF();
    private final RectF mPageRectLeft = new RectF();
    private final RectF mPageRectRight = new RectF();
    private CurlPage mPageLeft;
    private CurlPage mPageRight;
    private PageProvider mPageProvider;
    private SizeChangedObserver mSizeChangedObserver;
    private RelativeLayout mRelativeLayout;
    private boolean mPaused = false;
    private boolean mUpdatePending = false;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDragX;

    private final Runnable mUpdatePages = new Runnable() {
        @Override
        public void run() {
            mUpdatePending = false;
            updatePages();
        }
    };

    public CurlView(Context context) {
        this(context, null);
    }

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setPageProvider(PageProvider pageProvider) {
        mPageProvider = pageProvider;
        mCurrentIndex = 0;
        requestPages();
    }

    public void setSizeChangedObserver(SizeChangedObserver observer) {
        mSizeChangedObserver = observer;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /** Any index from 0 to the page count; with no provider yet the index becomes 0. */
    public void setCurrentIndex(int index) {
        if (mPageProvider == null || index < 0) {
            mCurrentIndex = 0;
        } else {
            mCurrentIndex = Math.min(index, mPageProvider.getPageCount());
        }
        requestPages();
    }

    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
        requestPages();
    }

    /** Margins as fractions of the view's width (left, right) and height (top, bottom). */
    public void setMargins(float left, float top, float right, float bottom) {
        mMargins.set(left, top, right, bottom);
        requestPages();
    }

    public void setRelativeLayout(RelativeLayout relativeLayout) {
        mRelativeLayout = relativeLayout;
    }

    public RelativeLayout getRelativeLayout() {
        return mRelativeLayout;
    }

    /** The library's GL surface could sit above the window; this plain view draws in the window. */
    public void setZOrderOnTop(boolean onTop) {
    }

    public void onPause() {
        mPaused = true;
    }

    public void onResume() {
        mPaused = false;
        requestPages();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSizeChangedObserver != null) {
            mSizeChangedObserver.onSizeChanged(w, h);
        }
        requestPages();
    }

    /** Several changes in a row (index, mode, margins) load the pages once. */
    private void requestPages() {
        if (!mUpdatePending) {
            mUpdatePending = true;
            post(mUpdatePages);
        }
    }

    private boolean updatePageRects() {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return false;
        }
        mPageRectRight.set(width * mMargins.left, height * mMargins.top,
                width - width * mMargins.right, height - height * mMargins.bottom);
        mPageRectLeft.set(mPageRectRight);
        if (mViewMode == SHOW_TWO_PAGES) {
            mPageRectLeft.right = (mPageRectLeft.left + mPageRectLeft.right) / 2;
            mPageRectRight.left = mPageRectLeft.right;
        } else {
            mPageRectLeft.offset(-mPageRectRight.width(), 0);
        }
        return true;
    }

    /** Asks the provider for the pages whose rectangles lie in the view. */
    private void updatePages() {
        if (mPageProvider == null || mPaused || !updatePageRects()) {
            return;
        }
        int pageWidth = (int) mPageRectRight.width();
        int pageHeight = (int) mPageRectRight.height();
        mPageLeft = null;
        mPageRight = null;
        if (pageWidth > 0 && pageHeight > 0) {
            int count = mPageProvider.getPageCount();
            mPageRight = loadPage(mCurrentIndex, count, mPageRectRight, pageWidth, pageHeight);
            mPageLeft = loadPage(mCurrentIndex - 1, count, mPageRectLeft, pageWidth, pageHeight);
        }
        invalidate();
    }

    private CurlPage loadPage(int index, int count, RectF rect, int width, int height) {
        if (index < 0 || index >= count || !rect.intersects(0, 0, getWidth(), getHeight())) {
            return null;
        }
        CurlPage page = new CurlPage();
        mPageProvider.updatePage(page, width, height, index);
        return page;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(mDragX, 0);
        drawPage(canvas, mPageLeft, CurlPage.SIDE_BACK, mPageRectLeft);
        drawPage(canvas, mPageRight, CurlPage.SIDE_FRONT, mPageRectRight);
        canvas.restore();
    }

    private void drawPage(Canvas canvas, CurlPage page, int side, RectF rect) {
        if (page == null) {
            return;
        }
        Bitmap bitmap = page.getTexture(side);
        if (bitmap == null) {
            bitmap = page.getTexture(side == CurlPage.SIDE_BACK ? CurlPage.SIDE_FRONT : CurlPage.SIDE_BACK);
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, rect, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(me);
        switch (me.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = me.getX();
                mDragX = 0;
                mCurlState = CURL_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                mDragX = me.getX() - mDownX;
                if (Math.abs(mDragX) > mTouchSlop) {
                    mCurlState = mDragX < 0 ? CURL_RIGHT : CURL_LEFT;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragX = me.getX() - mDownX;
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                boolean up = me.getActionMasked() == MotionEvent.ACTION_UP;
                boolean turn = Math.abs(mDragX) > mTouchSlop
                        && (Math.abs(mDragX) > getWidth() / 3f || Math.abs(velocityX) > mMinFlingVelocity);
                int step = mDragX < 0 ? 1 : -1;
                boolean tap = Math.abs(mDragX) <= mTouchSlop;
                mDragX = 0;
                mCurlState = CURL_NONE;
                if (up && turn && canTurn(step)) {
                    setCurrentIndex(mCurrentIndex + step);
                } else if (up && tap) {
                    performClick();
                }
                invalidate();
                break;
        }
        return true;
    }

    private boolean canTurn(int step) {
        if (mPageProvider == null) {
            return false;
        }
        return step > 0 ? mCurrentIndex < mPageProvider.getPageCount() : mCurrentIndex > 0;
    }
}
