/*
 * Holds one payment provider's transaction fee as a flat amount and a percentage. It is built
 * either with zero fees for a named provider or from the API model.
 */
package com.pelvador.craze.entities;

import com.pelvador.craze.entities.odata.crazeapi.persistence.models.TransactionFee;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TransactionFeeWrapper {

    private static Gson gsonLoader = new GsonBuilder()
            .serializeNulls()
            .create();
    @Expose
    private String mProvider;
    @Expose
    private BigDecimal mFlatFee;
    @Expose
    private BigDecimal mPercentFee;

    /**
     * Gives a provider with no flat or percentage fee.
     */
    public TransactionFeeWrapper(String provider) {
        mProvider = provider;
        mFlatFee = BigDecimal.ZERO;
        mPercentFee = BigDecimal.ZERO;
    }

    public TransactionFeeWrapper(TransactionFee transactionFee) {
        mProvider = transactionFee.getProvider();
        // Both amounts are kept at six decimals with banker's rounding, e.g. a flat fee of 0.5 is
        // stored as 0.500000.
        mFlatFee = new BigDecimal(transactionFee.getFlatFee()).setScale(6, RoundingMode.HALF_EVEN);
        mPercentFee = new BigDecimal(transactionFee.getPercentFee()).setScale(6, RoundingMode.HALF_EVEN);
    }

    public String getProvider() {
        return mProvider;
    }

    public BigDecimal getFlatFee() {
        return mFlatFee;
    }

    public BigDecimal getPercentFee() {
        return mPercentFee;
    }

    /**
     * Reads the raw API model from JSON and converts it through the model constructor.
     */
    public static TransactionFeeWrapper parseTransactionFee(String jsonTransactionFee) {
        TransactionFee transactionFee = gsonLoader.fromJson(jsonTransactionFee, TransactionFee.class);
        return new TransactionFeeWrapper(transactionFee);
    }
}
