/*
 * Holds one place, built either locally from an address, a reference and coordinates, or by Gson
 * from a JSON object with the keys address_components, geometry, icon, formatted_address,
 * reference and name. Coordinates, city and country are worked out on first read. getLocation uses
 * the stored Location first, then the parsed geometry, and caches the resulting LatLng. getCity
 * and getCountry scan the address components and cache the result, so a later setCity or
 * setCountry call overrides that cached value.
 */
package com.pelvador.craze.entities;

import com.pelvador.craze.utilities.GeoUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GooglePlace implements IPlace {

    /**
     * One entry of address_components; findLocationType matches a requested category such as
     * "locality" or "country" against its types list.
     */
    private class AddressComponent {
        @Expose
        @SerializedName("long_name")
        public String longName;

        @Expose
        @SerializedName("short_name")
        public String shortName;

        @Expose
        @SerializedName("types")
        ArrayList<String> types;
    }

    private class Geometry {
        @Expose
        @SerializedName("location")
        public Location location;

    }

    /**
     * Latitude/longitude pair used both inside the parsed geometry and for coordinates passed to
     * the constructors.
     */
    private class Location {
        @Expose
        @SerializedName("lat")
        public double latitude;

        @Expose
        @SerializedName("lng")
        public double longitude;


        public Location(double lat, double lng) {
            latitude = lat;
            longitude = lng;
        }
    }

    @Expose
    @SerializedName("address_components")
    private ArrayList<AddressComponent> mAddressComponents;

    @Expose
    @SerializedName("geometry")
    public Geometry mGeometry;

    /**
     * An URL that allows to load a small icon for the place
     */
    @Expose
    @SerializedName("icon")
    private String mIcon;

    @Expose
    @SerializedName("formatted_address")
    private String mFullAddress;
    @Expose
    private String mCity;
    @Expose
    @SerializedName("reference")
    private String mReferenceId;
    @Expose
    private Location mLocation;
    private LatLng mLatLngLocation;
    @Expose
    private String mCountry;
    @Expose
    @SerializedName("name")
    private String mName;

    /**
     * Accepts a null location; getLocation can then only take coordinates from mGeometry.
     */
    public GooglePlace(String fullAddress, String referenceId, LatLng location) {

        mFullAddress = fullAddress;
        mReferenceId = referenceId;

        if (location != null) {
            mLocation = new Location(location.latitude, location.longitude);
            mLatLngLocation = location;
        }
    }

    /**
     * Builds the full address from name, city and country through GeoUtils. location must be
     * non-null here because its fields are read directly.
     */
    public GooglePlace(String name, String city, String country, String referenceId, LatLng location) {
        mFullAddress = createFullAddressString(name, city, country);
        mCity = city;
        mCountry = country;
        mName = name;

        mReferenceId = referenceId;
        mLocation = new Location(location.latitude, location.longitude);
        mLatLngLocation = location;

    }

    @Override
    public LatLng getLocation() {
        // Resolution order is cached value, then mLocation, then mGeometry. If all are null, null
        // is returned and the lookup runs again on the next call.
        if (mLatLngLocation == null) {
            if (mLocation != null) {
                mLatLngLocation = new LatLng(mLocation.latitude, mLocation.longitude);
            } else if (mGeometry != null) {
                mLatLngLocation = new LatLng(mGeometry.location.latitude, mGeometry.location.longitude);
            }
        }
        return mLatLngLocation;
    }

    private String createFullAddressString(String address, String city, String country) {

        String fullAddress = GeoUtils.formatAddress(address, city, country);
        return fullAddress;
    }

    /**
     * Returns the long name of the first component whose types contain the given type. Returns an
     * empty string when nothing matches or no components were parsed.
     */
    private String findLocationType(String type) {

        if (mAddressComponents != null) {
            //Asumes that the first found address component of the type is relevant
            for (AddressComponent addressComponent : mAddressComponents) {
                if (addressComponent.types.contains(type)) {
                    return addressComponent.longName;
                }
            }
            return "";
        }

        return "";
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public void setCity(String city) {
        mCity = city;
    }


    @Override
    public String getFullAddress() {
        return mFullAddress;
    }

    @Override
    public String getId() {
        return mReferenceId;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getCity() {
        // An empty string from a failed lookup is cached as well, so the components are scanned
        // again only if mCity goes back to null.
        if (mCity == null)
            mCity = findLocationType("locality");
        return mCity;
    }

    public String getCountry() {
        if (mCountry == null)
            mCountry = findLocationType("country");
        return mCountry;
    }

    public String getName() {
        return mName;
    }
}
