/*
 * Wraps a UserWrapper as a guest and delegates id, name, picture and follow state to it. It adds a
 * flag that parseDtoGuests sets for guests read from DTO responses; guests built from Facebook
 * JSON keep it false. The static parsers build guests from Facebook friend JSON or from a server
 * response with a "value" array. loadPictureImage fetches the guest picture asynchronously with
 * Universal Image Loader and shows it with rounded corners.
 */
package com.pelvador.craze.entities;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.pelvador.craze.utilities.ImageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Guest {
    public static final String DISPLAY_NAME_KEY = "displayName";
    public static final String ID_KEY = "id";
    public static final String PICTURE_URL_KEY = "pictureUrl";
    public static final String ATTENDANCE_TYPE_KEY = "type";
    public static final String INVITER_ID_KEY = "inviter";

    private boolean mIsCrazeGuest = false;
    private UserWrapper mUser;

    /**
     * Initializes new guest information.
     *
     * @param user
     */
    public Guest(UserWrapper user) {
        mUser = user;
    }

    public Id getId() {
        return mUser.getUserId();
    }

    public boolean isCrazeGuest() {
        return mIsCrazeGuest;
    }

    public void setIsCrazeGuest(boolean isCrazeGuest) {
        mIsCrazeGuest = isCrazeGuest;
    }

    public String getDisplayName() {
        return mUser.getDisplayName();
    }

    public String getPictureUrl() {
        return mUser.getPictureUrl();
    }

    public UserWrapper getUser() {
        return mUser;
    }

    public boolean isFollowedByYou() {
        return mUser.getIsFollowedByYou();
    }

    public void loadPictureImage(final ImageView imageView) {
        // The shared ImageLoader must be initialized first, otherwise this throws
        // UnsupportedOperationException.
        if (!ImageLoader.getInstance().isInited())
            throw new UnsupportedOperationException();

        // Loading is asynchronous and only a completed load touches the ImageView. On failure or
        // cancellation the view keeps whatever image it already had.
        ImageLoader.getInstance().loadImage(getPictureUrl(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {


            }

            @Override
            public void onLoadingFailed(String imageUrl, View view, FailReason reason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                // The downloaded bitmap gets rounded corners before it is set on the ImageView
                // captured from the outer call.
                Bitmap bmp = ImageUtils.getRoundedCornerBitmap(loadedImage);
                imageView.setImageBitmap(bmp);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
    }

    /**
     * Expects the keys "name" and "id". If either is missing, the JSONException is printed and
     * null is returned.
     */
    public static Guest parseFacebookGuest(JSONObject jGuest) {
        Guest guest = null;

        try {
            String displayName = jGuest.getString("name");
            String facebookId = jGuest.getString("id");
            String pictureUrl = "http://graph.facebook.com/" + facebookId + "/picture?type=normal";
            // Facebook ids get Id2 0 and the FACEBOOK provider. The picture URL is passed twice to
            // UserWrapper, and the remaining user fields receive empty strings, zeros, false or
            // the current time.
            Id id = new Id(0, Provider.FACEBOOK, facebookId);
            UserWrapper user = new UserWrapper(id, "",
                    "",
                    "",
                    displayName,
                    0,
                    pictureUrl,
                    pictureUrl,
                    new Date(),
                    "", "",
                    false,
                    false, "",
                    0, 0, 0, "", "", false, 0, 0, 0);
            guest = new Guest(user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return guest;
    }

    /**
     * Builds the same Graph picture URL pattern that parseFacebookGuest uses.
     */
    public static String getFacebookProfilePicture(String facebookId) {
        String pictureUrl = "http://graph.facebook.com/" + facebookId + "/picture?type=normal";
        return pictureUrl;
    }

    public static ArrayList<Guest> parseFacebookGuests(JSONArray jGuests) {
        ArrayList<Guest> guests = new ArrayList<>();
        JSONObject jGuest;

        try {
            // A null guest returned by parseFacebookGuest is still added to the list. An element
            // that is not an object ends the loop, and the guests parsed before it are kept.
            for (int i = 0; i < jGuests.length(); i++) {
                jGuest = jGuests.getJSONObject(i);
                Guest guest = parseFacebookGuest(jGuest);
                guests.add(guest);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return guests;
    }

    /**
     * Reads the "value" array of the response. When envelopeName is given, each element's user
     * object is nested under that key. Every guest parsed here is flagged as a Craze guest. Any
     * exception stops parsing and returns the guests collected so far.
     */
    public static ArrayList<Guest> parseDtoGuests(String response, String envelopeName) {
        ArrayList<Guest> guests = new ArrayList<>();

        try {
            JSONArray jGuests = new JSONObject(response).getJSONArray("value");
            for (int i = 0; i < jGuests.length(); i++) {
                JSONObject jAttendee = jGuests.getJSONObject(i);
                if(envelopeName != null) //For user intent extraction (for Plan guests)
                    jAttendee = jAttendee.getJSONObject(envelopeName);
                // The element is turned back into text because parseDtoUser takes a JSON string.
                UserWrapper parsedUser = UserWrapper.parseDtoUser(jAttendee.toString());
                Guest guest = new Guest(parsedUser);
                guest.setIsCrazeGuest(true);
                guests.add(guest);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return guests;
    }

}
