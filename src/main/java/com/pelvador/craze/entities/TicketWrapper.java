/*
 * Converts the API Ticket model into an app-side ticket with a two-decimal price, parsed payment
 * providers and wrapped fees. It also formats price text and picks the cheapest ticket still
 * available. parseTicket reads raw JSON with a Gson that has no expose filter and hands the model
 * to the constructor.
 */
package com.pelvador.craze.entities;

import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Ticket;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.TicketDiscount;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.TransactionFee;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class TicketWrapper {

    /**
     * Plain Gson with nulls serialised. Without an expose filter it reads all fields of the API
     * model.
     */
    private static Gson gsonLoader = new GsonBuilder()
            .serializeNulls()
            .create();

    @Expose
    @SerializedName("TicketId")
    protected long mId;
    @Expose
    @SerializedName("EventId")
    protected Id mEventId;
    @Expose
    @SerializedName("Price")
    protected BigDecimal mPrice;
    @Expose
    @SerializedName("Currency")
    protected String mCurrency;
    @Expose
    @SerializedName("TotalTickets")
    protected int mTotalTickets;
    @Expose
    @SerializedName("Name")
    protected String mName;
    @Expose
    @SerializedName("Description")
    protected String mDescription;
    @Expose
    @SerializedName("RemainingTickets")
    protected int mRemainingTickets;
    @Expose
    @SerializedName("MaxTicketsPerPurchase")
    protected int mMaxTicketsPerPurchase;
    @Expose
    @SerializedName("EventWrapper")
    protected EventWrapper mEvent;
    @Expose
    @SerializedName("PreferredProviders")
    protected List<PaymentProvider> mPreferredProviders;
    @Expose
    @SerializedName("TransactionFees")
    protected List<TransactionFeeWrapper> mTransactionFees;
    @Expose
    @SerializedName("PriceFormat")
    protected String mPriceFormat;

    @Expose
    @SerializedName("Discounts")
    protected List<TicketDiscount> mDiscounts;

    public TicketWrapper(Ticket dtoTicket) {
        mId = dtoTicket.getId();
        // Builds the event id from EventId2, the provider parsed by Provider.getValue, and
        // EventId, in that order.
        mEventId = new Id(dtoTicket.getEventId2(), Provider.getValue(dtoTicket.getEventProvider()), dtoTicket.getEventId());
        // Rounds the price to two decimals with banker's rounding, e.g. 1.125 becomes 1.12, 1.375
        // becomes 1.38 and 5 becomes 5.00.
        mPrice = new BigDecimal(dtoTicket.getPrice()).setScale(2, RoundingMode.HALF_EVEN);
        mCurrency = dtoTicket.getCurrency();
        mTotalTickets = dtoTicket.getTotalTickets();
        mName = dtoTicket.getName();
        mDescription = dtoTicket.getDescription();
        mRemainingTickets = dtoTicket.getRemainingTickets();
        mMaxTicketsPerPurchase = dtoTicket.getMaxTicketsPerPurchase();
        if (dtoTicket.getEvent() != null)
            mEvent = new EventWrapper(dtoTicket.getEvent());
        mPreferredProviders = new ArrayList<>();
        if (dtoTicket.getPreferredProviders() != null) {
            // Provider names are split on commas as given. Names that PaymentProvider.getValue
            // turns into null are dropped.
            String[] preferredProvidersString = dtoTicket.getPreferredProviders().split(",");
            for (String providerString : preferredProvidersString) {
                PaymentProvider paymentProvider = PaymentProvider.getValue(providerString);
                if (paymentProvider != null)
                    mPreferredProviders.add(paymentProvider);
            }
        }
        // When no name was given or none was usable, every payment provider is allowed.
        if (mPreferredProviders.isEmpty()) {
            for (PaymentProvider paymentProvider : PaymentProvider.values()) {
                mPreferredProviders.add(paymentProvider);
            }
        }
        // The fee list is not null after construction; it is empty when the model has no fees.
        mTransactionFees = new ArrayList<>();
        if (dtoTicket.getTransactionFees() != null) {
            for (TransactionFee transactionFee : dtoTicket.getTransactionFees()) {
                mTransactionFees.add(new TransactionFeeWrapper(transactionFee));
            }
        }

        mPriceFormat = dtoTicket.getPriceFormat();
        mDiscounts = dtoTicket.getDiscounts();
    }

    public static TicketWrapper parseTicket(String jsonTicket) {
        Ticket dtoTicket = gsonLoader.fromJson(jsonTicket, Ticket.class);
        return new TicketWrapper(dtoTicket);
    }

    /**
     * Starts from the first ticket and replaces it with any later ticket that has stock, if the
     * current pick has none or costs more; on equal prices the earlier ticket stays. Returns null
     * for a null or empty list, or when the final pick has no remaining tickets. E.g. prices 10 (0
     * left), 8 (2 left) and 8 (5 left) give the first 8.
     */
    public static TicketWrapper getCheapestTicket(List<TicketWrapper> list) {
        if (list == null || list.size() == 0) {
            return null;
        }
        TicketWrapper cheapestTicket = list.get(0);
        for (int i = 1; i < list.size(); i++) {
            TicketWrapper ticket = list.get(i);
            if (ticket.getRemainingTickets() > 0 && (cheapestTicket.getRemainingTickets() == 0 || (cheapestTicket.getPrice().compareTo(ticket.getPrice()) > 0))) {
                cheapestTicket = ticket;
            }
        }
        if (cheapestTicket.getRemainingTickets() == 0) {
            cheapestTicket = null;
        }
        return cheapestTicket;
    }

    public long getTicketId() {
        return mId;
    }

    public void setTicketId(long mId) {
        this.mId = mId;
    }

    public Id getEventId() {
        return mEventId;
    }

    public void setEventId(Id mEventId) {
        this.mEventId = mEventId;
    }

    public BigDecimal getPrice() {
        return mPrice;
    }

    public void setPrice(BigDecimal mPrice) {
        this.mPrice = mPrice;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String mCurrency) {
        this.mCurrency = mCurrency;
    }

    public int getTotalTickets() {
        return mTotalTickets;
    }

    public void setTotalTickets(int mTotalTickets) {
        this.mTotalTickets = mTotalTickets;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public int getRemainingTickets() {
        return mRemainingTickets;
    }

    public void setRemainingTickets(int mRemainingTickets) {
        this.mRemainingTickets = mRemainingTickets;
    }

    public List<PaymentProvider> getPreferredProviders() {
        return mPreferredProviders;
    }

    public int getMaxTicketsPerPurchase() {
        return mMaxTicketsPerPurchase;
    }

    public void setMaxTicketsPerPurchase(int mMaxTicketsPerPurchase) {
        this.mMaxTicketsPerPurchase = mMaxTicketsPerPurchase;
    }

    public EventWrapper getEvent() {
        return mEvent;
    }

    public void setEvent(EventWrapper event) {
        this.mEvent = event;
    }

    public String getPriceString() {
        // Formats price then currency, e.g. 12.50 and EUR give "12.50 EUR".
        return String.format("%s %s", getPrice().toString(), getCurrency());
    }

    public String getPriceString(int numberOfTickets) {
        // Multiplies the unit price by the count before formatting, so the scale stays two, e.g.
        // 12.50 for 3 tickets gives "37.50 EUR".
        return String.format("%s %s", getPrice().multiply(BigDecimal.valueOf(numberOfTickets)).toString(), getCurrency());
    }

    public List<TransactionFeeWrapper> getTransactionFees() {
        return mTransactionFees;
    }

    public String getPriceFormat() {
        return mPriceFormat;
    }

    public List<TicketDiscount> getDiscounts() {
        return mDiscounts;
    }
}
