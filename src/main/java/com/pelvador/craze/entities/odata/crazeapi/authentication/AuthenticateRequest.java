/*
 * Carries a token and its provider name as a request body: Gson writes the fields as AuthToken and
 * Provider, and getDto returns the object itself, so it is serialized as is.
 */
package com.pelvador.craze.entities.odata.crazeapi.authentication;

import com.pelvador.craze.entities.IEntityObject;
import com.google.gson.annotations.SerializedName;

public class AuthenticateRequest implements IEntityObject {

    @SerializedName("AuthToken")
    private String mAuthToken;

    @SerializedName("Provider")
    private String mProvider;

    public AuthenticateRequest(String authToken, String provider) {
        mAuthToken = authToken;
        mProvider = provider;
    }

    @Override
    public Object getDto() {
        return this;
    }
}
