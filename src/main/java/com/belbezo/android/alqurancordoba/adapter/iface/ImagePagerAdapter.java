/*
 * Declares a lookup that returns the ImageViewFlips view held at a given position.
 */
package com.belbezo.android.alqurancordoba.adapter.iface;

import com.belbezo.android.alqurancordoba.view.iface.ImageViewFlips;

public interface ImagePagerAdapter {
    public ImageViewFlips getImageAt(int position);

}
