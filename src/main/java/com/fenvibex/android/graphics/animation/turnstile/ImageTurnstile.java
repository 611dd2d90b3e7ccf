/*
 * Holds one tile's description for the turnstile menu: its id, pixel size, raw texture resource,
 * the grid count it spans, and whether it is touchable and whether it is a "scratch" tile. The
 * size either comes from decoding the raw resource once, or is passed in directly, which skips
 * decoding. TurnstileRenderer and TurnstileView read these values to lay out and measure the
 * tiles.
 */
package com.fenvibex.android.graphics.animation.turnstile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class ImageTurnstile {
	private int width;
	private int height;
	private int textureResId;
	private int id;
	/**
	 * Grid count this tile spans; the renderer divides the row width by it and adds it to the
	 * running column counter.
	 */
	private int grid = 2;
	private boolean canTouch = false;
	private boolean scratch = false;
	
	public ImageTurnstile(int id, Context context, int textureResId, int grid, boolean canTouch, boolean scratch) {
		super();
		this.id = id;
		this.canTouch = canTouch;
		this.scratch = scratch;		
		this.textureResId = textureResId;
		this.grid = grid;
		// The whole image is decoded just to read its width and height; the bitmap is not kept.
		InputStream is = context.getResources().openRawResource(textureResId);
		
		// Decode the image to read its size
		Bitmap bitmap;

		try {		
			bitmap = BitmapFactory.decodeStream(is);
			
		} finally {
			try {
				is.close();
			} catch(IOException e) {
				// Ignore.
			}
		}
		this.setWidth(bitmap.getWidth());
		this.setHeight(bitmap.getHeight());
		// The bitmap is recycled right away because only its dimensions are stored.
		bitmap.recycle();
		System.gc();
	}
	
	/**
	 * Use this when the pixel size is already known, so no resource is opened or decoded.
	 */
	public ImageTurnstile(int id, int width, int height, int textureResId, int grid, boolean canTouch, boolean scratch) {
		super();
		this.id = id;
		this.canTouch = canTouch;
		this.scratch = scratch;		
		this.textureResId = textureResId;
		this.grid = grid;
		this.width = width;
		this.height = height;
	}
	

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getTextureResId() {
		return textureResId;
	}

	public void setTextureResId(int textureResId) {
		this.textureResId = textureResId;
	}	
	public int getGrid() {
		return grid;
	}
	public void setGrid(int grid) {
		this.grid = grid;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public boolean isCanTouch() {
		return canTouch;
	}
	/**
	 * Returns the same flag as isCanTouch.
	 */
	public boolean getTouch() {
		return canTouch;
	}
	public void setCanTouch(boolean canTouch) {
		this.canTouch = canTouch;
	}
	public boolean isScratch() {
		return scratch;
	}
	public void setScratch(boolean scratch) {
		this.scratch = scratch;
	}
}
