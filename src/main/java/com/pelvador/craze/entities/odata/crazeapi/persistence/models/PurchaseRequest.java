/*
 * Builds a write-only purchase payload for Gson. The count/nonce constructors tag it with one
 * fixed provider string. The count/issuer/description constructor tags it with another provider
 * string and leaves the nonce null. No getters exist.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.google.gson.annotations.SerializedName;

public class PurchaseRequest
{
	private static final String COUNT = "Count";
	private static final String NONCE = "Nonce";
	private static final String PROVIDER = "Provider";
	private static final String ISSUER = "Issuer";
	private static final String DESCRIPTION = "Description";

	@SerializedName (COUNT)
	private int mCount;
	
	@SerializedName (NONCE)
	private String mNonce;
	
	@SerializedName (PROVIDER)
	private String mProvider;
	
	@SerializedName (ISSUER)
	private String mIssuer;
	
	@SerializedName (DESCRIPTION)
	private String mDescription;
	
	public PurchaseRequest (int count, String nonce)
	{
		this.mCount = count;
		this.mNonce = nonce;
		this.mProvider = "Braintree"; 
	}
	
	/**
	 * A nonce-only request buys one item: new PurchaseRequest("n") sends Count 1 and Nonce n.
	 */
	public PurchaseRequest (String nonce)
	{
		this (1, nonce);
	}
	
	public PurchaseRequest (int count)
	{
		this (count, null);
	}
	
	public PurchaseRequest (int count, String issuer, String description)
	{
		this.mCount = count;
		this.mProvider = "Mollie";
		this.mIssuer = issuer;
		this.mDescription = description;
	}
}
