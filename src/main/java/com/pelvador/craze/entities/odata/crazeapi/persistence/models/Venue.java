/*
 * Represents a venue that Gson maps from JSON with a numeric id, a name, external ids and a
 * location. The location is the nested Coordinates class, shaped like a GeoJSON point: a type of
 * "Point", a named CRS of EPSG:4326 and a longitude-latitude array. Separate Latitude and
 * Longitude fields serve as a fallback when the array is not a pair. The constructors let callers
 * start from just a numeric id or from a Foursquare and Google id pair.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Venue {

    @SerializedName("Name") private String name;
    /**
     * Primitive long, so a venue built without an id reads 0.
     */
    @SerializedName("Id") private long id;
    @SerializedName("FoursquareId") private String foursquareId;
    @SerializedName("FacebookId") private String facebookId;
    @SerializedName("GoogleId") private String googleId;
    @SerializedName("Coordinates") private Coordinates coordinates;
    @SerializedName("Events") private List<Event> events;

    public Venue() {}

    public Venue(long id){
        this();
        this.id = id;
    }

    /**
     * Skips this(), but the empty constructor does nothing, so the result is the same: id is 0,
     * and name, Facebook id, coordinates and events are null.
     */
    public Venue(String foursquareId, String googleId){
        this.foursquareId = foursquareId;
        this.googleId = googleId;
    }

    //region getters
    public Coordinates getCoordinates() {
        return coordinates;
    }
    public String getFacebookId() {
        return facebookId;
    }
    public String getFoursquareId() {
        return foursquareId;
    }
    public String getGoogleId() {
        return googleId;
    }
    public long getId() {
        return id;
    }
    public List<Event> getEvents() {
        return events;
    }
    public String getName() {
        return name;
    }
    //endregion

    //region setters

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }
    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }
    public void setFoursquareId(String foursquareId) {
        this.foursquareId = foursquareId;
    }
    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }
    public void setId(long id) {
        this.id = id;
    }
    public void setEvents(List<Event> events) {
        this.events = events;
    }

    //endregion


    public static class Coordinates{

        /**
         * toString is overridden so the enum yields "Point" instead of its constant name POINT,
         * and the type field stores that text.
         */
        public enum Type{
            POINT;

            @Override
            public String toString() {
                return "Point";
            }
        }

        /**
         * A non-static inner class, so each instance needs an enclosing Coordinates. The
         * Coordinates constructor creates one, so crs starts non-null.
         */
        public class Crs{

            public class Properties{
                public String name = "EPSG:4326";
            }

            public Properties properties;
            public String type = "name";
            public Crs() { properties = new Properties(); }
        };

        // a two-element coordinates array takes precedence over the separate fields
        public double getLongitude(){
            // For coordinates {4.9, 52.4}, this returns 4.9. A null array, or one of length 1 or
            // 3, falls back to the longitude field, which is 0.0 if it was never set.
            return this.coordinates != null && this.coordinates.length == 2 ? this.coordinates[0] : this.longitude;
        }

        /**
         * Reads index 1, so the array is in longitude-then-latitude order, as in GeoJSON.
         */
        public double getLatitude(){
            return this.coordinates != null && this.coordinates.length == 2 ? this.coordinates[1] : this.latitude;
        }

        /**
         * These untagged fields use their own names as JSON keys under Gson's default naming.
         */
        public double[] coordinates;
        public Crs crs;
        @SerializedName("Latitude") public double latitude;
        @SerializedName("Longitude") public double longitude;
        public String type = Type.POINT.toString();

        /**
         * Fields not set here keep their defaults: coordinates is null, latitude and longitude are
         * 0.0, and type is "Point".
         */
        public Coordinates() {crs = new Crs();}
    }
}
