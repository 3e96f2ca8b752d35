package com.pelvador.craze.utilities;

import android.app.Activity;

public class StoreUtils {
	
	/**
	 * Fixed build choice; performStoreSpecificLogic needs nothing for this store.
	 */
	public static final Utils.Stores CHOSEN_STORE = Utils.Stores.GOOGLE_PLAY_STORE;
	
	// Hook for store specific logic; nothing is needed for the chosen store
	public static final void performStoreSpecificLogic(Activity activity, boolean splashScreenIsBeingShown) {
	}

}
