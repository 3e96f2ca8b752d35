/* Stand-in for Play services' Api token: names an API a GoogleApiClient is built with. */
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
