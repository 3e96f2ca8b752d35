/*
 * Wraps an invite code from the server and turns its credit amounts into two-decimal BigDecimal
 * values for display. parseInviteCode reads the JSON with the shared Gson instance and wraps the
 * result. toString and maxCreditsString render the credits or the maximum credits, using the
 * server-supplied format when there is one.
 */
package com.pelvador.craze.entities;

import com.pelvador.craze.entities.odata.crazeapi.persistence.models.InviteCode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class InviteCodeWrapper {
    private static Gson gsonLoader = new GsonBuilder().serializeNulls().create();
    @Expose
    private String mCode;
    @Expose
    private BigDecimal mCredits;
    @Expose
    private String mCurrency;
    @Expose
    private String mCreditsFormat;
    @Expose
    private BigDecimal mMaxCredits;

    public InviteCodeWrapper(InviteCode inviteCode) {
        mCode = inviteCode.getCode();
        // Scales to two places with banker's rounding. For example, 3 becomes 3.00, and 0.125
        // becomes 0.12 because the tie goes to the even digit.
        mCredits = new BigDecimal(inviteCode.getCredits()).setScale(2, RoundingMode.HALF_EVEN);
        mCurrency = inviteCode.getCurrency();
        mCreditsFormat = inviteCode.getCreditsFormat();
        mMaxCredits = new BigDecimal(inviteCode.getMaxCredits()).setScale(2, RoundingMode.HALF_EVEN);
    }

    public String getCode() {
        return mCode;
    }

    public BigDecimal getCredits() {
        return mCredits;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getCreditsFormat() {
        return mCreditsFormat;
    }

    public BigDecimal getMaxCredits() {
        return mMaxCredits;
    }

    public static InviteCodeWrapper parseInviteCode(String jsonInviteCode)
    {
        InviteCode inviteCode = gsonLoader.fromJson(jsonInviteCode,InviteCode.class);
        return new InviteCodeWrapper(inviteCode);
    }

    @Override
    public String toString() {
        // The format receives the amount as a string, so it needs a %s placeholder. Without a
        // format the result is the amount, a space and the currency, for example 2.50 followed by
        // the currency code.
        if(mCreditsFormat != null)
            return String.format(mCreditsFormat, mCredits.toString());

        return String.format("%s %s", mCredits.toString(), mCurrency);
    }

    public String maxCreditsString() {
        if(mCreditsFormat != null)
            return String.format(mCreditsFormat, mMaxCredits.toString());

        return String.format("%s %s", mMaxCredits.toString(), mCurrency);
    }
}
