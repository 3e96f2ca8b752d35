/*
 * Represents one ticket purchase as a Gson-mapped record that links a ticket type and a user by
 * ids, with a count, a description and an optional nested Ticket and User. Payment URL, purchase
 * status, barcode text and format, and ticket URL have getters only, so they are filled solely by
 * deserialization. The Id constructor builds a reference carrying just the string id.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TicketPurchase
{
	public static final String ID = "Id";
	
	public TicketPurchase ()
	{
		super ();
	}
	
	public TicketPurchase (String id)
	{
		this ();
		setId (id);
	}
	
	/**
	 * String id here, while Ticket uses a long id; ticketId below holds that long.
	 */
	@SerializedName ("Id")
	private String id;
	
	@SerializedName ("TicketId")
	private long ticketId;
	
	@SerializedName ("TicketCount")
	private int ticketCount;
	
	@SerializedName ("Description")
	private String description;
	
	@SerializedName ("PaymentUrl")
	private String paymentUrl;
	
	/**
	 * No setter; a missing key reads as 0.
	 */
	@SerializedName ("UserId2")
	private long userId2;
	
	@SerializedName ("UserId")
	private String userId;
	
	@SerializedName ("UserProvider")
	private String userProvider;
	
	/**
	 * Nested objects are independent of ticketId and userId, so setting one does not update the
	 * other.
	 */
	@SerializedName ("Ticket")
	private Ticket ticket;
	
	@SerializedName ("User")
	private User user;

	/**
	 * Unlike the other response fields, the purchase date also has a setter.
	 */
	@SerializedName ("PurchaseDate")
	private Date purchaseDate;
	
	/**
	 * Barcode text and its preferred format are delivered together; nothing here validates the
	 * format string.
	 */
	@SerializedName ("BarcodeText")
	private String barcodeText;
	
	@SerializedName ("PreferredBarcodeFormat")
	private String preferredBarcodeFormat;
	
	@SerializedName ("PurchaseStatus")
	private String purchaseStatus;
	
	@SerializedName ("TicketUrl")
	private String ticketUrl;
	
	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public int getTicketCount() {
		return ticketCount;
	}

	public long getTicketId() {
		return ticketId;
	}

	public long getUserId2() {
		return userId2;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserProvider() {
		return userProvider;
	}
	
	public Ticket getTicket ()
	{
		return this.ticket;
	}
	
	public User getUser ()
	{
		return this.user;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTicketCount(int ticketCount) {
		this.ticketCount = ticketCount;
	}

	public void setTicketId(long ticketId) {
		this.ticketId = ticketId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserProvider(String userProvider) {
		this.userProvider = userProvider;
	}

	public String getPaymentUrl() {
		return paymentUrl;
	}
	
	public void setTicket (Ticket ticket)
	{
		this.ticket = ticket;
	}
	
	public void setUser (User user)
	{
		this.user = user;
	}
	
	public Date getPurchaseDate ()
	{
		return this.purchaseDate;
	}
	
	public void setPurchaseDate (Date purchaseDate)
	{
		this.purchaseDate = purchaseDate;
	}
		
	public String getBarcodeText ()
	{
		return this.barcodeText;
	}
	
	public String getPreferredBarcodeFormat ()
	{
		return this.preferredBarcodeFormat;
	}
	
	public String getPurchaseStatus ()
	{
		return this.purchaseStatus;
	}
	
	public String getTicketUrl ()
	{
		return this.ticketUrl;
	}
}
