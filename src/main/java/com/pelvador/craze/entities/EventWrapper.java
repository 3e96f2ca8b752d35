/*
 * Turns event data from the server into EventWrapper objects and back into strings, and formats
 * event dates and map pins for display. A JSON response is unwrapped from its "value" array and
 * parsed by Gson into Event or Attendance DTOs. The Event constructor then copies each DTO field
 * into the wrapper, resolving ids, venue, category, tickets and status enums. For the trip between
 * screens, a wrapper is turned into a Gson string of its @Expose fields, with a custom LatLng
 * adapter, and rebuilt from it. Start and end are each held as a Date and as a string, and every
 * date setter derives one from the other. The static helpers compare event times with the device
 * clock to pick labels such as today, tomorrow or ongoing.
 */
package com.pelvador.craze.entities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Attendance;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Event;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Ticket;
import com.pelvador.craze.entities.typeadapters.LocationDeserializer;
import com.pelvador.craze.entities.typeadapters.LocationSerializer;
import com.pelvador.craze.heatmap.markers.EventMapMarker;
import com.pelvador.craze.heatmap.markers.MarkerPicker;
import com.pelvador.craze.httpclients.JsonHelper;
import com.pelvador.craze.utilities.GeoUtils;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventWrapper {
    /**
     * Key names used in JSON bodies and queries. Several pairs share the same text
     * (EVENT_START_KEY and START_DATE_KEY, EVENT_END_KEY and END_DATE_KEY), so either name of a
     * pair produces the same key.
     */
    public static final String NAME_KEY = "name";
    public static final String EVENT_START_KEY = "dateStart";
    public static final String EVENT_END_KEY = "dateEnd";
    @Deprecated
    public static final String CATEGORY_ID_V2_KEY = "CategoryId";
    public static final String CATEGORY_ID_KEY = "idCategory";
    public static final String CREATOR_ID_KEY = "idOwner";
    public static final String VENUE_ID_KEY = "venueId";
    public static final String INVITEES_IDS_KEY = "idInvitees";
    public static final String PICTURE_URL_KEY = "pictureUrl";
    public static final String COVER_PICTURE_KEY = "coverPicture";
    public static final String ACCESS_KEY = "access";
    public static final String DESCRIPTION_KEY = "description";
    public static final String ORDER_BY_ASCENDING_KEY = "orderByAscending";
    public static final String CREATOR_KEY = "owner";
    public static final String CREATOR_NAME_KEY = "displayName";
    public static final String VENUE_KEY = "venue";
    public static final String EVENT_TYPE_KEY = "type";
    public static final String PICTURES_KEY = "pictures";
    public static final String ATTENDEES_KEY = "attendees";
    public static final String PROVIDER_KEY = "provider";
    public static final String FOURSQUARE_ID_KEY = "foursquareId";
    public static final String GOOGLE_ID_KEY = "googleId";
    public static final String ID2_KEY = "id2";
    public static final String ID_KEY = "id";
    public static final String CREATION_DATE_KEY = "dateCreation";
    public static final String END_DATE_KEY = "dateEnd";
    public static final String START_DATE_KEY = "dateStart";
    public static final String EVENT_ID_KEY = "idEvent";
    public static final String PICTURE_KEY = "picture";
    public static final String PICTURE_DATA_KEY = "pictureData";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String SEARCH_LATITUDE = "searchLatitude";
    public static final String SEARCH_LONGITUDE = "searchLongitude";
    public static final String EVENT_USER_ID_KEY = "idUser";
    public static final String ATTENDANCE_TYPES_KEY = "attendanceTypes";
    public static final String CURRENT_USER_ATTENDANCE_TYPE = "currentUserAttendanceType";
    public static final String CURRENT_USER_TICKET_STATUS = "currentUserTicketStatus";
    public static final String EVENT_TICKET_STATUS = "eventTicketStatus";
    public static final String RECATEGORIZE_EVENT_ID2_KEY = "EventId2";
    public static final String USER_ID = "UserId";
    public static final String USER_ID2 = "UserId2";
    public static final String USER_PROVIDER = "UserProvider";

    /**
     * A second set of string keys, all prefixed in lower case, separate from the JSON key names
     * above.
     */
    public static final String ID = "event_id";
    public static final String ID2 = "event_id2";
    public static final String ID_PROVIDER = "event_id_provider";
    public static final String NAME = "event_name";
    public static final String CATEGORY_ID = "event_category_name";
    public static final String DESCRIPTION = "event_description";
    public static final String DETAILED = "event_detailed";
    public static final String CALENDAR = "event_calendar";
    public static final String START_DATE = "event_start_date";
    public static final String START_TIME = "event_start_time";
    public static final String START_DATE_TIME = "event_start_date_time";
    public static final String END_DATE = "event_end_date";
    public static final String END_TIME = "event_end_time";
    public static final String END_DATE_TIME = "event_end_date_time";
    public static final String CREATOR_ID = "creator_id";
    public static final String CREATOR_ID_PROVIDER = "creatory_id_provider";
    public static final String GUEST_IDS = "guest_ids";
    public static final String DISTANCE_TO = "distance_to";
    
    // search & filtering
    public static final String COORDINATES_FILTER = "coordinates";
    /**
     * Parameter names for search and paging: skip and take give the offset and page size, dtFrom
     * and dtTo bound the time window.
     */
    public static final String NAME_FILTER = "name";
    public static final String CATEGORY_FILTER = "categoryIDs";
    public static final String RADIUS_FILTER = "Radius";
    public static final String START_FILTER = "dtFrom";
    public static final String END_FILTER = "dtTo";
    public static final String PAGING_SIZE_FILTER = "take";
    public static final String PAGING_START_FILTER = "skip";
    public static final String LOCATION_PROPERTY = "Location";

	/**
	 * Access levels. FILTERS lists the three constants in ascending order of their values.
	 */
	public static final int PUBLIC = 0;
    public static final int FRIENDS_ONLY = 100;
    public static final int INVITE_ONLY = 300;
    public static final int[] FILTERS = {PUBLIC, FRIENDS_ONLY, INVITE_ONLY};

    /**
     * Combines the server id2, the provider and the provider's own id. Built by the DTO
     * constructor; getProviderId reads through it.
     */
    @Expose
    @SerializedName("EventId")
    protected Id mEventId;
    @Expose
    @SerializedName("Name")
    protected String mName;
    @Expose
    @SerializedName("CategoryWrapper")
    protected CategoryWrapper mCategory;
    /**
     * Kept in step with mCategory by setCategoryId, which looks the wrapper up in AllCategories
     * from this id.
     */
    @Expose
    @SerializedName("CategoryId")
    protected int mCategoryId;
    /**
     * Each date is also held as a string in mStartDateTime or mEndDateTime. Which pattern that
     * string uses depends on the setter that wrote it.
     */
    @Expose
    @SerializedName("StartDate")
    protected Date mStartDate;
    @Expose
    @SerializedName("EndDate")
    protected Date mEndDate;
    @Expose
    @SerializedName("Description")
    protected String mDescription;
    /**
     * Holds the display pattern of outputFormat after setStartDate, and the caller's inputFormat
     * string after setStartDateTime or the string-date constructor.
     */
    @Expose
    @SerializedName("StartDateTime")
    protected String mStartDateTime;
    @Expose
    @SerializedName("EndDateTime")
    protected String mEndDateTime;
    /**
     * Serialized through LocationSerializer and read back through LocationDeserializer, because
     * the Gson helpers below register those adapters for LatLng.
     */
    @Expose
    @SerializedName("Location")
    protected LatLng mLocation;
    @Expose
    @SerializedName("VenueId")
    protected Id mVenueId;
    @Expose
    @SerializedName("VenueName")
    protected String mVenueName;
    protected ArrayList<Long> mGuestIds;
    @Expose
    @SerializedName("AttendeesCount")
    protected int mAttendeesCount;
    @Expose
    @SerializedName("LoggedUserAttendanceType")
    protected AttendanceType mLoggedUserAttendanceType;
    @Expose
    @SerializedName("LoggedUserTicketStatus")
    protected UserTicketStatus mLoggedUserTicketStatus;
    @Expose
    @SerializedName("EventTicketStatus")
    protected EventTicketStatus mEventTicketStatus;

    /**
     * Shared by every caller and fixed to UTC in the static block below, so every string it parses
     * is read as UTC time.
     */
    @SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    
    static {
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Has no time zone set, so it uses the device zone. A UTC 12:00 start shows as "14:00, ..." on
     * a device two hours ahead.
     */
    @SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm, dd.MM.yyyy");
    /**
     * Uses the default locale, giving a short weekday, a short month, the day and a 24-hour time.
     */
    public static SimpleDateFormat sListItemLongDateFormat = new SimpleDateFormat("E MMM d, HH:mm", Locale.getDefault());
    public static SimpleDateFormat sListItemDateFormat = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());

    @Expose
    @SerializedName("Creator")
    private UserWrapper mCreator;
    @Expose
    @SerializedName("HostId2")
    private Long mHostId2;
    @Expose
    @SerializedName("Host")
    private UserWrapper mHost;
    @Expose
    @SerializedName("PictureUrl")
    protected String mPictureUrl;
    @Expose
    @SerializedName("TilePictureUrl")
    private String mTilePictureUrl;
    /**
     * Not exposed, so a Gson round trip through gsonSerializeEvent drops the ticket list.
     */
    private List<TicketWrapper> mTickets;
    @Expose
    @SerializedName("EventPrice")
    private String mEventPrice;
    @Expose
    @SerializedName("EventTagName")
    private String mEventTagName;
    @Expose
    @SerializedName("TicketUrl")
    private String mTicketUrl;

    /**
     * Leaves every field at its default. Gson can use this constructor when gsonDeserializeEvent
     * rebuilds an event.
     */
    public EventWrapper() {}

    /**
     * Builds a wrapper from a server DTO. Venue, owner, host, tickets and tags are each copied
     * only when the DTO has them.
     */
    public EventWrapper(Event dtoEvent) {
        // The DTO must carry a provider; calling toUpperCase on a null one throws a
        // NullPointerException. The value is upper-cased before the Provider lookup.
        String eventProviderStr = dtoEvent.getProvider().toUpperCase(Locale.getDefault());

        Provider prov = Provider.getValue(eventProviderStr);
        String providerId = dtoEvent.getId();
        mEventId = new Id(dtoEvent.getId2(), prov, providerId);

        mName = dtoEvent.getName();
        // Goes through setCategoryId, so mCategory is resolved here too. The tag fallback at the
        // end of this constructor relies on that.
        this.setCategoryId(Integer.valueOf(dtoEvent.getCategoryId()));
        // The setters also fill mStartDateTime and mEndDateTime in the outputFormat display
        // pattern.
        this.setStartDate(dtoEvent.getDateStart());
        this.setEndDate(dtoEvent.getDateEnd());
        mDescription = dtoEvent.getDescription();

        if (dtoEvent.getVenue() != null) {
            if (dtoEvent.getVenue().getCoordinates() != null) {
                com.pelvador.craze.entities.odata.crazeapi.persistence.models.Venue.Coordinates coords = dtoEvent.getVenue().getCoordinates();
                mLocation = new LatLng(coords.getLatitude(), coords.getLongitude());
            }

            // Starts as the FOURSQUARE provider. When the venue has neither id, providerId still
            // holds the event's own id from above, and the venue Id is built from it.
            Provider venueProviderValue = Provider.FOURSQUARE;
            // A venue with both ids keeps the FOURSQUARE branch; the GOOGLE id is used only when
            // the first one is null.
            if (dtoEvent.getVenue().getFoursquareId() != null) {
                providerId = dtoEvent.getVenue().getFoursquareId();
                venueProviderValue = Provider.FOURSQUARE;
            } else if (dtoEvent.getVenue().getGoogleId() != null) {
                providerId = dtoEvent.getVenue().getGoogleId();
                venueProviderValue = Provider.GOOGLE;
            }

            mVenueId = new Id(dtoEvent.getVenue().getId(), venueProviderValue, providerId);
            mVenueName = dtoEvent.getVenue().getName();
        }

        if (dtoEvent.getOwnerId() != null && dtoEvent.getOwnerProvider() != null) {
            dtoEvent.getOwnerId();
            String providerValue = dtoEvent.getOwnerProvider().toUpperCase(Locale.getDefault());
        }

        // Creator and host stay null unless the DTO includes the nested user objects.
        if (dtoEvent.getOwner() != null) {
            mCreator = new UserWrapper(dtoEvent.getOwner());
        }

        mHostId2 = dtoEvent.getHostId2();

        if (dtoEvent.getHost() != null) {
            mHost = new UserWrapper(dtoEvent.getHost());
        }

        mAttendeesCount = dtoEvent.getTotalAttendeeCount();

        // Checked for null here, so a missing attendance type leaves the field null rather than
        // the NOTGOING that getValue would give.
        String attendanceType = dtoEvent.getAttendanceType();
        if (attendanceType != null) {
            mLoggedUserAttendanceType = AttendanceType.getValue(attendanceType);
        }

        String userTicketStatus = dtoEvent.getUserTicketStatus();
        // Not checked for null: the enums' getValue maps null to NONE here and to UNKNOWN for the
        // event status, so these two fields are never null after this constructor.
        mLoggedUserTicketStatus = UserTicketStatus.getValue(userTicketStatus);

        String eventTicketStatus = dtoEvent.getEventTicketStatus();
        mEventTicketStatus = EventTicketStatus.getValue(eventTicketStatus);

        mTicketUrl = dtoEvent.getTicketUrl();

        // The DTO's cover picture becomes mPictureUrl, and its plain picture url becomes the tile
        // url.
        mPictureUrl = dtoEvent.getCoverPictureUrl();
        mTilePictureUrl = dtoEvent.getPictureUrl();

        // Always non-null after this constructor; it is empty when the DTO has no tickets.
        mTickets = new ArrayList<TicketWrapper>();
        if (dtoEvent.getTickets() != null) {
            for (Ticket ticket : dtoEvent.getTickets()) {
                TicketWrapper newTicket = new TicketWrapper(ticket);
                mTickets.add(newTicket);
            }
        }

        mEventPrice = dtoEvent.getEventPrice();

        // Only the first tag is used, and every link in the chain is checked for null. Otherwise
        // the category name for mCategoryId, set earlier, serves as the tag.
        if (dtoEvent.getEventTags() != null && dtoEvent.getEventTags().size() > 0 && dtoEvent.getEventTags().get(0) != null && dtoEvent.getEventTags().get(0).getTag() != null && dtoEvent.getEventTags().get(0).getTag().getName() != null) {
            mEventTagName = dtoEvent.getEventTags().get(0).getTag().getName();
        } else {
            mEventTagName = AllCategories.getCategoryName(mCategoryId);
        }
    }

    /**
     * Assigns references, so the copy shares its Id, Date, LatLng, user and ticket list objects
     * with the source. A change to one of these objects is seen by both.
     */
    public EventWrapper(EventWrapper event) {
        mEventId = event.getEventId();
        mName = event.getName();
        mCategory = event.getCategory();
        mCategoryId = event.getCategoryId();
        // Replaces the category taken from the source with a fresh lookup by id, so mCategory
        // always matches mCategoryId.
        mCategory = AllCategories.getCategory(mCategoryId);
        mStartDate = event.getStartDate();
        mEndDate = event.getEndDate();
        mDescription = event.getDescription();
        mStartDateTime = event.getStartDateTime();
        mEndDateTime = event.getEndDateTime();
        mLocation = event.getLocation();
        mVenueId = event.getVenueId();
        mVenueName = event.getVenueName();
        mAttendeesCount = event.getAttendeesCount();
        mLoggedUserAttendanceType = event.getLoggedUserAttendanceType();
        mLoggedUserTicketStatus = event.getLoggedUserTicketStatus();
        mEventTicketStatus = event.getEventTicketStatus();
        mCreator = event.getCreator();
        mHostId2 = event.getHostId2();
        mHost = event.getHost();
        mPictureUrl = event.getPictureUrl();
        mTilePictureUrl = event.getTilePictureUrl();
        mTicketUrl = event.getTicketUrl();
        mTickets = event.getTickets();
        mEventPrice = event.getEventPrice();
        mEventTagName = event.getTagName();
    }

    /**
     * Sets only the id; every other field keeps its default until a setter or a longer constructor
     * fills it.
     */
    public EventWrapper(Id eventId) {
        mEventId = eventId;
    }

    /**
     * Base for the constructors below. The creator is built from the user Id alone, with its other
     * arguments null.
     */
    protected EventWrapper(Id eventId, Id userIdId, Id venueId, String venueName, String name, int categoryId, String description, LatLng location) {
        this(eventId);
        mName = name;
        mCategoryId = categoryId;
        mCategory = AllCategories.getCategory(mCategoryId);
        mDescription = description;
        mLocation = location;
        mCreator = new UserWrapper(userIdId, null, null, null);
        mVenueId = venueId;
        mVenueName = venueName;
    }

    public EventWrapper(Id eventId, Id userIdId, Id venueId, String venueName, String name, int categoryId, String description, Date startDate, Date endDate, LatLng location) {
        this(eventId, userIdId, venueId, venueName, name, categoryId, description, location);
        mStartDate = startDate;
        mEndDate = endDate;
        // mStartDateTime is still null at this point, so getStartDateTime falls back to formatting
        // mStartDate with outputFormat. A null date leaves it null.
        mStartDateTime = getStartDateTime();
        mEndDateTime = getEndDateTime();
    }

    protected EventWrapper(Id eventId, Id userIdId, Id venueId, String venueName, String name, int categoryId, String description, String startDateTime, String endDateTime, LatLng location) {
        this(eventId, userIdId, venueId, venueName, name, categoryId, description, location);

        mStartDateTime = startDateTime;
        mEndDateTime = endDateTime;
        // Both strings must match inputFormat and are read as UTC. One try covers both parses: if
        // the start fails, the end is not parsed and both dates stay null, while the two strings
        // are kept.
        try {
            if (startDateTime != null) {
                mStartDate = inputFormat.parse(startDateTime);
            }

            if (endDateTime != null) {
                mEndDate = inputFormat.parse(endDateTime);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the cover picture url and the attendee count on top of the Date-based constructor.
     */
    public EventWrapper(Id eventId, Id userIdId, Id venueId, String venueName, String name, int categoryId, String description, Date startDate, Date endDate, LatLng location, String pictureUrl, String tilePictureUrl, int attendees) {
        this(eventId, userIdId, venueId, venueName, name, categoryId, description, startDate, endDate, location);
        mPictureUrl = pictureUrl;
        mAttendeesCount = attendees;
    }

    public Id getEventId() {
        return mEventId;
    }

    public String getName() {
        return mName;
    }

    public void setCreator(UserWrapper creator) {
        mCreator = creator;
    }

    public void setHost(UserWrapper host) {
        mHost = host;
    }

    public UserWrapper getCreator() {
        return mCreator;
    }

    public Long getHostId2() {
        return mHostId2;
    }

    public UserWrapper getHost() {
        return mHost;
    }

    public void setVenueId(Id venueId) {
        mVenueId = venueId;
    }

    public Id getVenueId() {
        return mVenueId;
    }

    public String getVenueName() {
        return mVenueName;
    }

    /**
     * Null-safe: returns null when no venue Id is set.
     */
    public String getVenueIdToken() {
        return mVenueId == null ? null : mVenueId.getIdFromProvider();
    }

    public void setName(String name) {
        mName = name;
    }

    public void setPictureUrl(String pictureUrl) {
        mPictureUrl = pictureUrl;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public void setTilePictureUrl(String tilePictureUrl) {
        mTilePictureUrl = tilePictureUrl;
    }

    public String getTilePictureUrl() {
        return mTilePictureUrl;
    }

    /**
     * Needs mEventId; an instance from the no-argument constructor throws a NullPointerException
     * here.
     */
    public String getProviderId() {
        return mEventId.getIdFromProvider();
    }

    public CategoryWrapper getCategory() {
        return mCategory;
    }

    public int getCategoryId() {
        return mCategoryId;
    }
    /**
     * Resolves the category wrapper before storing the id, so the two fields always change
     * together.
     */
    public void setCategoryId(int id) {
        mCategory = AllCategories.getCategory(id);
        mCategoryId = id;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getEventPrice() {
        return mEventPrice;
    }

    public String getTagName() {
        return mEventTagName;
    }

    public Date getStartDate() {
        return mStartDate;
    }
    /**
     * Formats with outputFormat in the device time zone; returns null when there is no start date.
     */
    public String getStringStartDate() {
        String date = null;
        if (mStartDate != null) {
            date = outputFormat.format(mStartDate);
        }
        return date;
    }

    /**
     * Overwrites the string form with the display pattern. For example, a Date at 09:05 local time
     * gives a string starting with "09:05, " followed by day, month and year.
     */
    public void setStartDate(Date date) {
        mStartDate = date;
        mStartDateTime = getStringStartDate();
    }

    public Date getEndDate() {
        return mEndDate;
    }
    public String getStringEndDate() {
        String date = null;
        if (mEndDate != null) {
            date = outputFormat.format(mEndDate);
        }
        return date;
    }

    public void setEndDate(Date date) {
        mEndDate = date;
        mEndDateTime = getStringEndDate();
    }

    /**
     * A stored string wins, whichever pattern it uses; only when none is stored is one made from
     * the Date.
     */
    public String getStartDateTime() {
        String date = null;
        if (mStartDateTime != null) {
            date = mStartDateTime;
        } else {
            if (mStartDate != null) {
                date = getStringStartDate();
            }
        }
        return date;
    }
    /**
     * Uses JsonHelper's server formatter rather than either of this class's formats; returns null
     * for a null date.
     */
    public String getServerStartDate() {
        String date = null;
        if (mStartDate != null) {
            date = JsonHelper.inputServerFormat.format(mStartDate);
        }
        return date;
    }

    public String getServerEndDate() {
        String date = null;
        if (mEndDate != null) {
            date = JsonHelper.inputServerFormat.format(mEndDate);
        }
        return date;
    }

    /**
     * dateTime must be non-null, because SimpleDateFormat.parse throws a NullPointerException on
     * null. When the string does not match inputFormat, it is still stored, the trace is printed
     * and mStartDate keeps its old value.
     */
    public void setStartDateTime(String dateTime) {
        mStartDateTime = dateTime;
        try {
            mStartDate = inputFormat.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String getEndDateTime() {
        String date = null;
        if (mEndDateTime != null) {
            date = mEndDateTime;
        } else {
            if (mEndDate != null) {
                date = getStringEndDate();
            }
        }
        return date;
    }

    /**
     * Same rules as setStartDateTime: a non-null UTC string in inputFormat, and on a parse failure
     * the string is kept while the old date stays.
     */
    public void setEndDateTime(String dateTime) {
        mEndDateTime = dateTime;
        try {
            mEndDate = inputFormat.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public LatLng getLocation() {
        return mLocation;
    }

    public void setLocation(LatLng location) {
        mLocation = location;
    }

    /**
     * Each element must parse as a long, or Long.valueOf throws a NumberFormatException. The array
     * itself must be non-null. The previous list is replaced, not extended.
     */
    public void setGuestIds(String[] guestIds) {
        mGuestIds = new ArrayList<Long>();
        for (int i = 0; i < guestIds.length; i++) {
            mGuestIds.add(Long.valueOf(guestIds[i]));
        }
    }

    public void setGuestIds(List<Long> guestIds) {
        // The list must really be an ArrayList, or the cast throws a ClassCastException. It is
        // stored by reference.
        mGuestIds = (ArrayList<Long>)guestIds;
    }

    public ArrayList<Long> getGuestIds() {
        return mGuestIds;
    }

    public AttendanceType getLoggedUserAttendanceType() {
        return mLoggedUserAttendanceType;
    }

    public UserTicketStatus getLoggedUserTicketStatus() {
        return mLoggedUserTicketStatus;
    }

    public EventTicketStatus getEventTicketStatus() {
        return mEventTicketStatus;
    }

    public String getTicketUrl() {
        return mTicketUrl;
    }

    public void setLoggedUserAttendanceType(AttendanceType type) {
        mLoggedUserAttendanceType = type;
    }

    public void setLoggedUserTicketStatus(UserTicketStatus type) {
        mLoggedUserTicketStatus = type;
    }

    public void setEventTicketStatus(EventTicketStatus type) {
        mEventTicketStatus = type;
    }

    /**
     * An element that getLong cannot read is still added, with the previous element's value, or -1
     * when it is the first. The result therefore always has the array's length.
     */
    private static List<Long> parseGuests(JSONArray jGuests) {
        List<Long> guests = new ArrayList<Long>();
        Long currentId = -1L;
        for (int i = 0; i < jGuests.length(); i++) {
            try {
                currentId = jGuests.getLong(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            guests.add(currentId);
        }
        return guests;
    }

    public int getAttendeesCount() {
        return mAttendeesCount;
    }

    public void setAttendeesCount(int count) {
        mAttendeesCount = count;
    }

    public List<TicketWrapper> getTickets() {
        return mTickets;
    }

    public void setTickets(List<TicketWrapper> tickets) {
        mTickets = tickets;
    }

	/**
	 * Returns the first element of the top-level "value" array as text. For {"value":[{"a":1}]}
	 * that is the JSON of the first object. Returns null when the response has no such array.
	 */
	public static String getValueFromResponse(String response) {
		String value = null;
		try {
			JSONObject jResponse = new JSONObject(response);
			value = jResponse.getJSONArray("value").getString(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	
    /**
     * Returns the whole "value" array as JSON text. A null response, or one without that array,
     * gives null.
     */
    public static String getValuesFromResponse(String response) {
		String value = null;
		try {
			if (response != null) {
				JSONObject jResponse = new JSONObject(response);
				value = jResponse.getJSONArray("value").toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

    /**
     * Falls back to the raw response when there is no "value" wrapper, so a wrapped list and a
     * bare object both parse.
     */
    public static EventWrapper getParsedDtoEvent(String response) {
        String serializedValue = getValueFromResponse(response);
        if (serializedValue == null) {
            serializedValue = response;
        }
        return parseDtoEvent(serializedValue);
    }

	public static EventWrapper parseDtoEvent(String response) {
	    Gson gsonLoader = new GsonBuilder().serializeNulls().create();
        Event dtoEvent = gsonLoader.fromJson(response, Event.class);
        EventWrapper newEvent = new EventWrapper(dtoEvent);
        return newEvent;
	}

    public static ArrayList<EventWrapper> parseDtoEvents(String response) {
        
        // When there is no usable "value" array this is null, Gson returns null for a null string,
        // and the method returns an empty list.
        String serializedValue = getValuesFromResponse(response);

        Gson gsonLoader = new GsonBuilder().serializeNulls().create();
        java.lang.reflect.Type typeToken = new TypeToken<List<Event>>(){}.getType();
        List<Event> dtoEvents = gsonLoader.fromJson(serializedValue, typeToken);
        ArrayList<EventWrapper> events = new ArrayList<EventWrapper>();
        if (dtoEvents != null) {
            for (Event dtoEvent : dtoEvents) {
                EventWrapper newEvent = new EventWrapper(dtoEvent);
                events.add(newEvent);
            }
        }
        return events;
    }

    /**
     * Each attendance must carry an embedded event, since the Event constructor reads from it
     * right away.
     */
    public static ArrayList<EventWrapper> parseDtoAttendances(String response) {

        String serializedValue = getValuesFromResponse(response);

        Gson gsonLoader = new GsonBuilder().serializeNulls().create();
        java.lang.reflect.Type typeToken = new TypeToken<List<Attendance>>(){}.getType();
        List<Attendance> dtoEvents = gsonLoader.fromJson(serializedValue, typeToken);
        ArrayList<EventWrapper> events = new ArrayList<EventWrapper>();
        if (dtoEvents != null) {
            for (Attendance dtoAttendance : dtoEvents) {
                EventWrapper newEvent = new EventWrapper(dtoAttendance.getEvent());
                events.add(newEvent);
            }
        }
        return events;
    }

    /**
     * Expects a bare array of objects, each with a "user" object holding id and displayName. The
     * first malformed element ends the loop, and the entries parsed before it are returned.
     */
    public static ArrayList<FriendEntry> parseJsonGuests(String response) {
        ArrayList<FriendEntry> guests = new ArrayList<FriendEntry>();
        try {
            JSONArray jGuests = new JSONArray(response);
            for (int i = 0; i < jGuests.length(); i++) {
                JSONObject jGuest = jGuests.getJSONObject(i);
                JSONObject jFriend = jGuest.getJSONObject("user");
                long id = jFriend.getLong("id");
                String fullName = jFriend.getString("displayName");
                FriendEntry newEntry = new FriendEntry(id, "", "", fullName, null);
                guests.add(newEntry);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return guests;
    }

    /**
     * Returns null, not an empty list, when the user location is unknown. Otherwise it converts
     * the location to a LatLng and delegates.
     */
    public static ArrayList<? extends EventWrapper> transformEventsToMapEvents(Context context, ArrayList<EventWrapper> events, Location userLocation, Runnable onNewMapPinLoadedListener) {
        LatLng tLocation;
        if (userLocation == null) {
            tLocation = null;
            return null;
        } else {
            tLocation = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        }
        return transformEventsToMapEvents(context, events, tLocation, onNewMapPinLoadedListener);
    }

    /**
     * Builds one marker per event in input order. A pin found in the cache is applied at once.
     * Otherwise the default pin drawable is shown while the category image loads in the
     * background. The listener runs once for each completed load.
     */
    public static ArrayList<EventMapMarker> transformEventsToMapEvents(final Context context, final ArrayList<EventWrapper> events, LatLng userLocation, final Runnable onNewMapPinLoadedListener) {
        final ArrayList<EventMapMarker> mapEvents = new ArrayList<EventMapMarker>();
        
        for (final EventWrapper newEvent : events) {
            
            // Stays 0 when no user location is given. With a location, every event must have one
            // too, or getLocation().latitude throws.
            double distance = 0.0d;

            if (userLocation != null) {
                distance = GeoUtils.distanceBetween(
                        newEvent.getLocation().latitude, newEvent.getLocation().longitude, userLocation.latitude, userLocation.longitude);
            }

            BitmapDescriptor markerDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_pin);
            final EventMapMarker newEventMarker = new EventMapMarker(newEvent,
                    distance,
                    markerDescriptor
            );

            // The same cache key is rebuilt inside the callback, so both lookups hit the same
            // entry for a category.
            String hashString = MarkerPicker.getCacheString(newEvent.getCategoryId(), 255L);

            Bitmap cachedBitmap = MarkerPicker.getCachedMapPin(hashString);

            // if no bitmap exists in the cache, load it
            if (cachedBitmap == null) {

                // Every uncached event starts its own load, even when several events share a
                // category. A failed or cancelled load leaves the default pin in place.
                ImageLoader.getInstance().loadImage(newEvent.getCategory().getTileImageUrl(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                            FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {

                        // set the marker icon for event
                        BitmapDescriptor newMarkerDescriptor = MarkerPicker.getMarkerDescriptor(context, newEvent.getCategoryId(), loadedImage);
                        // May run after this method has returned, by which time mapEvents holds
                        // every marker. The loop below therefore sees markers added after this
                        // load began.
                        newEventMarker.setIcon(newMarkerDescriptor);

                        // refresh every marker whose pin is now cached
                        for (EventMapMarker eventMapMarker : mapEvents) {
                            String hashString = MarkerPicker.getCacheString(eventMapMarker.getCategoryId(), 255L);
                            Bitmap cachedBitmap = MarkerPicker.getCachedMapPin(hashString);

                            // Every marker in the list whose category pin is in the cache at this
                            // moment is given that bitmap, not only the marker that started this
                            // load.
                            if (cachedBitmap != null) {
                                BitmapDescriptor refreshedDescriptor = BitmapDescriptorFactory.fromBitmap(cachedBitmap);
                                eventMapMarker.setIcon(refreshedDescriptor);
                            }
                        }
                        // notify that a new map pin has been loaded
                        onNewMapPinLoadedListener.run();
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            } else {
                BitmapDescriptor newMarkerDescriptor = BitmapDescriptorFactory.fromBitmap(cachedBitmap);
                newEventMarker.setIcon(newMarkerDescriptor);
            }

            mapEvents.add(newEventMarker);
        }
        
        return mapEvents;
    }

    /**
     * The body carries the current user's id2, the event's id2 and the category text under the
     * older "CategoryId" key. UserWrapper.getCurrentUser must return a user, or getUserId throws.
     */
    public static JSONObject recategorizeEventJson(Context context, Id eventId, String category) {

        JSONObject jRequest = new JSONObject();
        UserWrapper currentUser = UserWrapper.getCurrentUser(context);

        try {
            jRequest.put(EventWrapper.USER_ID2, currentUser.getUserId().getId2());
            jRequest.put(EventWrapper.RECATEGORIZE_EVENT_ID2_KEY, eventId.getId2());
            jRequest.put(EventWrapper.CATEGORY_ID_V2_KEY, category);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jRequest;
    }

    /**
     * Formats the device's current time with JsonHelper's output server pattern.
     */
    public static String getEventTimeNowString() {
        Calendar now = Calendar.getInstance();
        String nowTimeString = JsonHelper.outputServerFormat.format(now.getTime());
        return nowTimeString;
    }

    /**
     * "LLLL" gives the full stand-alone month name in the default locale. The day of the month and
     * that name are passed to the event_date_only resource in that order.
     */
    public static String formatDateOnly(Date date, Context context) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // get the simple text date of event
        SimpleDateFormat dateFormat = new SimpleDateFormat("LLLL", Locale.getDefault());
        String month = dateFormat.format(date);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return context.getString(R.string.event_date_only, day, month);
    }

    /**
     * Passes the 24-hour hour and the minutes as integers; any zero padding comes from the
     * event_time_only resource.
     */
    public static String formatTimeOnly(Date date, Context context) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // get the simple text time of event
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        return context.getString(R.string.event_time_only, hours, minutes);
    }

    /**
     * Two lines are used when the calendar dates differ. Otherwise it shows the month and day once,
     * then the start and end times.
     */
    public static String formatDates(Date startDate, Date endDate, Context context) {
        String toReturn;
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);

        // get the simple text date of event start
        SimpleDateFormat dateFormat = new SimpleDateFormat("LLLL", Locale.getDefault());
        // Month and day are taken in the device time zone, so an event close to midnight UTC can
        // show a different day than the server sends.
        String startMonth = dateFormat.format(startDate);
        int startDay = startCal.get(Calendar.DAY_OF_MONTH);

        // get the simple text time of event start
        int startHour = startCal.get(Calendar.HOUR_OF_DAY);
        int startMins = startCal.get(Calendar.MINUTE);
        String startTime = formatTime(startHour, startMins);

        String sStartDate = context.getString(R.string.event_date_no_day, startMonth, startDay, startTime);

        // get the simple text date of event end
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
        int endDay = endCal.get(Calendar.DAY_OF_MONTH);
        String endMonth = dateFormat.format(endDate);

        // get the simple text time of event end
        int endHour = endCal.get(Calendar.HOUR_OF_DAY);
        int endMins = endCal.get(Calendar.MINUTE);
        String endTime = formatTime(endHour, endMins);
        String sEndDate = context.getString(R.string.event_date_no_day, endMonth, endDay, endTime);

        // Day, month and year are all compared, so the same day of the month in different months
        // still gives two lines. The two lines are joined by the literal English "\nto ".
        if (endDay != startDay || endCal.get(Calendar.MONTH) != startCal.get(Calendar.MONTH) || endCal.get(Calendar.YEAR) != startCal.get(Calendar.YEAR)) {
            toReturn = new String(sStartDate + "\nto " + sEndDate);
        } else {
            // For example, a start at 09:00 and an end at 17:30 on one day give the month name and
            // day, a comma and line break, then "09:00 - 17:30".
            toReturn = new String(startMonth + " " + startDay + ",\n" + startTime + " - " + endTime);
        }

        return toReturn;
    }

    /**
     * Pads each part to two digits: hour 9 and minutes 5 give "09:05", while 14 and 30 give
     * "14:30".
     */
    private static String formatTime(int hour, int minutes) {
        String sHour = "";
        String sMinutes = "";

        if (hour < 10)
            sHour += "0";

        if (minutes < 10)
            sMinutes += "0";

        sHour += hour;
        sMinutes += minutes;
        String time = new String(sHour + ":" + sMinutes);
        return time;
    }

    private static double measureHourDifference(Calendar first, Calendar second) {
        long miliSecs1 = first.getTimeInMillis();
        long miliSecs2 = second.getTimeInMillis();
        // Positive when first is later. The result is in fractional hours, so 90 minutes gives
        // 1.5.
        double hourDifference = (miliSecs1 - miliSecs2) / 3600000.0;
        return hourDifference;
    }

    /**
     * An event that has not started shows the long list format of its start. One that has started
     * shows "ongoing" until its end, then the long format of its start again.
     */
    public static String formatDateLong(Date startDate, Date endDate, Context context) {

        String sDate = null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        Calendar now = Calendar.getInstance();

        double hourDifference = measureHourDifference(cal, now);

        // For example, an event that began two hours ago and ends in one hour has a difference of
        // -2, then an end difference of 1, so it shows the ongoing string.
        if (hourDifference >= 0) {
            sDate = sListItemLongDateFormat.format(startDate);
        } else if (hourDifference < 0) {
            // get the difference in hours
            Calendar endCal = Calendar.getInstance();
            endCal.setTime(endDate);
            double endHourDifference = measureHourDifference(endCal, now);

            if (endHourDifference >= 0) {
                sDate = context.getString(R.string.ongoing);
            } else {
                sDate = sListItemLongDateFormat.format(startDate);
            }
        }

        return sDate;
    }

    public static String formatDate(Date startDate, Date endDate, Context context) {
        String sDate = null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        Calendar now = Calendar.getInstance();

        // get the difference in hours
        double hourDifference = measureHourDifference(cal, now);

        // get the simple text date of event
        SimpleDateFormat dateFormat = new SimpleDateFormat("LLLL", Locale.getDefault());
        // Handles an event more than 48 hours ahead, or one that has already started. Starts from
        // 0 to 48 hours ahead fall to the else branch.
        if (hourDifference > 48 || hourDifference < 0) {
            if (hourDifference > 48) {
                String month = dateFormat.format(startDate);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                sDate = context.getString(R.string.event_date_no_time, month, day);
            } else if (hourDifference < 0) {
                // check if event is ongoing
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(endDate);
                double endDiff = measureHourDifference(endCal, now);

                if (endDiff >= 0) {
                    sDate = context.getString(R.string.ongoing);
                } else {
                    String month = dateFormat.format(startDate);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    sDate = context.getString(R.string.event_date_no_time, month, day);
                }
            }
        } else {
            // get the simple text time of event
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int mins = cal.get(Calendar.MINUTE);

            // if the event is less than 24 hours from now
            if (hourDifference < 24) {
                // if the event is today
                int nowDay = now.get(Calendar.DAY_OF_MONTH);
                // Only the day of month is compared. An event within the next 24 hours on the
                // current day of month is today; any other day must be after midnight. Example: at
                // 20:00 an event five hours away starts at 01:00 the next day, which gives
                // tomorrow.
                if (nowDay == cal.get(Calendar.DAY_OF_MONTH)) {
                    String todayString = context.getString(R.string.today_string);
                    sDate = context.getString(R.string.event_recent_day_time, todayString, hour, mins);
                } else {
                    // if the event is between today and 24 hours from now, it must be tomorrow
                    String tomorrowString = context.getString(R.string.tomorrow_string);
                    sDate = context.getString(R.string.event_recent_day_time, tomorrowString, hour, mins);
                }
            } else {
                // reduce event and current time to just date
                // get current time and date
                int tempYear = now.get(Calendar.YEAR);
                int tempMonth = now.get(Calendar.MONTH);
                int tempDay = now.get(Calendar.DAY_OF_MONTH);

                // clear drops the time fields, so set gives midnight of the same date in the
                // device zone.
                now.clear();
                now.set(tempYear, tempMonth, tempDay);

                // get event start time and date
                tempYear = cal.get(Calendar.YEAR);
                tempMonth = cal.get(Calendar.MONTH);
                tempDay = cal.get(Calendar.DAY_OF_MONTH);

                cal.clear();
                cal.set(tempYear, tempMonth, tempDay);

                // get difference between times
                double tempHourDifference = measureHourDifference(cal, now);
                // A daylight-saving shift between the two midnights gives 23 or 25 hours, or about
                // 0.96 or 1.04 days, so the ratio is rounded to whole days before the < 2 test.
                double symbolicDifference = tempHourDifference / 24;

                // if its tomorrow
                if (Math.round(symbolicDifference) < 2) {
                    String tomorrowString = context.getString(R.string.tomorrow_string);
                    sDate = context.getString(R.string.event_recent_day_time, tomorrowString, hour, mins);
                } else {
                    String month = dateFormat.format(startDate);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    sDate = context.getString(R.string.event_date_no_time, month, day);
                }
            }
        }

        return sDate;
    }

    public static String gsonSerializeEvent(EventWrapper event) {
        Gson gsonLoader = new GsonBuilder()
        .serializeNulls()
        .registerTypeAdapter(LatLng.class, new LocationSerializer())
        .excludeFieldsWithoutExposeAnnotation()
        .create();
        String serializedEvent = gsonLoader.toJson(event);
        return serializedEvent;
    }

    public static EventWrapper gsonDeserializeEvent(String serializedEvent) {
        Gson gsonLoader = new GsonBuilder().serializeNulls()
                .registerTypeAdapter(LatLng.class, new LocationDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        java.lang.reflect.Type type = new TypeToken<EventWrapper>(){}.getType();
        EventWrapper deserializedEvent = gsonLoader.fromJson(serializedEvent, type);
        return deserializedEvent;
    }

    public static final String SERIALIZED_EVENT = "serialized_event";
    /**
     * The event is stored as its Gson string under SERIALIZED_EVENT, plus the list position and
     * parent under "list_index" and "parent". A reader must use these same keys.
     */
    public static void addInfoToIntent(Intent intent, EventWrapper event, int listPosition, int parent) {

        // store the event
        String serializedEvent = gsonSerializeEvent(event);
        intent.putExtra(SERIALIZED_EVENT, serializedEvent);
        intent.putExtra("list_index", listPosition);
        intent.putExtra("parent", parent);
    }

    public enum EventTicketStatus {
        UNKNOWN,
        FREE,
        INHOUSETICKETS,
        RESELLINGTICKETS,
        OUTOFTICKETS,
        EXTERNAL,
        TICKETSATDOOR;

        /**
         * Null gives UNKNOWN. Matching upper-cases in a fixed locale, and an unknown name is
         * logged and also gives UNKNOWN.
         */
        public static EventTicketStatus getValue(String stringId) {
            EventTicketStatus typeId = UNKNOWN;
            if (stringId == null) {
                return typeId;
            }

            try{
                typeId = EventTicketStatus.valueOf(stringId.toUpperCase(Locale.US));
            }
            catch(IllegalArgumentException e){
                e.printStackTrace();
            }
            return typeId;
        }

        /**
         * Returns mixed-case names such as "OutOfTickets". getValue upper-cases its input, so this
         * output parses back to the same constant.
         */
        @Override
        public String toString() {
            String ticketType = null;
            switch (this) {
                case UNKNOWN:
                    ticketType = "Unknown";
                    break;
                case FREE:
                    ticketType = "Free";
                    break;
                case INHOUSETICKETS:
                    ticketType = "InHouseTickets";
                    break;
                case RESELLINGTICKETS:
                    ticketType = "ResellingTickets";
                    break;
                case OUTOFTICKETS:
                    ticketType = "OutOfTickets";
                    break;
                case EXTERNAL:
                    ticketType = "External";
                    break;
                case TICKETSATDOOR:
                    ticketType = "TicketsAtDoor";
                    break;
                default:
                    break;
            }
            return ticketType;
        }
    }

    /**
     * Null or an unknown name gives NONE. As with the ticket status, toString output such as
     * "TicketsRequested" parses back through getValue.
     */
    public enum UserTicketStatus {
        NONE,
        TICKETSREQUESTED;    
        
        /**
         * Upper-cases in Locale.US, so matching does not depend on the device locale.
         */
        public static UserTicketStatus getValue(String stringId) {
            UserTicketStatus typeId = NONE;
            if (stringId == null) {
                return typeId;
            }

            try{
                typeId = UserTicketStatus.valueOf(stringId.toUpperCase(Locale.US));
            }
            catch(IllegalArgumentException e){
                e.printStackTrace();
            }
            return typeId;
        }

        @Override
        public String toString() {
            String ticketType = null;
            switch (this) {
                case NONE:
                    ticketType = "None";
                    break;
                case TICKETSREQUESTED:
                    ticketType = "TicketsRequested";
                    break;
                default:
                    break;
            }
            return ticketType;
        }
    }

    public enum AttendanceType {
        /**
         * Each constant carries a numeric code from 1 to 5, which getValue() returns and both
         * switches below branch on.
         */
        NOTGOING(1), WILLGO(2), DIDGO(3), MAYBE(4), INVITED(5);

        int sValue = 0;
        AttendanceType(int value) {
            sValue = value;
        }
        public int getValue() {
            return sValue;
        }

        /**
         * Null or an unknown name gives NOTGOING and prints the trace for the unknown case.
         * Matching is by constant name, not by the numeric code.
         */
        public static AttendanceType getValue(String stringId) {
            AttendanceType typeId = NOTGOING;
            if (stringId == null) {
                return typeId;
            }

            try{
                typeId = AttendanceType.valueOf(stringId.toUpperCase(Locale.US));
            }
            catch(IllegalArgumentException e){
                e.printStackTrace();
            }
            return typeId;
        }

        /**
         * WILLGO and DIDGO both give "Join", so this label does not tell them apart.
         */
        public String getAnalyticsLabel() {
            String rsvpStatus = null;
            switch (sValue) {
                case 1:
                    rsvpStatus = "Not going";
                    break;
                case 2:
                case 3:
                    rsvpStatus = "Join";
                    break;
                case 4:
                    rsvpStatus = "Maybe";
                    break;
                case 5:
                    rsvpStatus = "Invited";
                    break;
                default:
                    break;
            }
            return rsvpStatus;
        }

        /**
         * DIDGO also gives "WillGo", so passing its toString output back to getValue yields
         * WILLGO, not DIDGO.
         */
        @Override
        public String toString() {
            String rsvpStatus = null;
            switch (sValue) {
                case 1:
                    rsvpStatus = "NotGoing";
                    break;
                case 2:
                case 3:
                    rsvpStatus = "WillGo";
                    break;
                case 4:
                    rsvpStatus = "Maybe";
                    break;
                case 5:
                    rsvpStatus = "Invited";
                    break;
                default:
                    break;
            }
            return rsvpStatus;
        }
    }
    
}
