/*
 * Geographic helpers for the map and location UI. They measure distances between coordinates and
 * the size of a visible map region, and they estimate a zoom level from the width in meters.
 * Distances are formatted in kilometres or miles based on a user preference, reverse and forward
 * geocoding go through the platform Geocoder, and addresses are built into comma-joined strings.
 * LatLngToWKT and parseWKTPoint convert to and from a "POINT(lat lng)" string. The distance-unit
 * preference object is cached statically after first use, and every geocoding method swallows
 * IOException and falls back to an empty result.
 */
package com.pelvador.craze.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelvador.craze.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoUtils {
	
	private static final String TAG = "GeoUtils";
	
	/**
	 * Search radii are in meters.
	 */
	public static final int DEFAULT_SEARCH_RADIUS = 15000;
	public static final int NEARBY_EVENTS_SEARCH_RADIUS = 12000;
	public static final int DEFAULT_PLACES_SEARCH_RADIUS = 15000;

	public static final int MAX_ADDRESS_SUGGESTIONS = 20;
	
	/**
	 * Preference key whose value is a string holding "0" for kilometres or "1" for miles.
	 */
	public static final String DISTANCE_UNIT_KEY = "distanceTypePref";
	
	public static final double EQUATOR_LENGTH = 40075004.0d;
	public final static double EARTH_AVERAGE_RADIUS = 6371000.0d;
	public final static double EARTH_EQUATORIAL_RADIUS = 6378100.0d;
	
	/**
	 * "#.#" gives at most one fractional digit, so 2.345 km prints as "2.3".
	 */
	public static DecimalFormat sDecimalFormat = new DecimalFormat("#.#");
	
	public static int KM_DISTANCE_UNIT = 0;
	public static int MILES_DISTANCE_UNIT = 1;
	
	/**
	 * Feet per meter; used for both directions of conversion.
	 */
	public static double MEETER_TO_FOOT_COEFICIENT = 3.28;
	public static double MILE_TO_FEET_COEFICIENT = 5280.0; 
	/**
	 * Cached from the first Context passed to determineDistanceType and reused afterwards.
	 */
	private static SharedPreferences sPrefs;
	
	public static float distanceBetween (double lat1, double lng1, double lat2,
			double lng2) {
		// Location.distanceBetween puts the distance in meters in element 0 and, when the array
		// has room, the initial and final bearings in elements 1 and 2; only the distance is
		// returned.
		float result[] = new float[3];
		Location.distanceBetween(lat1, lng1, lat2, lng2, result);
		return result[0];
	}
	
	/**
	 * 
	 * @param visibleRegion - map region as VisibleRegion 
	 * @return distance between left and right bounds of the screen
	 */
	public static float getWidthOfScreenInMeters (VisibleRegion visibleRegion){
		// Measures along the far (top) edge, so on a tilted map the width reflects the far edge
		// rather than the near one.
		LatLng topLeft = visibleRegion.farLeft;
		LatLng topRight = visibleRegion.farRight;
		float width = distanceBetween(topLeft.latitude, topLeft.longitude, topRight.latitude, topRight.longitude);
		
		Log.d(TAG, "topLeft.latitude: " + topLeft.latitude + "   topLeft.longitude: " + topLeft.longitude + "   topRight.latitude: " +
		topRight.latitude + "    topRight.longitude: " + topRight.longitude);
		Log.d(TAG, "width: " + width);
		return width;
		
	}
	
	/**
	 * @param visibleRegion - map region as VisibleRegion
	 * @return distance between top and bottom bounds of the screen
	 */
	public static float getHeightOfScreenInMeters (VisibleRegion visibleRegion){
		LatLng topLeft = visibleRegion.farLeft;
		LatLng bottomLeft = visibleRegion.nearLeft;
		// Height is measured down the left edge from the far corner to the near corner.
		return distanceBetween(topLeft.latitude, topLeft.longitude, bottomLeft.latitude, bottomLeft.longitude);
		
	}
	
	public static float getBiggerScreenSide (VisibleRegion visibleRegion){
		float width = getWidthOfScreenInMeters(visibleRegion);
		float height = getHeightOfScreenInMeters(visibleRegion);
		return (width > height) ? (width) : (height);
	}
	
	public static float getSmallerScreenSide (VisibleRegion visibleRegion){
		float width = getWidthOfScreenInMeters(visibleRegion);
		float height = getHeightOfScreenInMeters(visibleRegion);
		return (width < height) ? (width) : (height);
	}
	
	/**
	 * Starts from a base resolution and halves meters-per-pixel, raising the zoom by one each
	 * time, until the screen covers at most twice the requested width; for example 1080 px and
	 * 5000 m start near 24914 m/px, need 12 halvings to reach about 6.08 m/px, and return zoom 13.
	 */
	public static int calculateZoomLevel(int screenWidth, double visibleRegionWidthInMeters) {
	    double widthInPixels = screenWidth;
	    double metersPerPixel = EARTH_EQUATORIAL_RADIUS / 256;
	    int zoomLevel = 1;
	    while ((metersPerPixel * widthInPixels) > 2 * visibleRegionWidthInMeters) {
	        metersPerPixel /= 2;
	        ++zoomLevel;
	    }
	    return zoomLevel;
	}
	
	public static String formatDistance (double distance, Context context){
		String output = "";
		// Any unit value other than 0 or 1 matches neither branch, and the method returns "".
		int distanceUnitType = GeoUtils.determineDistanceType(context);
		if (distanceUnitType == GeoUtils.KM_DISTANCE_UNIT){
			//format in kilometers
			if (distance < 1000.0f){
				output = new String((int)(distance) + " "+ context.getString(R.string.indicator_meters)); 
			} else {
				output = new String(sDecimalFormat.format(distance/1000) + " " + context.getString(R.string.indicator_km));
			}
		} else if (distanceUnitType == GeoUtils.MILES_DISTANCE_UNIT) {
			//format in miles
			double fDistance = GeoUtils.metersToFeet(distance);
			// Below one mile the value is shown in whole feet, for example 500 m is 1640 ft; 2000
			// m is 6560 ft, which shows as "1.2" miles.
			if (fDistance < GeoUtils.MILE_TO_FEET_COEFICIENT){
				output = new String((int)(fDistance) + " " +  context.getString(R.string.indicator_ft)); 
			} else {
				output = new String(sDecimalFormat.format(fDistance/GeoUtils.MILE_TO_FEET_COEFICIENT) + " " + context.getString(R.string.indicator_miles));
			}
		}
		
		return output;
	}
	
	public static int determineDistanceType(final Context context) {
        int typePref = KM_DISTANCE_UNIT;
        if (sPrefs == null) {
            sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // The preference is stored as a string and parsed here; the default "0" selects
        // kilometres, and a non-numeric value would make Integer.valueOf throw.
        typePref = Integer.valueOf(sPrefs.getString(GeoUtils.DISTANCE_UNIT_KEY, "0"));
        return typePref;
    }
	
	public static double feetToMeters(double distance){
		double fDistance = distance/MEETER_TO_FOOT_COEFICIENT;
		return fDistance;
	}
	
	public static double metersToFeet(double distance){
		double fDistance = distance*MEETER_TO_FOOT_COEFICIENT;
		return fDistance;
	}
	
	public static String formatSearchDistance(double distance, Context context){
		String stringDistance, outputString;
		stringDistance = formatDistance(distance, context);
		String pattern = context.getResources().getString(R.string.distance_search_filter_string);
		// The resource string is a format pattern that takes the formatted distance as its only
		// argument.
		outputString = String.format(pattern, stringDistance);
		return outputString;
		
	}
	
	public static String formatDistanceAndLocation(double distance, LatLng location, Context context){
		String distanceLocation, locationString;
		distanceLocation = formatDistance(distance, context);
		locationString = determineCityAndCountry(location, context);
		String pattern = context.getResources().getString(R.string.location_and_distance_search_filter_string);
		// Location text comes first and distance second, matching the argument order the pattern
		// expects; the location text needs a blocking geocoder call.
		return String.format(pattern, locationString, distanceLocation);
		
	}
	
	/**
	 * Gives "City, Country", just one of them, or "" when both are null or empty.
	 */
	public static String formatCityAndCountry(String country, String city){
		StringBuilder builder = new StringBuilder();
		if (city != null && !city.equals("")){
			builder.append(city);
			if (country != null && !country.equals("")){
				builder.append(", ");
				builder.append(country);
			}
		} else {
			if (country != null && !country.equals("")){
				builder.append(country);
			}
		}
		return builder.toString();
	}
	
	/**
	 * Geocodes the query string inside a box around location; with no location it returns an empty
	 * list without geocoding.
	 */
	public static List<Address> searchNearAddresses(String srridWKTCoordinates, LatLng location, double radius, Context context){
		List<Address> addresses = new ArrayList<Address>();
		if (location == null){
			return addresses;
		} else {
			double lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude, upperRightLongitude;
			// radius in km, earth radius in km
			double r = radius/1000;
			// Mean earth radius in km, so r/R is the angular radius in radians.
			double R = 6371;
			lowerLeftLatitude = location.latitude - Math.toDegrees(r/R);
			// The longitude span is widened by 1/cos(latitude) because meridians converge; a 15 km
			// radius is about 0.135 degrees of latitude, and at 60 degrees latitude about 0.27
			// degrees of longitude.
			lowerLeftLongitude = location.longitude - Math.toDegrees(r/R/Math.cos(Math.toRadians(location.latitude)));
			upperRightLatitude = location.latitude + Math.toDegrees(r/R);
			upperRightLongitude = location.longitude + Math.toDegrees(r/R/Math.cos(Math.toRadians(location.latitude)));
			Geocoder gcd = new Geocoder(context, Locale.getDefault());
			try {
				addresses = gcd.getFromLocationName (srridWKTCoordinates, MAX_ADDRESS_SUGGESTIONS, lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude, upperRightLongitude);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return addresses;
		}
	}
	
	public static String determineAddress(LatLng location, Context context){
		String outputString = "";
		if (location == null){
			return outputString;
		} else {
			Geocoder gcd = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = new ArrayList<Address>();
			try {
				addresses = gcd.getFromLocation(location.latitude, location.longitude, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Only the first (and only requested) match is formatted; an I/O failure leaves the
			// list empty and the result "".
			if (addresses.size() > 0) {
				outputString = formatAddress(addresses.get(0));
			}
			return outputString;
		}
	}
	
	public static Address getGeoAddress(LatLng location, Context context){
		Address address = null;
		if (location == null){
			return address;
		} else {
			Geocoder gcd = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = new ArrayList<Address>();
			try {
				addresses = gcd.getFromLocation(location.latitude, location.longitude, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Returns null both for a null location and when the geocoder finds nothing.
			if (addresses.size() > 0) 
				return addresses.get(0);
			else 
				return null;
		}
	}
	
	public static String determineCityAndCountry(LatLng location, Context context){
		String outputString = "";
		if (location == null){
			return outputString;
		} else {
			Geocoder gcd = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = new ArrayList<Address>();
			try {
				addresses = gcd.getFromLocation(location.latitude, location.longitude, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Stay null when there is no match, which formatCityAndCountry turns into "".
			String country = null, city = null;
			if (addresses.size() > 0) {
				country = addresses.get(0).getCountryName();
				city = addresses.get(0).getLocality();
			}
			outputString = formatCityAndCountry(country, city);
			return outputString;
		}
	}
	
	/**
	 * Adds a separator only when something is already written, so no list starts with ", ".
	 */
	private static void appendCommaIfNeeded(final StringBuilder pBuilder){
		  if (pBuilder.length() > 0) {
			  pBuilder.append(", ");
		  }
	}
	
	public static String formatAddress(Address address){
		if (address == null){
			return "";
		} else {
			final StringBuilder builder = new StringBuilder();
			  if (address.getFeatureName() != null) {
				  builder.append(address.getFeatureName());
			  }

			  // Geocoders can return the street as the feature name; in that case it is written
			  // once, for example feature "12" and street "Main St" give "12, Main St", but a
			  // feature equal to the street gives just "Main St".
			  final boolean addressEqualsNumber = address.getFeatureName() != null
					  && address.getFeatureName().equals(address.getThoroughfare());
			  if (address.getThoroughfare() != null && !addressEqualsNumber) {
				  appendCommaIfNeeded(builder);
				  builder.append(address.getThoroughfare());
			  }

			  if (address.getLocality() != null) {
				  appendCommaIfNeeded(builder);
				  builder.append(address.getLocality());
			  }

			  if (address.getAdminArea() != null) {
				  appendCommaIfNeeded(builder);
				  builder.append(address.getAdminArea());
			  }

			  if (address.getCountryName() != null) {
				  appendCommaIfNeeded(builder);
				  builder.append(address.getCountryName());
			  }
			  return builder.toString();
		}
	}
	
	/**
	 * Null entries are skipped; an empty first string adds nothing, so the next entry gets no
	 * leading comma, for example ("", "A") gives "A" and ("A", null, "B") gives "A, B".
	 */
	public static String formatAddress(String ... arrayStrings){
		  StringBuilder builder = new StringBuilder();
		  boolean isFirstString = true;
		  for (int i = 0; i < arrayStrings.length; i++){
			  if (arrayStrings[i] != null) {
				  if (isFirstString){
					  builder.append(arrayStrings[i]);
					  isFirstString = false;
				  } else {
					  appendCommaIfNeeded(builder);
					  builder.append(arrayStrings[i]);
				  }
			  }
		  }
		  
		  String stringAddress = builder.toString();
		  return stringAddress;
	}
	
	public static String LatLngToWKT(LatLng coordinates){
		// Writes latitude first and uses %f with the default locale, so (48.5, 2.25) becomes
		// "POINT(48.500000 2.250000)", and in a comma-decimal locale "POINT(48,500000 2,250000)".
		return String.format(Locale.getDefault(), "POINT(%f %f)", coordinates.latitude, coordinates.longitude);
	}
	
	public static LatLng parseWKTPoint(String pointString) {
		// Assumes the exact prefix "POINT(" (6 characters) and a trailing ")", with the two
		// numbers separated by a single space.
		String coordinatesString = pointString.substring(6, pointString.length()-1);
		String[] coordinates = coordinatesString.split(" ");
		double latitude, longitude;
		try{
			latitude = Double.parseDouble(coordinates[0]);
			longitude = Double.parseDouble(coordinates[1]);
		} catch (NumberFormatException nfe){
			nfe.printStackTrace();
			// Falls back to locale-aware parsing so that comma-decimal strings from LatLngToWKT
			// still round-trip.
			latitude = stringToDouble(coordinates[0]);
			longitude = stringToDouble(coordinates[1]);
		}
		return new LatLng(latitude, longitude);
	}
	
	/**
	 * Parses lat or long string to double
	 * @param value
	 * @return double value
	 */
	public static double stringToDouble(String value){
		// Stays 0 when parsing fails, so an unparseable coordinate becomes 0 rather than an error.
		double latLng = 0d;
		NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		try {
			latLng = nf.parse(value).doubleValue();
		}
		catch(ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return latLng;
	}
}
