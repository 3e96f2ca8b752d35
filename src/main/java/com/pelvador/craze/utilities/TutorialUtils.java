/*
 * Tracks which one-time tutorials the user has finished, storing each as a key in the default
 * shared preferences and caching the answer per tutorial index in memory. A check reads
 * preferences at most once per index, and marking a tutorial done writes its key if it is absent
 * and updates the cache.
 */
package com.pelvador.craze.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TutorialUtils {

	public static final int TUTORIALS_COUNT = 7;
	
	public static final int NOTIFICATIONS_TUTORIAL_SHOWN = 0;
	public static final int FOLLOW_TUTORIAL_SHOWN = 1;
	public static final int ONBOARDING_FRIENDS_NOTIFICATIONS_TUTORIAL_SHOWN = 2;
	public static final int ONBOARDING_POPULAR_NOTIFICATIONS_TUTORIAL_SHOWN = 3;
	public static final int HOME_TAB_PLANS_TUTORIAL_SHOWN = 4;
	public static final int HOME_TAB_NEWS_TUTORIAL_SHOWN = 5;
	public static final int HOME_BROADCAST_TUTORIAL_SHOWN = 6;
	
	/**
	 * Indexed by the constants above, so the order must match them and the length must equal
	 * TUTORIALS_COUNT.
	 */
	private static String mTutorialKeys[] = {"tut_notifications", 
											 "tut_follow", 
											 "tut_friends_notifications_onboarding", 
											 "tut_popular_notifications_onboarding",
											 "tut_home_tab_plans",
											 "tut_home_tab_news",
											 "tut_hom_broadcast"};
	
	private static boolean mDoneTutorials[] = new boolean[TUTORIALS_COUNT];
	private static boolean mInitializedTutorials[] = new boolean[TUTORIALS_COUNT];
	
	/**
	 * Only the key's presence counts, not its stored value; a tutorialId outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static boolean checkIfTutorialIsDone(Context context, int tutorialId) {
		if (!mInitializedTutorials[tutorialId]) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			mDoneTutorials[tutorialId] = sp.contains(mTutorialKeys[tutorialId]);
			mInitializedTutorials[tutorialId] = true;
		}
		return mDoneTutorials[tutorialId];
	}
	
	public static void markTutorialAsDone(Context context, int tutorialId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (!sp.contains(mTutorialKeys[tutorialId])) {
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean(mTutorialKeys[tutorialId], true);
			ed.apply();
		}
		// Setting both flags lets later checks skip the preferences read.
		mInitializedTutorials[tutorialId] = true;
		mDoneTutorials[tutorialId] = true;
	}
	
}
