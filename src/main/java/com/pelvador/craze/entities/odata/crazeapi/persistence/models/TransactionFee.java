/*
 * Holds one payment provider's fee terms as read from JSON, a fixed amount and a percentage, with
 * getters but no setters in this class.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.google.gson.annotations.SerializedName;

public class TransactionFee {
    public static final String PROVIDER_BRAINTREE = "Braintree";
    public static final String PROVIDER_MOLLIE = "Mollie";

    @SerializedName("Provider")
    private String provider;
    @SerializedName(value = "FlatFee")
    private double flatFee;
    @SerializedName(value = "PercentFee")
    private double percentFee;

    public String getProvider(){
        return provider;
    }

    public double getFlatFee(){
        return flatFee;
    }

    public double getPercentFee(){
        return percentFee;
    }
}
