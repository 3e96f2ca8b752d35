/*
 * Read-only holder for an amount of credits with its currency and a format string. It has no
 * setters or argument constructors, so only Gson fills it.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.google.gson.annotations.SerializedName;

public class Credits {

    @SerializedName("Credits")
    private double credits;

    @SerializedName("Currency")
    private String currency;

    @SerializedName("CreditsFormat")
    private String creditsFormat;

    public double getCredits() {
        return credits;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCreditsFormat() {
        return creditsFormat;
    }
}
