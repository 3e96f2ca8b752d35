/*
 * Builds Google Places web service request URLs (details, autocomplete, nearby search), sends them
 * through one shared AsyncHttpClient, and turns the JSON replies into GooglePlace or Android
 * Address objects. Each request method assembles a query string from the constants and passes it
 * through addKey, which appends the key parameter, and then through get, which logs and dispatches
 * it. Results reach only the caller's response handler. The caller then passes the response text
 * to the matching parse method: autocomplete replies (a "predictions" array) go to parsePlaces,
 * parseFirstPlaceOnly or parsePlacesToAddresses, and details replies (a "result" object) go to
 * parseSinglePlace. Parse failures are printed and give null, or an empty or partial list, instead
 * of throwing.
 */
package com.pelvador.craze.httpclients;

import android.content.Context;
import android.location.Address;
import android.util.Log;

import com.pelvador.craze.entities.GooglePlace;
import com.pelvador.craze.loopj.android.http.AsyncHttpClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.loopj.android.http.RequestParams;
import com.pelvador.craze.utilities.GeoUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlacesClient 
{
	private static final String TAG = "GooglePlacesClient";
	private static final String API_ID="YOUR_GOOGLE_PLACES_API_KEY";
	
	private static final String BASE_URL = "https://maps.googleapis.com/maps/api/place/";
	private static final String BASE_TEXT_SEARCH_URL = "https://maps.googleapis.com/maps/api/place/textsearch/json?";
	private static final String BASE_DETAILS_SEARCH_URL = "https://maps.googleapis.com/maps/api/place/details/json?";
	private static final String BASE_AUTOCOMPLETE_SEARCH_URL = "https://maps.googleapis.com/maps/api/place/autocomplete/json?";
	private static final String BASE_NEARBY_SEARCH_URL = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?";
	
	private static final String QUERY_KEY_PARAM = "query=";
	private static final String SENSOR_PROPERTY = "sensor=false";
	private static final String RADIUS_KEY_PARAM = "radius=";
	private static final String RANKY_BY_DISTANCE_PROPERTY = "rankby=distance";
	private static final String TYPES_KEY_PARAM = "types=";
	private static final String TYPES_GEOCODE = "geocode";
	private static final String TYPES_CITIES_AUTOCOMPLETE = "(cities)";
	private static final String TYPES_CITY_TEXTSEARCH = "geocode%7Cpolitical";
	
	private static final String INPUT_KEY_PARAM = "input=";
	private static final String LOCATION_KEY_PARAM = "location=";
	private static final String REFERENCE_ID_KEY_PARAM = "reference=";
	private static final String PLACE_ID_KEY_PARAM = "placeid=";
	private static final String API_KEY_PARAM = "key=";
	
	/**
	 * The static request methods all share this single client; each call is asynchronous and
	 * reports only through the handler passed in.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	
	private static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) 
	{
		// The key value is replaced with *** in the logged URL, so the key does not appear in
		// debug output.
		Log.d(TAG, url.replace(API_ID, "***"));
		// Every endpoint constant starts with BASE_URL, so setting the system property
		// craze.places.url sends all requests to another host; when the property is unset the URL
		// is unchanged.
		client.get(url.replace(BASE_URL, System.getProperty("craze.places.url", BASE_URL)), params, responseHandler);
	}
	
	/**
	 * Appends the key with a leading "&", so the URL must already hold at least one parameter
	 * after the "?"; every caller here adds one first.
	 */
	private static String addKey(String baseUrl)
	{
		return baseUrl.concat("&" + API_KEY_PARAM + API_ID);
	}
	
	/**
	 * Radius in metres that mapAddressToPlace sends, so that predictions stay close to the given
	 * point.
	 */
	private static final int DEFAULT_ERROR_RADIUS = 20;  
	private static final String UTF_8_KEY = "UTF-8";
	
	private static final String RESULTS_KEY = "results";
	private static final String RESULT_KEY = "result";
	private static final String PREDICTIONS_KEY = "predictions";
	private static final String REFERENCE = "reference";
	private static final String DESCRIPTION_KEY = "description";
	private static final String LOCATION_KEY = "location";
	private static final String LATITUDE_KEY = "lat";
	private static final String LONGITUDE_KEY = "lng";
	private static final String GEOMETRY_KEY = "geometry";
	private static final String ADDRESS_KEY = "formatted_address";
	
	public static void getPlace(String referenceId,boolean newApi,AsyncHttpResponseHandler responseHandler)
	{
		
		// The details lookup takes a place id by default; with newApi false the reference
		// parameter is used instead. For example, getPlace("abc", false, h) requests
		// details/json?reference=abc&sensor=false plus the key. The id is not URL-encoded.
		String referenceUrl = PLACE_ID_KEY_PARAM;
		if(!newApi)
		{
			referenceUrl = REFERENCE_ID_KEY_PARAM;
		}
		
		referenceUrl += referenceId;
		
		String url = new String(BASE_DETAILS_SEARCH_URL + referenceUrl + "&" + SENSOR_PROPERTY );
		
		get(addKey(url),null,responseHandler);
	}
	
	public static GooglePlace parseSinglePlace(String serializedPlace,Context context)
	{
		GooglePlace parsedPlace = null;
		
		try
		{
			// Details replies wrap the place in a "result" object. Only that inner object is given
			// to Gson, and a reply without it returns null.
			JSONObject jFullResponse = new JSONObject(serializedPlace);
			JSONObject jResponse = jFullResponse.getJSONObject(RESULT_KEY);
			serializedPlace = jResponse.toString();
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			return parsedPlace;
		}
		
		
		// Only GooglePlace fields marked with @Expose are filled from the JSON.
		Gson gsonLoader = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
		
		//Place type for Gson
		Type eventListType = new TypeToken<GooglePlace>(){}.getType();
		parsedPlace = gsonLoader.fromJson(serializedPlace, eventListType);
		
		return parsedPlace;
	}
	
	/**
	 * Reads one autocomplete prediction, using its description as the name and keeping its
	 * reference. A missing key or bad JSON makes it return null.
	 */
	public static GooglePlace parsePlace(String serializedPlace) 
	{
		GooglePlace place = null;
        try
        {
        	JSONObject jPlace = new JSONObject(serializedPlace);
        	
        	String placeName = jPlace.getString(DESCRIPTION_KEY);
        	String placeReference = jPlace.getString(REFERENCE);
        	
            place = new GooglePlace(placeName, placeReference, null);
            
        } 
        catch (JSONException e) 
        {
        	e.printStackTrace();
        }
		
		return place;
	}
	
	public static ArrayList<GooglePlace> parsePlaces(String serializedPlaces,Context context)
	{
		ArrayList<GooglePlace> places = new ArrayList<GooglePlace>();
		
		try 
		{
			JSONObject jResponse = new JSONObject(serializedPlaces);
			
			// A reply without a predictions array gives an empty list.
			if(jResponse!= null && jResponse.has(PREDICTIONS_KEY))
			{
				JSONArray jResults = jResponse.getJSONArray(PREDICTIONS_KEY);
				
				for (int i = 0; i < jResults.length(); i++) 
				{
					JSONObject jPlace = jResults.getJSONObject(i);
					
					// parsePlace returns null for a prediction that lacks a description or
					// reference, and that null is still added, so the list can hold null entries.
					GooglePlace place = parsePlace(jPlace.toString());
					places.add(place);
		        }
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}	
			
		return places;
	}
	
	/**
	 * Searches a place for the given address near the given location.
	 * 
	 * @param address
	 * 
	 * @param location
	 * 
	 * @param responseHandler
	 */ 
	public static void mapAddressToPlace(Address address,LatLng location,AsyncHttpResponseHandler responseHandler)
	{
		// Flattens the Address into one string with GeoUtils and passes it to the String overload.
		String addressName = GeoUtils.formatAddress(address);
		mapAddressToPlace(addressName, location, responseHandler);
	}
	
	/**
	 * Searches a place for the given address name near the given location.
	 * 
	 * @param addressName
	 * 
	 * @param location
	 * 
	 * @param responseHandler
	 */ 
	public static void mapAddressToPlace(String addressName,LatLng location,AsyncHttpResponseHandler responseHandler)
	{
		try 
		{
			// Only the name needs URL-encoding; the location and radius are plain numbers.
			addressName = URLEncoder.encode(addressName,UTF_8_KEY);
			
			String locationUrl = location.latitude + "," + location.longitude;
			// Example: the name "Main St" at (1.5, 2.5) gives
			// autocomplete/json?location=1.5,2.5&radius=20&input=Main+St&types=geocode&sensor=false,
			// and addKey then appends the key.
			String url = new String(BASE_AUTOCOMPLETE_SEARCH_URL + LOCATION_KEY_PARAM + 
					locationUrl + "&" + RADIUS_KEY_PARAM + DEFAULT_ERROR_RADIUS +
					"&" + INPUT_KEY_PARAM + addressName +"&" + TYPES_KEY_PARAM + TYPES_GEOCODE
					+ "&" + SENSOR_PROPERTY);
			
			get(addKey(url),null,responseHandler);
			
		}
		catch (UnsupportedEncodingException e) 
		{
			// If encoding fails, no request is sent and the handler is never called.
			e.printStackTrace();
		} 
	}
	
	/**
	 * Merges two sources: only the reference of the first prediction comes from the reply, while
	 * the name, locality, country and coordinates come from knownAddress.
	 */
	public static GooglePlace parseFirstPlaceOnly(String serializedPlaces,Address knownAddress)
	{
		GooglePlace place = null;
		
		try 
		{
			JSONObject jResponse = new JSONObject(serializedPlaces);
			
			if(jResponse!= null && jResponse.has(PREDICTIONS_KEY))
			{
				JSONArray jResults = jResponse.getJSONArray(PREDICTIONS_KEY);
				
				// An empty predictions array, or no array at all, leaves the result null.
				if(jResults.length() > 0)
				{
					JSONObject jPlace = jResults.getJSONObject(0);
					// parsePlaceToAddress puts the prediction's reference in the Address url
					// field, which is read back below.
					Address newAddress = parsePlaceToAddress(jPlace);
					
					LatLng location = new LatLng(knownAddress.getLatitude(), knownAddress.getLongitude()); 
					
					String address = GeoUtils.formatAddress(knownAddress);
					place = new GooglePlace(address,knownAddress.getLocality(),knownAddress.getCountryName(),newAddress.getUrl(),location);
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}	
			
		return place;
	}
	
	public static void getNearbyPlaces(LatLng location, double radius,AsyncHttpResponseHandler responseHandler)
	{
		// Example: (1.5, 2.5) with radius 500 gives location=1.5,2.5&radius=500.0&rankby=distance,
		// because a double prints with a decimal part. No sensor parameter is added here.
		String locationUrl = location.latitude + "," + location.longitude;
		String url = new String(BASE_NEARBY_SEARCH_URL + LOCATION_KEY_PARAM + 
				locationUrl + "&" + RADIUS_KEY_PARAM + radius + "&" + RANKY_BY_DISTANCE_PROPERTY);
		
		get(addKey(url),null,responseHandler);
	}
	
	public static void searchAddresses(String query,LatLng location,AsyncHttpResponseHandler responseHandler)
	{
		try 
		{
			query = URLEncoder.encode(query,UTF_8_KEY); 
		} 
		catch (UnsupportedEncodingException e) 
		{
			// Even when encoding fails, the raw query is still sent below, whereas
			// mapAddressToPlace gives up.
			e.printStackTrace();
		}
		
		String locationUrl = location.latitude + "," + location.longitude;
		// The same autocomplete request as mapAddressToPlace, but with a fixed radius of 15000 in
		// place of DEFAULT_ERROR_RADIUS.
		String url = new String(BASE_AUTOCOMPLETE_SEARCH_URL + LOCATION_KEY_PARAM + 
				locationUrl + "&" + RADIUS_KEY_PARAM + "15000" +
				"&" + INPUT_KEY_PARAM + query +"&" + TYPES_KEY_PARAM + TYPES_GEOCODE
				+ "&" + SENSOR_PROPERTY);
		
		get(addKey(url),null,responseHandler);
	}
	
	public static void searchCities(String query,AsyncHttpResponseHandler responseHandler)
	{
		try 
		{
			query = URLEncoder.encode(query,UTF_8_KEY); 
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		// No location or radius is sent, so the predictions are narrowed only by the (cities) type
		// and the input text.
		String url = new String(BASE_AUTOCOMPLETE_SEARCH_URL + TYPES_KEY_PARAM + TYPES_CITIES_AUTOCOMPLETE +
				"&" + INPUT_KEY_PARAM + query + "&" + SENSOR_PROPERTY);
		
		get(addKey(url),null,responseHandler);
	}
	
	/**
	 * Gives an Address whose feature name is the description and whose url holds the reference. A
	 * missing key throws to the caller.
	 */
	private static Address parsePlaceToAddress(JSONObject jCity) throws JSONException
	{
		Address city = new Address(Locale.getDefault());
		
       	String cityName = jCity.getString(DESCRIPTION_KEY);
       	String cityReference = jCity.getString(REFERENCE);
       	
       	city.setFeatureName(cityName);
       	city.setUrl(cityReference);
       	
    	return city;
	}
	
	public static ArrayList<Address> parsePlacesToAddresses(String response)
	{
		ArrayList<Address> cities = new ArrayList<Address>();
		
		try 
		{
			JSONObject jResponse = new JSONObject(response);
			if(jResponse!= null && jResponse.has(PREDICTIONS_KEY))
			{
				JSONArray jResults = jResponse.getJSONArray(PREDICTIONS_KEY);
				
				for (int i = 0; i < jResults.length(); i++) 
				{
					JSONObject jCity = jResults.getJSONObject(i);
					
					// A malformed entry throws out of the loop, so the list keeps only the entries
					// parsed before it.
					Address newAddress = parsePlaceToAddress(jCity);
					cities.add(newAddress);
		        }
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return cities;
	}
}
