/*
 * Represents a ticket purchase built from the API's TicketPurchase model and keeps copies of
 * purchases in private shared preferences as JSON. Parsing uses a plain Gson that reads the raw
 * model; the constructor then converts ids, the nested ticket and user, the barcode format and the
 * status into app types. Storage uses a second Gson that writes and reads only the exposed fields
 * of this wrapper, keyed by purchase id. load returns every stored purchase sorted by
 * TicketComparator.
 */
package com.pelvador.craze.entities;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvador.craze.entities.odata.crazeapi.persistence.models.TicketPurchase;
import com.pelvador.craze.entities.typeadapters.LocationDeserializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TicketPurchaseWrapper {

    public static final String USER_ID2_KEY = "UserId2";
    public static final String PURCHASE_STATUS_KEY = "PurchaseStatus";

    /**
     * Name of the preferences file. Every entry in it is read back as one serialised purchase,
     * since load casts each value to String.
     */
    private static final String SHARED_PREFS = "TicketPurchases";
    /**
     * Reads the raw API model. It has no expose filter, so all fields of TicketPurchase take part.
     */
    private static Gson sGsonLoader = new GsonBuilder()
            .serializeNulls()
            .create();
    private static Gson sGson = new GsonBuilder()
            .serializeNulls()
            .registerTypeAdapter(LatLng.class, new LocationDeserializer())
            .excludeFieldsWithoutExposeAnnotation()
            .create();
    @Expose
    @SerializedName("PurchaseId")
    protected String mId;
    @Expose
    @SerializedName("TicketId")
    protected long mTicketId;
    @Expose
    @SerializedName("UserId")
    protected Id mUserId;
    @Expose
    @SerializedName("TicketCount")
    protected int mTicketCount;
    @Expose
    @SerializedName("PurchaseDate")
    protected Date mPurchaseDate;
    @Expose
    @SerializedName(value = "Description")
    protected String mDescription;
    @Expose
    @SerializedName(value = "PaymentUrl")
    protected String mPaymentUrl;
    @Expose
    @SerializedName(value = "Ticket")
    protected TicketWrapper mTicket;
    @Expose
    @SerializedName(value = "User")
    protected UserWrapper mUser;
    @Expose
    @SerializedName(value = "BarcodeText")
    protected String mBarcodeText;
    @Expose
    @SerializedName(value = "PreferredBarcodeFormat")
    protected BarcodeFormat mPreferredBarcodeFormat;
    @Expose
    @SerializedName(value = "PurchaseStatus")
    protected PurchaseStatus mPurchaseStatus;
    @Expose
    @SerializedName(value = "TicketUrl")
    protected String mTicketUrl;

    /**
     * Gson uses this no-argument constructor when restoring stored purchases.
     */
    public TicketPurchaseWrapper() {
    }

    public TicketPurchaseWrapper(String purchaseId) {
        this.mId = purchaseId;
    }

    public TicketPurchaseWrapper(TicketPurchase ticketPurchase) {
        mId = ticketPurchase.getId();
        mTicketId = ticketPurchase.getTicketId();
        // Passes UserId2, the provider parsed by Provider.getValue, and UserId to Id, in that
        // order. An unrecognised provider name becomes CLUSTERIZE.
        mUserId = new Id(ticketPurchase.getUserId2(), Provider.getValue(ticketPurchase.getUserProvider()), ticketPurchase.getUserId());
        mTicketCount = ticketPurchase.getTicketCount();
        mPurchaseDate = ticketPurchase.getPurchaseDate();
        mDescription = ticketPurchase.getDescription();
        mPaymentUrl = ticketPurchase.getPaymentUrl();
        // The nested ticket and user stay null when the model has none.
        if (ticketPurchase.getTicket() != null)
            mTicket = new TicketWrapper(ticketPurchase.getTicket());
        if (ticketPurchase.getUser() != null)
            mUser = new UserWrapper(ticketPurchase.getUser());
        mBarcodeText = ticketPurchase.getBarcodeText();
        try {
            // A missing or unknown format name falls back to QR_CODE: valueOf throws
            // NullPointerException for null and IllegalArgumentException for other unknown names.
            mPreferredBarcodeFormat = BarcodeFormat.valueOf(ticketPurchase.getPreferredBarcodeFormat());
        } catch (IllegalArgumentException | NullPointerException e) {
            mPreferredBarcodeFormat = BarcodeFormat.QR_CODE;
        }
        // A null status becomes PendingPayment, as PurchaseStatus.getValue handles it.
        mPurchaseStatus = PurchaseStatus.getValue(ticketPurchase.getPurchaseStatus());
        mTicketUrl = ticketPurchase.getTicketUrl();
    }

    /**
     * Parses raw API JSON, not the stored form written by gsonSerializeTicketPurchase;
     * gsonDeserializeTicketPurchase reads that form.
     */
    public static TicketPurchaseWrapper parse(String ticketPurchaseJson) {
        TicketPurchase ticketPurchase = sGsonLoader.fromJson(ticketPurchaseJson, TicketPurchase.class);
        return new TicketPurchaseWrapper(ticketPurchase);
    }

    /**
     * Returns an empty list when Gson yields null for the input. Each element is converted as in
     * parse.
     */
    public static ArrayList<TicketPurchaseWrapper> parseMany(String jsonArray) {
        List<TicketPurchase> parsedArray = sGsonLoader.fromJson(jsonArray, new TypeToken<List<TicketPurchase>>() {
        }.getType());
        ArrayList<TicketPurchaseWrapper> toReturn = new ArrayList<>();
        if (parsedArray != null) {
            for (TicketPurchase ticketPurchase : parsedArray) {
                toReturn.add(new TicketPurchaseWrapper(ticketPurchase));
            }
        }
        return toReturn;
    }

    /**
     * The output holds exposed fields only; save writes it and gsonDeserializeTicketPurchase reads
     * it back.
     */
    public static String gsonSerializeTicketPurchase(TicketPurchaseWrapper ticketPurchaseWrapper) {
        return sGson.toJson(ticketPurchaseWrapper);
    }

    public static TicketPurchaseWrapper gsonDeserializeTicketPurchase(String value) {
        return sGson.fromJson(value, TicketPurchaseWrapper.class);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Keyed by purchase id, so saving a purchase whose id is already stored replaces the stored
     * copy. apply writes asynchronously.
     */
    public static void save(Context context, TicketPurchaseWrapper ticketPurchase) {
        SharedPreferences sharedPrefs = getSharedPreferences(context);
        sharedPrefs.edit().putString(ticketPurchase.getPurchaseId(), gsonSerializeTicketPurchase(ticketPurchase)).apply();
    }

    public static void save(Context context, List<TicketPurchaseWrapper> ticketPurchases) {
        SharedPreferences sharedPrefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        for (TicketPurchaseWrapper ticketPurchase : ticketPurchases) {
            editor.putString(ticketPurchase.getPurchaseId(), gsonSerializeTicketPurchase(ticketPurchase));
        }
        // All writes go through one editor and are applied once; an empty list applies nothing.
        if (ticketPurchases.size() > 0) {
            editor.apply();
        }
    }

    /**
     * Deserialises every stored entry, whatever its key, then sorts with TicketComparator. An
     * empty store gives an empty list.
     */
    public static List<TicketPurchaseWrapper> load(Context context) {
        List<TicketPurchaseWrapper> ticketPurchases = new ArrayList<>();
        Map<String, ?> objectMap = getSharedPreferences(context).getAll();
        for (Object serializedPurchase : objectMap.values()) {
            ticketPurchases.add(gsonDeserializeTicketPurchase((String) serializedPurchase));
        }
        Collections.sort(ticketPurchases, new TicketPurchaseWrapper.TicketComparator());
        return ticketPurchases;
    }

    public static void clear(Context context) {
        getSharedPreferences(context).edit().clear().apply();
    }

    public UserWrapper getUser() {
        return mUser;
    }

    public void setUser(UserWrapper user) {
        mUser = user;
    }

    public String getPurchaseId() {
        return mId;
    }

    public void setPurchaseId(String mId) {
        this.mId = mId;
    }

    public long getTicketId() {
        return mTicketId;
    }

    public void setTicketId(long mTicketId) {
        this.mTicketId = mTicketId;
    }

    public Id getUserId() {
        return mUserId;
    }

    public void setUserId(Id mUserId) {
        this.mUserId = mUserId;
    }

    public int getTicketCount() {
        return mTicketCount;
    }

    public void setTicketCount(int ticketCount) {
        mTicketCount = ticketCount;
    }

    public Date getPurchaseDate() {
        return mPurchaseDate;
    }

    public void setPurchaseDate(Date purchaseDate) {
        mPurchaseDate = purchaseDate;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPaymentUrl() {
        return mPaymentUrl;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public TicketWrapper getTicket() {
        return mTicket;
    }

    public void setTicket(TicketWrapper ticket) {
        mTicket = ticket;
    }

    public String getBarcodeText() {
        return mBarcodeText;
    }

    public void setBarcodeText(String barcodeText) {
        mBarcodeText = barcodeText;
    }

    public BarcodeFormat getPreferredBarcodeFormat() {
        return mPreferredBarcodeFormat;
    }

    public void setPreferredBarcodeFormat(BarcodeFormat preferredBarcodeFormat) {
        mPreferredBarcodeFormat = preferredBarcodeFormat;
    }

    public PurchaseStatus getPurchaseStatus() {
        return mPurchaseStatus;
    }

    public String getTicketUrl() {
        return mTicketUrl;
    }

    /**
     * Status values as named in the API; getValue maps the text to a constant.
     */
    public enum PurchaseStatus {
        Approved, PendingPurchase, Refunded, PendingPayment, CheckedIn, CheckedOut;

        /**
         * Null gives PendingPayment. The name must match exactly, case included, so "approved" is
         * logged and also yields PendingPayment.
         */
        public static PurchaseStatus getValue(String stringId) {
            PurchaseStatus result = PendingPayment;
            if (stringId != null) {
                try {
                    result = valueOf(stringId);
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                }
            }
            return result;
        }
    }

    /**
     * Orders purchases for display: nulls first, then by event timing, so events not yet ended
     * come before finished ones.
     */
    private static class TicketComparator implements Comparator<TicketPurchaseWrapper> {
        /**
         * Captured once when the comparator is created, so every comparison within one sort uses
         * the same current time.
         */
        private Date now = new Date();

        public TicketComparator() {
        }

        @Override
        public int compare(TicketPurchaseWrapper t1, TicketPurchaseWrapper t2) {
            int result;
            if (t1 == t2) {
                result = 0;
            } else if (t1 == null) {
                result = -1;
            } else if (t2 == null) {
                result = 1;
            } else if (t1.getPurchaseId().equals(t2.getPurchaseId())) {
                result = 0;
            } else {
                TicketWrapper ticket1 = t1.getTicket();
                TicketWrapper ticket2 = t2.getTicket();
                if (ticket1 == ticket2) {
                    result = 0;
                } else if (ticket1 == null) {
                    result = -1;
                } else if (ticket2 == null) {
                    result = 1;
                } else {
                    EventWrapper e1 = ticket1.getEvent();
                    EventWrapper e2 = ticket2.getEvent();
                    if (e1 == e2) {
                        result = 0;
                    } else if (e1 == null) {
                        result = -1;
                    } else if (e2 == null) {
                        result = 1;
                    } else if (e1.getEventId().equals(e2.getEventId())) {
                        Date pd1 = t1.getPurchaseDate();
                        Date pd2 = t2.getPurchaseDate();
                        result = pd1 == pd2 ? 0 : (pd1 == null ? -1 : (pd2 == null ? 1 : pd1.compareTo(pd2)));
                    } else {
                        Date sd1 = e1.getStartDate();
                        Date sd2 = e2.getStartDate();
                        if (sd1 == null && sd2 == null) {
                            result = 0;
                        } else if (sd1 == null) {
                            result = -1;
                        } else if (sd2 == null) {
                            result = 1;
                        } else {
                            Date ed1 = e1.getEndDate();
                            Date ed2 = e2.getEndDate();
                            // An event without an end date is treated as ending at its start.
                            if (ed1 == null) {
                                ed1 = sd1;
                            }
                            if (ed2 == null) {
                                ed2 = sd2;
                            }
                            // When the two end dates compare differently against now, the later
                            // end date sorts first, e.g. an event ending tomorrow comes before one
                            // that ended yesterday.
                            if (now.compareTo(ed1) != now.compareTo(ed2)) {
                                result = -ed1.compareTo(ed2);
                            } else if (now.compareTo(ed1) <= 0) {
                                result = sd1.compareTo(sd2);
                            } else {
                                result = -sd1.compareTo(sd2);
                            }
                        }
                    }
                }
            }
            return result;

        }

        @Override
        public boolean equals(Object object) {
            return false;
        }
    }
}
