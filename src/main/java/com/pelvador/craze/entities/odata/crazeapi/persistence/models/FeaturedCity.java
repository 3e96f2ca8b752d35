/*
 * Public-field Gson target for a featured city: its id and name, a Venue.Coordinates, start and
 * end dates, a distance read as a double, and a ScreenSetup value kept as raw text.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FeaturedCity {
    @SerializedName("Coordinates")
    public Venue.Coordinates coordinates;

    @SerializedName("DateEnd")
    public Date dateEnd;

    @SerializedName("DateStart")
    public Date dateStart;

    @SerializedName("Distance")
    public double distance;

    @SerializedName("Id")
    public long id;

    @SerializedName("Name")
    public String name;

    @SerializedName("ScreenSetup")
    public String screenSetup;
}
