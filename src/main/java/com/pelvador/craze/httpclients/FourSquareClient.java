/*
 * Static helper that sends Foursquare venue searches and single-venue lookups through one shared
 * AsyncHttpClient. Each request path is built from a relative endpoint, the client credentials and
 * the API version. A system property can replace the base URL. A search hides the list, shows a
 * loading panel, appends the parsed venues to the caller's list and redraws the adapter. The
 * parseVenue overloads turn venue JSON into a VenueListElement whose icon URL is sized by screen
 * density and whose distance is filled only when a user location is given.
 */
package com.pelvador.craze.httpclients;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.Venue;
import com.pelvador.craze.lists.VenueListElement;
import com.pelvador.craze.loopj.android.http.AsyncHttpClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.loopj.android.http.RequestParams;
import com.pelvador.craze.utilities.GeoUtils;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FourSquareClient {

	private static final String QUERY_KEY = "query=";
	private static final String LOCATION_KEY = "ll=";
	private static final String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
	private static final String CLIENT_ID_KEY = "client_id=";
	private static final String CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";
	private static final String CLIENT_SECRET_KEY = "client_secret=";
	private static final String API_VERSION = "20130417";
	private static final String VENUES_API = "venues/search?";
	private static final String GET_VENUE = "venues/";
	private static final String BASE_URL = "https://api.foursquare.com/v2/";
	private static final String DEBUG_TAG = "foursquare_client";
		
	/**
	 * One static client is shared by every request made through this class.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	
	private static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {

		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	private static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}
	
	private static String getAbsoluteUrl(String relativeUrl) {
	    // When the craze.foursquare.url property is unset, BASE_URL is prepended to the relative
	    // path.
	    return System.getProperty("craze.foursquare.url", BASE_URL) + relativeUrl;
	}

	private static void parseVenues(String response, List<VenueListElement> venues, LatLng userLocation) {		
		try {									
			JSONObject jObject = new JSONObject(response);						
			// A response without a "response" key adds nothing. A JSON error part way through the
			// array keeps the venues already appended.
			if (jObject.has("response")) {
				JSONArray jVenues = jObject.getJSONObject("response").getJSONArray("venues");							
				
				for (int i = 0; i < jVenues.length(); i++) {
					JSONObject jVenue = jVenues.getJSONObject(i);
					VenueListElement newVenue = parseVenue(jVenue, userLocation);
					// Entries are appended and the list is never cleared here, so callers must
					// empty it before a new search if they want a fresh result.
					venues.add(newVenue); 
				}	
			}					
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	public static void searchVenues(double latitude, double longitude, String query, final List<VenueListElement> venues, final View loadingPanel, final ListView listView) {
		String encodedQuery = query;
		try {
			// If UTF-8 is unsupported the raw query is sent unencoded; otherwise, for example,
			// "pizza bar" becomes "pizza+bar".
			encodedQuery = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
    	// Coordinates are joined as plain doubles, for example 52.5 and 13.4 give ll=52.5,13.4,
    	// followed by query, credentials and version.
    	final String searchQuery = new String(VENUES_API + LOCATION_KEY + latitude + "," + longitude
				+ "&" + QUERY_KEY + encodedQuery + "&" + CLIENT_ID_KEY + CLIENT_ID + "&" + CLIENT_SECRET_KEY
				+ CLIENT_SECRET + "&v=" + API_VERSION);	
		performSearch(latitude, longitude, searchQuery, listView, venues, loadingPanel);
	}
	
	/**
	 * Same search without a query parameter, so results depend only on the location.
	 */
	public static void searchVenues(double latitude, double longitude, final List<VenueListElement> venues, final View loadingPanel, final ListView listView) {
    	final String searchQuery = new String(VENUES_API + LOCATION_KEY + latitude + "," + longitude
				+ "&" + CLIENT_ID_KEY + CLIENT_ID + "&" + CLIENT_SECRET_KEY
				+ CLIENT_SECRET + "&v=" + API_VERSION);	
		performSearch(latitude, longitude, searchQuery, listView, venues, loadingPanel);	
	}
	
	private static void performSearch(double latitude, double longitude, String searchQuery, final ListView listView, final List<VenueListElement> venues, final View loadingPanel) {
    	// The list is hidden while loading; both callbacks show it again and hide the panel.
    	listView.setVisibility(View.GONE);
    	loadingPanel.setVisibility(View.VISIBLE);
    	final LatLng location = new LatLng(latitude, longitude);
		get(searchQuery, null, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		    	// The cast assumes the list's adapter is an ArrayAdapter; notifying it makes the
		    	// list redraw after venues was filled in place.
		    	parseVenues(response, venues, location);
				((ArrayAdapter<?>)listView.getAdapter()).notifyDataSetChanged();
		    	listView.setVisibility(ListView.VISIBLE);
		    	loadingPanel.setVisibility(View.GONE);		    	
		    }
		    
		    @Override
		    public void onFailure(Throwable error, String content) {
		    	// A toast is shown, the list is shown again and the loading panel is hidden.
		    	Toast.makeText(listView.getContext(), R.string.error_foursquare_venues_fetch_failure, Toast.LENGTH_SHORT).show();
		    	((ArrayAdapter<?>)listView.getAdapter()).notifyDataSetChanged();
		    	listView.setVisibility(ListView.VISIBLE);
		    	loadingPanel.setVisibility(View.GONE);
		    	
		    	// The base handler runs only after the UI has been restored.
		    	super.onFailure(error, content);
			}
		});		
	}
	
	/**
	 * The raw response goes straight to callback, which can turn it into a Venue with
	 * parseVenue(String).
	 */
	public static void getVenue(String venueId, AsyncHttpResponseHandler callback) {
		String venueQuery = new String(GET_VENUE + venueId + "?" 
				+ CLIENT_ID_KEY + CLIENT_ID + "&" + CLIENT_SECRET_KEY + CLIENT_SECRET + "&v=" + API_VERSION);
		get(venueQuery, null, callback);
	}	
	
	/**
	 * Picks the icon size from screen density: 32 for low, 44 for medium, 64 for high and extra
	 * high, 88 for any other value, and 64 when no application context exists.
	 */
	private static int determinePictureSize() {
		int pictureSize = 64;
		Context context = CrazeApplication.getContext();
		if (context != null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();					
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				pictureSize = 32;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				pictureSize = 44;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				pictureSize = 64;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				pictureSize = 64;
				break;
			default:
				pictureSize = 88;				
			}
		}
		return pictureSize;
	}	

	public static Venue parseVenue(String stringVenue) {
		Venue venue = null;
		try {
			// Expects the response.venue nesting; any JSON error makes this method return null.
			JSONObject jVenue = new JSONObject(stringVenue).getJSONObject("response").getJSONObject("venue");
			venue = FourSquareClient.parseVenue(jVenue);			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return venue;
	}	
	
	public static VenueListElement parseVenue(JSONObject jVenue)  {
		// Without a user location the distance stays 0.0.
		return parseVenue(jVenue, null);
	}
	
	public static VenueListElement parseVenue(JSONObject jVenue, LatLng userLocation) {
		
		// These defaults remain for any field reached after a JSON error, because the element is
		// built even when parsing fails.
		String venueId = ""; 
		String venueName = "";
		String venueTypeId = "";
		String venueTypeImageUrl = "";
		String venueAddress = "";
		double latitude = 0.0;
		double longitude = 0.0;
		double venueDistance = 0.0;
		// City and country stay null when absent, unlike address, which falls back to an empty
		// string.
		String venueCity = null;
		String venueCountry = null;
		try {
			venueId = jVenue.getString("id");
			venueName = jVenue.getString("name");			

			JSONObject jVenueLocation = jVenue.getJSONObject("location");
			
			if (jVenueLocation.has("address")) {
				venueAddress = jVenueLocation.getString("address");
			}
			

			if (jVenueLocation.has("city")) {
				venueCity = jVenueLocation.getString("city");
				
			}
			if (jVenueLocation.has("country")) {
				venueCountry = jVenueLocation.getString("country");
			}	
			// lat and lng are required; if either is missing, the exception skips the category,
			// distance and icon steps.
			latitude = jVenueLocation.getDouble("lat");
			longitude = jVenueLocation.getDouble("lng");
			
			JSONArray jVenueCategories = jVenue.getJSONArray("categories");
			// Only the first category is used; an empty array throws, leaving the type id and icon
			// URL empty.
			venueTypeId = jVenueCategories.getJSONObject(0).getString("id");
			
			JSONObject jIcon = jVenueCategories.getJSONObject(0).getJSONObject("icon");
			String prefix = jIcon.getString("prefix");
			String suffix = jIcon.getString("suffix");

      if (userLocation != null) {
        // Distance is computed only when the caller passed a user location.
        venueDistance = GeoUtils.distanceBetween(latitude, longitude, userLocation.latitude, userLocation.longitude);
			}

			// The icon URL is prefix, pixel size and suffix joined, so a medium-density screen
			// puts 44 between them.
			venueTypeImageUrl = new String(prefix + determinePictureSize() + suffix);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		LatLng venueLocation = new LatLng(latitude, longitude);
		VenueListElement parsedVenue = new VenueListElement(venueId, venueName, venueTypeId, venueAddress, venueDistance, venueLocation, venueTypeImageUrl);
		parsedVenue.setCity(venueCity);
		parsedVenue.setCountry(venueCountry);
		
		return parsedVenue;
	}
}
