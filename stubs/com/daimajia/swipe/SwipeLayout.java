// Stand-in for the unserved library com.daimajia.swipe (AndroidSwipeLayout), written from its callers
// in this app (SwipeBoomarkListViewAdapter, BaseSwipeAdapter, the layout item_swipe_bookmark_list):
// a swipe-to-reveal row. The last child is the surface; the first child, when there are two, is the
// bottom view, kept at the right edge under the surface. Dragging the surface to the left reveals it
// (open); dragging back or a tap closes it. A tap on a closed row clicks the row (or, inside an
// AdapterView, the AdapterView's item).
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's SwipeLayout, which drags its surface with ViewDragHelper and can reveal
 * bottom views from any edge, this stub only slides the surface to the left by setting its
 * translationX and settles it with a ViewPropertyAnimator. Only the first child can act as a
 * bottom view, and it is laid out at the right edge. The bottom view is made INVISIBLE whenever
 * the surface comes to rest closed.
 */
public class SwipeLayout extends FrameLayout {

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private static final long SETTLE_DURATION = 200;

    private final List<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();
    private final int touchSlop;
    private float downX;
    private float downY;
    private float startOffset;
    private boolean dragging = false;
    private boolean open = false;
    /** onStartOpen or onStartClose was told for the gesture that is settling now. */
    private boolean startNotified = false;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private int dragRange() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        if (bottomView != null) {
            int width = right - left;
            bottomView.layout(width - bottomView.getMeasuredWidth(), bottomView.getTop(), width, bottomView.getBottom());
            View surface = getSurfaceView();
            if (!dragging) {
                if (open) {
                    surface.setTranslationX(-dragRange());
                }
                bottomView.setVisibility(surface.getTranslationX() != 0 ? VISIBLE : INVISIBLE);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                return dragging;
            default:
                dragging = false;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                if (dragging) {
                    setOffset(startOffset + ev.getX() - downX);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    View surface = getSurfaceView();
                    if (surface != null && surface.getTranslationX() < -dragRange() / 2f) {
                        open();
                    } else {
                        close();
                    }
                } else if (open) {
                    close();
                } else {
                    clickRow();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (open) {
                        open();
                    } else {
                        close();
                    }
                }
                return true;
        }
        return true;
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        View surface = getSurfaceView();
        startOffset = surface == null ? 0 : surface.getTranslationX();
        dragging = false;
    }

    private void checkDragStart(MotionEvent ev) {
        if (dragging || getBottomView() == null) {
            return;
        }
        float dx = ev.getX() - downX;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
            dragging = true;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            getBottomView().setVisibility(VISIBLE);
            startNotified = true;
            for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
                if (open) {
                    l.onStartClose(this);
                } else {
                    l.onStartOpen(this);
                }
            }
        }
    }

    private void setOffset(float offset) {
        View surface = getSurfaceView();
        if (surface != null) {
            surface.setTranslationX(Math.max(-dragRange(), Math.min(0, offset)));
        }
    }

    /** Clicks the AdapterView item that holds this row, or this view when there is none. */
    private void clickRow() {
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) parent;
            int position = adapterView.getPositionForView(this);
            if (position != AdapterView.INVALID_POSITION) {
                adapterView.performItemClick(this, position, adapterView.getItemIdAtPosition(position));
            }
        } else {
            performClick();
        }
    }

    public void open() {
        open(true);
    }

    public void open(boolean smooth) {
        settle(true, smooth);
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        settle(false, smooth);
    }

    private void settle(final boolean toOpen, boolean smooth) {
        final View surface = getSurfaceView();
        final View bottom = getBottomView();
        if (surface == null || bottom == null) {
            return;
        }
        float target = toOpen ? -dragRange() : 0;
        boolean changed = toOpen != open || surface.getTranslationX() != target;
        if (changed && !startNotified) {
            for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
                if (toOpen) {
                    l.onStartOpen(this);
                } else {
                    l.onStartClose(this);
                }
            }
        }
        open = toOpen;
        bottom.setVisibility(VISIBLE);
        Runnable end = new Runnable() {
            @Override
            public void run() {
                bottom.setVisibility(toOpen ? VISIBLE : INVISIBLE);
            }
        };
        surface.animate().cancel();
        if (smooth) {
            surface.animate().translationX(target).setDuration(SETTLE_DURATION).withEndAction(end);
        } else {
            surface.setTranslationX(target);
            end.run();
        }
        startNotified = false;
        if (!changed) {
            return;
        }
        for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
            if (toOpen) {
                l.onOpen(this);
            } else {
                l.onClose(this);
            }
        }
    }
}
