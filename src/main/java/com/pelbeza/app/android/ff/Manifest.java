package com.pelbeza.app.android.ff;

/**
 * Permission names used by this package.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive C2DM messages
         */
        public static final String C2D_MESSAGE="com.pelbeza.app.android.ff.permission.C2D_MESSAGE";
    }
}
