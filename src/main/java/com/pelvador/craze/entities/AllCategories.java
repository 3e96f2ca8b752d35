package com.pelvador.craze.entities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import com.pelvador.craze.R;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Static holder of the application's categories.
 * The categories are kept in the default SharedPreferences and can be
 * replaced by a newer list received as an OData response.
 */
public class AllCategories {


	/**
	 * Cached categories, containing all the application's categories.
	 */
	private static volatile SparseArray<CategoryWrapper> sCategories = null;

	private static final String ALL_CATEGORIES = "all_categories";
	private static final String TAG = "AllCategories";

    public static final int ID_OTHER_CATEGORY = 20;

	/**
	 * Call only after categories are loaded. The id is cast to int, so it must fit in an int. An
	 * id with no entry gives null.
	 */
	public static CategoryWrapper getCategory(long id) {
		return sCategories.get((int) id);
	}

	public static String getCategoryName(long id) {
		return getCategory(id).getName();
	}

	/**
	 * Returns a new list. It is empty before loading. SparseArray.valueAt walks keys in ascending
	 * order, so the list is ordered by provider id, not by name.
	 */
	public static ArrayList<CategoryWrapper> getAllCategories() {

		ArrayList<CategoryWrapper> categories = new ArrayList<CategoryWrapper>();
		SparseArray<CategoryWrapper> cached = sCategories;

		if (cached != null) {
			for (int i = 0; i < cached.size(); i++) {
				categories.add(cached.valueAt(i));
			}
		}

		return categories;
	}

	public static boolean categoriesAreInitialized() {
		return sCategories != null;
	}

	/**
	 * Unlike getAllCategories, this needs the categories to be loaded first.
	 */
	public static ArrayList<String> getAllCategoryNames() {

		ArrayList<String> names = new ArrayList<String>();
		SparseArray<CategoryWrapper> cached = sCategories;

		for (int i = 0; i < cached.size(); i++) {
			names.add(cached.valueAt(i).getName());
		}

		return names;
	}

	
	/**
	 * Loads the categories saved in the default SharedPreferences,
	 * translates them and caches them.
	 *  
	 * @param context
	 * @return the loaded categories
	 */
	public static List<CategoryWrapper> loadCategoriesFromStorage(Context context) {

		List<CategoryWrapper> categories = new ArrayList<CategoryWrapper>();

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		// When the key is missing the list stays empty, and bindCategories then leaves sCategories
		// null.
		if (sharedPrefs.contains(ALL_CATEGORIES)) {
			String serializedCategories = sharedPrefs.getString(ALL_CATEGORIES, "[]");
			categories = CategoryWrapper.deserializeCategories(serializedCategories);
		}

		// Localize before binding, because bindCategories sorts by name. The cached names must
		// also be the translated ones so they match the localized new list in
		// compareCategoriesAndUpdateIfNecessary.
		localizeCategories(context, categories);
		sCategories = bindCategories(context, categories);

		return categories;
	}

	/**
	 * Runs on an AsyncTask, so sCategories is reassigned on a background thread, first by the load
	 * and again if the new list differs.
	 */
	public static void maintainCategories(final Context ctx, final String newCategories) {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				List<CategoryWrapper> savedCategories = AllCategories.loadCategoriesFromStorage(ctx);
				compareCategoriesAndUpdateIfNecessary(ctx, savedCategories, newCategories);

				return null;
			}

		}.execute(new Void[3]);
	}

	/**
	 * Compares the saved categories with the newly received ones.
	 * If any received category is not among the saved ones, or any saved one
	 * is missing from a non-empty received list, the received
	 * categories are saved, cached and their old tile images are evicted.
	 * 
	 * @param ctx
	 *            The Application's {@link Context}
	 * @param savedCategories
	 *            The list of categories from the SharedPrefs
	 * @param jsonNewCategories
	 *            The received OData response containing the categories
	 */
	public static void compareCategoriesAndUpdateIfNecessary(Context ctx, List<CategoryWrapper> savedCategories,
			String jsonNewCategories) {

		// Stays true when parsing throws or the new list is empty. A non-empty new list with fewer
		// distinct categories than the saved set counts as a difference.
		boolean equal = true;

		// Set lookup uses CategoryWrapper.equals/hashCode over id, name and both image URLs, so a
		// change to any of them counts as a difference.
		HashSet<CategoryWrapper> setWrapper = new HashSet<CategoryWrapper>();

		for (CategoryWrapper categoryWrapper : savedCategories) {
			setWrapper.add(categoryWrapper);
		}

		List<CategoryWrapper> categories = new ArrayList<CategoryWrapper>();
		try {
			categories = CategoryWrapper.parseDtoCategories(jsonNewCategories);
			// Saved categories hold translated names, so the new ones must be translated the same
			// way before comparing, or every name would differ.
			localizeCategories(ctx, categories);

			for (CategoryWrapper categoryWrapper : categories) {
				if (!setWrapper.contains(categoryWrapper)) {
					equal = false;
					break;
				}
			}
			if (equal && !categories.isEmpty()
					&& new HashSet<CategoryWrapper>(categories).size() != setWrapper.size()) {
				equal = false;
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}

		if (categories != null && !equal) {
			// Stored before bindCategories sorts the list in place, so the stored order is the
			// received order.
			saveCategoriesToStorage(ctx, categories);
			sCategories = bindCategories(ctx, categories);

			// Removes any old ImageLoader cache
			for (int i = 0; sCategories != null && i < sCategories.size(); i++) {
				String imageUrl = sCategories.valueAt(i).getTileImageUrl();

				MemoryCacheAware<String, Bitmap> memmoryCache = ImageLoader.getInstance().getMemoryCache();
				DiscCacheAware discCache = ImageLoader.getInstance().getDiscCache();

				MemoryCacheUtil.removeFromCache(imageUrl, memmoryCache);
				DiscCacheUtil.removeFromCache(imageUrl, discCache);

			}

			Log.d(TAG, "categories were updated");
		} else {
			Log.d(TAG, "categories didn't need an update");
		}

	}

	/**
	 * Saves categories at the ALL_CATEGORIES key of the default SharedPreferences
	 * 
	 * @param ctx
	 *            The application's {@link Context}
	 * @param categories
	 *            A List of the categories that will be saved
	 */
	private static void saveCategoriesToStorage(Context ctx, List<CategoryWrapper> categories) {

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putString(ALL_CATEGORIES, CategoryWrapper.serializeCategories(categories));
		editor.apply();
	}

	
	/**
	 * Sorts the categories by name and puts them in a SparseArray keyed by
	 * their provider id.
	 * 
	 * @param context
	 * @param categories
	 * @return the SparseArray, or null if there are no categories
	 */
	private static SparseArray<CategoryWrapper> bindCategories(Context context, List<CategoryWrapper> categories) {

		// Sorts the caller's list in place, by name. Names must not be null.
		Collections.sort(categories);

		SparseArray<CategoryWrapper> sortedCategories = null;

		// An empty list yields null, which makes categoriesAreInitialized() return false.
		if (categories.size() > 0)
			sortedCategories = new SparseArray<CategoryWrapper>();

		for (CategoryWrapper category : categories) {

			// Categories with the same provider id overwrite each other, and the last one in name
			// order is kept.
			sortedCategories.put(Integer.valueOf(category.getCategoryId().getIdFromProvider()), category);
		}

		return sortedCategories;
	}

	/**
	 * Translates all the categories in the specified List
	 * 
	 * @param categories
	 */
	private static void localizeCategories(Context context, List<CategoryWrapper> categories) {

		for (CategoryWrapper category : categories) {
			String translatedName = getCategoryName(context, category.getName(), category.getCategoryId());
			category.setName(translatedName);
		}
	}

	/**
	 * Returns the resource string for the corresponding Category Id
	 * 
	 * @param oldName
	 *            the name returned when the id has no resource string
	 * @param categoryId
	 *            the category's {@link Id}
	 * @return the translated category name
	 */
	private static String getCategoryName(Context context, String oldName, Id categoryId) {

		String checker = null;

		// Provider ids 1 to 20 map to string resources, and 20 is ID_OTHER_CATEGORY. Any other id
		// keeps its received name.
		int id = Integer.valueOf(categoryId.getIdFromProvider());
		switch (id) {
		case 1:
			checker = context.getResources().getString(R.string.cat_arts_and_culture);
			break;
		case 2:
			checker = context.getResources().getString(R.string.cat_career_and_business);
			break;
		case 3:
			checker = context.getResources().getString(R.string.cat_community_and_environment);
			break;
		case 4:
			checker = context.getResources().getString(R.string.cat_dancing);
			break;
		case 5:
			checker = context.getResources().getString(R.string.cat_education_and_learning);
			break;
		case 6:
			checker = context.getResources().getString(R.string.cat_film_and_media);
			break;
		case 7:
			checker = context.getResources().getString(R.string.cat_food_and_drink);
			break;
		case 8:
			checker = context.getResources().getString(R.string.cat_games);
			break;
		case 9:
			checker = context.getResources().getString(R.string.cat_health_and_wellbeing);
			break;
		case 10:
			checker = context.getResources().getString(R.string.cat_hobbies_and_crafts);
			break;
		case 11:
			checker = context.getResources().getString(R.string.cat_literature_and_writing);
			break;
		case 12:
			checker = context.getResources().getString(R.string.cat_movement_and_politics);
			break;
		case 13:
			checker = context.getResources().getString(R.string.cat_music);
			break;
		case 14:
			checker = context.getResources().getString(R.string.cat_new_age_and_spirituality);
			break;
		case 15:
			checker = context.getResources().getString(R.string.cat_outdoors_and_adventure);
			break;
		case 16:
			checker = context.getResources().getString(R.string.cat_religion_and_beliefs);
			break;
		case 17:
			checker = context.getResources().getString(R.string.cat_social);
			break;
		case 18:
			checker = context.getResources().getString(R.string.cat_sports_and_recreation);
			break;
		case 19:
			checker = context.getResources().getString(R.string.cat_tech);
			break;
		case 20:
			checker = context.getResources().getString(R.string.cat_other);
			break;
		default:
			checker = oldName; // it will allow categories to be retrieved and not be translated
			break;
		}

		return checker;
	}
}
