/*
 * Plain Gson target for venue details: public fields mapped to Id, Address, Website, IconUrl,
 * CityCountry, coordinates, Url, Name and Phone. Latitude and longitude are boxed Doubles, so they
 * stay null when the payload omits them instead of reading as 0.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.google.gson.annotations.SerializedName;

public class DetailedVenueInfo {

    @SerializedName("Id")
    public String id;

    @SerializedName("Address")
    public String address;

    @SerializedName("Website")
    public String website;

    @SerializedName("IconUrl")
    public String iconUrl;

    @SerializedName("CityCountry")
    public String cityCountry;

    @SerializedName("Latitude")
    public Double latitude;

    @SerializedName("Longitude")
    public Double longitude;

    @SerializedName("Url")
    public String url;

    @SerializedName("Name")
    public String name;

    @SerializedName("Phone")
    public String phone;

}
