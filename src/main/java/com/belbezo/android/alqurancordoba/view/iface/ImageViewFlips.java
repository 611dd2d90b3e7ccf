/*
 * Contract for a flippable page view: its page number, bitmap release, drawing tool and mode
 * switch.
 */
package com.belbezo.android.alqurancordoba.view.iface;

import com.fenvibex.android.graphics.animation.tools.DrawingRectangle;

public interface ImageViewFlips {

    public int getPage();

    public void clearBitmap();

    public DrawingRectangle getDrawingTool();

    public void changeMode();

}
