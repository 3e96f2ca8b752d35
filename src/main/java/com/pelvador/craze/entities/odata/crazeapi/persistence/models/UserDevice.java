/*
 * Pairs a notifications id with the user it belongs to and details of the device, and Gson
 * serializes it under the keys in its annotations. The Id-based constructor fills the string id,
 * numeric id, provider text, app version and device language in one step. The notifications-only
 * constructor leaves those fields null. With every constructor, the operating system starts as
 * "Android".
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.pelvador.craze.entities.Id;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class UserDevice {

    public static final String USER_ID = "UserId";
    public static final String USER_ID2 = "UserId2";
    public static final String USER_PROVIDER = "UserProvider";
    public static final String LOCALE = "Locale";
    public static final String APP_VERSION = "AppVersion";

    @SerializedName("UserId") private String userId;
    @SerializedName("NotificationsId") private String notificationsId;
    /**
     * The initializer runs for every constructor, including the empty one that Gson uses, so the
     * field holds "Android" until a setter or incoming JSON replaces it.
     */
    @SerializedName("OperatingSystem") private String operatingSystem = "Android" ;
    @SerializedName("UserProvider") private String userProvider;
    /**
     * Boxed Long so it can be null, which is the value the notifications-only constructor leaves
     * it with.
     */
    @SerializedName("UserId2") private Long userId2;
    @SerializedName("AppVersion") private String appVersion;
    @SerializedName("Locale") private String locale;
    private User user;

    public UserDevice(){}

    /**
     * Reads the numeric id, the provider-scoped id and the provider from the Id, and turns the
     * provider into text with toString. userId must not be null.
     */
    public UserDevice(Id userId,String notificationsId){
        this.userId2 = userId.getId2();
        this.userId = userId.getIdFromProvider();
        this.userProvider = userId.getProvider().toString();
        this.notificationsId = notificationsId;
        // Stored as the text "119" rather than as a number, to match the String field.
        this.appVersion = String.valueOf(119);
        // Keeps only the language part of the JVM's default locale, so a default of en_US yields
        // "en".
        this.locale = Locale.getDefault().getLanguage();
    }

    /**
     * Goes through the empty constructor, so operatingSystem is "Android" while the user ids,
     * provider, app version and locale remain null.
     */
    public UserDevice(String notificationsId){
        this();
        this.notificationsId = notificationsId;
    }

    //region getters

    public String getNotificationsId() {return notificationsId; }
    public String getOperatingSystem() { return operatingSystem; }
    public String getUserId() { return userId; }
    public String getUserProvider() { return userProvider; }
    public User getUser(){return user;}

    //endregion

    //region setters

    public void setNotificationsId(String value) { this.notificationsId = value; }
    public void setOperatingSystem(String value) { this.operatingSystem = value; }
    public void setUserId(String value) { this.userId = value; }
    public void setUserProvider(String value) { this.userProvider = value; }
    public void setUser(User value){this.user = value;}

    public Long getUserId2() {
        return userId2;
    }

    public void setUserId2(Long userId2) {
        this.userId2 = userId2;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    //endregion
}
