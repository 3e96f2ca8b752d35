/*
 * Performs one step of a multi-request login. execute sends a request chosen by the request type,
 * and the inner handler passes the reply to the subclass's onInformationRetrieved before updating
 * the shared LoginManager. Each success counts toward completion, and the login runnable runs once
 * the count is reached. Failures are resent through the same execute until the manager's retry
 * budget is used up, and then the logout runnable runs.
 */
package com.pelvador.craze.httpclients;

import android.content.Context;
import android.util.Log;

import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.HttpEntity;

public abstract class PartialLogin 
{
	private static final String TAG = "PartialLogin";
	
	public enum RequestType {GET, POST,PUT,DELETE,CUSTOM,REQUEST};
	
	private Context mContext;
	private String mApi;
	private ODataRequest mRequest;
	/**
	 * Stays at 2 unless the six-argument constructor sets another value.
	 */
	private int mApiVersion = 2;
	private RequestType mRequestType;
	
	private HttpEntity mEntity;
	private PartialResponseHandler mResponseHandler;
	
	
	public PartialLogin(Context context,LoginManager loginManager, ODataRequest request)
	{
		mContext = context;
		mRequest = request;
		// REQUEST mode uses only the OData request; mApi and mEntity stay null.
		mRequestType = RequestType.REQUEST;

		mResponseHandler = new PartialResponseHandler(loginManager);
	}
	
	public PartialLogin(Context context,LoginManager loginManager, String api,RequestType requestType)
	{
		mContext = context;
		mApi = api;
		mRequestType = requestType;
		
		mResponseHandler = new PartialResponseHandler(loginManager);
	}
	
	public PartialLogin(Context context,LoginManager loginManager, String api,int apiVersion,HttpEntity entity,RequestType requestType)
	{
		this(context,loginManager,api,requestType);
		
		mApiVersion = apiVersion;
		mEntity = entity;
	}
	
	public void execute()
	{
		switch (mRequestType) {
		case GET: PrivateServerRestClient.get(mApi, mApiVersion, mResponseHandler);
			break;
		case POST:
			PrivateServerRestClient.post(mContext, mApi, mApiVersion, mEntity,"application/json",mResponseHandler);
			break;
		case PUT:
			PrivateServerRestClient.put(mContext, mApi, mApiVersion, mEntity,"application/json",mResponseHandler);
			break;
		case DELETE: PrivateServerRestClient.delete(mApi, mApiVersion, mResponseHandler);
			break;
		// CUSTOM sends nothing. It calls the handler at once with status -1 and an empty body, so
		// the subclass runs synchronously and the manager's success count is left alone.
		case CUSTOM: mResponseHandler.onSuccess(-1, "");
			break;
			
		case REQUEST: mRequest.execute(mResponseHandler);
		}
		
	}
	
	
	public abstract void onInformationRetrieved(String response);
	
	public void onInformationRetrievalFailure(String response)
	{
		
	}
	
	private class PartialResponseHandler extends AsyncHttpResponseHandler
	{
		private LoginManager mManager;
		
		public PartialResponseHandler(LoginManager manager)
		{
			mManager = manager;
		}
		
		@Override
		public void onSuccess(int statusCode, String response ) 
		{
			onInformationRetrieved(response);
			
			if(statusCode != -1)//Custom retrieval,don't listen to the state
			{
				mManager.increaseSuccesfulRetrievalsCount();
				// The success that brings the count up to the needed number, and any success after
				// it, runs the login runnable.
				if(mManager.isLoginComplete())
				{
					mManager.mLoginRunnable.run();
				}
			}
		}
		
		@Override 
		public void	onFailure(Throwable error, String content)
		{
			Log.d(TAG, "partialLogin failure: " + content);
			onInformationRetrievalFailure(content);
			// The budget is checked before this failure is counted.
			if(mManager.maxRetriesCountReached())
			{
				mManager.mLogoutRunnable.run();
			}
			else
			{
				mManager.increaseRetriesCount();
				// Sends the same request again, with this same handler.
				execute();
			}
		}
	}
}
