package com.pelvador.craze.entities;

import android.content.Context;

import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Category;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper class for {@link Category} 
 * It combines:
 *   1) the basic Category data
 *   2) GSON Json Annotations for serialization
 *   3) A set of methods
 */
public class CategoryWrapper implements Comparable<CategoryWrapper> {

	@Expose
	@SerializedName("Name")
	protected String mName;

	@Expose
    @SerializedName("TileImageUrl")
	protected String mTileImageUrl;
	
	@Expose
    @SerializedName("CoverImageUrl")
	protected String mCoverImageUrl;

	/** The category's unique {@link Id} */
	@Expose
	@SerializedName("CategoryId")
	protected Id mCategoryId;

	/** JSON keys **/
	public static String ID_KEY = "id";
	public static String COLOR_KEY = "color";
	public static String NAME_KEY = "name";
	public static String PICTURE_KEY = "picture";
	public static String COVER_PICTURE_KEY = "coverPicture";
	public static String PICTURES_KEY = "pictures";
	public static String PICTURE_URL_KEY = "pictureUrl";
	public static String PICTURE_DATA_KEY = "pictureData";
	
	private static Gson sGsonLoader = new GsonBuilder()
											.serializeNulls()
											.create();
	private static Gson sGson = new GsonBuilder()
											.excludeFieldsWithoutExposeAnnotation()
											.create();
	
	public CategoryWrapper() {

	}

	public CategoryWrapper(CategoryWrapper category) {
		this(category.getCategoryId(), category.getName(), category.getTileImageUrl(), category.getCoverImageUrl());
	}
	
	public CategoryWrapper(Category category) {
		// The provider id is the decimal text of the numeric id, and AllCategories keys and
		// translates by that value.
		this(new Id(category.getId(), Provider.CLUSTERIZE, String.valueOf(category.getId())), category.getName(), category.getPictureUrl(), category.getCoverPictureUrl());
	}

	public CategoryWrapper(Id categoryId, String name, String imageUrl, String coverImageUrl) {
		this(categoryId, name, imageUrl);
		this.mCoverImageUrl = coverImageUrl;
	}
	
	public CategoryWrapper(Id categoryId, String name, String imageUrl) {
		this(categoryId, name);
		this.mTileImageUrl = imageUrl;
	}

	public CategoryWrapper(Id categoryId, String name) {
		this.mCategoryId = categoryId;
		this.mName = name;
	}

	public Id getCategoryId() {
		return mCategoryId;
	}

	public void setCategoryId(Id id) {
		mCategoryId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getTileImageUrl() {
		return mTileImageUrl;
	}
	
	public void setTileImageUrl(String tileImageUrl) {
		this.mTileImageUrl = tileImageUrl;
	}
	
	public String getCoverImageUrl() {
		return mCoverImageUrl;
	}

	@Override
	public String toString() {
		return this.mName;
	}
	
	/**
	 * Covers the same four fields as equals. Any change in id, name or either URL gives a
	 * different category in the comparison set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 7;
		result = prime * result + ((mCategoryId == null) ? 0 : mCategoryId.hashCode());
		result = prime * result + ((mCoverImageUrl == null) ? 0 : mCoverImageUrl.hashCode());
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result + ((mTileImageUrl == null) ? 0 : mTileImageUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		CategoryWrapper other = (CategoryWrapper) obj;
		if (mCategoryId == null) {
			if (other.mCategoryId != null)
				return false;
		} else if (!mCategoryId.equals(other.mCategoryId))
			return false;
		if (mCoverImageUrl == null) {
			if (other.mCoverImageUrl != null)
				return false;
		} else if (!mCoverImageUrl.equals(other.mCoverImageUrl))
			return false;
		if (mName == null) {
			if (other.mName != null)
				return false;
		} else if (!mName.equals(other.mName))
			return false;
		if (mTileImageUrl == null) {
			if (other.mTileImageUrl != null)
				return false;
		} else if (!mTileImageUrl.equals(other.mTileImageUrl))
			return false;
		return true;
	}

	/**
	 * Returns the serialized GSON value of the array of categories provided
	 * 
	 * @param categories
	 *            the List of CategoryWrapper objects
	 * @return the serialized result String
	 */
	public static String serializeCategories(List<CategoryWrapper> categories) {
		Type listType = new TypeToken<List<CategoryWrapper>>() {
		}.getType();
		return sGson.toJson(categories, listType);
	}

	/**
	 * Returns the value of the deserialized CategoryWrapper array
	 * from the input GSON string.
	 * 
	 * @param categoriesToBeDeserialized
	 *            The GSON value of the CategoryWrapper array
	 * @return a List of CategoryWrapper values
	 */
	public static List<CategoryWrapper> deserializeCategories(String categoriesToBeDeserialized) {
		Type listType = new TypeToken<List<CategoryWrapper>>() {
		}.getType();
		return sGson.fromJson(categoriesToBeDeserialized, listType);
	}

	/**
	 * Returns a String value containing the Category Ids as a
	 * bracketed, comma-separated array
	 * 
	 * @param categories
	 *            the ArrayList of CategoryWrapper values
	 * @return the formatted String value of the array of ids
	 */
	public static String categoriesToStringArray(ArrayList<CategoryWrapper> categories) {

		// Each id is appended through its toString(). Two categories give "[first,second]", and an
		// empty list gives "[]".
		StringBuilder strCategories = new StringBuilder();
		strCategories.append("[");

		if (categories.size() > 0)
			strCategories.append(categories.get(0).getCategoryId());

		for (int i = 1; i < categories.size(); i++) {
			strCategories.append(",");
			strCategories.append(categories.get(i).getCategoryId());
		}

		strCategories.append("]");

		return strCategories.toString();
	}

	/**
	 *  Returns the cached category name for the given category id
	 *  
	 * @param categoryId
	 *            The category's provider id.
	 * @return the category name
	 */
	public static String mapCategoryIdToCategoryName(int categoryId) {
		// The int is widened to long. The categories must already be loaded in AllCategories.
		return AllCategories.getCategoryName(categoryId);
	}

	/**
	 * Maps the category id to the corresponding person title.
	 * Currently always returns an empty String.
	 * 
	 * @param context
	 *            A generic {@link Context}
	 * @param categoryId
	 *            The local Category Id
	 * @return the full title name of the person
	 */
	public static String mapPersonTitleByCategoryId(Context context, boolean plural, long categoryId) {

		String personTitle = "";

		return personTitle;
	}

	/** Parses an OData response into a list of categories.
	 * 
	 * @param jsonResponse
	 * @return a List of parsed {@link CategoryWrapper} objects
	 */
	public static ArrayList<CategoryWrapper> parseDtoCategories(String jsonResponse) {

		String responseValues = ODataClient.getValuesArrayFromResponse(jsonResponse);
		Type listType = new TypeToken<List<Category>>() {
		}.getType();

		// A null result from parsing gives an empty list, never null.
		List<Category> tempCategories = sGsonLoader.fromJson(responseValues, listType);

		ArrayList<CategoryWrapper> categories = new ArrayList<CategoryWrapper>();
		if (tempCategories != null) {
			for (Category category : tempCategories) {
				CategoryWrapper newCategory = new CategoryWrapper(category);
				categories.add(newCategory);
			}
		}

		return categories;
	}
	
	/**
	 * Orders by name with case-sensitive String.compareTo, and both names must be non-null. Two
	 * categories with the same name compare as 0 even when equals is false.
	 */
	@Override
	public int compareTo(CategoryWrapper another) {
		return mName.compareTo(another.getName());
	}

}
