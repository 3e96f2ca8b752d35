/*
 * Helpers run during app and screen setup. initializeImageLoader configures the shared image
 * loader once. initSearchView restyles the parts of a support SearchView. initUserVoice identifies
 * the current user to the UserVoice feedback library. wipeDataIfNecessary compares a meta-data
 * value in the manifest with the version code recorded at the last wipe, and calls Utils.logout
 * when a newer breaking change is declared. wipeData removes the event keys saved in default
 * preferences.
 */
package com.pelvador.craze.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvador.craze.R;
import com.pelvador.craze.UsersEventsFragmentActivity;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.happanings.HappeningsEventsFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

public class InitUtils {
	
	public static final String WIPE_EVENTS_KEY = "WIPE_SAVED_EVENTS";

	public static void initializeImageLoader(Context context) {
		// The isInited guard makes repeat calls no-ops, so the first configuration stays in
		// effect.
		if (!ImageLoader.getInstance().isInited()) {
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();

			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.defaultDisplayImageOptions(defaultOptions)
			.threadPoolSize(3)
			.imageDownloader(new BaseImageDownloader(context, 10000, 30000)) // connectTimeout (10 s), readTimeout (30 s)
			.build();
			ImageLoader.getInstance().init(config);
		}
	}
	
	public static void initSearchView(SearchView searchView){
        // Looks up the SearchView's internal children by their support-library IDs and recolours
        // and re-icons each one.
        SearchView.SearchAutoComplete userInputTextBox = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        userInputTextBox.setHintTextColor(searchView.getResources().getColor(R.color.search_hint_text_color));
        userInputTextBox.setTextColor(Color.WHITE);

        searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.search_view_underlining);

        ImageView searchCloseIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
        searchCloseIcon.setImageResource(R.drawable.ic_action_content_remove);
        // Resizes the close icon to a square of the dimension resource.
        ViewGroup.LayoutParams params = searchCloseIcon.getLayoutParams();
        int size = searchView.getContext().getResources().getDimensionPixelSize(R.dimen.search_close_icon_size);
        params.width = size;
        params.height = size;
        searchCloseIcon.setLayoutParams(params);

        ImageView searchVoiceIcon = (ImageView) searchView.findViewById(R.id.search_voice_btn);
        searchVoiceIcon.setImageResource(R.drawable.abc_ic_voice_search_api_material);

        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        searchIcon.setImageResource(R.drawable.ic_action_search);
        
        ImageView searchButtonIcon = (ImageView) searchView.findViewById(R.id.search_button);
        searchButtonIcon.setImageResource(R.drawable.ic_action_search);
	}
	
	private static boolean checkForBreakingChanges(Context context) {
		try {
		    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    // The manifest meta-data holds the last version code that made saved data
		    // incompatible; a missing key reads as 0, and missing meta-data throws, which the
		    // generic catch turns into false.
		    int lastBreakingChanges = ai.metaData.getInt(WIPE_EVENTS_KEY);
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		    int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		    // -1 means no wipe has ever been recorded, so on first run any non-negative meta value
		    // triggers a wipe.
		    int lastWipedVersion = prefs.getInt(WIPE_EVENTS_KEY, -1);
		    if (lastWipedVersion >= lastBreakingChanges)
		    	return false;
		    else {
		    	SharedPreferences.Editor editor = prefs.edit();
		    	// Records the running versionCode, for example meta 12 and stored -1 wipe and
		    	// store 14, and later launches on 14 skip the wipe until the meta value is raised
		    	// above 14.
		    	editor.putInt(WIPE_EVENTS_KEY, versionCode);
		    	editor.apply();
		    	return true;
		    }
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	public static void wipeDataIfNecessary(Context context){
		boolean doWipeData = checkForBreakingChanges(context);
		if (doWipeData){
			// Utils.logout is called only when checkForBreakingChanges has just recorded a new
			// wipe, so it runs at most once per breaking change.
			Utils.logout(context);
		}
	}
	
	public static void wipeData(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Each fragment type saves under a key derived from its system name, so the same transform
		// is applied here to find it.
		for (HappeningsEventsFragment.HappeningsEventsFragmentType type : HappeningsEventsFragment.HappeningsEventsFragmentType.values()){
			String distinctivePart = HappeningsEventsFragment.transformFragmentsName(type.getSystemStringName());
			String key = HappeningsEventsFragment.createDistinctiveString(distinctivePart);
			if (prefs.contains(key)){
				editor.remove(key);
			}
		}
		// Also clears the key used by the users' events screen; everything is applied in a single
		// asynchronous commit.
		String key = UsersEventsFragmentActivity.createDistinctiveString();
		if (prefs.contains(key)){
			editor.remove(key);
		}
		editor.apply();
	}
	
	public static void initUserVoice(Context context, UserWrapper user){
		Config config = new Config("feedback-site.example");
		// An empty email is passed as null so that the feedback library does not record a blank
		// address.
		String email = "".equals(user.getEmail()) ? null : user.getEmail();
		config.identifyUser(String.valueOf(user.getUserId().getId2()), user.getDisplayName(), email);		
		UserVoice.init(config, context);
	}
	
}
