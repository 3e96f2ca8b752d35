package com.pelvador.craze.entities;

import com.pelvador.craze.utilities.GeoUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;

/**
 * A place picked from the venue search. Only @Expose fields travel through Gson; the location
 * travels as mLocation, since a LatLng has no exposed fields and would come back as 0,0.
 */
public class Venue implements IPlace {

	private static class Location {
		@Expose
		public double latitude;

		@Expose
		public double longitude;

		public Location(double lat, double lng) {
			latitude = lat;
			longitude = lng;
		}
	}

	@Expose
	protected String id;
	@Expose
	protected String name;
	@Expose
	protected String typeId;
	@Expose
	protected String categoryName;
	@Expose
	protected String address;
	@Expose
	protected double distance;
	@Expose
	protected String venueTypeImageUrl;
	@Expose
	protected String city;
	@Expose
	protected String country;
	@Expose
	private Location mLocation;
	/**
	 * Not exposed; getLocation rebuilds it from mLocation after a Gson round trip.
	 */
	protected LatLng location;

	public Venue() {
	}

	public Venue(String id, String name, String typeId, String address, double distance) {
		this.id = id;
		this.name = name;
		this.typeId = typeId;
		this.address = address;
		this.distance = distance;
	}

	public Venue(String id, String name, String typeId, String categoryName, String address, double distance) {
		this(id, name, typeId, address, distance);
		this.categoryName = categoryName;
	}

	public Venue(String id, String name, String typeId, String address, double distance, LatLng location) {
		this(id, name, typeId, address, distance);
		this.location = location;
		if (location != null) {
			mLocation = new Location(location.latitude, location.longitude);
		}
	}

	@Override
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTypeId() {
		return typeId;
	}

	public String getAddress() {
		return address;
	}

	public double getDistance() {
		return distance;
	}

	/**
	 * Null when the venue was built without a location.
	 */
	@Override
	public LatLng getLocation() {
		if (location == null && mLocation != null) {
			location = new LatLng(mLocation.latitude, mLocation.longitude);
		}
		return location;
	}

	public String getVenueTypeImageUrl() {
		return venueTypeImageUrl;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	// Address, city and country joined as GeoUtils.formatAddress does, missing parts left out
	@Override
	public String getFullAddress() {
		return GeoUtils.formatAddress(address, city, country);
	}
}
