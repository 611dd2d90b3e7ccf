/*
 * Renders a set of textured squares with OpenGL ES, plays a one-time cascading rotation over them,
 * and maps touches back to the square under the finger. The constructor builds a provisional
 * portrait layout. onSurfaceChanged rebuilds the squares from the ayah block rectangles,
 * converting image pixel coordinates into the view rectangle that the projection spans. While play
 * is set, onDrawFrame advances the animation, and when the first square finishes it stops play and
 * posts splashRunner. Width, height and viewRect are shared by the coordinate helpers, so those
 * helpers give meaningful results only after onSurfaceChanged has run.
 */
package com.fenvibex.android.graphics.animation.lyrics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.view.MotionEvent;

import com.belbezo.android.alqurancordoba.business.sql.impl.AyahBlockImpl;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.fenvibex.android.graphics.animation.turnstile.ImageTurnstile;
import com.fenvibex.android.graphics.primitive.Square;
import com.fenvibex.android.log.Logger;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class LyricsRenderer implements GLSurfaceView.Renderer {

    /**
     * Squares that are drawn and hit-tested. The constructor and every onSurfaceChanged replace
     * the whole array.
     */
    private Square[] square = new Square[11];
    /**
     * Portrait and landscape textures. The constructor replaces these initial arrays with its
     * arguments.
     */
    private ImageTurnstile[] textureBitmap = new ImageTurnstile[12];
    private ImageTurnstile[] textureBitmapLand = new ImageTurnstile[11];
    private int height = 0;
    private int width = 0;
    /**
     * Grid size, 2 in portrait and 4 in landscape, set again on each layout pass.
     */
    private int gridY = 4;
    /**
     * Surface width over height, which is also the horizontal half-extent of viewRect.
     */
    private float ratio = 0.5f;
    private float curve = 0.7f;
    private float offset = 0.01f;
    /**
     * Rectangle in GL coordinates that surface pixels map onto: top 1, bottom -1, left -ratio,
     * right ratio.
     */
    private RectF viewRect = new RectF();
    /**
     * While true, onDrawFrame advances the rotation. It is cleared when the animation ends.
     */
    private boolean play = true;
    private Handler splashHandler = null;
    private Runnable splashRunner = null;
    private Integer bottom = 0;
    private Context context;
    /**
     * At the end of each frame, chooses between blending with the depth test off and the depth
     * test with blending off.
     */
    private boolean blendingEnabled = true;
    /**
     * Block rectangles in image pixels, one per square. onSurfaceChanged indexes this array by
     * texture position, so neither texture array may hold more than 12 entries.
     */
    private AyahBlockImpl[] arrayOfAyah;

    public LyricsRenderer(Context context, ImageTurnstile[] textureBitmap, ImageTurnstile[] textureBitmapLand) {
        super();
        this.context = context;
        this.textureBitmap = textureBitmap;
        this.textureBitmapLand = textureBitmapLand;
        ImageTurnstile[] textureLyrik = null;
        int cnt = 0;
        // Width and height are still 0 here, so this always takes the portrait branch;
        // onSurfaceChanged makes the choice again with the real sizes.
        if (width > height) {
            gridY = 4;
            textureLyrik = textureBitmapLand;
        } else {
            gridY = 2;
            textureLyrik = textureBitmap;
        }
        square = new Square[textureLyrik.length];
        for (int i = 0; i < square.length; i++) {
            if (cnt > gridY) {
                cnt = 1;
            }
            cnt++;
            // Ids always come from the portrait array. Each square is given a size of curve by
            // -curve and is then moved up by 1.
            square[i] = new Square(this.textureBitmap[i].getId(), 0, 0, curve, -curve, textureLyrik[i].getTouch());
            square[i].setUsingColor(true);
            square[i].translateY(1);
        }
        // The Handler is bound to the looper of the thread running this constructor, so a posted
        // splashRunner runs there and not on the GL thread.
        splashHandler = new Handler();
        arrayOfAyah = new AyahBlockImpl[12];
        // Only the first block has a nonzero rectangle; every other entry is an empty block at the
        // origin.
        arrayOfAyah[0] = new AyahBlockImpl(0, 260, 241, 315, 98);
        arrayOfAyah[1] = new AyahBlockImpl(1, 0, 0, 0, 0);
        for (int i = 2; i < arrayOfAyah.length; i++) {
            arrayOfAyah[i] = new AyahBlockImpl(i, 0, 0, 0, 0);
        }
    }

    /**
     * Decodes a raw resource into a Bitmap and closes the stream even when decoding throws.
     * Returns null if BitmapFactory cannot decode the data.
     */
    public Bitmap loadBitmap(int id) {
        Bitmap bitmap = null;
        InputStream is = context.getResources().openRawResource(id);

        try {
            // As the compressed image file is loaded into a Bitmap
            bitmap = BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        gl.glEnable(gl.GL_TEXTURE_2D);
        //Enable Smooth Shading
        gl.glShadeModel(gl.GL_SMOOTH);

        //Set the background color to transparent black
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        //Depth buffers
        gl.glClearDepthf(1.0f);
        gl.glEnable(gl.GL_DEPTH_TEST);
        gl.glDepthFunc(gl.GL_LEQUAL);

        // Really nice perspective calculations
        gl.glHint(gl.GL_PERSPECTIVE_CORRECTION_HINT,
                gl.GL_NICEST);

        //Disable dithering
        gl.glDisable(gl.GL_DITHER);

        //Disable backface culling
        gl.glDisable(gl.GL_CULL_FACE);

        // Half-alpha white with additive blending (source alpha, one). Blending itself is turned
        // on or off each frame in onDrawFrame.
        gl.glColor4f(1.0f, 1.0f, 1.0f, 0.5f);
        gl.glBlendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        // Walks from the last square to the first, so each square's successor has already been
        // advanced this frame when its trigger is checked. A square turns 6.5 per frame while its
        // rotation is above -90, and starts rotating once the next square is below -25, so the
        // motion cascades from the end toward index 0.
        for (int i = square.length - 1; i >= 0; i--) {
            if (isPlay()) {
                if (square[i].getRotation() > -90) {
                    square[i].rotate(gl, 6.5f);
                }
                if (!(i >= square.length - 1)) {
                    if (square[i + 1].getRotation() < -25) {
                        square[i].setRotating(true);
                    }
                }
                // When square 0 reaches -90 the animation is over: it takes one more step, the
                // frame is cleared, play stops and splashRunner is scheduled 50 ms later.
                if (i == 0 && square[i].getRotation() <= -90) {
                    Logger.log(this, "load main_v1");
                    square[i].rotate(gl, 6.5f);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                    setPlay(false);
                    square[i].setRotating(false);
                    splashHandler.postDelayed(splashRunner, 50);
                }
            } else {
                // With play off the frame is only cleared, once for each square.
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            }
        }
        // These switches take effect for the next frame's drawing.
        if (blendingEnabled) {
            gl.glEnable(GL10.GL_BLEND);
            gl.glDisable(GL10.GL_DEPTH_TEST);
        } else {
            gl.glDisable(GL10.GL_BLEND);
            gl.glEnable(GL10.GL_DEPTH_TEST);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        // Guards the ratio division against a zero height.
        if (h == 0) {
            h = 1;
        }
        // Stored before the squares are built, because downScale and translate divide by these
        // values.
        this.height = h;
        this.width = w;
        Logger.log(this, "lyrics renderer height=> " + h);
        ratio = (float) w / h;
        ImageTurnstile[] textureLyrik = null;
        if (w > h) {
            gridY = 4;
            textureLyrik = textureBitmapLand;
        } else {
            gridY = 2;
            textureLyrik = textureBitmap;
        }
        square = new Square[textureLyrik.length];
        // Must be set before the loop, since translateX and translateY read it. For example, 1080
        // by 1920 gives a ratio of 0.5625, so x runs from -0.5625 to 0.5625.
        viewRect.top = 1.0f;
        viewRect.bottom = -1.0f;
        viewRect.left = -ratio;
        viewRect.right = ratio;
        for (int i = 0; i < textureLyrik.length; i++) {
            // Converts the block's image-pixel rectangle to GL coordinates. heightSquare comes out
            // negative because GL y falls as pixel y grows.
            float left = translateX(arrayOfAyah[i].getLeft());
            float top = translateY(arrayOfAyah[i].getTop());
            float right = translateX(arrayOfAyah[i].getRight());
            float bottom = translateY(arrayOfAyah[i].getBottom());
            Logger.log(this, "left window =>" + left);
            Logger.log(this, "top window =>" + top);
            Logger.log(this, "right window =>" + right);
            Logger.log(this, "bottom window =>" + bottom);
            gl.glLoadIdentity();

            float widthSquare = right - left;
            float heightSquare = bottom - top;
            Logger.log(this, "left square   =>" + left);
            Logger.log(this, "top square    =>" + top);
            Logger.log(this, "right square  =>" + right);
            Logger.log(this, "bottom square =>" + bottom);
            Logger.log(this, "widthSquare   =>" + widthSquare);
            Logger.log(this, "heightSquare  =>" + heightSquare);
            square[i] = new Square(textureLyrik[i].getId(), left, top, widthSquare, heightSquare, textureLyrik[i].getTouch());
            square[i].setUsingColor(true);
        }
        // Projection uses a 20 degree vertical field of view at the surface aspect, with depth
        // from 0.1 to 100. The modelview matrix is reset last so drawing starts from identity.
        gl.glViewport(0, 0, w, h);
        gl.glMatrixMode(gl.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, 20.0f, ratio, 0.1f, 100.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    public void downScale(PointF pt) {
        // Scales the point in place by a fixed factor of half the image height, whatever the
        // surface size.
        float factor = 1f * QuranUtils.imageHeight / 2;
        pt.x /= factor;
        pt.y /= factor;
    }

    public float downScale(float val) {
        // Converts image pixels to surface pixels as val * height / imageHeight. For example, with
        // imageHeight twice the surface height, 260 becomes 130.
        float factor = 1f * QuranUtils.imageHeight / height;
        return val / factor;
    }

    public void downScale(float left, float top) {
        float factor = 1f * QuranUtils.imageHeight / height;
        Logger.log(this, "factor downscale => " + factor);
        left /= factor;
        top /= factor;
    }

    public void translate(PointF pt) {
        // Maps surface pixels into viewRect: x 0 goes to -ratio and x width to ratio. Because
        // viewRect.height() is -2, y 0 goes to 1 and y height to -1. The point is not downscaled,
        // since touch coordinates are already surface pixels.
        pt.x = viewRect.left + viewRect.width() * pt.x / width;
        pt.y = viewRect.top - -viewRect.height() * pt.y / height;
    }

    public float translateX(float x) {
        // Downscales from image pixels first, then applies the same mapping as translate.
        return viewRect.left + viewRect.width() * downScale(x) / width;
    }

    public float translateY(float y) {
        return viewRect.top - -viewRect.height() * downScale(y) / height;
    }

    public Integer deconvert(float bottom) {
        // Inverse of the y mapping without downscaling: 1 gives 0, -1 gives height, and 0 gives
        // height / 2.
        return (int) ((bottom - viewRect.top) * this.height / viewRect.height());
    }

    /**
     * Returns the id of the first square, in index order, that reports the GL-space point as
     * inside it, or -1 if none does. A hit also marks the last square as rotating.
     */
    public int onTouch(float x, float y){
        PointF point = new PointF(x, y);
        translate(point);
        int id = -1;
        boolean isTouched = false;
        for (int i = 0; i < square.length; i++) {
            isTouched = square[i].isTouched(point.x, point.y);
            if (isTouched)
                Logger.log("TOUCHED", "square touched " + i + " => " + isTouched);
            else
                Logger.log("TOUCHED", "square touched " + i + " " + isTouched);
            if (isTouched) {
                square[square.length - 1].setRotating(true);
                id = square[i].getId();
                break;
            }
        }
        return id;
    }

    /**
     * Same hit test as onTouch(float, float), but reads the point from the event.
     */
    public int onTouch(MotionEvent motionEvent) {
        PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
        translate(point);
        int id = -1;
        boolean isTouched = false;
        for (int i = 0; i < square.length; i++) {
            isTouched = square[i].isTouched(point.x, point.y);
            Logger.log("TOUCHED", "square touched " + i + " " + isTouched);
            if (isTouched) {
                square[square.length - 1].setRotating(true);
                id = square[i].getId();
                break;
            }
        }
        return id;
    }

    /**
     * Picks landscape or portrait from the last surface size. Before onSurfaceChanged both sizes
     * are 0, so portrait is used.
     */
    public int getGridBitmapTexture(int pos) {
        return width > height ? textureBitmapLand[pos].getGrid() : textureBitmap[pos].getGrid();
    }

    public ImageTurnstile getBitmapTexture(int pos) {
        return width > height ? textureBitmapLand[pos] : textureBitmap[pos];
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }

    public Integer getBottom() {
        return bottom;
    }

    public void setBottom(Integer bottom) {
        this.bottom = bottom;
    }

    public Square[] getSquare() {
        return square;
    }

    public void setSquare(Square[] square) {
        this.square = square;
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }
}
