/*
 * Supplies a ViewPager with a fixed 604 page views, positions 0 to 603, each an ImagePager built
 * for the adapter's width and height and cached in a map by position. instantiateItem reuses a
 * cached view or creates and caches one, then attaches a touch listener and adds the view to the
 * pager. destroyItem drops the entry, frees its bitmap and removes the view. getImageAt and
 * clearBitmap therefore reach only pages the pager currently holds.
 */
package com.belbezo.android.alqurancordoba.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belbezo.android.alqurancordoba.adapter.iface.ImagePagerAdapter;
import com.belbezo.android.alqurancordoba.view.ImagePager;
import com.fenvibex.android.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ImageAdapter extends PagerAdapter implements ImagePagerAdapter {
	
	/**
	 * Live pages keyed by position; destroyItem removes entries, so getImageAt returns null for a
	 * page that is not instantiated.
	 */
	private Map<Integer,ImagePager> listImagePager = new HashMap<Integer,ImagePager>();
	private Context context;
	private int width; 
	private int height;
	private GestureDetector gestureDetector;
	public ImageAdapter(Context context,int width, int height){		
		this.context = context;
		this.width = width;
		this.height = height;
		
	}

	@Override
	public int getCount() {
		return 604;
	}

	@Override
	public boolean isViewFromObject(View v, Object obj) {
		return v == obj;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {		
		ImagePager img;
		if (listImagePager.get(position)!=null){			
			img = listImagePager.get(position);
			
		}else{
			img = new ImagePager(context, position,width,height);
			listImagePager.put(position, img);
		}	
		// The listener reads the field at each touch, so setGestureDetector also affects pages
		// created earlier; returning false leaves the event for the view's own handling.
		img.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector!=null)
					gestureDetector.onTouchEvent(event);
				return false;
			}
		});
		((ViewPager)container).addView(img,0);
		return img;
	}

	@Override
	public ImagePager getImageAt(int position) {
		return listImagePager.get(position);
	}	

	public void clearBitmap() {
		Iterator<Integer> e = listImagePager.keySet().iterator();
		while(e.hasNext())
			listImagePager.get(e.next()).clearBitmapImmediately();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Logger.log("destroyItem=>"+position);
		// The map entry goes first so getImageAt and clearBitmap stop seeing a page being torn
		// down.
		listImagePager.remove(position);
		((ImagePager)object).clearBitmapImmediately();
		((ViewPager) container).removeView(((ImagePager)object));
	}

	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}
	
	

	

}
