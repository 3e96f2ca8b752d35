/*
 * Wraps one server call as a Runnable and records its status code. run passes a fresh
 * AtomicInteger to the abstract sendRequestToServer and stores whatever value it set. runUpdate
 * does the same through sendUpdateRequestToServer, which sets -1 unless a subclass overrides it.
 */
package com.pelvador.craze.httpclients;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ExponentialBackoffHandler implements Runnable {
	private int mStatusCode;
	
	@Override
	public void run() {
		// If the subclass never sets the container, the stored status is 0; the returned response
		// string is discarded.
		AtomicInteger statusCodeContainer = new AtomicInteger();
		sendRequestToServer(statusCodeContainer);
		setStatusCode(statusCodeContainer.get());
	}
	
	public void runUpdate() {
		AtomicInteger statusCodeContainer = new AtomicInteger();
		sendUpdateRequestToServer(statusCodeContainer);
		setStatusCode(statusCodeContainer.get());
	}
	
	protected String sendUpdateRequestToServer(AtomicInteger statusCodeContainer) {
		statusCodeContainer.set(-1);
		return null;
	}

	protected abstract String sendRequestToServer(AtomicInteger statusCodeContainer);
	
	public void setStatusCode(int statusCode) {
		mStatusCode = statusCode;
	}
	
	public int getStatusCode() {
		return mStatusCode;
	}
}
