package com.belbezo.android.alqurancordoba.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.belbezo.android.alqurancordoba.R;

/**
 * Shows the splash for a moment, then opens the main screen and closes itself.
 */
public class SplashScreenActivity extends AppCompatActivity {

	private static final long SPLASH_TIME = 1500;
	private Handler handler = new Handler();
	private Runnable openMain = new Runnable() {
		@Override
		public void run() {
			startActivity(new Intent(SplashScreenActivity.this, QuranCordobaActivityV2.class));
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		handler.postDelayed(openMain, SPLASH_TIME);
	}

	@Override
	protected void onDestroy() {
		// Leaving the splash early (back key) must not open the main screen afterwards.
		handler.removeCallbacks(openMain);
		super.onDestroy();
	}
}
