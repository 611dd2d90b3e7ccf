package com.belbezo.android.alqurancordoba.view;

import android.content.Context;
import android.util.AttributeSet;

import com.fenvibex.android.graphics.animation.turnstile.TurnstileView;

public class MainMenuView extends TurnstileView{
	
	/**
	 * Menu item ids, numbered 1 to 11.
	 */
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

	@Override
	public void initializeTexture(Context context) {
	}
	
	public MainMenuView(Context context, AttributeSet attrs){
		super(context, attrs,12,11);
	}
	
	public MainMenuView(Context context, AttributeSet attrs, Integer column, Integer columnLans){
		// Column and columnLans are ignored; this always passes the same values as the other
		// constructors.
		super(context, attrs,12,11);
	}
}
