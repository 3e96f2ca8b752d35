/*
 * Keeps one user's profile and, through static fields, the single logged-in user that the rest of
 * the app shares. getCurrentUser builds that user lazily from JSON saved in the default
 * SharedPreferences; if the saved copy is not marked complete, it fetches the full profile through
 * ODataClient. Login queues a PartialLogin that posts the Facebook access token. Its response
 * supplies the id and auth token, sets the REST client headers, and then triggers the profile
 * fetch. Every fetched or loaded copy is merged in with bindUserData and written back by
 * saveLoggedUserToStorage. That method and loadUserDataFromStorage use sPrefs without a null
 * check, so setContext must run first.
 */
package com.pelvador.craze.entities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.User;
import com.pelvador.craze.httpclients.JsonHelper;
import com.pelvador.craze.httpclients.LoginManager;
import com.pelvador.craze.httpclients.PartialLogin;
import com.pelvador.craze.httpclients.PrivateServerRestClient;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.Utils;
import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.leanplum.Leanplum;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class UserWrapper {
    public static final String ID_FROM_PROVIDER_KEY = "user_id_from_provider";
    /**
     * ID2_KEY, PROVIDER_KEY, AUTH_TOKEN_KEY, HAS_COMPLETED_ONBOARDING_KEY and EMAIL_KEY are read
     * from the login response by parseAuthInformation. AUTH_TOKEN_KEY and PROVIDER_KEY also name
     * the two fields of the login request body.
     */
    public static final String ID2_KEY = "Id2";
    public static final String PROVIDER_OF_ID_KEY = "user_provider";
    public static final String FULL_NAME_KEY = "FullName";
    public static final String EMAIL_KEY = "Email";
    public static final String PROVIDER_KEY = "Provider";
    public static final String AUTH_TOKEN_KEY = "AuthToken";
    public static final String HAS_COMPLETED_ONBOARDING_KEY = "HasCompletedOnboarding";
    public static final String SELECTED_CATEGORIES_KEY = "SelectedCategoryIds";
    public static final String MY_EGO_BOOST = "100000000000001";
    /**
     * Still read by parseAuthInformation: the value under this key in the login response becomes
     * the provider-side id passed to new Id.
     */
    @Deprecated
    private static final String ID_V2_KEY = "Id";
    /**
     * Preference key for the serialized current user. saveLoggedUserToStorage writes it,
     * loadUserDataFromStorage reads it and clearUserData removes it.
     */
    private static final String LOGGED_USER = "logged_user";
    private static final String TAG = "UserObject";
    public static final HashSet<String> sEgoBoost = new HashSet<>(Arrays.asList(MY_EGO_BOOST, "100000000000002", "100000000000003", "100000000000004"));

    /**
     * Lazily created by getCurrentUser. clearUserData sets it back to null, so the next
     * getCurrentUser rebuilds it from whatever storage then holds.
     */
    private static UserWrapper sUser;
    /**
     * Set true only inside the success handler of the logged-user request in
     * refreshUserInfoIfNecessary. Nothing in this class sets it back to false, so after one
     * successful refresh later calls do nothing for the life of the process.
     */
    private static boolean sUserInfoRefreshed = false;
    /**
     * Used by the network callbacks and by getCurrentUserInfo. setContext and the private
     * constructor assign it.
     */
    private static Context sContext;
    /**
     * Default SharedPreferences, set by setContext or lazily by maintainFacebookToken. Storage
     * methods dereference it directly.
     */
    private static SharedPreferences sPrefs;
    /**
     * Filled asynchronously by the invite-code request in refreshUserInfoIfNecessary and null
     * until that response arrives.
     */
    private static InviteCodeWrapper sInviteCode;

    //Serialization stuff
    @Expose private Id mUserId;
    @Expose private String mFirstName;
    @Expose private String mLastName;
    @Expose private String mDisplayName;
    @Expose private String mUserName;
    @Expose private int mGender;
    @Expose private String mPictureUrl;
    @Expose private String mCoverPictureUrl;
    @Expose private Date mBirthday;
    @Expose private String mAuthToken;
    @Expose private String mNotificationsId;
    /**
     * Set true once a login response yields both a token and an id. getCurrentUserInfo does
     * nothing while it is false.
     */
    @Expose private boolean mIsLoggedOnClusterize;
    /**
     * Persisted with the user, so a stored user still marked false makes the private constructor
     * fetch the full profile on startup.
     */
    @Expose private boolean mAllUserInfoIsLoaded;
    @Expose private String mEmail;
    /**
     * These JSON names apply to both Gson instances, so they are the keys in stored and intent
     * JSON. Unannotated fields keep their m-prefixed field names as keys.
     */
    @Expose @SerializedName("FollowersCount") private int mFollowersCount;
    @Expose @SerializedName("FollowingCount") private int mFollowingCount;
    @Expose @SerializedName("JoinedEventsCount") private int mJoinedEventsCount;
    @Expose @SerializedName("FollowedVenuesCount") private int mFollowedVenuesCount;
    @Expose @SerializedName("FollowedOrganizersCount") private int mFollowedOrganizersCount;
    @Expose @SerializedName("FollowedUsersCount") private int mFollowedUsersCount;
    /**
     * Comma-separated category ids. getFavoriteCategoriesParsed turns it into integers on demand.
     */
    @Expose @SerializedName("FavoriteCategories") private String mFavoriteCategories;
    private ArrayList<Integer> mFavoriteCategoriesParsed;
    @Expose @SerializedName("Occupation") private String mOccupation;
    @Expose @SerializedName("HasCompletedOnboarding") private boolean mHasCompletedOnboarding;
    /**
     * Flag set that starts as {None}. The follow and notification setters add or remove single
     * flags without touching None.
     */
    @Expose @SerializedName("Relationship") private EnumSet<RelationshipState> mRelationship = EnumSet.of(RelationshipState.None);

    /**
     * Pattern of year-month-day, a literal T, then hours:minutes:seconds, with no zone or
     * fraction. SimpleDateFormat keeps mutable state, so a shared instance must not be used from
     * several threads at once.
     */
    public static @SuppressLint("SimpleDateFormat") SimpleDateFormat sInputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private static Gson sGsonLoader = new GsonBuilder().serializeNulls().create();
    private static Gson sGsonSerializer = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Gson uses this no-arg constructor when parsing, so mRelationship starts as {None} before the
     * JSON values replace it.
     */
    protected UserWrapper(){ }

    /**
     * Loads the UserWrapper data from local storage and, if it was found but is incomplete,
     * requests the rest of the user info.
     * @param ctx - Current application context.
     */
    private UserWrapper(Context ctx){
        // getCurrentUserInfo passes sContext to ODataClient.getUser, so it must be set before that
        // call can happen.
        sContext = ctx; //has to be set first
        boolean userLoadedFromStorage = loadUserDataFromStorage(sContext);
        // The fetch runs only for a user found in storage and not yet complete. With nothing
        // stored, every field stays at its default and the instance represents no logged-in user.
        if (userLoadedFromStorage && !mAllUserInfoIsLoaded) {
            getCurrentUserInfo();
        }
    }

    /**
     * Constructor that uses just the minimum required data
     */
    public UserWrapper(Id id, String displayName, String pictureUrl, String coverPictureUrl){
        // Only these four fields are set. Counts stay 0, flags false, the token null and
        // mRelationship {None}.
        mUserId = id;
        mDisplayName = displayName;
        mPictureUrl = pictureUrl;
        mCoverPictureUrl = coverPictureUrl;
    }

    public UserWrapper(Id id, String firstName, String lastName, String userName, String displayName, int gender,
                       String pictureUrl, String coverPictureUrl, Date birthday, String authToken, String notificationsId,
                       boolean isLoggedOnClusterize, boolean allInfoIsLoaded, String email,
                       int followersCount, int followingCount, int joinedEventsCount, String favoriteCategories,
                       String occupation, boolean hasCompletedOnboarding,
                       int followedVenuesCount, int followedOrganizersCount, int followedUsersCount){
        // Delegates to bindUserData, where a null or empty email leaves mEmail unchanged, and
        // mEmail is still null on a fresh object.
        bindUserData(id, firstName, lastName, userName, displayName, gender, pictureUrl, coverPictureUrl, birthday, authToken, notificationsId,
                isLoggedOnClusterize, allInfoIsLoaded, email,
                followersCount, followingCount, joinedEventsCount, favoriteCategories,
                occupation, hasCompletedOnboarding,
                followedVenuesCount, followedOrganizersCount, followedUsersCount);
    }

    /**
     * Constructor that creates an instance of UserWrapper using a User object from OData.
     */
    public UserWrapper(User dtoUser){
        // userId stays null unless the DTO has both a provider and an id. The provider string is
        // upper-cased with the device locale before Provider.getValue, so "facebook" is looked up
        // as "FACEBOOK".
        Id userId = null;
        if (dtoUser.getProvider() != null && dtoUser.getId() != null) {
            String stringProvider = dtoUser.getProvider().toUpperCase(Locale.getDefault());
            userId = new Id(dtoUser.getId2(), Provider.getValue(stringProvider), dtoUser.getId());
        }
        // A null DTO gender leaves 0, which equals Gender.Male's value. An unknown string maps to
        // Unspecified (2) through Gender.getValue(String).
        int gender = 0;
        if (dtoUser.getGender() != null) {
            gender = UserWrapper.Gender.getValue(dtoUser.getGender()).getValue();
        }
        // mAuthToken, mIsLoggedOnClusterize and mAllUserInfoIsLoaded here are this new object's
        // own fields, still null or false. A DTO-built wrapper therefore carries no token and is
        // neither logged in nor complete, and its notifications id is "".
        bindUserData(userId, dtoUser.getFirstName(), dtoUser.getLastName(), dtoUser.getUserName(), dtoUser.getFullName(), gender,
                dtoUser.getPictureUrl(), dtoUser.getCoverPictureUrl(), dtoUser.getBirthday(), mAuthToken, "", mIsLoggedOnClusterize,
                mAllUserInfoIsLoaded, dtoUser.getEmail(),
                dtoUser.getFollowersCount(), dtoUser.getFollowingCount(), dtoUser.getJoinedEventsCount(), dtoUser.getFavoriteCategories(),
                dtoUser.getOccupation(), dtoUser.getHasCompletedOnboarding(),
                dtoUser.getFollowedVenuesCount(), dtoUser.getFollowedOrganizersCount(), dtoUser.getFollowedUsersCount());
        // A missing relationship set falls back to {None}, so the flag getters never see null.
        mRelationship = dtoUser.getRelationship() == null ? EnumSet.of(RelationshipState.None) : dtoUser.getRelationship();
    }

    /**
     * Returns the stored object that represents the current user logged in Craze.
     * It's synchronized to avoid concurrency problems.
     * @param ctx ApplicationContext
     */
    public static synchronized UserWrapper getCurrentUser(Context ctx){
        // setContext runs before the constructor because loadUserDataFromStorage reads sPrefs.
        // Once sUser exists, the ctx argument is ignored.
        if (sUser == null) {
            setContext(ctx);
            sUser = new UserWrapper(ctx);
        }
        return sUser;
    }

    /**
     * Clear the local storage from a previously saved user
     */
    public static synchronized void clearUserData(){
        //erase the shared preferences data
        try {
            // If setContext has never run, sPrefs is null. The resulting NullPointerException is
            // caught and logged, and sUser is still cleared below.
            if (sPrefs.contains(LOGGED_USER)) {
                SharedPreferences.Editor editor = sPrefs.edit();
                editor.remove(LOGGED_USER);
                editor.apply();
            }
        } catch (NullPointerException ex){
            Log.w(TAG, "no saved user was deleted");
        }
        sUser = null;
    }

    /**
     * mGender holds these int values, not the enum itself.
     */
    public enum Gender {
        Male(0), Female(1), Unspecified(2), FacebookPage(3);

        private int mValue;

        private Gender(int value) {
            mValue = value;
        }

        public int getValue(){
            return mValue;
        }

        /**
         * Linear search over the constants. An int that matches none, such as 5, returns null.
         */
        public static Gender getEnum(int intGender){
            for (Gender gender : Gender.values()){
                if (gender.getValue() == intGender) return gender;
            }
            return null;
        }

        /**
         * Matches constant names exactly and is case-sensitive: "Female" gives Female, while
         * "female" prints a stack trace and gives Unspecified. A null argument makes Enum.valueOf
         * throw NullPointerException, which is not caught here.
         */
        public static Gender getValue(String stringId){
            Gender gender;
            try {
                gender =  Gender.valueOf(stringId);
            } catch (IllegalArgumentException ex){
                ex.printStackTrace();
                gender = Gender.Unspecified;
            }
            return gender;
        }
    }

    /**
     * Overwrites every profile field except email, which keeps its old value when the new one is
     * null or empty. mRelationship and mFavoriteCategoriesParsed are left untouched.
     */
    private void bindUserData(Id id, String firstName, String lastName, String userName, String displayName, int gender,
                              String pictureUrl, String coverPictureUrl, Date birthday, String authToken, String notificationsId,
                              boolean isLoggedOnClusterize, boolean allInfoIsLoaded, String email,
                              int followersCount, int followingCount, int joinedEventsCount, String favoriteCategories,
                              String occupation, boolean hasCompletedOnboarding,
                              int followedVenuesCount, int followedOrganizersCount, int followedUsersCount){
        this.mUserId = id;
        this.mFirstName = firstName;
        this.mLastName = lastName;
        this.mUserName = userName;
        this.mDisplayName = displayName;
        this.mGender = gender;
        this.mPictureUrl = pictureUrl;
        this.mCoverPictureUrl = coverPictureUrl;
        this.mBirthday = birthday;
        this.mAuthToken = authToken;
        this.mNotificationsId = notificationsId;
        this.mIsLoggedOnClusterize = isLoggedOnClusterize;
        mEmail = email == null || email.equals("") ? mEmail : email;
        mAllUserInfoIsLoaded = allInfoIsLoaded;
        mFollowersCount = followersCount;
        mFollowingCount = followingCount;
        mJoinedEventsCount = joinedEventsCount;
        mFavoriteCategories = favoriteCategories;
        mOccupation = occupation;
        mHasCompletedOnboarding = hasCompletedOnboarding;
        mFollowedOrganizersCount = followedOrganizersCount;
        mFollowedVenuesCount = followedVenuesCount;
        mFollowedUsersCount = followedUsersCount;
    }

    /**
     * Copies another wrapper's values through its getters. It is used after loading from storage
     * and after fetching the profile, and it does not copy the relationship flags.
     */
    private void bindUserData(UserWrapper user){
        bindUserData(user.getUserId(), user.getFirstName(), user.getLastName(),
                user.getUserName(), user.getDisplayName(), user.getGender(),
                user.getPictureUrl(), user.getCoverPictureUrl(), user.getBirthday(),
                user.getAuthToken(), user.getNotificationsId(),
                user.isLoggedOnCraze(), user.allUserInfoIsLoaded(),
                user.getEmail(), user.getFollowersCount(),
                user.getFollowingCount(), user.getJoinedEventsCount(), user.getFavoriteCategories(),
                user.getOccupation(), user.getHasCompletedOnboarding(),
                user.getFollowedVenuesCount(), user.getFollowedOrganizersCount(), user.getFollowedUsersCount());
    }

    public Id getUserId() { return mUserId; }

    public String getFirstName() { return mFirstName; }

    public String getLastName(){
        return mLastName;
    }

    public void setDisplayName(String name) { mDisplayName = name;}

    public String getDisplayName() { return mDisplayName; }

    public String getUserName() { return mUserName; }

    public int getGender() { return mGender; }

    public void setPictureUrl (String url) {
        mPictureUrl = url;
    }

    public String getPictureUrl() { return mPictureUrl; }

    public void setCoverPictureUrl(String url) {
        mCoverPictureUrl = url;
    }

    public String getCoverPictureUrl() { return mCoverPictureUrl; }

    public Date getBirthday() { return mBirthday; }

    public String getAuthToken() {
        return mAuthToken;
    }

    public void setAuthToken(String token){mAuthToken = token;}

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) { mEmail = email; }

    public String getNotificationsId() { return mNotificationsId; }

    public void setFollowersCount(int followersCount) { mFollowersCount = followersCount; }

    public int getFollowersCount() { return mFollowersCount; }

    public void setFollowingCount(int followingCount) { mFollowingCount = followingCount; }

    public int getFollowingCount() { return mFollowingCount; }

    public void setJoinedEventsCount(int joinedEventsCount) { mJoinedEventsCount = joinedEventsCount; }

    public int getJoinedEventsCount() { return mJoinedEventsCount; }

    public int getFollowedVenuesCount() { return mFollowedVenuesCount; }

    public int getFollowedOrganizersCount() { return mFollowedOrganizersCount; }

    public int getFollowedUsersCount() { return mFollowedUsersCount; }

    public boolean isLoggedOnCraze() {
        return mIsLoggedOnClusterize;
    }

    public boolean allUserInfoIsLoaded() {
        return mAllUserInfoIsLoaded;
    }

    public boolean getHasCompletedOnboarding() {
        return mHasCompletedOnboarding;
    }

    public void setHasCompletedOnboarding(boolean hasCompletedOnboarding) { mHasCompletedOnboarding = hasCompletedOnboarding; }

    /**
     * Adding FollowedByYou does not remove None, so a followed user's set can hold both flags.
     */
    public void setIsFollowedByYou(boolean isFollowed) {
        if (isFollowed) mRelationship.add(RelationshipState.FollowedByYou);
        else mRelationship.remove(RelationshipState.FollowedByYou);
    }

    public boolean getIsFollowedByYou() { return mRelationship.contains(RelationshipState.FollowedByYou); }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        if (notificationsEnabled) mRelationship.add(RelationshipState.NotificationsEnabled);
        else mRelationship.remove(RelationshipState.NotificationsEnabled);
    }

    public boolean getNotificationsEnabled() { return mRelationship.contains(RelationshipState.NotificationsEnabled); }

    public void setIsLoggedOnClusterize(boolean isLoggedOnClusterize) {
        mIsLoggedOnClusterize = isLoggedOnClusterize;
    }

    public void setAllUserInfoIsLoaded(boolean allUserInfoIsLoaded) {
        mAllUserInfoIsLoaded = allUserInfoIsLoaded;
    }

    public String getOccupation() {
        return mOccupation;
    }

    public void setFavoriteCategories(String favoriteCategories) { mFavoriteCategories = favoriteCategories; }

    public void setFollowedUsersCount(int followedUsersCount) { mFollowedUsersCount = followedUsersCount; }

    public void setFollowedOrganizersCount(int followedOrganizersCount) { mFollowedOrganizersCount = followedOrganizersCount; }

    public void setFollowedVenuesCount(int followedVenuesCount) { mFollowedVenuesCount = followedVenuesCount; }

    public String getFavoriteCategories() { return mFavoriteCategories; }

    /**
     * For "3,7,12" it returns [3, 7, 12]. It returns null when the string is null or empty and
     * reuses the cached list on later calls. A piece with spaces or letters, such as " 7", makes
     * Integer.valueOf throw NumberFormatException.
     */
    public ArrayList<Integer> getFavoriteCategoriesParsed() {
        if (mFavoriteCategoriesParsed == null && mFavoriteCategories != null && !mFavoriteCategories.equals("")) {
            String[] splittedCategories = mFavoriteCategories.split(",");
            mFavoriteCategoriesParsed = new ArrayList<>();
            for (String category : splittedCategories) {
                mFavoriteCategoriesParsed.add(Integer.valueOf(category));
            }
        }
        return mFavoriteCategoriesParsed;
    }

    /**
     * Runs only for a complete, logged-in user. It compares the Facebook SDK's current token with
     * the copy saved under "facebookToken" and calls Utils.updateToken when they differ or no
     * current token exists. This method writes the key itself only when the key is absent.
     */
    public void maintainFacebookToken(Context context) {
        if (allUserInfoIsLoaded() && isLoggedOnCraze()) {
            if (sPrefs == null) {
                sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            // Returns null when no Facebook session exists, leaving newToken null.
            AccessToken tmp = AccessToken.getCurrentAccessToken();
            String newToken = null;
            if (tmp != null) {
                newToken = tmp.getToken();
            }
            if (sPrefs.contains("facebookToken")) {
                String facebookAccessToken = sPrefs.getString("facebookToken", null);
                if (newToken == null || !newToken.equals(facebookAccessToken)) {
                    Utils.updateToken(context, newToken);
                }
            } else {
                // On first use it stores the token without calling updateToken. Passing null to
                // putString acts as a removal, so with no session the key stays absent and the
                // next call comes back to this branch.
                sPrefs.edit().putString("facebookToken", newToken).apply();
            }
        }
    }

    public void getCurrentUserInfo(){ getCurrentUserInfo(null); }

    /**
     * There are three cases. When logged in but incomplete, it fetches the profile and runs the
     * callback after success. When logged in and complete, it runs the callback at once. When not
     * logged in, it does nothing and the callback never runs.
     */
    public void getCurrentUserInfo(final Runnable callback){
        if (!mAllUserInfoIsLoaded && mIsLoggedOnClusterize){
            ODataClient.getUser(sContext, this.mUserId ).execute(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String content) {

                    // A DTO-built wrapper has no token, so the current token is copied in before
                    // binding. Otherwise bindUserData would overwrite mAuthToken with null.
                    UserWrapper userData = UserWrapper.parseDtoUser(content);
                    userData.setAllUserInfoIsLoaded(true);
                    userData.setIsLoggedOnClusterize(true);
                    userData.setAuthToken(mAuthToken);
                    bindUserData(userData);
                    // Saves the singleton sUser, so the fresh data reaches storage when this
                    // instance is the current user.
                    saveLoggedUserToStorage(sContext);

                    // After saving, it pushes attributes and an id built from mUserId to Leanplum.
                    // The callback runs only on this success path.
                    Map<String, Object> attributes = LeanplumUtils.buildUserAttributes(sContext);
                    Leanplum.setUserAttributes(attributes);
                    String leanplumUserId = LeanplumUtils.buildUserId(mUserId);
                    Leanplum.setUserId(leanplumUserId);
                    if (callback != null) callback.run();
                }
            });
        } else if (mAllUserInfoIsLoaded && mIsLoggedOnClusterize) {
            if (callback != null) callback.run();
        }
    }

    public void logOnCraze(final LoginManager loginManager, final CrazeUserLoadedCallback callback){
        fetchUserAuthData(loginManager, callback);
    }

    /**
     * Posts a JSON body holding the Facebook token and Provider.FACEBOOK to "Users/Login" through
     * a PartialLogin queued on loginManager. A Facebook session must exist, because getToken is
     * called on getCurrentAccessToken() without a null check.
     */
    private void fetchUserAuthData(final LoginManager loginManager, final CrazeUserLoadedCallback callback){

        String serverApiUrl = "Users/Login";
        JSONObject jUserCreadentials = new JSONObject();
        StringEntity se = null;
        try {
            jUserCreadentials.put(AUTH_TOKEN_KEY, AccessToken.getCurrentAccessToken().getToken());
            jUserCreadentials.put(PROVIDER_KEY, Provider.FACEBOOK);
            se = new StringEntity(jUserCreadentials.toString(), "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            e.printStackTrace();
        }
        se.setContentType(new BasicHeader("Content-Type", "application/json"));

        PartialLogin partialLogin = new PartialLogin(sContext, loginManager,
                serverApiUrl, 2, se, PartialLogin.RequestType.POST) {
            @Override
            public void onInformationRetrieved(String response) {
                // The literal text "null" is treated the same as a missing response.
                if (response != null && !response.equals("null")) {
                    parseAuthInformation(response);
                    // Login goes on only when parsing produced both a token and an id. Otherwise
                    // nothing changes: no callback runs and the success count is not increased.
                    if (mAuthToken != null && mUserId != null) {
                        PrivateServerRestClient.setTokenHeader(mAuthToken);
                        PrivateServerRestClient.setProviderHeader(String.valueOf(Provider.FACEBOOK));
                        // The flag is set before getCurrentUserInfo because that method fetches
                        // only while mIsLoggedOnClusterize is true.
                        mIsLoggedOnClusterize = true;
                        getCurrentUserInfo();
                        if (callback != null) callback.onSuccessfulLogin();
                        loginManager.increaseSuccesfulRetrievalsCount();
                    }
                }
            }
        };

        loginManager.addPartialLogin(partialLogin);
    }

    /**
     * Valid means the id is non-null, its provider id and provider are non-null, and id2 is
     * positive. On failure it sends a log entry naming the calling path (updateLoggedUser or
     * saveLoggedUserToStorage) through ODataClient.addLog and returns false.
     */
    private static boolean checkIfUserInfoIsValid(Context context, Id id, boolean userIsBeingUpdated) {
        // Lots of null checking for id fields
        boolean isValid = (id != null && id.getIdFromProvider() != null && id.getProvider() != null && id.getId2() > 0);
        if (!isValid) {
            String errorString = String.format("version_code: %d; Failed user data validation: %s %s; when: %s",
                    Integer.valueOf(119),
                    (id == null ? "null id" : id.getIdFromProvider()),
                    (id == null ? "null id" : id.getProvider()),
                    userIsBeingUpdated ? "updateLoggedUser" : "saveLoggedUserToStorage");
            com.pelvador.craze.entities.odata.crazeapi.persistence.models.Log log =
                    new com.pelvador.craze.entities.odata.crazeapi.persistence.models.Log(errorString);
            ODataClient.addLog(context, log).execute();
        }
        return isValid;
    }

    /**
     * Saves sUser, not any other instance, and only when it exists and its id validates. ctx is
     * used only for the failure log. apply updates the in-memory preferences at once and writes to
     * disk in the background.
     */
    public static synchronized void saveLoggedUserToStorage(Context ctx){
        if (sUser != null && checkIfUserInfoIsValid(ctx, sUser.getUserId(), false)) {
            String serializeUser = serializeUser(sUser);
            SharedPreferences.Editor editor = sPrefs.edit();
            if (sPrefs.contains(LOGGED_USER)) {
                editor.remove(LOGGED_USER);
            }
            editor.putString(LOGGED_USER, serializeUser);
            editor.apply();
        }
    }

    /**
     * getCurrentUser may first create the singleton from storage. Validation checks the stored
     * user's id, not newUserInfo's. Only display name, pictures, counts, categories and onboarding
     * are copied, while id, token, names, email, gender and relationship flags stay as they were.
     */
    public static void updateLoggedUser(Context ctx, UserWrapper newUserInfo) {
        UserWrapper user = UserWrapper.getCurrentUser(ctx);

        if (checkIfUserInfoIsValid(ctx, user.getUserId(), true)) {
            user.setDisplayName(newUserInfo.getDisplayName());
            user.setPictureUrl(newUserInfo.getPictureUrl());
            user.setCoverPictureUrl(newUserInfo.getCoverPictureUrl());
            user.setFollowersCount(newUserInfo.getFollowersCount());
            user.setFollowingCount(newUserInfo.getFollowingCount());
            user.setJoinedEventsCount(newUserInfo.getJoinedEventsCount());
            user.setFavoriteCategories(newUserInfo.getFavoriteCategories());
            user.setHasCompletedOnboarding(newUserInfo.getHasCompletedOnboarding());
            user.setFollowedVenuesCount(newUserInfo.getFollowedVenuesCount());
            user.setFollowedOrganizersCount(newUserInfo.getFollowedOrganizersCount());
            user.setFollowedUsersCount(newUserInfo.getFollowedUsersCount());

            saveLoggedUserToStorage(ctx);
            LeanplumUtils.updateUserAttributes(ctx);
        }
    }

    /**
     * When the key exists, it parses the stored JSON, binds it into this instance and sets the
     * REST client's token, provider and location headers. It returns false only when nothing is
     * stored.
     */
    public synchronized boolean loadUserDataFromStorage(Context ctx){
        String serializedUser;
        UserWrapper loadedUser = null;
        boolean successfulLoading = false;
        if (sPrefs.contains(LOGGED_USER)){
            serializedUser = sPrefs.getString(LOGGED_USER, "");
            loadedUser = parseUser(serializedUser);
            successfulLoading = true;
        }
        if (successfulLoading) {
            bindUserData(loadedUser);
            PrivateServerRestClient.setTokenHeader(loadedUser.getAuthToken());
            PrivateServerRestClient.setProviderHeader(String.valueOf(loadedUser.getUserId().getProvider()));
            PrivateServerRestClient.setLocationHeader(ctx);
        }
        return successfulLoading;
    }

    /**
     * Id2, Id, Provider and AuthToken are required, while the onboarding flag and email are
     * optional. A missing required key makes getLong or getString throw JSONException, which is
     * caught and printed.
     */
    private void parseAuthInformation(String response){
        try {
            JSONObject jLoginResponse = new JSONObject(response);
            long id2 = jLoginResponse.getLong(ID2_KEY);
            String providerId = jLoginResponse.getString(ID_V2_KEY);
            String provider = jLoginResponse.getString(PROVIDER_KEY);
            Id id = new Id(id2, Provider.getValue(provider.toUpperCase(Locale.getDefault())), providerId);

            // mUserId is assigned before the token is read. If AuthToken is missing, the id
            // changes but mAuthToken keeps its previous value.
            this.mUserId = id;
            this.mAuthToken = jLoginResponse.getString(AUTH_TOKEN_KEY);
            if (jLoginResponse.has(HAS_COMPLETED_ONBOARDING_KEY)) this.mHasCompletedOnboarding = jLoginResponse.getBoolean(HAS_COMPLETED_ONBOARDING_KEY);
            if (jLoginResponse.has(EMAIL_KEY)) this.mEmail = jLoginResponse.getString(EMAIL_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deserialize a User object from a JSON string
     * @return an instance of UserWrapper with all objects bound
     */
    public static UserWrapper parseDtoUser(String userObjectData){
        // Gson fills the User DTO and the DTO constructor maps it. The result has no token and is
        // neither logged in nor complete.
        User dtoUser = sGsonLoader.fromJson(userObjectData, User.class);
        UserWrapper user = new UserWrapper(dtoUser);
        return user;
    }

    /**
     * Serialize a UserWrapper object into a JSON string
     */
    public static String serializeUser (UserWrapper user) {
        // Only @Expose fields are written, under their SerializedName keys where they have one, so
        // parseUser can read the result back.
        String result = sGsonSerializer.toJson(user);
        return result;
    }

    /**
     * Deserialize a UserWrapper object from a JSON string
     */
    public static UserWrapper parseUser (String serializedUser) {
        // Reads with sGsonLoader, which fills fields whether they carry @Expose or not.
        UserWrapper user = sGsonLoader.fromJson(serializedUser, UserWrapper.class);
        return user;
    }

    public static void setContext(Context ctx) {
        sContext = ctx;
        sPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Posts an empty "{}" filter to "Events/Import" only while a singleton user exists. The null
     * handler means the response is ignored.
     */
    public static synchronized void importUsersEventsIfLogged(Context context){
        if (sUser != null) {
            PrivateServerRestClient.post(context, "Events/Import", 2, JsonHelper.buildFilterEntity("{}"), "application/json", null);
        }
    }

    public static void addInfoToIntent(Intent intent, UserWrapper user, int listPosition) {
        String serializedUser = UserWrapper.serializeUser(user);
        intent.putExtra("SerializedUser", serializedUser);
        intent.putExtra("list_index", listPosition);
    }

    /**
     * Starts two requests: the logged user's profile, which goes through updateLoggedUser, and the
     * invite code, which goes into sInviteCode. A NullPointerException thrown while starting them
     * is logged with loggedUser's id, followed by a logout and a long toast.
     */
    public static void refreshUserInfoIfNecessary(final Context context, UserWrapper loggedUser) {
        if (!sUserInfoRefreshed) {
            try {
                ODataClient.getLoggedUser(context).execute(new AsyncHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        UserWrapper parsedUser = UserWrapper.parseDtoUser(content);
                        updateLoggedUser(context, parsedUser);
                        // Set only after updateLoggedUser returns. The invite-code response has no
                        // effect on it.
                        sUserInfoRefreshed = true;
                    }
                });

                ODataClient.getInviteCode(context).execute(new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        super.onSuccess(content);
                        InviteCodeWrapper inviteCodeWrapper = InviteCodeWrapper.parseInviteCode(content);
                        setInviteCodeWrapper(inviteCodeWrapper);
                    }
                });
            } catch (NullPointerException e) {
                String errorString = String.format("version_code: %d; Forced logout because of null provider: %s %s",
                        Integer.valueOf(119), loggedUser.getUserId().getIdFromProvider(), loggedUser.getUserId().getProvider());
                com.pelvador.craze.entities.odata.crazeapi.persistence.models.Log log =
                        new com.pelvador.craze.entities.odata.crazeapi.persistence.models.Log(errorString);
                ODataClient.addLog(context, log).execute();

                Utils.logout(context);
                Toast.makeText(context, R.string.error_critical_error_logout, Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void setInviteCodeWrapper(InviteCodeWrapper inviteCode) {
        sInviteCode = inviteCode;
    }

    public static InviteCodeWrapper getInviteCode() {
        return sInviteCode;
    }
 }
