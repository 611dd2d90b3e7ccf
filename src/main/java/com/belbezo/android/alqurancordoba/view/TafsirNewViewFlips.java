package com.belbezo.android.alqurancordoba.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.belbezo.android.alqurancordoba.activity.TafsirNewActivity;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.fenvibex.android.log.Logger;

import java.io.IOException;

/**
 * Hosts TafsirNewView screens in the opposite order to page numbers. Each snap starts an AsyncTask
 * that reads the current page's tafsir in the background, then binds it and sets the activity
 * title on the UI thread.
 */
public class TafsirNewViewFlips extends ViewFlips { 
	
	public TafsirNewViewFlips(Context context) {
		super(context);
		
	}

	public TafsirNewViewFlips(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	@Override
	public TafsirNewView getChildAt(int index) {

		// Throws ClassCastException if a child is not a TafsirNewView.
		return (TafsirNewView) super.getChildAt(index);
	}

	protected int getPageByScreen(int screen) {
		// Screen 0 is page 604 and screen 603 is page 1.
		return 604 - screen;
	}
	
	@Override
	public void snapToScreen(int whichScreen) {
		super.snapToScreen(whichScreen);
		// A new task starts on every snap, even when earlier ones are still running.
		new LoadTafsirTask().execute();
	}
	
	protected class LoadTafsirTask extends AsyncTask<Integer, String, Boolean> {
		long time = 0;
		TafsirNewView tafsirNewView;
		int current = 0;
		public LoadTafsirTask() {
			// The child view is taken at construction, that is at snap time, while the page number
			// is read again from mCurrentScreen in doInBackground.
			tafsirNewView = TafsirNewViewFlips.this.getChildAt(mCurrentScreen);
		}

		@Override
		protected void onPreExecute() {
			time = System.currentTimeMillis();
			QuranUtils.pageLoading++;
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			Logger.log(this, "==========================");
			Logger.log(this, "getPageByScreen(screen)=>" + TafsirNewViewFlips.this.getPageByScreen(mCurrentScreen));
			
			try {
				// showTafsir may download and read files, so it runs here, off the UI thread.
				tafsirNewView.showTafsir(TafsirNewViewFlips.this.getPageByScreen(mCurrentScreen));
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Logger.log(this, "load image [" + mCurrentScreen + "] complete=>" + (System.currentTimeMillis() - time) * 0.1 / 1000 + " success=" + success);
			// Runs even when success is false, which rebinds whatever list the view already held.
			// The cast below requires the context to be a TafsirNewActivity.
			tafsirNewView.loadTafsirToView();
			((TafsirNewActivity)getContext()).setTitle("Tafsir " + QuranInfo.getPageTitleNoPrefix(  TafsirNewViewFlips.this.getPageByScreen(mCurrentScreen)));
		}
	}
}
