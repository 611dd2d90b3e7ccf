/*
 * Contract for a cache of flippable page views, pushed and popped.
 */
package com.belbezo.android.alqurancordoba.view.iface;

public interface InterfaceViewFlips {

    public void popCache();

    public void pushCache(ImageViewFlips imageViewFlips);

}
