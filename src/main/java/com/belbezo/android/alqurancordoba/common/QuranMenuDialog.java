/*
 * Declares an empty class with no fields or methods.
 */
package com.belbezo.android.alqurancordoba.common;

public class QuranMenuDialog {
}
