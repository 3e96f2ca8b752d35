/*
 * Read-only Gson mapping of an invite code and the credits it grants, with a currency, a display
 * format and a maximum. There are no setters or constructor logic, so values arrive only through
 * deserialization, and missing numeric keys read as 0.0.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.google.gson.annotations.SerializedName;

public class InviteCode
{
	@SerializedName("Code")
	private String mCode;
	
	@SerializedName("Credits")
	private double mCredits;
	
	@SerializedName("Currency")
	private String mCurrency;
	
	@SerializedName("CreditsFormat")
	private String mCreditsFormat;
	
	@SerializedName("MaxCredits")
	private double mMaxCredits;

	public String getCode() 
	{
		return mCode;
	}

	public double getCredits() 
	{
		return mCredits;
	}

	public String getCurrency() 
	{
		return mCurrency;
	}

	public String getCreditsFormat() 
	{
		return mCreditsFormat;
	}

	public double getMaxCredits() 
	{
		return mMaxCredits;
	}

}
