/*
 * Holds a credit balance, its currency and an optional format pattern, built from a Credits DTO
 * that parseCredits reads from JSON with Gson.
 */
package com.pelvador.craze.entities;

import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Credits;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CreditsWrapper {

	@Expose
	private BigDecimal mCredits;
	@Expose
	private String mCurrency;
	@Expose
	private String mCreditsFormat;
	
	private static Gson gsonLoader = new GsonBuilder().serializeNulls().create();
	
	public CreditsWrapper(Credits credits) {
			// Fixes two decimal places with half-even rounding; for example, 2.125 becomes 2.12
			// and 1.5 becomes 1.50.
			mCredits = new BigDecimal(credits.getCredits()).setScale(2, RoundingMode.HALF_EVEN);
			mCurrency = credits.getCurrency();
			mCreditsFormat = credits.getCreditsFormat();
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

	public static CreditsWrapper parseCredits(String jsonCredits) {
		
		Credits credits = gsonLoader.fromJson(jsonCredits, Credits.class);
		
		return new CreditsWrapper(credits);
	}

	@Override
	public String toString() {
		// The pattern receives the amount as a string, so it needs a %s placeholder. Without a
		// pattern the output is the amount, a space, then the currency, for example "1.50 USD".
		return mCreditsFormat != null ? String.format(mCreditsFormat, mCredits.toString()) : 
			String.format("%s %s", mCredits.toString(), mCurrency);
	}
}
