/*
 * Shows tafsir pages as horizontally flipped screens, where screen n holds page 604 − n, and lets
 * each page also scroll vertically. onTouchEvent locks each gesture to one axis on its first move.
 * Horizontal gestures go to the inherited flipping logic, and vertical ones go to onTouch, which
 * drags within the content height and flings on release. Every event also reaches a gesture
 * detector, whose single tap toggles the parent activity's pop-up elements. After each change of
 * screen, assignImages updates the title and loads bitmaps for the current page and its two
 * neighbours, while popCache frees the oldest pushed image that is not on or beside the current
 * screen.
 */
package com.belbezo.android.alqurancordoba.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Toast;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.activity.TafsirViewFlipsActivity;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.iface.ImageViewFlips;
import com.belbezo.android.alqurancordoba.view.iface.InterfaceViewFlips;
import com.fenvibex.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Page flipper for tafsir pages.
 * Handles touch events, vertical scrolling and page loading.
 */
public class TafsirViewFlips extends ViewFlips implements InterfaceViewFlips {
	
	/**
	 * Activity told about single taps; setViewParent must be called before the first tap reaches
	 * onSingleTapUp, which uses it without a null check.
	 */
	protected TafsirViewFlipsActivity parent;	
	
	// Gesture Detector
	private GestureDetector gestureDetector;
	/**
	 * Images in the order they were pushed; popCache scans from the front, so older entries are
	 * evicted first.
	 */
	public List<ImageViewFlips> cache = new ArrayList<ImageViewFlips>();
	private final static int DIRECTION_IDLE =-1; 
    private final static int DIRECTION_HORIZONTAL =1; 
    private final static int DIRECTION_VERTICAL =2;
	
	/**
	 * Axis chosen for the current gesture; it is reset to idle on each down event and fixed by
	 * cekDirection on the first move or on release.
	 */
	private int directionStatus=DIRECTION_IDLE;
	private float downX;
    private float downY;
    /**
     * Screen last loaded, so the repeated setToScreen calls from onMeasure do not reload bitmaps
     * while the screen stays the same.
     */
    private int prevSnap=0;
	private View pembatasKiri, pembatasKanan;
	
	protected int mTouchSlopY = 0;
	protected boolean mTouchStateY = false;
	protected final static int TOUCH_Y_STATE_SCROLLING=1;
	private Context context;
	
	/**
	 * Constructor of <code>TafsirViewFlips</code>
	 * 
	 * @param context
	 */
	public TafsirViewFlips(Context context) {
		super(context);
		this.context = context;
		gestureDetector = new GestureDetector(context,new QuranGestureDetector());
		QuranUtils.pageLoading = 0;
	}

	/**
	 * Constructor of <code>TafsirViewFlips</code>
	 * 
	 * @param context
	 * @param attrs
	 */
	
	public TafsirViewFlips(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		gestureDetector = new GestureDetector(context,new QuranGestureDetector());
		QuranUtils.pageLoading = 0;
	}
	
	public static void recyclePage(){
		
	}
	
	public void setViewParent(TafsirViewFlipsActivity parent) {
		this.parent = parent;
	}

	
	protected void changeTematikText(){		
	}

	public String getTematikTitle() {
		// The page shown is 604 minus the screen index, so screen 0 gives the sura of page 604.
		return QuranInfo.getSuraNameFromPage(604-mCurrentScreen)+" : ";
	}

	@Override
	public void popCache() {
		Logger.log( "poping cache");
		// An empty cache is left untouched.
		if(cache.size() > 0){
			int i = 0;
			ImageViewFlips img = null;
			
			// skip cached images that belong to the current or neighbouring screens
			while(i<cache.size()){
				img = cache.get(i);
				
				if(mCurrentScreen-1 > -1 && getChildAt(mCurrentScreen-1).equals(img)){
					i++;
					continue;
				}
				
				if(mCurrentScreen > -1 && mCurrentScreen < 604 &&  getChildAt(mCurrentScreen).equals(img)){
					i++;
					continue;
				}
					
				
				if(mCurrentScreen+1 < 604 &&  getChildAt(mCurrentScreen+1).equals(img)){
					i++;					
					continue;
				}
				
				break;
			}
			
			Logger.log("imgRemove=>"+i);
			// A non-neighbour was found, so it is removed and its bitmap freed.
			if(cache.size() > i){				
				ImageViewFlips imgRemove = cache.remove(i);
				imgRemove.clearBitmap();	
			}
			else{
				// Every entry is a neighbour, so this evicts the first entry that is not the
				// current screen's image, never looking past the last entry. Example: cache [prev,
				// current, next] gives i = 0 and evicts prev; cache [current, next] gives i = 1
				// and evicts next; a single entry is evicted directly.
				i =0;
				if(cache.size() != 1){
					while(cache.size() > i + 1 && getChildAt(mCurrentScreen).equals(cache.get(i))){						
						i++;
					}
				}
				Logger.log(this, "imgRemove=>"+i);
				ImageViewFlips imgRemove = cache.remove(i);
				imgRemove.clearBitmap();						
			}
		}
	}

	@Override
	public void pushCache(ImageViewFlips image) {
		Logger.log( "push cache");
		cache.add(image);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always returns true, so every event of the gesture is consumed here.
		switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:				
				downX = event.getX();
	            downY = event.getY();				
	            // A new touch stops a vertical fling still running from the previous gesture; the
	            // status checked is still the previous gesture's axis.
	            if (directionStatus == DIRECTION_VERTICAL) {
	            	if(!mScroller.isFinished()){
	            		mScroller.abortAnimation();	
	            	}
	            }
	            
	            mLastMotionY = downY;
	            mLastMotionX = downX;
	            // The axis is decided afresh for each gesture.
	            directionStatus = DIRECTION_IDLE;	             
	            break;
	        case MotionEvent.ACTION_MOVE:
	            if (directionStatus == DIRECTION_IDLE) {
	                 // The first move decides the axis; later moves keep it until the next down
	                 // event.
	                 cekDirection(event);
	            }
	            if(directionStatus == DIRECTION_HORIZONTAL){
	            	super.onTouchEvent(event);
	            }
	            if(directionStatus == DIRECTION_VERTICAL){
	            	onTouch(event);
	            }
	            break;
	        case MotionEvent.ACTION_UP:
	        	// A tap with no move gets an axis on release too, so the up event still reaches
	        	// one of the two handlers.
	        	if (directionStatus == DIRECTION_IDLE) {
	        		cekDirection(event);
	            }
	        	if(directionStatus == DIRECTION_HORIZONTAL){
	            	super.onTouchEvent(event);
	            }
	            if(directionStatus == DIRECTION_VERTICAL){
	            	onTouch(event);
	            } 	            
	            break;
		}
		// The detector sees every event whatever the axis, which is how single taps are
		// recognised.
		gestureDetector.onTouchEvent(event);
		return true; 
	}
	
	private void cekDirection(MotionEvent event){
		 float deltaX = Math.abs(event.getX() - downX);
         float deltaY =  Math.abs(event.getY() - downY);
         // Compares absolute distances from the down point, and a tie such as an up with no
         // movement counts as vertical. Example: 30 px right and 10 px down gives horizontal.
         if(deltaX > deltaY){
        	 directionStatus = DIRECTION_HORIZONTAL;
         }
         else{
        	 directionStatus = DIRECTION_VERTICAL;
        	 // Resets the drag origin so the first vertical step is measured from here, not from
        	 // the down point.
        	 mLastMotionY=event.getY();
         }
	}
	
	/**
	 * Handle vertical scrolling touch events
	 * @param event
	 */
	public void onTouch(MotionEvent event) {
		// The tracker is created lazily and recycled on up, so it holds only the moves of the
		// vertical gesture, never the down event.
		if (mVelocityTracker == null) {
	        mVelocityTracker = VelocityTracker.obtain();
	    }
	    mVelocityTracker.addMovement(event);
	    final int action = event.getAction();
	    final float y = event.getY();
	    
	    switch (action) {
	       
	       case MotionEvent.ACTION_DOWN:
	           // Remember where the motion event started
	    	   if(!mScroller.isFinished()){
	    		   mScroller.abortAnimation();
	    	   }
	    	   mLastMotionY = y;
	           break;
	       case MotionEvent.ACTION_MOVE:
	          int deltaY = (int)(mLastMotionY - y);
	          mLastMotionY = y;
	          // A negative delta means the finger moved down, so content scrolls toward the top,
	          // clamped so the offset never goes below 0. Example: offset 30 and deltaY −50 scroll
	          // by −30.
	          if (deltaY < 0) {	             
	             if(mScrollY > 0){
	            	 scrollBy(0, Math.max(-mScrollY, deltaY));
	             }
	          } else {
	             if (deltaY > 0) {
	            	 // scroll no further than the bottom of the content
	            	 int h = QuranSettings.getInstance().getTitleBarSize();
	            	 int availableToScroll = getHeight() - mScrollY- (TafsirViewFlipsActivity.deviceHeight-h);
	                 if (availableToScroll > 0) {
	                	 scrollBy(0, Math.min(availableToScroll, deltaY));
	                }
	             }
	           }   
	          break;
	     case MotionEvent.ACTION_UP:
	        	 VelocityTracker velocityTracker = mVelocityTracker;
		            // Velocity is in pixels per 200 ms; anything within ±10 ends the gesture
		            // without a fling.
		            velocityTracker.computeCurrentVelocity(200);
		            int  velocityY = (int) velocityTracker.getYVelocity();
		           
		            // A positive velocity is a downward finger fling, which scrolls content back
		            // toward the top.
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
	   }
	   // Keeps the stored offset in step with the real scroll position after each event.
	   mScrollY = getScrollY();
	}
	
    /**
     * Flings |velocityY| pixels toward the bottom, capped by the remaining content, at two ms per
     * pixel. Example: velocity −300 with 200 px left scrolls 200 px over 400 ms.
     */
    public void scrollUp(int velocityY) {
        int h = QuranSettings.getInstance().getTitleBarSize();
   	 	int availableToScroll =  getHeight() - mScrollY- (TafsirViewFlipsActivity.deviceHeight-h);
        int delta = Math.abs(velocityY);
        delta = Math.min(delta, availableToScroll);
        mScroller.startScroll(mScrollX, mScrollY, 0, delta, Math.abs(delta)*2);       
   }
   public void scrollDown(int velocityY) {
  	 	// Room upward equals the current offset; the fling moves up by the smaller of velocityY
  	 	// and that room, at two ms per pixel.
  	 	int availableToScroll =  0 - mScrollY;
  	 	availableToScroll =  Math.abs(availableToScroll);
	    int delta = Math.min(velocityY, availableToScroll);
	    mScroller.startScroll(mScrollX, mScrollY, 0, -delta, Math.abs(delta)*2);
   }
   
   @Override
	public void setToScreen(int whichScreen) { 		
	   	super.setToScreen(whichScreen);
	  	// Images load only when the screen actually changed, but the tematik text hook runs on
	  	// every call.
	  	if(prevSnap != mCurrentScreen){
	  		assignImages();
		}
	   	prevSnap = mCurrentScreen;	  	
	   	changeTematikText();
	}
   
    
	@Override
	public void snapToScreen(int whichScreen) {
		super.snapToScreen(whichScreen);
		// Unlike setToScreen, the text hook here runs only when the screen changed.
		if(prevSnap != mCurrentScreen){
			assignImages();
			changeTematikText();
		}
		prevSnap = mCurrentScreen;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Re-applies the current screen after each measure pass; prevSnap keeps this from
		// reloading images.
		setToScreen(mCurrentScreen);
	}
	

	protected void assignImages() {	 		
		try{
			// The page number also indexes AYAH_TAFSIR_MUFRADAT; a failure while setting the title
			// shows as a toast and does not stop image loading.
			int pageIndex = 604 - mCurrentScreen;
		    ((TafsirViewFlipsActivity)context).setCustomTitle("Tafsir Page " + pageIndex + " Ayah " + QuranInfo.AYAH_TAFSIR_MUFRADAT[pageIndex]);
		}catch(Exception e){
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		
		try{
			
			// Loads the current page and both neighbours so a flip finds the next image ready, and
			// marks only the current one active; the bounds keep indexes within 0 to 603.
			if(mCurrentScreen - 1 > -1){
				
					
					getChildAt(mCurrentScreen-1).setActive(false);					
					getChildAt(mCurrentScreen-1).loadBitmap();
				
			}
			if(mCurrentScreen  > -1 && mCurrentScreen < 604){
				
					
					getChildAt(mCurrentScreen).setActive(true);					
					getChildAt(mCurrentScreen).loadBitmap();
				
			}
			if(mCurrentScreen + 1 < 604){
				
					
					getChildAt(mCurrentScreen+1).setActive(false);					
					getChildAt(mCurrentScreen+1).loadBitmap();
								
			}			
		}catch(Exception e){
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public ImageFlips getChildAt(int index) {
		// Every child must be an ImageFlips, or this cast throws.
		return (ImageFlips)super.getChildAt(index);
	}
	
	
	/** Gesture Detector Listener
	 * to handle:
	 * single tap : toggling the parent's pop-up elements
	 */
	protected class QuranGestureDetector extends GestureDetector.SimpleOnGestureListener {
    	
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {        	
	    	
	    	return false;
	    }
	                
	    
	    @Override
	    public boolean onDoubleTap(MotionEvent e) {
	    	Log.d("log-info","double tap click");
	    	return false;
	    }
	
	    @Override
	    public boolean onSingleTapUp( MotionEvent event ){
	    	Log.d("log-info","single tap click");
	    	// toggle pop-up elements
	    	parent.togglePopUpElements();
	        return true;
	    }
	}

	/**
	 * Handle the Hold state menu
	 */
	public void showMenuHold()
	{
		final CharSequence[] items = {"Menu1", "Menu2"};
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Menu");

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				
				switch (item){
				default:
				}
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
		
		

	}
	
	
	public void alertShowMap(final int index){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		 
		alert.setTitle(R.string.menu_bookmarks);
		 
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  Logger.log(this, "page save on bookmark" + index + "1");
		}
		});
		 
		alert.setNegativeButton("CANCEL",
		  new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int whichButton) {
		     // Canceled.
		   }
		 });
		 
		 alert.show();
	}		
	
	public int  getCurrentPage(){
		// Example: screen 3 gives page 601.
		return 604 - mCurrentScreen;
	}

	public View getPembatasKiri() {
		return pembatasKiri;
	}

	public void setPembatasKiri(View pembatasKiri) {
		this.pembatasKiri = pembatasKiri;
	}

	public View getPembatasKanan() {
		return pembatasKanan;
	}

	public void setPembatasKanan(View pembatasKanan) {
		this.pembatasKanan = pembatasKanan;
	}
}
