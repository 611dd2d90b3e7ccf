/*
 * Draws, on a transparent orthographic GL surface, the rectangle being dragged and a list of
 * stored blocks, and converts screen pixels to GL units for both drawing and hit tests.
 * onSurfaceChanged must run first: it records the viewport size and aspect ratio that translate,
 * drawBlock and isAvailableToDraw all depend on. The GL thread calls onDrawFrame while the view
 * calls drawSquare, drawBlock and drawText to put in new Square objects; onDrawFrame and the
 * three-argument drawBlock are synchronized on the renderer, so a frame never sees a half-built
 * block list. isAvailableToDraw builds squares the same way, without the drawing shifts, only to
 * test whether a touch falls inside one.
 */
package com.fenvibex.android.graphics.animation.tools;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.MotionEvent;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.business.sql.impl.AyahBlockImpl;
import com.fenvibex.android.graphics.primitive.Square;
import com.fenvibex.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DrawingRectangleRenderer implements GLSurfaceView.Renderer{
	/**
	 * Width divided by height; 0.5 until onSurfaceChanged replaces it, and it serves as the
	 * horizontal half-extent of the view.
	 */
	private float ratio = 0.5f;	
	private float offset = 0.01f;
	private List<Square> squares = new ArrayList<Square>();
	/**
	 * The rectangle being dragged, rebuilt on each drawSquare call and drawn only while
	 * activateTool is set.
	 */
	private Square square;
	/**
	 * GL-space bounds: x runs from -ratio to ratio and y from 1 at the top to -1 at the bottom, so
	 * height() is negative (-2).
	 */
	private RectF mViewRect = new RectF();
    /**
     * Both are zero until onSurfaceChanged; until then translate divides by zero and yields
     * non-finite coordinates.
     */
    private int mViewportWidth, mViewportHeight;
    private GL10 glObject;
    private boolean activateTool = false;
    private Square squareText;
    private Context context;
	/**
     * `true` to use a perspective projection, `false` to use an orthographic one.
     */
    private static final boolean USE_PERSPECTIVE_PROJECTION = false;

    public DrawingRectangleRenderer(Context context){
    	this.context = context;
    }
    
    
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glEnable(GL10.GL_TEXTURE_2D);

        gl.glShadeModel(GL10.GL_SMOOTH);
        // Transparent background.
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
         // -- Depth buffer setup.
        gl.glClearDepthf(1.0f);
        // -- Enables depth testing.
        gl.glEnable(GL10.GL_DEPTH_TEST);
        // -- The type of depth testing to do.
        gl.glDepthFunc(GL10.GL_LEQUAL);
        // -- Really nice perspective calculations.
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glEnable(GL10.GL_LINE_SMOOTH);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glHint(GL10.GL_FOG_HINT, GL10.GL_NICEST);
        gl.glDisable(GL10.GL_DITHER);
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		// Only the color buffer is cleared because depth testing is turned off for these flat
		// squares; the transparent clear color lets the page behind show.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glLoadIdentity();
		gl.glEnable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        // Draw order puts the stored blocks over the live rectangle and the text square over both.
        if(activateTool && square!=null) square.draw(gl);
        for(Square square:squares) {
        	square.draw(gl);
        }
        // The text square is drawn textured with a drawable resource loaded through the stored
        // context.
        if(squareText!=null) squareText.drawText(gl,getContext(),R.drawable.abs__ab_transparent_dark_holo);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		glObject = gl;
        // Set the viewport (display area) to cover the entire window
        gl.glViewport(0, 0, width, height);
        mViewportWidth = width;
        mViewportHeight = height;  
        // For a 1080x1920 surface ratio is 0.5625, so x spans -0.5625 to 0.5625 and y spans -1 to
        // 1, which keeps a pixel square as wide as it is tall.
        ratio = (float) width / height;
        // Setup our view-port.
        mViewRect.top = 1;
        mViewRect.bottom = -1;
        mViewRect.left = -ratio;
        mViewRect.right = ratio;
              // Setup orthographic projection.
		  gl.glMatrixMode(GL10.GL_PROJECTION);
		  gl.glLoadIdentity();
		  GLU.gluOrtho2D(gl, mViewRect.left, mViewRect.right,
		      mViewRect.bottom, mViewRect.top);
          // Sets the current view-port matrix to be model.
          gl.glMatrixMode(GL10.GL_MODELVIEW);
          // Clears the current matrix.
          gl.glLoadIdentity();        
	}
	
	/**
	 * Maps pixels into mViewRect in place and returns the same object: x = left + width * px / vw,
	 * and y = 1 - 2 * py / vh because -height() is 2. On 1080x1920, (540,960) maps to (0,0) and
	 * (0,0) maps to (-0.5625,1). Because the argument is overwritten, callers must not pass a
	 * point they still need in pixels.
	 */
	public PointF translate(PointF pt){
		//Normalize with Screen.
		pt.x=mViewRect.left + mViewRect.width() * pt.x / mViewportWidth;
		pt.y=mViewRect.top - -mViewRect.height() * pt.y / mViewportHeight;
    	return pt;
    }
	
	public void drawSquare(PointF p1, PointF p2){
		Logger.log(this,"p1.x=>"+p1.x);
		Logger.log(this,"p1.y=>"+p1.y);
		Logger.log(this,"p2.x=>"+p2.x);
		Logger.log(this,"p2.y=>"+p2.y);
		// p1 must already be in GL units; only p2 is converted here, overwriting the caller's raw
		// values. Dragging from GL (0,0) to pixel (810,1440) on 1080x1920 gives p2 (0.28125,-0.5),
		// so width 0.28125 and height -0.5: a downward drag gives a negative height.
		translate(p2); 
        square = new Square(0,p1.x, p1.y,p2.x-p1.x,p2.y-p1.y,false); 
        square.setUsingColor(true);
        // These are the same shifts that drawBlock applies, so the live rectangle lines up with
        // the saved blocks.
        square.translateY(1);
        square.translateX(-ratio);
	}
	
	public void drawText(){
		// Sized in viewport pixels, with the x origin at minus half the width (integer division),
		// unlike the GL units the other squares use.
		squareText = new Square(0,-mViewportWidth/2, 0,mViewportWidth,mViewportHeight,false); 
        squareText.setUsingColor(false);
	}
	
	/**
	 * Returns true at the first block whose square contains the converted touch point; returns
	 * false for an empty list, when either offset is null, when no block matches, or when any
	 * exception is thrown, including one from a null list.
	 */
	public boolean isAvailableToDraw(List<AyahBlockImpl> listAyah, Float offsetX, Float offsetY){
		try {
			if(!listAyah.isEmpty()){
				Logger.log("listAyah.size()=>"+listAyah.size());
				for(int i=0;i<listAyah.size();i++){
					AyahBlockImpl ayahBlock = listAyah.get(i);
					Logger.log("rectF.getAyah()=>"+ayahBlock.getAyah());
					// Scale the stored block to the current viewport.
					Float x = 1f * mViewportWidth/ayahBlock.getViewportWidth() * ayahBlock.getLeft();
					Float y = 1f * mViewportHeight/ayahBlock.getViewportHeight() * ayahBlock.getTop();
					Float right = 1f * mViewportWidth/ayahBlock.getViewportWidth() * ayahBlock.getRight();
					Float bottom = 1f * mViewportHeight/ayahBlock.getViewportHeight() * ayahBlock.getBottom();
					// A block saved against viewport width 720 with left 100 scales to 150 on a
					// 1080-wide viewport; translate then turns the scaled pixels into GL units.
					PointF p1 = new PointF(x,y); 
					translate(p1);
		        	PointF p2 = new PointF(right,bottom);
		        	translate(p2);
		        	// Built without the translateX and translateY shifts used for drawing, then
		        	// compared with a touch point converted by the same translate.
		        	Square square = new Square(0,p1.x, p1.y,p2.x-p1.x,p2.y-p1.y,false); 
		        	square.setUsingColor(true);
		        	if(offsetX!=null && offsetY!=null){
		        		PointF pointTouch = new PointF(offsetX,offsetY);
			        	translate(pointTouch);
			        	boolean checkIsInRegion = square.isPointInRegion(pointTouch.x,pointTouch.y);
			        	Logger.log("inRegion=>"+checkIsInRegion);
			        	if(checkIsInRegion)return true;
		        	}		        	
				}			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return false;
	}
	
	public void drawBlock(List<AyahBlockImpl> listAyah){
		drawBlock(listAyah,null,null);
	}
	
	/**
	 * A fresh list is assigned before it is filled; the lock held here and in onDrawFrame keeps a
	 * frame from drawing it midway. If a block throws, the squares added so far stay and the
	 * remaining blocks are dropped.
	 */
	public synchronized void drawBlock(List<AyahBlockImpl> listAyah, Float offsetX, Float offsetY){
		try {
			squares = new ArrayList<Square>();
			if(!listAyah.isEmpty()){
				for(int i=0;i<listAyah.size();i++){
					AyahBlockImpl ayahBlock = listAyah.get(i);					
					Float x = 1f * mViewportWidth/ayahBlock.getViewportWidth() * ayahBlock.getLeft();
					Float y = 1f * mViewportHeight/ayahBlock.getViewportHeight() * ayahBlock.getTop();
					Float right = 1f * mViewportWidth/ayahBlock.getViewportWidth() * ayahBlock.getRight();
					Float bottom = 1f * mViewportHeight/ayahBlock.getViewportHeight() * ayahBlock.getBottom();
					PointF p1 = new PointF(x,y); 
					translate(p1);
		        	PointF p2 = new PointF(right,bottom);
		        	translate(p2); 
		        	Square square = new Square(0,p1.x, p1.y,p2.x-p1.x,p2.y-p1.y,false); 
		        	square.setUsingColor(true);
		        	square.translateY(1);
		        	square.translateX(-ratio);
		        	squares.add(square);
				}			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int onTouch(float x, float y){
		PointF point = new PointF(x,y); 
		translate(point);
		return -1;
	}
	
	public int onTouch(MotionEvent motionEvent){
		PointF point = new PointF(motionEvent.getX(),motionEvent.getY()); 
		translate(point);
		return -1;
	}


	public float getOffset() {
		return offset;
	}


	public void setOffset(float offset) {
		this.offset = offset;
	}


	public boolean isActivateTool() {
		return activateTool;
	}


	public void setActivateTool(boolean activateTool) {
		this.activateTool = activateTool;
	}


	public Context getContext() {
		return context;
	}


	public void setContext(Context context) {
		this.context = context;
	}


	public GL10 getGlObject() {
		return glObject;
	}


	public void setGlObject(GL10 glObject) {
		this.glObject = glObject;
	}
}
