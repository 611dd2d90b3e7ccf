/*
 * Overlays a translucent OpenGL surface on the page so that, while the tool is active, a finger
 * drag draws a rectangle and lifting the finger opens a dialog that saves it as an ayah block.
 * Touches arrive in onTouch, which keeps raw pixel points for the dialog and hands GL-converted
 * points to DrawingRectangleRenderer, requesting a frame after each move. Frames are drawn only on
 * request, so drawBlock and the move handler both call requestRender after changing renderer
 * state. setPager must be called before a drag ends, because the dialog reads the current page
 * from it, and imageWidth and imageHeight are stored with each saved block.
 */
package com.fenvibex.android.graphics.animation.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.business.sql.impl.AyahBlockImpl;
import com.belbezo.android.alqurancordoba.manager.TajwitManagerImpl;
import com.belbezo.android.alqurancordoba.view.QuranViewPager;
import com.fenvibex.android.log.Logger;

import java.util.List;

public class DrawingRectangle extends GLSurfaceView implements View.OnTouchListener {
	private PointF p1,p2,startPixel,endPixel;
	private int imageWidth, imageHeight;
	private DrawingRectangleRenderer renderer;
	/**
	 * Gates onTouch: while false every touch goes to the normal view handling and nothing is drawn
	 * or saved; setActivateTool keeps the renderer's copy in step.
	 */
	private boolean activateTool = false;
	private Integer offset;
	private QuranViewPager pager;
	public DrawingRectangle(Context context) {
		super(context);
		initialize(context);
	}
	
	public DrawingRectangle(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	public void initialize(Context context){
		
		// 8-bit RGBA channels with a 16-bit depth buffer; the alpha channel, the translucent
		// holder format and the top Z-order together let the page beneath show through wherever
		// the renderer clears to transparent.
		this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		
		this.setZOrderOnTop(true);
		renderer = new  DrawingRectangleRenderer(context);
		this.setRenderer(renderer);
		// With this mode a frame is produced only by requestRender, so any change to renderer
		// state must be followed by one or it stays invisible.
		this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		this.setOnTouchListener(this);
	}
	
	
	@Override
	public boolean onTouch(View view, MotionEvent me) {
		if(!activateTool) return super.onTouchEvent(me);
		switch (me.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	// startPixel and endPixel hold raw pixel coordinates for the dialog. p1 is converted in
        	// place to GL coordinates by translate, while p2 stays raw because drawSquare converts
        	// it on every move.
        	startPixel = new PointF();
	        startPixel.x = me.getX();
	        startPixel.y = me.getY();
	        Logger.log(this,"MotionEvent.ACTION_DOWN =>"+startPixel.y);
	        endPixel = new PointF();
	        p1 = new PointF();
	        p1.x = me.getX();
	        p1.y = me.getY();
	        renderer.translate(p1);
	        p2 = new PointF();
	        p2.x = me.getX();
	        p2.y = me.getY();
            break;
        case MotionEvent.ACTION_MOVE:
        	Logger.log(this,"MotionEvent.ACTION_MOVE");
        	// p2 is null before the first down and after every up, so a move outside a started
        	// drag is ignored.
        	if(p2!=null){
        		p2.x = me.getX();
		        p2.y = me.getY();
		        renderer.drawSquare(p1,p2);
		        requestRender();
		        // endPixel keeps the last raw move position, so the dialog's right and bottom come
		        // from the final move, not from the up event.
		        endPixel.x = me.getX();
		        endPixel.y = me.getY();
        	}        	
            break;
        case MotionEvent.ACTION_UP:
        	Logger.log(this,"MotionEvent.ACTION_UP");
	        // If no move happened, endPixel is still (0,0) when the dialog is filled.
	        p1 = null;
	        p2 = null;
	        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
	        View viewTool = LayoutInflater.from(this.getContext()).inflate(R.layout.blocking_tools, null);
	        final EditText page = (EditText) viewTool.findViewById(R.id.editTextPage);
	        final EditText ayah = (EditText) viewTool.findViewById(R.id.editTextAyah);
	        final EditText block = (EditText) viewTool.findViewById(R.id.editTextBlock);
	        final EditText left = (EditText) viewTool.findViewById(R.id.editTextLeft);
	        final EditText top = (EditText) viewTool.findViewById(R.id.editTextTop);
	        final EditText right = (EditText) viewTool.findViewById(R.id.editTextRight);
	        final EditText bottom = (EditText) viewTool.findViewById(R.id.editTextBottom);
	        // The fields are prefilled with raw pixel values; a drag from (40,300) to (400,380)
	        // fills left 40, top 300, right 400, bottom 380, which Save turns into width 360 and
	        // height 80.
	        page.setText(""+pager.getCurrentPage());
	        left.setText(""+startPixel.x);
	        top.setText(""+startPixel.y);
	        right.setText(""+endPixel.x);
	        bottom.setText(""+endPixel.y);
	        builder.setView(viewTool)
	        // Add action buttons
	               .setPositiveButton("Save", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   // Width and height are derived from the edited fields, e.g. left 100
	                	   // and right 250 give 150. An empty or non-numeric field saves nothing.
	                	   try {
		                	   float blockWidth = Float.parseFloat(right.getText().toString())-Float.parseFloat(left.getText().toString());
		                	   float blockHeight = Float.parseFloat(bottom.getText().toString())-Float.parseFloat(top.getText().toString());
		                	   // Page, ayah and block must parse as integers; left and top are
		                	   // saved as typed, together with the derived size and the view's
		                	   // current image size.
		                	   AyahBlockImpl ayahBlock = new AyahBlockImpl(Integer.parseInt(page.getText().toString()),Integer.parseInt(ayah.getText().toString()),Integer.parseInt(block.getText().toString()),
		                			   Float.parseFloat(left.getText().toString()),Float.parseFloat(top.getText().toString())
		                			   ,blockWidth,blockHeight,imageWidth,imageHeight);
		                	   // A new manager is created for each save, using the view's context.
		                	   TajwitManagerImpl tajwitManager = new TajwitManagerImpl(getContext());
		                	   tajwitManager.saveEntity(ayahBlock);
	                	   } catch (NumberFormatException e) {
	                		   e.printStackTrace();
	                	   }
	                   }
	               })
	               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                   }
	               });      
	        // Create the AlertDialog object and show it
	        builder.create().show();
	        break;
        default:
        	break;
		}
		return true;
	}

	/**
	 * Shows the surface, replaces the renderer's block list with squares for listAyah, rebuilds
	 * the text square and requests a single frame to show them.
	 */
	public void drawBlock(List<AyahBlockImpl> listAyah, float offsetX, float offsetY){
		this.setVisibility(View.VISIBLE);
		renderer.drawBlock(listAyah);
		renderer.drawText();
		requestRender();
	}
	
	public void drawBlock(List<AyahBlockImpl> listAyah){
		this.setVisibility(View.VISIBLE);
		renderer.drawBlock(listAyah);
		renderer.drawText();
		requestRender();
	}
	
	/**
	 * Hit test delegated to the renderer: true when the raw pixel point lies inside any block of
	 * listAyah after scaling to the current viewport.
	 */
	public boolean isBlockCanBeDraw(List<AyahBlockImpl> listAyah, float offsetX, float offsetY){
		return renderer.isAvailableToDraw(listAyah,offsetX,offsetY);
	}
	
	/**
	 * Only hides the surface; the renderer keeps its squares until the next drawBlock call
	 * replaces them.
	 */
	public void clearBlock(){
		this.setVisibility(View.GONE);
	}

	public QuranViewPager getPager() {
		return pager;
	}

	public void setPager(QuranViewPager pager) {
		this.pager = pager;
	}

	public Integer getOffset() {
		return offset;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public boolean isActivateTool() {
		return activateTool;
	}	

	public void setActivateTool(boolean activateTool) {
		this.activateTool = activateTool;
		// Mirrors the flag into the renderer, which draws the drag rectangle only while the flag
		// is set.
		if(renderer!=null)renderer.setActivateTool(activateTool);
	}
	
	
	
}
