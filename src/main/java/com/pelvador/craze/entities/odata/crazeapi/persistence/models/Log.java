/*
 * Builds log entries for serialization. The message constructor stamps the current time and a
 * fixed event key, while the int constructor only sets an id. The format constants are message
 * templates meant for String.format.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

public class Log 
{
	private static final String EVENT_KEY_DEBUG = "debug";
	private static final String EVENT_KEY = "android";
	public static final String UNAUTHORIZED_ACCES_MESSAGE = "Unauthorized access";
	
	/**
	 * Takes an int, then two strings; for example, format with 12, "a", "b" gives "version_code:
	 * 12; Forced logout because of null provider: a b".
	 */
	public static final String FORCED_LOGOUT_BECAUSE_OF_NULL_PROVIDER = "version_code: %d; Forced logout because of null provider: %s %s"; //user id, provider
	/**
	 * Needs four arguments: an int followed by three strings.
	 */
	public static final String BAD_USER_DATA = "version_code: %d; Failed user data validation: %s %s; when: %s"; //property, user id, when
	
	
	public Log ()
	{
		super ();
	}

	public Log (String message)
	{
		this ();
		setDate(Calendar.getInstance().getTime());
		setEventKey(EVENT_KEY);
		setMessage(message);	
	}

	public Log (int id)
	{
		this ();
		setId(id);
	}

	/**
	 * Excluded from serialization only when the Gson instance is built to honour Expose
	 * annotations.
	 */
	@Expose(serialize = false)
	private int mId;
	
	@SerializedName("Date")
	private Date mDate;
	
	@SerializedName("EventKey")
	private String mEventKey;	
	
	@SerializedName("Message")
	private String mMessage;

	//Getter set
	public Date getDate() 
	{
		return mDate;
	}

	public String getEventKey() 
	{
		return mEventKey;
	}

	public int getId() 
	{
		return mId;
	}

	public String getMessage() 
	{
		return mMessage;
	}

	public void setDate(Date date) 
	{
		this.mDate = date;
	}

	public void setEventKey(String eventKey) 
	{
		this.mEventKey = eventKey;
	}

	public void setId(int id) 
	{
		this.mId = id;
	}

	public void setMessage(String message) 
	{
		this.mMessage = message;
	}
	
	
}
