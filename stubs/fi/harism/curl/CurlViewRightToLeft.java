// Stand-in for the unserved library fi.harism.curl (a page-curl view for books read right to
// left), written from its callers in this app (CurlActivity's layout curl_layout, R.id.curl). The
// stand-in draws no curl, so it pages exactly like CurlView; CurlActivity counts its indexes from
// the last page (index = 605 - page, shown as the left page, index - 1).
package fi.harism.curl;

import android.content.Context;
import android.util.AttributeSet;

public class CurlViewRightToLeft extends CurlView {

    public CurlViewRightToLeft(Context context) {
        super(context);
    }

    public CurlViewRightToLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
