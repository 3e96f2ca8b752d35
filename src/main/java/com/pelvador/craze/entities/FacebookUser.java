/*
 * Holds a Facebook profile's id, names, email, picture, interests, events and friends in protected
 * fields with no constructor or setters; only the id and the names have getters.
 */
package com.pelvador.craze.entities;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class FacebookUser {

    protected String mFacebookId;
    protected String firstName;
    protected String lastName;
    protected String email;
    protected Bitmap picture;
    protected ArrayList<Interest> interests;
    protected ArrayList<EventWrapper> events;
    protected ArrayList<FriendEntry> mFriends;

    protected ArrayList<Long> friendsIds;

    public String getFacebookId() {

        return mFacebookId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
