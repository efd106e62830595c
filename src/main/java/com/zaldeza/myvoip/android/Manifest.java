/*
 * Holds two custom permission names as string constants, grouped in a nested permission class.
 */
package com.zaldeza.myvoip.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.zaldeza.myvoip.android.permission.C2D_MESSAGE";
        public static final String QR_CODE=
                "com.zaldeza.myvoip.android.permission.QR_CODE";
    }
}
