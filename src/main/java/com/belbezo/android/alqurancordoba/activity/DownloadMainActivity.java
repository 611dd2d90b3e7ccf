/*
 * Builds the download screen: a ViewPager with an image page and an audio page, linked to a
 * sliding tab strip, under a toolbar, plus a banner ad. onCreate first cancels notification 99,
 * requests the ad only when a connection exists and reveals its container once the ad loads, then
 * fills the pager and installs the toolbar as the action bar. The resume, pause and destroy
 * callbacks are forwarded to the ad view.
 */
package com.belbezo.android.alqurancordoba.activity;

import android.app.NotificationManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrirex.networkDetector.ConnectionDetector;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.fragments.DownloadAudioFragment;
import com.belbezo.android.alqurancordoba.fragments.DownloadImageFragment;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.view.SlidingTabLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class DownloadMainActivity extends AppCompatActivity implements View.OnClickListener{

	protected Button DownloadQuran;
	protected Button DownloadAudio;
	protected TextView txtDownloadQuran;
	protected TextView txtDownloadAudio;
	private Toolbar toolbar;
	private SlidingTabLayout slidingTab;
	private ViewPager viewPager;
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_main_layout);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		viewPager = (ViewPager) findViewById(R.id.pager);
		slidingTab = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(99);
		// Ads
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		final LinearLayout layout = (LinearLayout) findViewById(R.id.ads);
		layout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("TEST_DEVICE_ID")
				.build();

		ConnectionDetector cd = new ConnectionDetector(DownloadMainActivity.this);
		if (cd.isConnectingToInternet()) {
			// The container is made visible only after an ad has actually loaded.
			adView.setAdListener(new AdListener(){

				@Override
				public void onAdLoaded() {
					layout.setVisibility(LinearLayout.VISIBLE);
				}
			});
			adView.loadAd(adRequest);
		} else {
			layout.setVisibility(LinearLayout.GONE);
		}
		// Pages are keyed by position in a sparse array: 0 is the image download page and 1 the
		// audio page, so getCount returns 2.
		MyPagerAdapter myAdapter = new MyPagerAdapter(getSupportFragmentManager());
		myAdapter.addFragment(0,DownloadImageFragment.getInstance());
		myAdapter.addFragment(1,DownloadAudioFragment.getInstance());
		viewPager.setAdapter(myAdapter);
		slidingTab.setViewPager(viewPager);
		// The toolbar becomes the action bar here, so the title and up-arrow calls below apply to
		// it.
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.download);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
	}

	@Override
	public void onPause() {
		// The ad is paused before the activity's own pause, and destroyed before super.onDestroy
		// below.
		adView.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	/**
	 * Chooses the Eng* or Ind* strings for the two labels depending on the languageEnglish
	 * setting.
	 */
	private void CheckLanguage() {

		if (QuranSettings.getInstance().languageEnglish) {
			txtDownloadAudio.setText(R.string.EngDownloadAudio);
			txtDownloadQuran.setText(R.string.EngSettingDownload);

		} else {
			txtDownloadAudio.setText(R.string.IndDownloadAudio);
			txtDownloadQuran.setText(R.string.IndSettingDownload);

		}

	}

	private void changeFonts() {

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/DOSIS-MEDIUM.OTF");
		DownloadAudio.setTypeface(tf);
		DownloadQuran.setTypeface(tf);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home finishes the activity; any other item goes to the default handling.
			case android.R.id.home: { // Respond to the action bar's home button
			finish();
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Titles are read from the stored fragments' arguments, while getItem hands the pager a new
	 * getInstance() result each time: position 0 gives the image page and any other position the
	 * audio page.
	 */
	private class MyPagerAdapter extends FragmentStatePagerAdapter {

		private SparseArray<Fragment> fragList = new SparseArray<>();
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void addFragment(int position,Fragment frag){
			fragList.put(position, frag);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return fragList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Reads the tab title from the stored fragment's "fragTitle" argument.
			return fragList.get(position).getArguments().getCharSequence("fragTitle");
		}

		@Override
		public Fragment getItem(int position) {
			Fragment frag;
			if(position==0) {
				frag = DownloadImageFragment.getInstance();
			}else{
				frag = DownloadAudioFragment.getInstance();
			}
			return frag;
		}
	}
}
