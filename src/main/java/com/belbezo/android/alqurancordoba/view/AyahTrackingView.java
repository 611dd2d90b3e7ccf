/*
 * Extends LyricsView for ayah tracking. Every constructor passes two column counts to the
 * superclass and then sets RENDERMODE_WHEN_DIRTY. The texture hook is overridden with an empty
 * body.
 */
package com.belbezo.android.alqurancordoba.view;

import android.content.Context;
import android.util.AttributeSet;

import com.fenvibex.android.graphics.animation.lyrics.LyricsView;

public class AyahTrackingView extends LyricsView {

	
	public static final int MENU_TADJWIT = 1;
	public static final int MENU_SETUP = 2;
	public static final int MENU_COMMING_SOON = 3;
	public static final int MENU_JADWAL = 4;
	public static final int MENU_VIDEO_STORE = 5;
	public static final int MENU_TIBBUN_NABAWI = 6;
	
	/**
	 * The one- and two-argument constructors hand the superclass 12 and 11; the four-argument one
	 * hands it the given column counts.
	 */
	public AyahTrackingView(Context context) {
		super(context, 12, 11);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public AyahTrackingView(Context context, AttributeSet attrs) {
		super(context, attrs, 12, 11);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public AyahTrackingView(Context context, AttributeSet attrs, Integer column, Integer columnLans) {
		super(context, attrs, column, columnLans);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * The empty body means this subclass sets up no texture of its own whenever this hook is
	 * invoked.
	 */
	@Override
	public void initializeTexture(Context context) {
	}

}
