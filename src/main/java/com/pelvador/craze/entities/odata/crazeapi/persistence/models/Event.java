/*
 * Models an event as exchanged with the API through Gson: scalar columns, foreign keys, nested
 * objects and lists, plus dotted members such as Event.CurrentAttendance that carry values for the
 * current user. The public constants name properties and navigation paths, such as EventTags/Tag
 * or CategoryWrapper, so other code can reuse the exact names the annotations use. An event is
 * built in one of three ways: empty for deserialization, as an id/provider reference, or from an
 * EventWrapper. The wrapper route copies the domain object into the wire fields and derives a
 * Venue reference from the wrapper's venue id.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.Provider;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class Event {
    public static final String CLASS_NAME = "Event";

    /**
     * NAV_CATEGORY is the JSON member name for the category field, which differs from the Java
     * field name. NAV_CATEGORY_ID is the plain CategoryId column.
     */
    public static final String NAV_CATEGORY = "CategoryWrapper";
    public static final String NAV_CATEGORY_ID = "CategoryId";
    /**
     * A navigation path through the EventTags list to each tag. The slash separates the two hops.
     */
    public static final String NAV_EVENTTAGS_TAG = "EventTags/Tag";
    public static final String NAV_HOST = "Host";
    public static final String NAV_VENUE = "Venue";
    public static final String NAV_OWNER = "Owner";
    public static final String NAV_TICKETS = "Tickets";
    public static final String NAV_NAME = "Name";

    public static final String ID = "Id";
    public static final String ID2 = "Id2";
    public static final String PROVIDER = "Provider";
    public static final String DATE_START = "DateStart";
    public static final String DATE_END = "DateEnd";
    /**
     * The name of the OData datetimeoffset literal type, used when a date is written as a typed
     * value. It is not a property of Event.
     */
    public static final String DATETIME_OFFSET = "datetimeoffset";
    public static final String Z_SCORE = "ZScore";
    public static final String TOTAL_ATTENDEE_COUNT = "TotalAttendeeCount";

    @SerializedName("Id2")
    private long id2;

    @SerializedName("Access")
    private String access;

    /**
     * hostId2 and venueId are boxed Longs, so an absent member stays null. id2 and the attendee
     * counts are primitives and read as 0 instead.
     */
    @SerializedName("HostId2")
    private Long hostId2;

    @SerializedName("CategoryId")
    private String categoryId;

    @SerializedName("CoverPictureUrl")
    private String coverPictureUrl;

    @SerializedName("DateCreation")
    private Date dateCreation;

    @SerializedName("DateEnd")
    private Date dateEnd;

    @SerializedName("DateModified")
    private Date dateModified;

    @SerializedName("DateStart")
    private Date dateStart;

    @SerializedName("Description")
    private String description;

    @SerializedName("Id")
    private String id;

    @SerializedName("Name")
    private String name;

    @SerializedName("OwnerId")
    private String ownerId;

    @SerializedName("OwnerProvider")
    private String ownerProvider;

    @SerializedName("PictureUrl")
    private String pictureUrl;

    @SerializedName("Provider")
    private String provider;

    @SerializedName("ProviderAttendeeCount")
    private int providerAttendeeCount;

    @SerializedName("TotalAttendeeCount")
    private int totalAttendeeCount;

    @SerializedName("VenueId")
    private Long venueId;

    @SerializedName("Attendances")
    private List<Attendance> attendances;

    @SerializedName(NAV_CATEGORY)
    private Category category;

    @SerializedName("Comments")
    private List<Comment> comments;

    @SerializedName(NAV_OWNER)
    private User owner;

    @SerializedName(NAV_HOST)
    private User host;

    @SerializedName("RecategorizationRequests")
    private List<RecategorizationRequest> recategorizationRequests;

    @SerializedName(NAV_VENUE)
    private Venue venue;

    /**
     * Gson maps member names that contain a dot literally. These three fields have no setters and
     * are only read from responses.
     */
    @SerializedName("Event.CurrentAttendance")
    private String attendanceType;

    @SerializedName("Event.Price")
    private String eventPrice;

    @SerializedName("Event.UserTicketStatus")
    private String userTicketStatus;

    @SerializedName("TicketStatus")
    private String eventTicketStatus;

    @SerializedName("TicketUrl")
    private String ticketUrl;

    @SerializedName("Tickets")
    private List<Ticket> tickets;

    @SerializedName("EventTags")
    private List<EventTag> eventTags;

    /**
     * coverPictureData has a setter but no getter. It holds whatever string the caller passes and
     * is sent under CoverPictureData.
     */
    @SerializedName("CoverPictureData")
    private String coverPictureData;

    public void setCoverPictureData(String encodedPicture) {
        this.coverPictureData = encodedPicture;
    }

    public List<Ticket> getTickets() {
        return tickets;
    }

    public void setTickets(List<Ticket> tickets) {
        this.tickets = tickets;
    }

    public List<EventTag> getEventTags() {
        return eventTags;
    }

    public void setEventTags(List<EventTag> eventTags) {
        this.eventTags = eventTags;
    }

    public Event() {}

    /**
     * Reference constructor: only id and provider are set, and id2 stays 0.
     */
    public Event(String id, String provider) {
        this();
        this.id = id;
        this.provider = provider;
    }
    /**
     * Only getEventId() is checked for null. The wrapper itself, getVenueId() and its provider,
     * getCreator(), and the creator's user id and provider must all be non-null, or this throws
     * NullPointerException.
     */
    public Event(EventWrapper eventWrapper){
        // With no event id, as for an event not yet stored, id, id2 and provider keep their
        // defaults of null, 0 and null.
        if(eventWrapper.getEventId() != null) {
            this.id2 = eventWrapper.getEventId().getId2();
            this.id = eventWrapper.getEventId().getIdFromProvider();
            this.provider = eventWrapper.getEventId().getProvider().toString();
        }
        this.name = eventWrapper.getName();
        // String.valueOf turns the category id into text. If getCategoryId returns a null object,
        // the field gets the four-letter text null, not a null reference.
        this.categoryId = String.valueOf(eventWrapper.getCategoryId());
        // The wrapper's picture URL is copied into coverPictureUrl; pictureUrl stays null.
        this.coverPictureUrl = eventWrapper.getPictureUrl();
        this.dateStart = eventWrapper.getStartDate();
        this.dateEnd = eventWrapper.getEndDate();
        this.description = eventWrapper.getDescription();
        Venue venue = null;
        // The venue id's provider decides which Venue constructor argument gets the provider id.
        // For Provider.FOURSQUARE it goes first and the second is null; for any other provider it
        // goes second. For example, a non-FOURSQUARE venue id whose provider id is "123" yields
        // new Venue(null, "123").
        if(eventWrapper.getVenueId().getProvider().equals(Provider.FOURSQUARE))
            venue = new Venue(eventWrapper.getVenueId().getIdFromProvider(),null);
        else
            venue = new Venue(null,eventWrapper.getVenueId().getIdFromProvider());
        // Only the creator's provider-specific id and provider name are copied, as the owner.
        this.ownerId = eventWrapper.getCreator().getUserId().getIdFromProvider();
        this.ownerProvider = eventWrapper.getCreator().getUserId().getProvider().toString();
        // The venue is set as a nested object, and the venueId field stays null.
        this.venue = venue;
    }

    public String getAttendanceType() {
        return attendanceType;
    }

    public String getUserTicketStatus() {
        return userTicketStatus;
    }

    public String getEventTicketStatus() {
        return eventTicketStatus;
    }

    public String getTicketUrl() {
        return ticketUrl;
    }

    public long getId2() {
        return id2;
    }

    public String getAccess() {
        return access;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCoverPictureUrl() {
        return coverPictureUrl;
    }

    public Date getDateCreation() {
        return dateCreation;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public Date getDateModified() {
        return dateModified;
    }

    public Date getDateStart() {
        return dateStart;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerProvider() {
        return ownerProvider;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getProvider() {
        return provider;
    }

    public int getProviderAttendeeCount() {
        return providerAttendeeCount;
    }

    public int getTotalAttendeeCount() {
        return totalAttendeeCount;
    }

    public Long getVenueId() {
        return venueId;
    }

    public List<Attendance> getAttendances() {
        return attendances;
    }

    public Category getCategory() {
        return category;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public User getOwner() {
        return owner;
    }

    public User getHost() {
        return host;
    }

    public Long getHostId2() {
        return hostId2;
    }

    public List<RecategorizationRequest> getRecategorizationRequests() {
        return recategorizationRequests;
    }

    public Venue getVenue() {
        return venue;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setCoverPictureUrl(String coverPictureUrl) {
        this.coverPictureUrl = coverPictureUrl;
    }

    public void setDateCreation(Date dateCreation) {
        this.dateCreation = dateCreation;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    public void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setOwnerProvider(String ownerProvider) {
        this.ownerProvider = ownerProvider;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setProviderAttendeeCount(int providerAttendeeCount) {
        this.providerAttendeeCount = providerAttendeeCount;
    }

    public void setTotalAttendeeCount(int totalAttendeeCount) {
        this.totalAttendeeCount = totalAttendeeCount;
    }

    public void setVenueId(Long venueId) {
        this.venueId = venueId;
    }

    public void setAttendances(List<Attendance> attendances) {
        this.attendances = attendances;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public void setRecategorizationRequests(List<RecategorizationRequest> recategorizationRequests) {
        this.recategorizationRequests = recategorizationRequests;
    }


    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public String getEventPrice() {
        return eventPrice;
    }

}
