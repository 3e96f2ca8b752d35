/*
 * Enumerates the sources an id can come from, each with a fixed numeric id. Lookups go from a
 * number or a name to a constant, and toString gives a capitalised display name.
 */
package com.pelvador.craze.entities;

import com.google.gson.annotations.Expose;

import java.util.Locale;

public enum Provider {
    CLUSTERIZE(0), FACEBOOK(1), FOURSQUARE(2), GOOGLE(3);

    @Expose
    private int mId;

    Provider(int id){
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * Checks each constant in turn and returns null when no id matches, e.g. 3 gives GOOGLE and 7
     * gives null.
     */
    public static Provider getProviderById(int id) {
        Provider provider = null;
        if (Provider.CLUSTERIZE.getId() == id) {
            provider = Provider.CLUSTERIZE;
        } else if (Provider.FACEBOOK.getId() == id) {
            provider = Provider.FACEBOOK;
        } else if (Provider.FOURSQUARE.getId() == id) {
            provider = Provider.FOURSQUARE;
        } else if (Provider.GOOGLE.getId() == id) {
            provider = Provider.GOOGLE;
        }
        return provider;
    }

    /**
     * Matching ignores case. An unknown name such as "twitter" is logged and yields CLUSTERIZE
     * instead of throwing.
     */
    public static Provider getValue(String stringId){
        Provider result;
        try {
            result = valueOf(stringId.toUpperCase(Locale.getDefault()));
        } catch(IllegalArgumentException iae) {
            iae.printStackTrace();
            result = Provider.CLUSTERIZE; // sane default value
        }
        return result;
    }

    @Override
    public String toString() {
        // Lower-cases the constant name, then upper-cases only its first letter, e.g. FOURSQUARE
        // becomes Foursquare.
        StringBuilder retVal = new StringBuilder(super.toString().toLowerCase(Locale.getDefault()));
        String firstLetterUpper = String.valueOf(Character.toUpperCase(retVal.charAt(0)));
        return retVal.replace(0,1, firstLetterUpper).toString();
    }
}
