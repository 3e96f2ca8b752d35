/*
 * A Runnable base that carries an Intent; setIntent returns the handler, so calls can chain.
 */
package com.pelvador.craze.profile;

import android.content.Intent;

public abstract class StartActivityHandler implements Runnable {

	private Intent mIntent;

	public StartActivityHandler setIntent(Intent intent) {
		this.mIntent = intent;
		return this;
	}
	
	public Intent getIntent() {
		return this.mIntent;
	}
	
}
