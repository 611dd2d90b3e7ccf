/*
 * Draws a column of textured Square tiles with OpenGL ES 1.x and plays a cascading flip animation
 * over them. onSurfaceChanged rebuilds the tiles from the portrait or landscape ImageTurnstile
 * array, chosen by the surface's aspect, and lays them out in rows. Each onDrawFrame rotates the
 * tiles from the last to the first, and each tile starts once the one after it has turned far
 * enough. A touch maps screen pixels into view coordinates, finds the hit tile and sets the last
 * tile rotating. When the first tile finishes, play stops and splashRunner is posted on the
 * Handler.
 */
package com.fenvibex.android.graphics.animation.turnstile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.view.MotionEvent;

import com.belbezo.android.alqurancordoba.activity.TurnstileActivity;
import com.fenvibex.android.graphics.primitive.Square;
import com.fenvibex.android.log.Logger;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TurnstileRenderer implements GLSurfaceView.Renderer {
	/**
	 * Gap in view units left between tiles, both across a row and between rows.
	 */
	private float offset = 0.01f;
	private Square[] square = new Square[11];
	private ImageTurnstile[] textureBitmap = new ImageTurnstile[12];
	private ImageTurnstile[] textureBitmapLand = new ImageTurnstile[11];
	private TurnstileActivity activity;
	private Context context;
	private int height = 0;
	private int width = 0;
	/**
	 * Column units per row: 4 in landscape and 2 in portrait.
	 */
	private int gridY = 4;	
	private float ratio = 0.5f;
	private float curve = 0.7f;
	/**
	 * Visible area in view units: x runs from -ratio to ratio and y from 1 down to -1, set in
	 * onSurfaceChanged.
	 */
	private RectF viewRect = new RectF();
	private boolean play = true;
	private Handler splashHandler = null;
	private Runnable splashRunner = null;
	/**
	 * Pixel position of the bottom of the layout, from deconvert.
	 */
	private Integer bottom = 0;
	
	public TurnstileRenderer(Context context, ImageTurnstile[] textureBitmap, ImageTurnstile[] textureBitmapLand) {		
		super();	
		this.context = context;
		this.textureBitmap = textureBitmap;
		this.textureBitmapLand = textureBitmapLand;		
		ImageTurnstile[] bmp = textureBitmap;
		// width and height are still zero at this point, so the portrait array is used here;
		// onSurfaceChanged rebuilds the tiles once the real size is known.
		if (this.width > this.height) {
			gridY = 4;
			bmp = textureBitmapLand;
		} else {
			gridY = 2;
			bmp = textureBitmap;
		}
		square = new Square[bmp.length];
		int cnt = 0;
		for (int i=0; i < square.length; i++) { 
			if (cnt > gridY) {
				cnt = 1;
			}
			cnt++;
			square[i] = new Square(this.textureBitmap[i].getId(), 0.0f, 0.0f, curve, -curve, bmp[i].getTouch());	
			square[i].translateY(1.0f);
		}
		// The Handler binds to the thread that builds the renderer, so splashRunner later runs
		// there and not on the GL thread.
		splashHandler = new Handler(); 
	}
	
	public TurnstileRenderer(Context context, ImageTurnstile[] textureBitmap, ImageTurnstile[] textureBitmapLand, Runnable splashRunner) {		
		super();	
		this.context = context;
		this.textureBitmap = textureBitmap;
		this.textureBitmapLand = textureBitmapLand;		
		ImageTurnstile[] bmp = textureBitmap;
		if (this.width > this.height) {
			gridY = 4;
			bmp = textureBitmapLand;
		} else {
			gridY = 2;
			bmp = textureBitmap;
		}
		square = new Square[bmp.length];
		int cnt = 0;
		for (int i=0; i < square.length; i++) { 
			if (cnt > gridY) {
				cnt = 1;
			}
			cnt++;
			square[i] = new Square(this.textureBitmap[i].getId(), 0.0f, 0.0f, curve, -curve, bmp[i].getTouch());	
			square[i].translateY(1.0f);
		}
		splashHandler = new Handler();
		this.splashRunner = splashRunner;
	}
	
	/**
	 * Decodes a raw resource into a new Bitmap and always closes the stream; the caller owns the
	 * result.
	 */
	public Bitmap loadBitmap(int id) {
		InputStream is = context.getResources().openRawResource(id);
		
		// Load the texture for the square
		Bitmap bitmap;

		try {		
			bitmap = BitmapFactory.decodeStream(is);
			
		} finally {
			try {
				is.close();
			} catch(IOException e) {
				// Ignore.
			}
		}
		return bitmap;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glEnable(GL10.GL_TEXTURE_2D);			//Enable Texture Mapping
		gl.glShadeModel(GL10.GL_SMOOTH); 			//Enable Smooth Shading
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f); 	//Transparent Background
		gl.glClearDepthf(1.0f);					//Depth Buffer Setup
		gl.glEnable(GL10.GL_DEPTH_TEST);			//Enables Depth Testing
		gl.glDepthFunc(GL10.GL_LEQUAL);			//The Type Of Depth Testing To Do
	      
		//Really Nice Perspective Calculations
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glDisable(GL10.GL_DITHER);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		// Tiles are visited from last to first, so a tile's successor has already been updated in
		// the same frame.
		for (int i = (square.length - 1); i >= 0; i--) {
			if (isPlay()) {
				// Each tile turns 6.5 per frame until its rotation reaches -90.
				if (square[i].getRotation() > -90f ) {
					square[i].rotate(gl, 6.5f);
				}
				if (i < (square.length - 1)) {
					// This gives the cascade: tile i starts once tile i+1 has passed -25, and
					// onTouch starts it by setting the last tile rotating.
					if (square[i+1].getRotation() < -25f) {
						square[i].setRotating(true);
					}
				}
				// When the first tile is done the animation ends: the screen is cleared, play is
				// turned off and splashRunner is posted with a 50 ms delay.
				if (i == 0) {
					if (square[i].getRotation() <= -90f) {
						Logger.log(this, "load main_v1");
						square[i].rotate(gl, 6.5f);
						gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
						setPlay(false);
						square[i].setRotating(false);
						splashHandler.postDelayed(splashRunner, 50);			
					}
				}
			} else {
				// While play is off, each frame only clears the buffers, so nothing is drawn.
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			}    
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glFlush();
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		if(height == 0) 										//Prevent A Divide By Zero By
		{
			height = 1; 										//Making Height Equal One
		}
		this.height = height;
		this.width = width;
		ratio = (float) width / height;					
		
		float edgeX = 2 * ratio;
		float left = 0f;
		float top = 0f;
		// The tiles are rebuilt on every size change, and the array is picked again by aspect.
		ImageTurnstile[] bmp = this.textureBitmap;
		if (width > height) {
			gridY = 4;
			bmp = this.textureBitmapLand;
		} else {
			gridY = 2;
			bmp = this.textureBitmap;
		}
		square = new Square[bmp.length];
		int cnt = 1;
		viewRect.top = 1;
		viewRect.bottom = -1;
		viewRect.left = -ratio;
		viewRect.right = ratio;		
		// Example, portrait 1080x1920 with grid 1 tiles: ratio is 0.5625, edgeX is 1.125,
		// gridY/grid is 2, so curve = (1.125 - 0.02)/2 = 0.5525. cnt goes 1→2→3, so two tiles fit
		// in a row before a break.
		for (int i=0; i < bmp.length; i++) { 			
			edgeX = 2 * ratio;
			if (!bmp[i].isScratch()) {
				edgeX = edgeX / bmp[i].getGrid();
			}			
			curve = (edgeX  - (offset * (1f * gridY / bmp[i].getGrid()))) / (1f * gridY / bmp[i].getGrid());			
			// A row break resets left and moves top down by the previous tile's height (its width
			// times h/w) plus offset.
			if (cnt > gridY) {
				cnt = 1;
				left = 0f;
				edgeX = 2 * ratio;
				if (!bmp[i-1].isScratch()) {
					edgeX = 2 * ratio / bmp[i-1].getGrid();
				}
				float beforeCurve = (edgeX  - (offset * (1f * gridY / bmp[i-1].getGrid()))) / (1f * gridY / bmp[i-1].getGrid());
				top = top - ((beforeCurve * bmp[i-1].getHeight() / bmp[i-1].getWidth()) + offset);
			}
			cnt = cnt + bmp[i].getGrid();			
			// The height is passed negative, scaled by the image's h/w, because y decreases down
			// the view.
			square[i] = new Square(bmp[i].getId(), left, top, curve, -curve * bmp[i].getHeight() / bmp[i].getWidth(), bmp[i].getTouch());	
			square[i].loadGLTexture(gl, context, bmp[i].getTextureResId());
			// This shifts the tile by 1 in y and -ratio in x, matching viewRect's top and left, so
			// layout coordinates start at the top-left corner.
			square[i].translateY(1.0f);
			square[i].translateX(-ratio);
			left = left + curve + offset;
		}		
		// The bottom of the layout is stored in pixels, for example top = -1 with height 1920
		// gives 1920.
		bottom = deconvert(top);
		gl.glViewport(0, 0, width, height);	 			 //Reset The Current Viewport And Perspective Transformation		
		gl.glMatrixMode(GL10.GL_PROJECTION);			 	 							//Select The Projection Matrix
		gl.glLoadIdentity();					 				//Reset The Projection Matrix
		// A 20-degree field of view with the surface's aspect ratio.
		GLU.gluPerspective(gl, 20, ratio, 0.1f, 100f);  	//Calculate The Aspect Ratio Of The Window		
		gl.glMatrixMode(GL10.GL_MODELVIEW);					//Select The Modelview Matrix
		gl.glLoadIdentity();
	}
	
	/**
	 * Converts pixel coordinates in place to view units. RectF.height() is bottom - top = -2, so y
	 * maps to 1 - 2y/height: y = 0 gives 1 and y = height gives -1. x maps linearly onto
	 * -ratio..ratio.
	 */
	public void translate(PointF pointF) {
		pointF.x = viewRect.left + viewRect.width() * pointF.x / width;
		pointF.y = viewRect.top - viewRect.height() * pointF.y / -height;
	}
	
	/**
	 * Inverse of the y mapping: the pixel offset is (top - 1) * height / -2.
	 */
	public Integer deconvert(float top) {
		return (int) ((top - viewRect.top) * height / viewRect.height());
	}
	
	/**
	 * Returns the id of the first tile, in array order, that contains the point, or -1 if none
	 * does. A hit also starts the flip cascade from the last tile.
	 */
	public int onTouch(float x, float y) {
		PointF pointF = new PointF(x,y);
		translate(pointF);				
		for (int i=0; i < square.length; i++) { 
			if (square[i] != null) {
				boolean result = square[i].isTouched(pointF.x, pointF.y);
				if (result) {
					Logger.log("TOUCHED", "square touched " + i + " => " + result );
				} else {
					Logger.log("TOUCHED", "square touched " + i + " " + result );
				}
				if (result) {					
					square[square.length-1].setRotating(true);
					return square[i].getId();
				}
			}
		}		
		return -1;
	}
	
	/**
	 * Same hit test as onTouch(float, float), taking the coordinates from the event.
	 */
	public int onTouch(MotionEvent me) {
		PointF pointF = new PointF(me.getX(), me.getY());
		translate(pointF);				
		for (int i=0; i < square.length; i++) { 
			boolean result = square[i] != null && square[i].isTouched(pointF.x, pointF.y);
			Logger.log("TOUCHED", "square touched " + i + " " + result );
			if (result) {					
				square[square.length-1].setRotating(true);
				return square[i].getId();
			}
		}		
		return -1;
	}
	
	/**
	 * Uses the landscape array when the last surface size was wider than tall; id indexes that
	 * array.
	 */
	public int getGridBitmapTexture(int id) {
		if(width > height) {
			return textureBitmapLand[id].getGrid();
		} else {
			return textureBitmap[id].getGrid();
		}
	}
	public ImageTurnstile getBitmapTexture(int id) {
		if(width > height) {
			return textureBitmapLand[id];
		} else {
			return textureBitmap[id];
		}
	}
	public TurnstileActivity getActivity() {
		return activity;
	}

	public void setActivity(TurnstileActivity activity) {
		this.activity = activity;
	}
	public boolean isPlay() {
		return play;
	}

	public void setPlay(boolean play) {
		this.play = play;
	}	
	public Integer getBottom() {
		return bottom;
	}
	public void setBottom(Integer bottom) {
		this.bottom = bottom;
	}
	public Square[] getSquare() {
		return square;
	}
	public void setSquare(Square[] square) {
		this.square = square;
	}
	public float getOffset() {
		return offset;
	}
	public void setOffset(float offset) {
		this.offset = offset;
	}
	public Runnable getSplashRunner() {
		return splashRunner;
	}
	public void setSplashRunner(Runnable splashRunner) {
		this.splashRunner = splashRunner;
	}
}
