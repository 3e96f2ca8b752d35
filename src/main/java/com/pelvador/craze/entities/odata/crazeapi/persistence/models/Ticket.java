/*
 * Describes one ticket type of an event as a Gson-mapped record. It holds the price and currency,
 * counts of total and remaining tickets, a per-purchase maximum, preferred providers and an
 * optional nested Event, transaction fees and discounts. Numeric fields are primitives, so missing
 * keys read as 0. The string constants name the class, the EventId2 key and the two list
 * navigation keys.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Ticket 
{
	public Ticket ()
	{
		super ();
	}
	
	/**
	 * Only the id is set, giving a reference whose other fields keep their defaults.
	 */
	public Ticket (long id)
	{
		this ();
		setId(id);
	}
	
	/**
	 * CLASS_NAME is a plain string, not derived from the class, so renaming the class does not
	 * change it.
	 */
	public static final String CLASS_NAME = "Ticket";
	public static final String EVENT_ID2 = "EventId2";
	public static final String NAV_TRANSACTION_FEES = "TransactionFees";
	public static final String NAV_DISCOUNTS = "Discounts";

	@SerializedName("Currency")
	private String mCurrency;
	
	@SerializedName("Description")
	private String mDescription;
	
	/**
	 * No setter exists, so this value comes only from deserialization.
	 */
	@SerializedName("EventId2")
	private long mEventId2;
	
	@SerializedName("EventId")
	private String mEventId;

	@SerializedName("EventProvider")
	private String mEventProvider;
	
	@SerializedName("Id")
	private long mId;
	
	/**
	 * Per-purchase upper bound as delivered by JSON; nothing in this class checks it against
	 * RemainingTickets.
	 */
	@SerializedName("MaxTicketsPerPurchase")
	private int mMaxTicketsPerPurchase;
	
	@SerializedName("Name")
	private String mName;
	
	/**
	 * Price as a double, next to Currency and the preformatted Ticket.PriceFormat string.
	 */
	@SerializedName("Price")
	private double mPrice;
	
	@SerializedName("RemainingTickets")
	private int mRemainingTickets;
	
	/**
	 * Held as one raw string rather than a list.
	 */
	@SerializedName("PreferredProviders")
	private String mPreferredProviders;
	
	@SerializedName("TotalTickets")
	private int mTotalTickets;
	
	@SerializedName("Event")
	private Event mEvent;
	
	/**
	 * Dotted key Ticket.PriceFormat; read-only, with no setter.
	 */
	@SerializedName("Ticket.PriceFormat")
	private String priceFormat;
	
	/**
	 * Both lists are null when their keys are absent, so check them before iterating; only getters
	 * are provided.
	 */
	@SerializedName("TransactionFees")
	private List<TransactionFee> mTransactionFees;
	
	@SerializedName("Discounts")
	private List<TicketDiscount> mDiscounts;

	
	//Getter set
	public List<TransactionFee> getTransactionFees ()
	{
		return this.mTransactionFees;
	}
	
	public String getCurrency() 
	{
		return mCurrency;
	}

	public String getDescription() 
	{
		return mDescription;
	}

	public long getEventId2() 
	{
		return mEventId2;
	}

	public String getEventId() 
	{
		return mEventId;
	}

	public String getEventProvider() 
	{
		return mEventProvider;
	}

	public long getId() 
	{
		return mId;
	}

	public int getMaxTicketsPerPurchase() 
	{
		return mMaxTicketsPerPurchase;
	}

	public String getName() 
	{
		return mName;
	}

	public double getPrice() 
	{
		return mPrice;
	}

	public int getRemainingTickets() 
	{
		return mRemainingTickets;
	}

	public int getTotalTickets() 
	{
		return mTotalTickets;
	}

	public Event getEvent() 
	{
		return mEvent;
	}

	public void setCurrency(String currency) 
	{
		this.mCurrency = currency;
	}

	public void setDescription(String description) 
	{
		this.mDescription = description;
	}

	public void setEventId(String eventId) 
	{
		this.mEventId = eventId;
	}

	public void setEventProvider(String eventProvider) 
	{
		this.mEventProvider = eventProvider;
	}

	public void setId(long id) 
	{
		this.mId = id;
	}

	public void setMaxTicketsPerPurchase(int maxTicketsPerPurchase) 
	{
		this.mMaxTicketsPerPurchase = maxTicketsPerPurchase;
	}

	public void setName(String name) 
	{
		this.mName = name;
	}

	public void setPrice(double price) 
	{
		this.mPrice = price;
	}

	public void setRemainingTickets(int remainingTickets) 
	{
		this.mRemainingTickets = remainingTickets;
	}

	public void setTotalTickets(int totalTickets) 
	{
		this.mTotalTickets = totalTickets;
	}

	public String getPreferredProviders() 
	{
		return mPreferredProviders;
	}

	public void setPreferredProviders(String preferredProviders) 
	{
		this.mPreferredProviders = preferredProviders;
	}

	public void setEvent(Event event) 
	{
		this.mEvent = event;
	}

	public String getPriceFormat() {
		return priceFormat;
	}

	public List<TicketDiscount> getDiscounts()
	{
		return mDiscounts;
	}
}
