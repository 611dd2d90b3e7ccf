// Stand-in for the unserved library fi.harism.curl (harism's android-pagecurl), written from its
// callers in this app (CurlActivity): the bitmaps of one page, front and back side, that a
// CurlView.PageProvider fills in updatePage.
package fi.harism.curl;

import android.graphics.Bitmap;

public class CurlPage {

    public static final int SIDE_BACK = 2;
    public static final int SIDE_BOTH = 3;
    public static final int SIDE_FRONT = 1;

    private Bitmap textureBack;
    private Bitmap textureFront;

    public Bitmap getTexture(int side) {
        return side == SIDE_BACK ? textureBack : textureFront;
    }

    public void setTexture(Bitmap texture, int side) {
        if (side == SIDE_FRONT || side == SIDE_BOTH) {
            textureFront = texture;
        }
        if (side == SIDE_BACK || side == SIDE_BOTH) {
            textureBack = texture;
        }
    }
}
