/* Stand-in for Play services maps' MapsInitializer: nothing needs setting up before the map stand-in is used. */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
