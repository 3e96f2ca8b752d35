/*
 * Models a user record exchanged as JSON, with Gson binding each private field to the key in its
 * @SerializedName annotation. The public string constants repeat those keys, and ID, ID2 and
 * RELATIONSHIP feed the annotations directly, so those keys and constants cannot drift apart.
 * Related collections such as attendances, comments, events, friendships and recategorization
 * requests are held as plain lists, and the getters hand them out directly. A static helper joins
 * the class name and a property into an expand path, so "Events" becomes "User/Events".
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.pelvador.craze.entities.RelationshipState;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;

public class User {
    /**
     * The constants are ordered so that each ordinal reads as a three-bit set with User as 1,
     * Organizer as 2 and Venue as 4. None is ordinal 0, UserOrganizer is ordinal 3 (1 + 2) and
     * UserOrganizerVenue is ordinal 7.
     */
    public enum Type{
        None,
        User,
        Organizer,
        UserOrganizer,
        Venue,
        UserVenue,
        OrganizerVenue,
        UserOrganizerVenue
    }

    /**
     * Prefix for RELATIONSHIP and for the paths built by the static expand helper.
     */
    public static final String CLASS_NAME = "User";

    public static final String ID = "Id";
    public static final String ID2 = "Id2";
    public static final String FULL_NAME = "FullName";
    public static final String LAST_NAME = "LastName";
    public static final String FIRST_NAME = "FirstName";
    public static final String PICTURE_URL = "PictureUrl";
    public static final String COVER_PICTURE_URL = "CoverPictureUrl";
    /**
     * Evaluates to "User.FriendshipWithYou". As the serialized name of the relationship field, the
     * JSON key must be that dotted string exactly, not a nested "User" object with a
     * FriendshipWithYou member.
     */
    public static final String RELATIONSHIP = CLASS_NAME + ".FriendshipWithYou";
    public static final String HAS_COMPLETED_ONBOARDING = "HasCompletedOnboarding";
    public static final String JOINED_EVENTS_COUNT = "JoinedEventsCount";
    public static final String PROVIDER = "Provider";
    public static final String TYPE = "Type";
    public static final String FOLLOWED_ORGANIZERS_COUNT = "FollowedOrganizersCount";
    public static final String FOLLOWED_VENUES_COUNT = "FollowedVenuesCount";
    public static final String FOLLOWED_USERS_COUNT = "FollowedUsersCount";
    public static final String FOLLOWING_COUNT = "FollowingCount";
    public static final String FOLLOWERS_COUNT = "FollowersCount";

    @SerializedName(value = ID) private String id;
    /**
     * Numeric id kept beside the string id. It stays 0 when the JSON omits it and has no setter in
     * this class.
     */
    @SerializedName(value = ID2) private long id2;
    /**
     * An EnumSet rather than a single value, so several relationship states can be present at
     * once. It is null when the key is absent.
     */
    @SerializedName(RELATIONSHIP) private EnumSet<com.pelvador.craze.entities.RelationshipState> mRelationship;
    @SerializedName(value = "UserName") private String userName;
    @SerializedName(value = "Email") private String email;
    @SerializedName("Gender") private String gender;
    @SerializedName("FirstName") private String firstName;
    @SerializedName("LastName") private String lastName;
    @SerializedName("FullName") private String fullName;
    @SerializedName("PictureUrl") private String pictureUrl;
    @SerializedName("CoverPictureUrl") private String coverPictureUrl;
    @SerializedName("Birthday") private Date birthday;
    @SerializedName("Occupation") private String occupation;
    @SerializedName("FavoriteCategories") private String favoriteCategories;
    @SerializedName("Provider") private String provider;
    @SerializedName("FollowersCount") private int followersCount;
    @SerializedName("FollowingCount") private int followingCount;
    @SerializedName("JoinedEventsCount") private int joinedEventsCount;
    @SerializedName("HasCompletedOnboarding") private boolean hasCompletedOnboarding;
    /**
     * Held as a byte, so only values from -128 to 127 fit.
     */
    @SerializedName("CategorizationVotes") private byte categorizationVotes;
    @SerializedName("FollowedUsersCount") private int followedUsersCount;
    @SerializedName("FollowedVenuesCount") private int followedVenuesCount;
    @SerializedName("FollowedOrganizersCount") private int followedOrganizersCount;
    @SerializedName("NotificationsId") private String notificationsId;
    /**
     * Attendances and invites share the Attendance type but are filled from separate JSON keys.
     */
    @SerializedName("Attendances") private List<Attendance> attendances;
    @SerializedName("Comments") private List<Comment> comments;
    @SerializedName("DateModified") private Date dateModified;
    @SerializedName("Events") private List<Event> events;
    /**
     * From- and to-friendships are two lists of the same Friendship type, one per JSON key.
     */
    @SerializedName("FromFriendships") private List<Friendship> fromFriendships;
    @SerializedName("Invites") private List<Attendance> invites;
    @SerializedName("ToFriendships") private List<Friendship> toFriendships;
    @SerializedName("RecategorizationRequests") private List<RecategorizationRequest> recategorizationRequests;

    /**
     * Leaves every field at its Java default: null references and lists, 0 for counts and id2, and
     * false for the onboarding flag.
     */
    public User(){}

    /**
     * Delegates to the empty constructor, then sets only the string id and provider. id2 stays 0
     * and every list stays null.
     */
    public User (String id, String provider){
        this();
        this.id = id;
        this.provider = provider;
    }

    //region getters

    public long getId2(){return id2;}
    /**
     * Returns the stored set itself, so changes made through the returned set alter this user.
     */
    public EnumSet<RelationshipState> getRelationship(){return mRelationship;}
    public Date getBirthday() { return birthday; }
    public byte getCategorizationVotes() { return categorizationVotes; }
    public String getCoverPictureUrl() { return coverPictureUrl; }
    public Date getDateModified() { return dateModified; }
    public String getFavoriteCategories() { return favoriteCategories; }
    public String getEmail() {return email;}
    public int getFollowersCount() { return followersCount; }
    public int getFollowingCount() { return followingCount; }
    public String getFirstName() {return firstName;}
    public String getFullName() {return fullName;}
    public String getGender() { return gender; }
    public String getId() {return id;}
    public int getJoinedEventsCount() { return joinedEventsCount; }
    public String getLastName() {return lastName;}
    public String getOccupation() { return occupation; }
    public int getFollowedOrganizersCount() { return followedOrganizersCount; }
    public int getFollowedVenuesCount() { return followedVenuesCount; }
    public int getFollowedUsersCount() { return followedUsersCount; }
    public boolean getHasCompletedOnboarding() { return hasCompletedOnboarding; }
    public String getNotificationsId() { return notificationsId; }
    public String getPictureUrl() {return pictureUrl;}
    public String getProvider() { return provider; }
    public String getUserName() {return userName;}
    /**
     * The list getters return the held references, so a caller that adds to one changes this
     * object. Each returns null until it is filled.
     */
    public List<Attendance> getAttendances() {return attendances;}
    public List<Comment> getComments() {return comments;}
    public List<Event> getEvents() { return events; }
    public List<Friendship> getFromFriendships() {return fromFriendships;}
    public List<Attendance> getInvites() { return invites; }
    public List<RecategorizationRequest> getRecategorizationRequests() { return recategorizationRequests; }
    public List<Friendship> getToFriendships() {return  toFriendships;}

    //endregion

    //region setters

    public void setBirthday(Date value) { this.birthday = value; }
    /**
     * No setters exist for id2, the relationship set, hasCompletedOnboarding, or the followed
     * user, venue and organizer counts. Those fields keep whatever deserialization wrote, or their
     * defaults.
     */
    public void setCategorizationVotes(byte value) { this.categorizationVotes = value; }
    public void setCoverPictureUrl(String value) { this.coverPictureUrl = value; }
    public void setDateModified(Date value){this.dateModified = value;}
    public void setFavoriteCategories(String value) { this.favoriteCategories = value; }
    public void setEmail(String value) { this.email = value; }
    public void setFirstName(String value) { this.firstName = value; }
    public void setFullName(String value) { this.fullName = value; }
    public void setGender(String value) { this.gender = value; }
    public void setId(String value) { this.id = value; }
    public void setJoinedEventsCount(int value) { this.joinedEventsCount = value; }
    public void setLastName(String value) { this.lastName = value; }
    public void setOccupation(String value) { this.occupation = value; }
    public void setNotificationsId(String value) { this.notificationsId = value; }
    public void setPictureUrl(String value) { this.pictureUrl = value; }
    public void setProvider(String value) { this.provider = value; }
    public void setUserName(String value) { this.userName = value; }
    public void setAttendances(List<Attendance> value) { this.attendances = value; }
    public void setComments(List<Comment> value) { this.comments = value; }
    public void setEvents(List<Event> value) { this.events = value; }
    public void setFromFriendships(List<Friendship> value) { this.fromFriendships = value; }
    public void setInvites(List<Attendance> value) { this.invites = value; }
    public void setRecategorizationRequests(List<RecategorizationRequest> value) { this.recategorizationRequests = value; }
    public void setToFriendships(List<Friendship> value) { this.toFriendships = value; }
    /**
     * Unlike the other setters, these name the parameter after the field, so "this." is needed to
     * assign the field rather than the parameter.
     */
    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
    }
    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    //endregion

    //region public static methods

    public static String createExpandProperty(String value) { return new String(User.CLASS_NAME + "/" + value); }

    //endregion
}
