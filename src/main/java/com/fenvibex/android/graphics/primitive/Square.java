package com.fenvibex.android.graphics.primitive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A rectangle in GL units, drawn textured or in a translucent highlight colour. left/top is one
 * corner; a negative height extends it downward. It can turn about its left edge (rotate) and be
 * hit-tested. Building and moving it needs no GL context; only the draw and texture calls do.
 */
public class Square {
	// The perspective renderers use a 20 degree field of view; at this distance y spans 1..-1.
	private static final float DEPTH = (float) (1 / Math.tan(Math.toRadians(10)));
	// Same colour as the page highlight paint 0x8046B4EB.
	private static final float[] HIGHLIGHT = {0x46 / 255f, 0xB4 / 255f, 0xEB / 255f, 0.5f};
	private static final float[] TEXTURE = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

	private int id;
	private float left;
	private float top;
	private float width;
	private float height;
	private boolean canTouch;
	private boolean usingColor = false;
	private float rotation = 0f;
	private boolean rotating = false;
	private int[] textures = null;
	private final FloatBuffer vertexBuffer = buffer(12);
	private final FloatBuffer textureBuffer = buffer(8);

	public Square(int id, float left, float top, float width, float height, boolean canTouch) {
		this.id = id;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.canTouch = canTouch;
		textureBuffer.put(TEXTURE).position(0);
		updateVertices();
	}

	private static FloatBuffer buffer(int floats) {
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	// triangle strip: bottom-left, bottom-right, top-left, top-right
	private void updateVertices() {
		float bottom = top + height;
		float right = left + width;
		vertexBuffer.clear();
		vertexBuffer.put(new float[] {left, bottom, 0f, right, bottom, 0f, left, top, 0f, right, top, 0f});
		vertexBuffer.position(0);
	}

	public void translateX(float dx) {
		left += dx;
		updateVertices();
	}

	public void translateY(float dy) {
		top += dy;
		updateVertices();
	}

	public boolean isPointInRegion(float x, float y) {
		return x >= Math.min(left, left + width) && x <= Math.max(left, left + width)
				&& y >= Math.min(top, top + height) && y <= Math.max(top, top + height);
	}

	/**
	 * A hit only counts on a square that can be touched.
	 */
	public boolean isTouched(float x, float y) {
		return canTouch && isPointInRegion(x, y);
	}

	/**
	 * Turns the square by step degrees further toward -90 while it is rotating, then draws it
	 * turned about its left edge, in front of the perspective camera.
	 */
	public void rotate(GL10 gl, float step) {
		if (rotating && rotation > -90f) {
			rotation = Math.max(-90f, rotation - step);
		}
		gl.glPushMatrix();
		gl.glTranslatef(left, 0f, -DEPTH);
		gl.glRotatef(rotation, 0f, 1f, 0f);
		gl.glTranslatef(-left, 0f, 0f);
		draw(gl);
		gl.glPopMatrix();
	}

	public void draw(GL10 gl) {
		gl.glFrontFace(GL10.GL_CCW);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		boolean textured = !usingColor && textures != null;
		if (textured) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
			gl.glColor4f(1f, 1f, 1f, 1f);
		} else {
			gl.glDisable(GL10.GL_TEXTURE_2D);
			if (usingColor) {
				gl.glEnable(GL10.GL_BLEND);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glColor4f(HIGHLIGHT[0], HIGHLIGHT[1], HIGHLIGHT[2], HIGHLIGHT[3]);
			}
		}
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		if (textured) {
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		} else {
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
		gl.glColor4f(1f, 1f, 1f, 1f);
	}

	/**
	 * Draws the square textured with the given drawable, loading the texture on first use.
	 */
	public void drawText(GL10 gl, Context context, int drawableId) {
		if (textures == null) {
			loadGLTexture(gl, context, drawableId);
		}
		draw(gl);
	}

	/**
	 * Loads the image resource (raw or drawable) as this square's texture, scaled to power-of-two
	 * sides as GL ES 1 needs.
	 */
	public void loadGLTexture(GL10 gl, Context context, int resId) {
		Bitmap bitmap = loadBitmap(context, resId);
		if (bitmap == null) {
			return;
		}
		Bitmap pot = Bitmap.createScaledBitmap(bitmap, powerOfTwo(bitmap.getWidth()), powerOfTwo(bitmap.getHeight()), true);
		if (textures == null) {
			textures = new int[1];
			gl.glGenTextures(1, textures, 0);
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pot, 0);
		if (pot != bitmap) {
			pot.recycle();
		}
		bitmap.recycle();
	}

	private static int powerOfTwo(int n) {
		int p = 1;
		while (p < n) {
			p *= 2;
		}
		return p;
	}

	private static Bitmap loadBitmap(Context context, int resId) {
		Bitmap bitmap = null;
		try {
			InputStream is = context.getResources().openRawResource(resId);
			try {
				bitmap = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			// falls back to the drawable below
		}
		if (bitmap == null) {
			// e.g. an XML drawable: rendered onto a bitmap of its size
			Drawable d = context.getResources().getDrawable(resId);
			int w = Math.max(1, d.getIntrinsicWidth());
			int h = Math.max(1, d.getIntrinsicHeight());
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, w, h);
			d.draw(new Canvas(bitmap));
		}
		return bitmap;
	}

	public int getId() {
		return id;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotating(boolean rotating) {
		this.rotating = rotating;
	}

	public void setUsingColor(boolean usingColor) {
		this.usingColor = usingColor;
	}
}
