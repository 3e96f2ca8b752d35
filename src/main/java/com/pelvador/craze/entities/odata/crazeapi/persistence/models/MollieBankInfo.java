/*
 * Read-only Gson mapping of a bank entry with an id, a name, a picture URL and a format string.
 * The public constants are the JSON keys and are reused in the annotations, so the two cannot
 * drift apart. Values come only from deserialization.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.google.gson.annotations.SerializedName;

public class MollieBankInfo 
{
	public static final String NAME = "Name";
	public static final String ANDROIDSCHEMAFORMAT = "AndroidSchemaFormat";
	public static final String PICTUREURL = "PictureUrl";
	public static final String ID = "Id";

	@SerializedName(ID)
	private String mId;
	
	@SerializedName(NAME)
	private String mName;
	
	@SerializedName (PICTUREURL)
	private String mPictureUrl;
	
	@SerializedName (ANDROIDSCHEMAFORMAT)
	private String mAndroidSchemaFormat;
	
	
	public String getId() 
	{
		return mId;
	}
	public String getName() 
	{
		return mName;
	}
	public String getPictureUrl() 
	{
		return mPictureUrl;
	}
	public String getAndroidSchemaFormat() 
	{
		return mAndroidSchemaFormat;
	}
	

}
