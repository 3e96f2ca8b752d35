/*
 * Extends the HTTP response handler with user-loaded and login-result hooks that do nothing unless
 * a subclass overrides them.
 */
package com.pelvador.craze.entities;

import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;

public abstract class CrazeUserLoadedCallback extends AsyncHttpResponseHandler {
	
	public void onUserLoaded(UserWrapper user) { ; }

	public void onSuccessfulLogin() { ; }

	public void onUnsuccessfulLogin() { ; }
}
