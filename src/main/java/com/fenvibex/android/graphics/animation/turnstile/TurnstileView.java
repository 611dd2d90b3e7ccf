/*
 * Base GLSurfaceView for a turnstile menu. Subclasses fill the portrait and landscape
 * ImageTurnstile arrays in initializeTexture, which the constructors call before they hand the
 * arrays to a TurnstileRenderer. The view measures itself as tall as the laid-out tiles, so a
 * scrolling parent can move it, and scrolling() drags that parent with a finger. Touches are
 * passed to the renderer for hit testing, and pause or resume turns the renderer's animation off
 * or on.
 */
package com.fenvibex.android.graphics.animation.turnstile;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.fenvibex.android.log.Logger;

public abstract class TurnstileView extends GLSurfaceView {
	protected ImageTurnstile textureBitmap[] = new ImageTurnstile[12];
	
	protected ImageTurnstile textureBitmapLand[] = new ImageTurnstile[11];
	
	private TurnstileRenderer menuRenderer;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	protected int mScrollY = 0;
	protected float mLastMotionY;
	private boolean statusScroll = false;


	public TurnstileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The arrays are sized here, 11 portrait and 12 landscape, replacing the field
		// initialisers, and they must be allocated before initializeTexture fills them.
		textureBitmap = new ImageTurnstile[11];
		textureBitmapLand = new ImageTurnstile[12];
		initializeTexture(context);		
		// An 8-bit RGBA config with a 16-bit depth buffer, a translucent holder and on-top z-order
		// let the transparent clear color show what lies beneath.
		this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        this.setZOrderOnTop(true);
		menuRenderer = new TurnstileRenderer(context, textureBitmap, textureBitmapLand);
		this.setRenderer(menuRenderer);
		mScroller = new Scroller(context);
	}
	
	public TurnstileView(Context context, AttributeSet attrs, Integer textCount, Integer textLandCount) {
		super(context, attrs);
		textureBitmap = new ImageTurnstile[textCount];
		textureBitmapLand = new ImageTurnstile[textLandCount];
		initializeTexture(context);		
		this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        this.setZOrderOnTop(true);
		menuRenderer = new TurnstileRenderer(context, textureBitmap, textureBitmapLand);
		this.setRenderer(menuRenderer);
		mScroller = new Scroller(context);
	}
	
	
	/**
	 * This constructor keeps the default EGL config and surface format and turns play on
	 * explicitly.
	 */
	public TurnstileView(Context context, Integer textCount, Integer textLandCount) {
		super(context);
		textureBitmap = new ImageTurnstile[textCount];
		textureBitmapLand = new ImageTurnstile[textLandCount];
		initializeTexture(context);		
		menuRenderer = new TurnstileRenderer(context, textureBitmap, textureBitmapLand);	
		menuRenderer.setPlay(true);
		this.setRenderer(menuRenderer);
		mScroller = new Scroller(context);
	}
	
	public int getSquareTouch(float x, float y) {
		return menuRenderer.onTouch(x, y);
	}
	
	public int getSquareTouch(MotionEvent me) {
		return menuRenderer.onTouch(me);
	}
		
	/**
	 * Called from each constructor before the renderer exists; it must fill every slot of both
	 * arrays, because the renderer reads them without null checks.
	 */
	public abstract void initializeTexture(Context context);
	
	/**
	 * Drags the parent view to follow the finger. Every event goes to the velocity tracker, but
	 * only DOWN and MOVE act on it.
	 */
	public void scrolling(MotionEvent me) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(me);
		final int action = me.getAction();
		final float y = me.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		// Remember where the motion event started
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionY = y;
			statusScroll = false;
			break;
		case MotionEvent.ACTION_MOVE:
			statusScroll = true;						
		// Scroll to follow the motion event
			int deltaY = (int) (mLastMotionY - y);
			mLastMotionY = y;
			// A finger moving down scrolls up, but never past 0: the delta is capped at -mScrollY.
			if (deltaY < 0) {
				if (mScrollY > 0) {					
					((View) this.getParent()).scrollBy(0, Math.max(-mScrollY,	deltaY));				
				}
			} else if (deltaY > 0) {
				// A finger moving up scrolls down by at most what is left below, which is this
				// view's bottom edge minus the scroll position minus the parent's height.
				final int availableToScroll = getBottom() - mScrollY - ((View) this.getParent()).getHeight();				
				if (availableToScroll > 0) {					
					((View) this.getParent()).scrollBy(0,Math.min(availableToScroll, deltaY));
				}
			}
			break;
		}
		// The scroll position is re-read from the parent after each event, so it stays in sync
		// with what actually moved.
		mScrollY = ((View) this.getParent()).getScrollY();
	}
	
	public TurnstileRenderer getMenuRenderer() {
		return menuRenderer;
	}

	public void setMenuRenderer(TurnstileRenderer menuRenderer) {
		this.menuRenderer = menuRenderer;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stopping play makes the renderer only clear each frame while the view is paused.
		menuRenderer.setPlay(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		menuRenderer.setPlay(true);
	}
	
	public boolean isStatusScroll() {
		return statusScroll;
	}

	public void setStatusScroll(boolean statusScroll) {
		this.statusScroll = statusScroll;
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int width = MeasureSpec.getSize(widthMeasureSpec);
    	int height = MeasureSpec.getSize(heightMeasureSpec);
    	ImageTurnstile[] bmp = textureBitmap;
    	int gridY = 2;
		if (width > height) {
			gridY = 4;
			bmp = textureBitmapLand;
		} 
		int cnt = 1;
		int top = 0;
		int tileHeight = 0;
		for (int i=0; i < bmp.length; i++) {			
			int h = menuRenderer.getBitmapTexture(i).getHeight();
			int w = menuRenderer.getBitmapTexture(i).getWidth();
			float ratio = (float)w/h;
			// Tile width is width / (gridY / grid). For example, a 1080-wide portrait view with
			// grid 1 gives 540, and a 4:3 image then gives a tile height of 405.
			h = (int) (width / (1f * gridY / menuRenderer.getBitmapTexture(i).getGrid()));
			tileHeight = (int) (h/ratio);			
			if (cnt > gridY) {
				cnt = 1;
				top = (int) (top + (tileHeight + (menuRenderer.getOffset() * 100f)));
			}
			cnt = cnt + bmp[i].getGrid();
		}
		// Adds the last row, which no row break accounts for.
		top = (int) (top + (tileHeight + (menuRenderer.getOffset() * 100f)));
		if (height > top) {
			top = height;
		}
		
        this.setMeasuredDimension(width, top);
    }
    
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	Logger.log("TurnstileView on surfaceChanged!");
    	super.surfaceChanged(holder, format, w, h);
    }
}
