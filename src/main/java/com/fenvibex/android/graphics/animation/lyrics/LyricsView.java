/*
 * Abstract GL surface that owns a LyricsRenderer and passes touches to it and drags to its parent
 * view. Each constructor sizes the portrait and landscape texture arrays, lets the subclass fill
 * them in initializeTexture, asks for a translucent RGBA8888 surface with a 16-bit depth buffer,
 * then creates and installs the renderer. scrolling moves the parent by the finger's travel,
 * clamped between the top and this view's bottom edge, and keeps mScrollY in step with the
 * parent's scroll. onPause and onResume stop and restart the renderer's animation.
 */
package com.fenvibex.android.graphics.animation.lyrics;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.fenvibex.android.graphics.animation.turnstile.ImageTurnstile;

public abstract class LyricsView extends GLSurfaceView {
    protected float mLastMotionY;
    protected int mScrollY = 0;
    private VelocityTracker mVelocityTracker;
    private Scroller mScroller;
    private LyricsRenderer menuRenderer;
    private boolean statusScroll = false;
    protected ImageTurnstile[] textureBitmap = new ImageTurnstile[12];
    protected ImageTurnstile[] textureBitmapLand = new ImageTurnstile[11];

    /**
     * Default sizes are 11 portrait and 12 landscape, replacing the field initializers.
     */
    public LyricsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureBitmap = new ImageTurnstile[11];
        textureBitmapLand = new ImageTurnstile[12];
        // Every slot of both arrays must be filled here. The renderer reads the portrait textures
        // in its constructor and the landscape ones on a landscape surface change.
        initializeTexture(context);
        // GLSurfaceView needs the config chooser set before setRenderer. The request is 8 bits per
        // channel including alpha, a 16-bit depth buffer and no stencil.
        setEGLConfigChooser(8, 8, 8, 8,
                16, 0);
        //Translucent surface format
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        menuRenderer = new LyricsRenderer(context, textureBitmap, textureBitmapLand);
        setRenderer(menuRenderer);
        mScroller = new Scroller(context);
    }

    public LyricsView(Context context, AttributeSet attrs, Integer column, Integer columnLans) {
        super(context, attrs);
        textureBitmap = new ImageTurnstile[column];
        textureBitmapLand = new ImageTurnstile[columnLans];
        initializeTexture(context);
        setEGLConfigChooser(8, 8, 8, 8,
                16, 0);
        //Translucent surface format
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        menuRenderer = new LyricsRenderer(context, textureBitmap, textureBitmapLand);
        setRenderer(menuRenderer);
        mScroller = new Scroller(context);
    }

    public LyricsView(Context context, Integer column, Integer columnLans) {
        super(context);
        textureBitmap = new ImageTurnstile[column];
        textureBitmapLand = new ImageTurnstile[columnLans];
        initializeTexture(context);
        setEGLConfigChooser(8, 8, 8, 8,
                16, 0);
        //Translucent surface format
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        menuRenderer = new LyricsRenderer(context, textureBitmap, textureBitmapLand);
        // This variant starts with the animation stopped, so its first frames only clear.
        menuRenderer.setPlay(false);
        setRenderer(menuRenderer);
        mScroller = new Scroller(context);
    }

    public abstract void initializeTexture(Context context);

    public int getSquareTouch(float x, float y) {
        return menuRenderer.onTouch(x, y);
    }

    public int getSquareTouch(MotionEvent me) {
        return menuRenderer.onTouch(me);
    }

    public void scrolling(MotionEvent me) {
        // The tracker is obtained lazily on the first event.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(me);

        final int action = me.getAction();
        final float y = me.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running fling and resets the drag flag.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionY = y;
                statusScroll = false;
                break;
            case MotionEvent.ACTION_MOVE:
                statusScroll = true;
                // A positive deltaY means the finger moved up. Scrolling back is capped at
                // mScrollY, so the parent never scrolls above 0.
                int deltaY = (int) (mLastMotionY - y);
                mLastMotionY = y;
                if (deltaY < 0) {
                    if (mScrollY > 0) {
                        ((View) this.getParent()).scrollBy(0, Math.max(-mScrollY, deltaY));
                    }
                } else if (deltaY > 0) {
                    // Room left below the current scroll. For example, bottom 3000, scroll 1800
                    // and parent height 1000 leave 200, so a deltaY of 300 scrolls only 200.
                    final int bottomEdge = getBottom() - mScrollY - ((View) this.getParent()).getHeight();
                    if (bottomEdge > 0) {
                        ((View) this.getParent()).scrollBy(0, Math.min(bottomEdge, deltaY));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // Re-read after every event so the next clamp uses the parent's actual scroll.
        mScrollY = ((View) this.getParent()).getScrollY();
    }

    public LyricsRenderer getMenuRenderer() {
        return menuRenderer;
    }

    /**
     * Only swaps the reference used here for touches and pause or resume; the surface keeps
     * drawing with the renderer passed to setRenderer.
     */
    public void setMenuRenderer(LyricsRenderer menuRenderer) {
        this.menuRenderer = menuRenderer;
    }

    @Override
    public void onPause() {
        super.onPause();
        menuRenderer.setPlay(false);
    }

    @Override
    public void onResume() {
        // Sets play on every resume, including for a renderer that the third constructor created
        // stopped.
        super.onResume();
        menuRenderer.setPlay(true);
    }

    /**
     * True once a move has arrived since the last down.
     */
    public boolean isStatusScroll() {
        return statusScroll;
    }

    public void setStatusScroll(boolean statusScroll) {
        this.statusScroll = statusScroll;
    }
}
