/*
 * Contract for a Quran page reader that reports its current page, exposes a drawing tool, draws or
 * clears ayah blocks and tracks murottal playback.
 */
package com.belbezo.android.alqurancordoba.view.iface;

import com.belbezo.android.alqurancordoba.business.sql.impl.AyahBlockImpl;
import com.fenvibex.android.graphics.animation.tools.DrawingRectangle;

import java.util.List;

public interface InterfaceQuranReader {

    public int getCurrentPage();

    public DrawingRectangle getDrawingTool();

    public void clearBlock();

    public void drawBlock(List<AyahBlockImpl> blocks);

    public void setPlayingMurottal(boolean playingMurottal);
    
}
