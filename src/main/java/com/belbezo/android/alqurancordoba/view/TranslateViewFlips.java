/*
 * Flips between translation pages, with one TranslateView per screen and screen n showing page 604
 * − n. Each snap to a screen starts a background task that reads that page's text through the
 * child view. On the UI thread the task then binds the rows to the list and sets the activity
 * title from the page.
 */
package com.belbezo.android.alqurancordoba.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.belbezo.android.alqurancordoba.activity.TranslateActivity;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.fenvibex.android.log.Logger;

import java.io.IOException;

/**
 * Page flipper for translation pages.
 * Loads the translation text of the current page.
 */
public class TranslateViewFlips extends ViewFlips{
	
	/**
	 * Constructor of <code>TranslateViewFlips</code>
	 * 
	 * @param context
	 */
	public TranslateViewFlips(Context context) {
		super(context);
		
	}

	/**
	 * Constructor of <code>TranslateViewFlips</code>
	 * 
	 * @param context
	 * @param attrs
	 */
	public TranslateViewFlips(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	@Override
	public TranslateView getChildAt(int index) {
		return (TranslateView)super.getChildAt(index);
	}
	
	protected int getPageByScreen(int screen){
		// Screen 0 gives page 604.
		return 604-screen;
	}
	
	@Override
	public void snapToScreen(int whichScreen) {		
		super.snapToScreen(whichScreen);
		// A new task starts on every snap, even when the screen did not change.
		new LoadTranslateTask().execute();
	}
	
	
	protected class LoadTranslateTask extends AsyncTask<Integer, String, Boolean> {    	
		long time = 0;
		/**
		 * The target view is captured when the task is built, which happens in snapToScreen after
		 * the screen has changed.
		 */
		TranslateView translateView = getChildAt(mCurrentScreen);
		

		int current = 0;
		 
		@Override
		protected void onPreExecute() {
			time = System.currentTimeMillis();    		  
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			Logger.log(this, "==========================");
			Logger.log(this, "getPageByScreen(screen)=>"+getPageByScreen(mCurrentScreen));
			try {
				translateView.showTerjemah(getPageByScreen(mCurrentScreen)); 
				return true;
			}catch(IOException e){
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();			
			}
			return false;
		}
			

		@Override
		protected void onPostExecute(Boolean success) {
				
				Logger.log( this, "load image ["+mCurrentScreen+"] complete=>"+(System.currentTimeMillis()-time)*0.1/1000+" success="+success);
				// Runs even when loading failed, then showing whatever rows the view already held;
				// the context must be a TranslateActivity.
				translateView.loadTranslateToView();
				((TranslateActivity)getContext()).setTitle("Terjemah " + QuranInfo.getPageTitleNoPrefix(getPageByScreen(mCurrentScreen)));
		}
	}	
	
}
