package com.belbezo.android.alqurancordoba.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.fragments.GuideFragment;

/**
 * Pages through the help set of GuideFragment; the finish button on its last page closes it.
 */
public class HelpActivity extends AppCompatActivity implements GuideFragment.GuideListener {

	/** GuideFragment's help set ("help" true) has five pages. */
	private static final int HELP_PAGES = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// GuideFragment reads "help" from this activity's Intent.
		getIntent().putExtra("help", true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager()));
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof GuideFragment) {
			((GuideFragment) fragment).setGuideListener(this);
		}
	}

	@Override
	public void finishOnClick() {
		finish();
	}

	private class GuidePagerAdapter extends FragmentStatePagerAdapter {

		public GuidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return GuideFragment.create(position);
		}

		@Override
		public int getCount() {
			return HELP_PAGES;
		}
	}
}
