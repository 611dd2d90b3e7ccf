// Stand-in for the unserved library fi.harism.curl (a page-curl view for books read left to
// right), written from its callers in this app (CurlActivity's tablet layout, R.id.curl). The
// stand-in draws no curl, so it pages exactly like CurlView.
package fi.harism.curl;

import android.content.Context;
import android.util.AttributeSet;

public class CurlViewLeftToRight extends CurlView {

    public CurlViewLeftToRight(Context context) {
        super(context);
    }

    public CurlViewLeftToRight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
