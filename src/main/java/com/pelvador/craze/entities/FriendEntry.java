/*
 * Represents a friend with an id, names, a Facebook id and a flag for whether the friend uses this
 * app. The constructor computes the image URIs and starts an asynchronous load through Universal
 * Image Loader, so getBitmap returns null until that load completes, and getAnyBitmap falls back
 * to a bundled contact picture. The load methods put an image straight into an ImageView and throw
 * when the loader is not initialized. parseJsonFriends builds entries from a JSON array.
 */
package com.pelvador.craze.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.pelvador.craze.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendEntry {

    private static String sImageType = "/picture?type=small";

    private static String sFacebookUrl = "http://graph.facebook.com/";
    public static final String ID = "id";
    public static final String DISPLAY_NAME = "displayName";
    public static final String AUTH_ID = "authId";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";

    private String mFacebookId;

    private boolean mIsCrazeUser;

    private long mId;
    private String mFirstName;
    private String mLastName;
    private String mDisplayName;
    private String mFacebookImageUri;
    private String mCrazeImageUri;
    private Bitmap mBitmap;

    /**
     * Sets the display name only after the shorter constructor has already started the image load.
     */
    public FriendEntry(long id, String firstName, String lastName, String displayName, String facebookId) {

        this(id, firstName, lastName, facebookId);

        mDisplayName = displayName;
    }

    /**
     * Both URIs must be computed before initBitmap, which reads them to choose the image to load.
     */
    public FriendEntry(long id, String firstName, String lastName, String facebookId) {

        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
        mFacebookId = facebookId;

        mFacebookImageUri = getFacebookImageUri();
        mCrazeImageUri = getCluterizeImageUri();

        initBitmap();
    }

    /**
     * Prefers the app's own image URI over the Facebook one; when both are null, the empty string
     * is passed to the loader.
     */
    private void initBitmap() {

        String imageUri = "";

        if (mCrazeImageUri != null) {

            imageUri = mCrazeImageUri;

        } else if (mFacebookImageUri != null) {

            imageUri = mFacebookImageUri;
        }

        // The listener runs when the loader finishes, which can be after the constructor returns,
        // and writes mBitmap; a failed load leaves it null.
        ImageLoader.getInstance().loadImage(imageUri, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                mBitmap = null;
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                mBitmap = loadedImage;
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

    }

    public long getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    /**
     * Appends the Facebook id and the small-size picture parameter to the Graph base URL; a null
     * id appears as the text null in the URL.
     */
    public String getFacebookImageUri() {
        return sFacebookUrl + mFacebookId + sImageType;
    }

    public String getCluterizeImageUri() {
        return "";
    }

    public String getFullName() {
        return getFirstName() + " " + getLastName();
    }

    /**
     * Throws UnsupportedOperationException when the shared ImageLoader is not initialized;
     * otherwise the loader fills the view asynchronously.
     */
    public void loadFacebookImage(ImageView imageView) {

        if (!ImageLoader.getInstance().isInited()) {
            throw new UnsupportedOperationException();
        }

        ImageLoader.getInstance().displayImage(getFacebookImageUri(), imageView);
    }

    public void loadCrazeImage(ImageView imageView) {

        if (!ImageLoader.getInstance().isInited()) {
            throw new UnsupportedOperationException();
        }

        ImageLoader.getInstance().displayImage(getCluterizeImageUri(), imageView);
    }

    /**
     * Uses the same priority as initBitmap and shows the bundled contact picture only when both
     * URIs are null.
     */
    public void loadAnyWorkingImage(ImageView imageView) {

        if (mCrazeImageUri != null) {
            loadCrazeImage(imageView);

        } else if (mFacebookImageUri != null) {

            loadFacebookImage(imageView);

        } else {

            imageView.setImageResource(R.drawable.ic_contact_picture);
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * While no image has loaded, each call decodes the placeholder from resources again and
     * returns a new bitmap.
     */
    public Bitmap getAnyBitmap(Context ctx) {

        Bitmap neededBitmap;

        if (mBitmap != null) {

            neededBitmap = mBitmap;

        } else {

            neededBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_contact_picture);
        }

        return neededBitmap;
    }

    public boolean isCrazeUser() {
        return mIsCrazeUser;
    }

    public void setCrazeUser(boolean isCrazeUser) {
        mIsCrazeUser = isCrazeUser;
    }

    @Override
    public String toString() {

        // Joins the first and last name with a space; a null name appears as the text null.
        String toString = getFullName();
        return toString;
    }

    /**
     * Reads id, firstName and lastName from each element. A malformed element or array stops
     * parsing and returns the friends built so far, and each entry starts its own image load.
     */
    public static ArrayList<FriendEntry> parseJsonFriends(String response) {

        ArrayList<FriendEntry> friends = new ArrayList<FriendEntry>();

        try {

            JSONArray jFriendsArray = new JSONArray(response);

            for (int i = 0; i < jFriendsArray.length(); i++) {

                JSONObject jFriend = jFriendsArray.getJSONObject(i);

                long id = jFriend.getLong(FriendEntry.ID);
                String firstName = jFriend.getString(FriendEntry.FIRST_NAME);
                String lastName = jFriend.getString(FriendEntry.LAST_NAME);

                String facebookId = "sample.profile.100";

                FriendEntry friend = new FriendEntry(id, firstName, lastName, facebookId);

                friends.add(friend);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return friends;
    }
}
