/*
 * Feeds a ViewPager a fixed 604 pages as ImageFragments through FragmentStatePagerAdapter, which
 * calls getItem whenever it must build a page's fragment. Each fragment is created with the
 * adapter's width, height and gesture detector and recorded by position, so getImageAt can return
 * it as an ImageViewFlips.
 */
package com.belbezo.android.alqurancordoba.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.GestureDetector;

import com.belbezo.android.alqurancordoba.adapter.iface.ImagePagerAdapter;
import com.belbezo.android.alqurancordoba.fragments.ImageFragment;
import com.belbezo.android.alqurancordoba.view.iface.ImageViewFlips;

public class PageImageAdapter extends FragmentStatePagerAdapter implements ImagePagerAdapter{
	
	/**
	 * Entries are only added or overwritten, never removed, so a lookup gives the fragment last
	 * built for that position, or null if none was built.
	 */
	private SparseArray<ImageFragment> listImagePager = new SparseArray<ImageFragment>();
	
	private int width;
	private int height;
	private GestureDetector gestureDetector;

	public PageImageAdapter(FragmentManager fm, int width, int height, GestureDetector gestureDetector) {
		super(fm);
		this.width = width;
		this.height = height;
		this.gestureDetector = gestureDetector;
	}

	@Override
	public Fragment getItem(int position) {
		ImageFragment img = ImageFragment.newInstance(position,width,height, gestureDetector);	
		listImagePager.put(position, img);
		return img;
	}

	@Override
	public int getCount() {
		return 604;
	}

	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	/**
	 * Affects only fragments built afterwards, since getItem hands the detector over when a
	 * fragment is created.
	 */
	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public ImageViewFlips getImageAt(int position) {
		return listImagePager.get(position);
	}	

	

}
