package com.pelvador.craze.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

public class LocationUtils {
	
	/**
	 * 1000 * 60 * 15 = 900,000 ms, or fifteen minutes. isBetterLocation also uses this as its
	 * "significantly newer/older" window.
	 */
	public static final int GPS_UPDATE_TIME = 1000 * 60 * 15;
	public static final float GPS_UPDATE_METERS = 600;
	private static final String STORED_USER_LOCATION = "stored_user_location";
	
	private static LatLng sUserLocation = null;
	
	public static boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean isBetter = false;
		if (location == null) {
			return false;
		} else if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > GPS_UPDATE_TIME;
			boolean isSignificantlyOlder = timeDelta < -GPS_UPDATE_TIME;
			boolean isNewer = timeDelta > 0;

			// If it's been more than fifteen minutes since the current location,
			// use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				return true;
				// If the new location is more than fifteen minutes older, it must
				// be worse
			} else if (isSignificantlyOlder) {
				return false;
			}

			// Check whether the new location fix is more or less accurate
			int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
					.getAccuracy());
			boolean isLessAccurate = accuracyDelta > 0;
			boolean isMoreAccurate = accuracyDelta < 0;
			// New 250 m vs old 40 m gives 210, so a newer fix is rejected even from the same
			// provider.
			boolean isSignificantlyLessAccurate = accuracyDelta > 200;

			// Check if the old and new location are from the same provider
			boolean isFromSameProvider = isSameProvider(
					location.getProvider(), currentBestLocation.getProvider());

			// Determine location quality using a combination of timeliness and
			// accuracy
			if (isMoreAccurate) {
				isBetter = true;
			} else if (isNewer && !isLessAccurate) {
				isBetter = true;
			} else if (isNewer && !isSignificantlyLessAccurate
					&& isFromSameProvider) {
				isBetter = true;
			}
		}
		return isBetter;
	}
	
	/**
	 * Two null providers count as the same provider.
	 */
	private static boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	public static LatLng getUserLocation(Context c) {
		if (c != null) {
			// Read from preferences only once, then cached. With a null context and an empty
			// cache, null is returned.
			if (sUserLocation == null) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
				String wktUserLocation = sp.getString(STORED_USER_LOCATION, "POINT(0 0)"); // Default is "off the coast of Africa" (null island!)
				LatLng userLoc = GeoUtils.parseWKTPoint(wktUserLocation);
				sUserLocation = userLoc;
			}
		}
		return sUserLocation;
	}
	
	public static void setUserLocation(Context c, LatLng userLocation) {
		// A null location is ignored, and the cache and stored value stay unchanged.
		if (userLocation!= null) {
			sUserLocation = userLocation;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
			SharedPreferences.Editor ed = sp.edit();
			if (sp.contains(STORED_USER_LOCATION)) {
				ed.remove(STORED_USER_LOCATION);
			}
			String wktUserLocation = GeoUtils.LatLngToWKT(userLocation);
			ed.putString(STORED_USER_LOCATION, wktUserLocation);
			// The cache was already updated above. apply() writes to disk asynchronously.
			ed.apply();
		}
		
	}
}
