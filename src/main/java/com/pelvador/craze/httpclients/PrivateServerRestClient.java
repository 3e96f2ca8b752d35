/*
 * Sends the app's requests to the venue-service REST API in two ways: asynchronous calls that pass
 * a response handler to one shared AsyncHttpClient, and blocking calls that each open and close
 * their own AndroidHttpClient and return the body as a String or Bitmap. Every relative path
 * becomes a full URL through getAbsoluteUrl, which inserts the API version segment. Authentication
 * state lives in static fields. setTokenHeader stores the token for the blocking paths, where
 * addAuthHeaders reads it, and also installs it as a default header on the shared async client, so
 * it has to run before any request that needs authorisation. The synchronous methods block until
 * the server answers, so they belong on a background thread, and they report every failure by
 * returning null rather than throwing.
 */
package com.pelvador.craze.httpclients;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.loopj.android.http.RequestParams;
import com.pelvador.craze.utilities.LocationUtils;
import com.pelvador.craze.utilities.Utils;
import com.facebook.AccessToken;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.HttpParams;

/**
 * Basic HTTP Client Implementation
 */
public class PrivateServerRestClient {
	private static final String TAG = PrivateServerRestClient.class
			.getSimpleName();

	private static final String DEBUG_TAG = "http_client";

	public static final String HOST_URL = "api.venue-service.example";

	// Old API version
	public static final int OLD_VERSION = 1;

	// New API version
	public static final int NEW_VERSION = 2;

	private static final String BASE_URL = "https://" + HOST_URL + "/api/";

	/**
	 * Path segments chosen by getAbsoluteUrl for OLD_VERSION (1) and NEW_VERSION (2).
	 */
	private static final String V1_TAG = "v1";
	private static final String V2_TAG = "v2";

	// Supported api version
	public static final String SUPPORTED_API_VERSION = "2015-06-23T00:00:00Z";

	// Headers
	public static final String AUTHORIZATION_HEADER = "Authorization";
	/**
	 * Scheme word placed before the token inside the Authorization value, not a header name of its
	 * own.
	 */
	public static final String TOKEN_HEADER = "AuthToken";
	public static final String API_VERSION_HEADER = "ApiVersion";
	/**
	 * Carries the user's position as latitude and longitude separated by one space, six decimals
	 * each.
	 */
	public static final String HEADER_LOCATION = "UserLocation";

	public static final String PROVIDER_HEADER = "UserProvider";

	// Content types
	public static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";

	public static final String CONTENT_TYPE_APPLICATION_HTTP = "application/http";

	public static final String MULTIPART_MIXED = "multipart/mixed";

	// The HttpClient
	private static AsyncHttpClient sClient = new AsyncHttpClient();

	/**
	 * Token read by addAuthHeaders for synchronous requests; it starts empty, so requests made
	 * before setTokenHeader send "AuthToken " with nothing after it.
	 */
	private static String sLoggedUserToken = "";

	private static String sLoggedUserProvider = "";

	/**
	 * Key of the JSON object that wraps each payload; the venue callbacks read response.venue from
	 * it.
	 */
	public static final String RESPONSE_TAG = "response";
	public static final String RESPONSE_FAILURE_TAG = "response_failure";

	/**
	 * Also sets the ApiVersion header on the shared client. The synchronous methods never read
	 * sClient's headers and rely on sLoggedUserToken instead, so both must be updated together
	 * here.
	 */
	public static void setTokenHeader(String token) {

		sLoggedUserToken = token;
		// With token "abc" the header value is "AuthToken abc".
		sClient.addHeader(AUTHORIZATION_HEADER, TOKEN_HEADER + " "
				+ sLoggedUserToken);

		sClient.addHeader(API_VERSION_HEADER, SUPPORTED_API_VERSION);
	}

	/**
	 * When no location is known no call is made, so a position added by an earlier call stays on
	 * later async requests.
	 */
	public static void setLocationHeader(Context context){
		LatLng userLocation = LocationUtils.getUserLocation(context);
		if(userLocation != null){
			// Locale.US keeps a dot as decimal separator whatever the device locale; latitude
			// 48.8566 and longitude 2.3522 give "48.856600 2.352200".
			String location = String.format(Locale.US, "%f %f", userLocation.latitude, userLocation.longitude);
			sClient.addHeader(HEADER_LOCATION, location);
		}
	}

	public static void setProviderHeader(String providerName) {
		sLoggedUserProvider = providerName;
		sClient.addHeader(PROVIDER_HEADER, providerName);
	}

	/**
	 * Logging out goes through the same setters, so the Authorization value becomes "AuthToken "
	 * with an empty token and the ApiVersion header is set again.
	 */
	public static void clearHeaders() {
		PrivateServerRestClient.setTokenHeader("");
		PrivateServerRestClient.setProviderHeader("");
	}

	/**
	 * Async variants only resolve the URL and forward to the shared client, which adds its default
	 * headers; results arrive through responseHandler.
	 */
	public static void get(String url, int version,
			AsyncHttpResponseHandler responseHandler) {

		sClient.get(getAbsoluteUrl(url, version), responseHandler);
	}

	public static void post(Context ctx, String url, int version,
			HttpEntity entity, String contentType,
			AsyncHttpResponseHandler responseHandler) {
		sClient.post(ctx, getAbsoluteUrl(url, version), entity, contentType,
				responseHandler);
	}
	
	public static void put(Context ctx, String url, int version,
			HttpEntity entity, String contentType,
			AsyncHttpResponseHandler responseHandler) {
		sClient.put(ctx, getAbsoluteUrl(url, version), entity, contentType,
				responseHandler);
	}

	/**
	 * Sends params as the request body instead of an entity built by the caller.
	 */
	public static void post(String url, int version, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {

		sClient.post(getAbsoluteUrl(url, version), params, responseHandler);
	}

	public static void delete(String url, int version,
			AsyncHttpResponseHandler responseHandler) {

		sClient.delete(getAbsoluteUrl(url, version), responseHandler);
	}

	public static void patch(Context ctx, String url, int version,
			HttpEntity entity, String contentType,
			AsyncHttpResponseHandler responseHandler) {

		sClient.patch(ctx, getAbsoluteUrl(url, version), entity, contentType,
				responseHandler);
	}

	/**
	 * Adds the authorization and API version headers that are required by the
	 * custom client
	 * 
	 * @param baseRequest
	 *            The base request of which headers will be added
	 */
	private static void addAuthHeaders(HttpRequestBase baseRequest) {
		// Builds the same values setTokenHeader installs on the async client, because each
		// synchronous call uses a fresh AndroidHttpClient that has none of sClient's headers.
		baseRequest.addHeader(AUTHORIZATION_HEADER, TOKEN_HEADER + " "
				+ sLoggedUserToken);

		baseRequest.addHeader(API_VERSION_HEADER, SUPPORTED_API_VERSION);
	}

	/**
	 * Get the picture from the given url synchronously (needs to be called in a
	 * background thread)
	 * 
	 * @param url
	 *            The url to retrieve the picture from
	 * @return The bitmap corresponding to the given picture, null if something
	 *         went wrong
	 */
	public static Bitmap synchronousGetPicture(String url) {

		// A new client per call, closed in the outer finally however the method exits.
		AndroidHttpClient client = AndroidHttpClient
				.newInstance("Android");

		// The url is used as given, not passed through getAbsoluteUrl, so it must already be
		// absolute; the auth headers are still added.
		HttpGet getRequest = new HttpGet(url);
		addAuthHeaders(getRequest);

		try {
			HttpResponse getResponse = client.execute(getRequest);
			final int statusCode = getResponse.getStatusLine().getStatusCode();
			// Any status other than 200, 204 included, yields null before the body is read.
			if (statusCode != HttpStatus.SC_OK) {
				Log.w("synchronousGetPicture", "Error " + statusCode
						+ " while retrieving bitmap from " + url);
				return null;
			}

			final HttpEntity entity = getResponse.getEntity();

			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					// decodeStream returns null for data it cannot decode, so a 200 with a
					// non-image body also gives null.
					final Bitmap bitmap = BitmapFactory
							.decodeStream(inputStream);
					return bitmap;
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					// Closing the stream and consuming the entity release the connection before
					// the client itself is closed.
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			// Aborting releases the connection after any exception during execution or reading;
			// the method then falls through to return null.
			getRequest.abort();
			Log.w("synchronousGetPicture",
					"Error while retrieving bitmap from " + url + ": "
							+ e.toString());
		} finally {
			if (client != null) {
				client.close();
			}
		}
		return null;
	}

	/**
	 * Post the given string synchronously
	 * 
	 * @param url
	 *            The relative url to post to
	 * @param apiVersion
	 *            The HTTP API version to use
	 * @param entity
	 *            The content to send
	 * @param statusCode
	 *            Returns the result status code
	 * @param contentType
	 *            REST contentType to be applied to the request. Can be null.
	 * @return The String response, null if something went wrong or the server
	 *         did not return a 200 - OK
	 */
	public static String synchronousPost(String url, int apiVersion,
			HttpEntity entity, AtomicInteger statusCode, String contentType) {
		AndroidHttpClient client = AndroidHttpClient
				.newInstance("Android");

		// url is relative; apiVersion picks the v1 or v2 segment.
		String absoluteUrl = getAbsoluteUrl(url, apiVersion);
		
		HttpPost postRequest = new HttpPost(absoluteUrl);
		addAuthHeaders(postRequest);
		
		if (entity != null) {
			postRequest.setEntity(entity);
		}
		
		if (contentType != null) {
			// setHeader replaces any Content-Type already on the request, so this value wins over
			// an earlier one.
			postRequest.setHeader("Content-Type", contentType);
		}
		
		// The location is looked up afresh for each call and sent as UserLocation when known; with
		// no fix the header is simply omitted.
		LatLng userLocation = LocationUtils.getUserLocation(null);
		if(userLocation != null){
			String location = String.format(Locale.US, "%f %f", userLocation.latitude, userLocation.longitude);
			postRequest.setHeader(HEADER_LOCATION, location);
		}
		

		try {
			HttpResponse postResponse = client.execute(postRequest);

			final int statusCodeResult = postResponse.getStatusLine()
					.getStatusCode();

			// The status is stored before the 200 check, so a caller still sees a code such as 404
			// when null is returned; after an exception it is left unchanged.
			if (statusCode != null) {
				statusCode.set(statusCodeResult);
			}

			if (statusCodeResult != HttpStatus.SC_OK) {

				Log.w("snychronousPost", "Error " + statusCodeResult
						+ " while retrieving string from " + url);
				return null;
			}
			final HttpEntity resultEntity = postResponse.getEntity();

			
			if (resultEntity != null) {
                ByteArrayOutputStream out = null;
				try {
					out = new ByteArrayOutputStream();
					// The whole body is buffered in memory and decoded by toString with the
					// platform's default charset.
					resultEntity.writeTo(out);
					
					return out.toString();
				} finally {
                    if (out != null) {
                        out.close();
                    }
				}
			}

		} catch (Exception e) {
			postRequest.abort();
			Log.w("snychronousPost", "Error while retrieving string from "
					+ url + " : " + e.toString());
		} finally {
			if (client != null) {
				client.close();
			}
		}
		// Reached after an exception or when a 200 response carries no entity.
		return null;
	}

	/**
	 * Patches the given server route with the given entity
	 * 
	 * @param url
	 *            The relative url to patch
	 * @param apiVersion
	 *            The HTTP API version to use
	 * @param entity
	 *            The entity to patch
	 * @param statusCode
	 *            Returns the result status code
	 * @return The String response, null if something went wrong or the server
	 *         did not return a 200 - OK
	 */
	public static String synchronousPatch(String url, int apiVersion,
			HttpEntity entity, AtomicInteger statusCode) {
		// Same as the five-argument form with no explicit Content-Type.
		return synchronousPatch(url, apiVersion, entity, statusCode, null);
	}
	
	public static String synchronousPatch(String url, int apiVersion,
			HttpEntity entity, AtomicInteger statusCode, String contentType) {
		AndroidHttpClient client = AndroidHttpClient
				.newInstance("Android");

		String absoluteUrl = getAbsoluteUrl(url, apiVersion);

		// Unlike synchronousPost and synchronousGet, no UserLocation header is added here.
		HttpPatch patchRequest = new HttpPatch(absoluteUrl);
		addAuthHeaders(patchRequest);
		
		if(contentType != null){
			patchRequest.setHeader("Content-Type", contentType);
		}
		
		if (entity != null) {
			patchRequest.setEntity(entity);
		}

		try {
			HttpResponse patchResponse = client.execute(patchRequest);

			final int statusCodeResult = patchResponse.getStatusLine()
					.getStatusCode();

			if (statusCode != null) {
				statusCode.set(statusCodeResult);
			}

			if (statusCodeResult != HttpStatus.SC_OK) {

				Log.w("snychronousPatch", "Error " + statusCodeResult
						+ " while retrieving string from " + url);
				return null;
			}
			final HttpEntity resultEntity = patchResponse.getEntity();

			
			if (resultEntity != null) {
                ByteArrayOutputStream out = null;
				try {
					 out = new ByteArrayOutputStream();
					resultEntity.writeTo(out);
					
					return out.toString();
				} finally {
                    if (out != null) {
                        out.close();
                    }
				}
			}

		} catch (Exception e) {
			patchRequest.abort();
			Log.w("snychronousPatch", "Error while retrieving string from "
					+ url + " : " + e.toString());
		} finally {
			if (client != null) {
				client.close();
			}
		}
		return null;
	}

	/**
	 * Executes a get request synchronously
	 * 
	 * @param url
	 *            The url to call
	 * @param apiVersion
	 *            The HTTP API version to use
	 * @return The request response, null if something went wrong (also if a 401
	 *         is thrown)
	 */
	public static String synchronousGet(Context ctx, String url, int apiVersion,
			HttpParams params) {

		AndroidHttpClient client = AndroidHttpClient
				.newInstance("Android");

		url = getAbsoluteUrl(url, apiVersion);

		HttpGet getRequest = new HttpGet(url);

		addAuthHeaders(getRequest);

		if (params != null) {
			// These are HttpClient protocol parameters for this request, such as timeouts, not URL
			// query parameters.
			getRequest.setParams(params);
		}
		
		LatLng userLocation = LocationUtils.getUserLocation(null);
		if(userLocation != null){
			String location = String.format(Locale.US, "%f %f", userLocation.latitude, userLocation.longitude);
			getRequest.setHeader(HEADER_LOCATION, location);
		}

		try {
			HttpResponse getResponse = client.execute(getRequest);

			final int statusCode = getResponse.getStatusLine().getStatusCode();

			if (statusCode != HttpStatus.SC_OK) {

				// A 401 is reported with ODataClient.addLog run through executeSynchronous.
				// Utils.updateToken is then handed the current Facebook access token if one exists
				// and has not expired. The method still returns null, so the caller has to repeat
				// the request to use the new token.
				if (statusCode == 401) {
					com.pelvador.craze.entities.odata.crazeapi.persistence.models.Log log =
							new com.pelvador.craze.entities.odata.crazeapi.persistence.models.Log("Unauthorized access");
					
					ODataClient.addLog(ctx, log).executeSynchronous();
					
					//Retrieve updated token
					AccessToken accessToken = AccessToken.getCurrentAccessToken();
					if(accessToken != null && !accessToken.isExpired()){
						Utils.updateToken(ctx, accessToken.getToken());
					}
					
				}

				return null;
			}
			final HttpEntity entity = getResponse.getEntity();

			if (entity != null) {
				ByteArrayOutputStream out = null;
				try {
                     out = new ByteArrayOutputStream();

					entity.writeTo(out);
					return out.toString();
				} finally {
                    if (out != null) {
                        out.close();
                    }
				}
			}

		} catch (Exception e) {
			// Unlike the other synchronous methods, failures here are not logged; an exception
			// thrown while handling a 401 also ends up here.
			getRequest.abort();

			return null;
		} finally {
			if (client != null) {
				client.close();
			}
		}

		return null;
	}

	public static String getAbsoluteUrl(String relativeUrl, int apiVersion) {
		// The craze.api.url system property, when set, replaces BASE_URL as the root.
		StringBuilder finalUrl = new StringBuilder(System.getProperty("craze.api.url", BASE_URL));

		switch (apiVersion) {
		case 1:
			finalUrl.append(V1_TAG);
			break;
		case 2:
			finalUrl.append(V2_TAG);
			break;
		}

		// If the given relative url doesn't include the slash, append it.
		if (!relativeUrl.startsWith("/")) {
			finalUrl.append("/");
		}

		finalUrl.append(relativeUrl);

		return finalUrl.toString();
	}

}
