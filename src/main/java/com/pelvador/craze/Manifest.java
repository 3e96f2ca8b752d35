/*
 * Holds the app's permission names as string constants so code can refer to the push and maps
 * permissions.
 */
package com.pelvador.craze;

public final class Manifest {
    public static final class permission {
        /**
         * The name of the push permission property.
         */
        public static final java.lang.String C2D_MESSAGE = "com.pelvador.craze.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE = "com.pelvador.craze.permission.MAPS_RECEIVE";
    }
}
