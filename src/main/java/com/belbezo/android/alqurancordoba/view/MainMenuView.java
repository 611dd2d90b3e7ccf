/*
 * A TurnstileView main menu made of a header tile plus eleven menu tiles, each tagged with one of
 * the MENU_* ids. The 12 and 11 that the constructors pass to the superclass equal the number of
 * entries initializeTexture writes into textureBitmap and textureBitmapLand.
 */
package com.belbezo.android.alqurancordoba.view;

import android.content.Context;
import android.util.AttributeSet;

import com.belbezo.android.alqurancordoba.R;
import com.fenvibex.android.graphics.animation.turnstile.ImageTurnstile;
import com.fenvibex.android.graphics.animation.turnstile.TurnstileView;

public class MainMenuView extends TurnstileView{
	
	public static final int MENU_TADJWIT = 1;
	public static final int MENU_SETUP = 2;
	public static final int MENU_COMMING_SOON = 3;
	public static final int MENU_JADWAL = 4;
	public static final int MENU_VIDEO_STORE = 5;
	public static final int MENU_TIBBUN_NABAWI = 6;
	public static final int MENU_HADIST_ARBAIN = 7;
	public static final int MENU_CALENDAR = 8;
	public static final int MENU_TAFSIR = 9;
	public static final int MENU_CORDOBA_STORE = 10;
	public static final int MENU_POWERED_BY = 11;

	public MainMenuView(Context context) {
		super(context,12,11);
	}

	/**
	 * Portrait: a full-width header tile, then the eleven menu tiles two to a row. Landscape: the
	 * eleven menu tiles four to a row. Each tile's id is its MENU_* value (0 for the header).
	 */
	@Override
	public void initializeTexture(Context context) {
		// Ids and images are paired by position, so both arrays must keep the same length and
		// order. The ids run 1 to 11, leaving 0 for the header.
		int[] menuIds = {MENU_TADJWIT, MENU_SETUP, MENU_COMMING_SOON, MENU_JADWAL, MENU_VIDEO_STORE, MENU_TIBBUN_NABAWI,
				MENU_HADIST_ARBAIN, MENU_CALENDAR, MENU_TAFSIR, MENU_CORDOBA_STORE, MENU_POWERED_BY};
		int[] menuImages = {R.raw.menu_tadjwit, R.raw.menu_setup, R.raw.menu_comming_soon, R.raw.menu_jadwal,
				R.raw.menu_video_store, R.raw.menu_tibbun_nabawi, R.raw.menu_hadist_arbain, R.raw.menu_calendar,
				R.raw.menu_tafsir, R.raw.menu_cordoba_store, R.raw.menu_powered_by};
		textureBitmap[0] = new ImageTurnstile(0, context, R.raw.menu_header, 2, false, true);
		for (int i = 0; i < menuIds.length; i++) {
			ImageTurnstile tile = new ImageTurnstile(menuIds[i], context, menuImages[i], 1, true, false);
			// Slot 0 holds the header, so tile i goes to i + 1 here and to i in the landscape
			// array; both arrays share the same tile object.
			textureBitmap[i + 1] = tile;
			textureBitmapLand[i] = tile;
		}
	}
	
	public MainMenuView(Context context, AttributeSet attrs){
		super(context, attrs,12,11);
	}
	
	public MainMenuView(Context context, AttributeSet attrs, Integer column, Integer columnLans){
		super(context, attrs,12,11);
	}
}
