/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.belbezo.android.alqurancordoba;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.belbezo.android.alqurancordoba.permission.C2D_MESSAGE";
    }
}
