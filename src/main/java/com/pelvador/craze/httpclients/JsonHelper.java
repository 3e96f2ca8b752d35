/*
 * Builds the JSON filter objects and HTTP bodies that the app posts to its own server for event
 * searches, and holds the date formats used for server timestamps. The buildFilterJSON overloads
 * build on each other. The query-and-categories version makes the base object, the LatLng versions
 * add coordinates, access and dateStart, and the Location versions first convert to LatLng.
 * buildFilterEntity wraps a filter as a UTF-8 application/json StringEntity. The add*Constraint
 * methods and updateLocationInFilter edit an existing filter in place before it is sent. JSON
 * errors are printed, and whatever was built so far is returned.
 */
package com.pelvador.craze.httpclients;

import android.location.Location;

import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.lists.CategoriesView;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper 
{
	public static final DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static final DateFormat onlyDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	public static final DateFormat onlyTimeFormatter = new SimpleDateFormat("HH:mm");
	
	/**
	 * Formats with a numeric zone offset and then inserts a colon two characters from the end, so
	 * an offset such as +0200 comes out as +02:00.
	 */
	public static SimpleDateFormat outputServerFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
	{
		@Override
		public StringBuffer format(Date date, StringBuffer toAppendTo,FieldPosition pos) 
		{
			StringBuffer toFix = super.format(date, toAppendTo, pos);
			return toFix.insert(toFix.length()-2, ':');
		}
	};
	
	public static SimpleDateFormat inputServerFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	/**
	 * Writes a JSON-like text with unquoted keys. For example, lat 1.5, lng 2.5 and radius 100
	 * give {latitude:1.5,longitude:2.5,Radius:100.0}. encodeJsonCoordinates builds the same keys
	 * as a real JSONObject.
	 */
	public static String encodeCoordinates(double lat,double lng,double radius)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("{");
		sb.append("latitude:" + lat + ",");
		sb.append("longitude:" + lng + ",");
		sb.append("Radius:" + radius);
		sb.append("}");
		
		return sb.toString();
	}
	
	public static JSONObject encodeJsonCoordinates(double lat,double lng,double radius)
	{
		JSONObject coordinates = null;
		
		try 
		{
			// JSONObject.put rejects NaN or infinite doubles. In that case the exception is
			// printed and the object is returned with only the keys set before it.
			coordinates = new JSONObject();
			
			coordinates.put("latitude",lat);
			coordinates.put("longitude", lng);
			coordinates.put("Radius",radius);
			
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return coordinates;
	}
	
	public static JSONArray encodeJsonCategories(ArrayList<CategoryWrapper> cWrappers)
	{
		JSONArray jCategories = new JSONArray();
		
		for(int i=0;i<cWrappers.size();i++)
		{
			// Each category adds its provider id, in list order; an empty list gives an empty
			// array.
			jCategories.put(cWrappers.get(i).getCategoryId().getIdFromProvider());
		}
		
		return jCategories;
	}
	
	public static JSONObject buildFilterJSON(String searchQuery,CategoriesView categoriesView)
	{
		ArrayList<CategoryWrapper> selectedCategories = new ArrayList<CategoryWrapper>();
		
		// A null view counts as no selected categories.
		if(categoriesView!= null)
		{
			selectedCategories = categoriesView.getSelectedCategories();
		}
		
		return buildFilterJSON(searchQuery, selectedCategories);
	}
	
	public static JSONObject buildFilterJSON(String searchQuery,ArrayList<CategoryWrapper> selectedCategories)
	{
		JSONObject filters = new JSONObject();
		
		try 
		{
			// categoryIDs and name are added only when they hold something, so an empty query with
			// no categories gives {}.
			if(selectedCategories.size() > 0)
			{
				JSONArray jCategories = encodeJsonCategories(selectedCategories);
				filters.put("categoryIDs", jCategories);
				
			}
			
			if(searchQuery!= null && !searchQuery.equals(""))
			{
				filters.put("name",searchQuery);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return filters;
	}
	
	
	public static JSONObject buildFilterJSON(int visibilityFilter, String searchQuery, Location userLocation,double searchRadius,CategoriesView categoriesView)
	{
		JSONObject filters = new JSONObject();
        
		// Without a location nothing is built, and the result is {} with no access or dateStart
		// keys. The LatLng overloads, by contrast, leave out only the coordinates.
		if(userLocation!= null)
		{
			LatLng searchLocation = new LatLng(userLocation.getLatitude(),userLocation.getLongitude());
        	filters = buildFilterJSON(visibilityFilter, searchQuery, searchLocation, searchRadius, categoriesView);
		}
        
        return filters;
	}
	
	public static JSONObject buildFilterJSON(int visibilityFilter, String searchQuery, Location userLocation,double searchRadius,ArrayList<CategoryWrapper> selectedCategories)
	{
		// Works like the CategoriesView overload above, but takes the categories as a list.
		JSONObject filters = new JSONObject();
        
		if(userLocation!= null)
		{
			LatLng searchLocation = new LatLng(userLocation.getLatitude(),userLocation.getLongitude());
        	filters = buildFilterJSON(visibilityFilter, searchQuery, searchLocation, searchRadius, selectedCategories);
		}
        
        return filters;
	}
	
	public static JSONObject buildFilterJSON(int visibilityFilter, String searchQuery, LatLng userLocation,double searchRadius,ArrayList<CategoryWrapper> selectedCategories)
	{
		// Starts from the query and category filter, then adds the location, visibility and start
		// time to that same object.
		JSONObject filters = buildFilterJSON(searchQuery, selectedCategories);
		
		try 
		{
			if(userLocation!= null)
			{
				JSONObject jCoordinates = encodeJsonCoordinates(userLocation.latitude,userLocation.longitude,searchRadius);
				filters.put("coordinates", jCoordinates);
			}
			
			//visibility access param
			filters.put("access", visibilityFilter);
			
			// The start is the current time as EventWrapper formats it, fixed when the filter is
			// built.
			filters.put("dateStart",EventWrapper.getEventTimeNowString());
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return filters;
	}
	
	public static JSONObject buildFilterJSON(int visibilityFilter, String searchQuery, LatLng userLocation,double searchRadius,CategoriesView categoriesView)
	{
		// Identical to the list overload, except that the categories come from the view, which may
		// be null.
		JSONObject filters = buildFilterJSON(searchQuery, categoriesView);
		
		try 
		{
			if(userLocation!= null)
			{
				JSONObject jCoordinates = encodeJsonCoordinates(userLocation.latitude,userLocation.longitude,searchRadius);
				filters.put("coordinates", jCoordinates);
			}
			
			//visibility access param
			filters.put("access", visibilityFilter);
			
			filters.put("dateStart",EventWrapper.getEventTimeNowString());
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return filters;
	}
	
	public static void updateLocationInFilter(JSONObject filter,LatLng location, double searchRadius)
	{
		// Replaces any existing coordinates in place, and does nothing if either argument is null.
		if(location!= null && filter!= null)
		{
			JSONObject jCoordinates = encodeJsonCoordinates(location.latitude,location.longitude,searchRadius);
			
			try 
			{
				filter.put("coordinates", jCoordinates);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	public static StringEntity buildFilterEntity(String searchQuery,CategoriesView categoriesView)
	{
		StringEntity se = null;
		
		JSONObject filters = buildFilterJSON(searchQuery, categoriesView);
		
		try 
		{
			// The filter text becomes a UTF-8 body with an application/json content type; if the
			// charset is not supported, null is returned.
			String jsonString  = filters.toString();
			//Build the Entity for posting its contents
			se = new StringEntity(jsonString,HTTP.UTF_8);
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
		}
		catch (java.nio.charset.UnsupportedCharsetException e) 
		{
			e.printStackTrace();
		}	
		
		return se;
	}
	
	
	public static StringEntity buildFilterEntity(int visibilityFilter, String searchQuery, Location userLocation,double searchRadius,CategoriesView categoriesView)
	{
		StringEntity se = null;
		
		// Uses the Location overload, so a null location sends {}.
		JSONObject filters = buildFilterJSON(visibilityFilter, searchQuery, userLocation, searchRadius, categoriesView);
		
		try 
		{
			String jsonString  = filters.toString();
			//Build the Entity for posting its contents
			se = new StringEntity(jsonString,HTTP.UTF_8);
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
		}
		catch (java.nio.charset.UnsupportedCharsetException e) 
		{
			e.printStackTrace();
		}	
		
		return se;
	}
	
	public static StringEntity buildFilterEntity(JSONObject filter)
	{
		StringEntity se = null;
		
		try 
		{
			String jsonString  = filter.toString();
			//Build the Entity for posting its contents
			se = new StringEntity(jsonString,HTTP.UTF_8);
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
		}
		catch (java.nio.charset.UnsupportedCharsetException e) 
		{
			e.printStackTrace();
		}	
		
		return se;
	}
	
	public static StringEntity buildFilterEntity(String filter)
	{
		StringEntity se = null;
		
		try 
		{
			//Build the Entity for posting its contents
			se = new StringEntity(filter,HTTP.UTF_8);
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
		}
		catch (java.nio.charset.UnsupportedCharsetException e) 
		{
			e.printStackTrace();
		}	
		
		return se;
	}
	
	public static void addStartTimeConstraint(JSONObject filter)
    {
    	try
    	{
    		// Sets dtFrom to the current time. This key is separate from the dateStart that
    		// buildFilterJSON adds.
    		filter.put("dtFrom",EventWrapper.getEventTimeNowString());
    	}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
    }
	
	public static void addStartTimeConstraint(JSONObject filter,String dateString)
    {
    	try
    	{
    		// The caller's time string is stored without any check of its format.
    		filter.put("dtFrom",dateString);
    	}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
    }
    
	public static void addEndTimeConstraint(JSONObject filter,String dateString)
    {
    	try 
		{
    		filter.put("dtTo",dateString);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
    }
	
	public static void addPagingConstraint(JSONObject filter)
	{
		try 
		{
			// Asks for the first page: skip no entries and take 10.
			filter.put("skip",0);
			filter.put("take",10);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

}
