/*
 * Abstract task that carries a fragment id and a back-stack flag for whoever runs it. The flag
 * starts true, the id stays 0 until it is set, and setFragmentId returns this so calls can be
 * chained.
 */
package com.pelvador.craze.home;

public abstract class StartFragmentHandler implements Runnable {
	private int mFragmentId;
	private boolean mAddToBackStack;
	
	public StartFragmentHandler() {
		super();
		mAddToBackStack = true;
	}
	
	public StartFragmentHandler setFragmentId(int fragmentId) {
		mFragmentId = fragmentId;
		return this;
	}
	
	public int getFragmentId() {
		return mFragmentId;
	}
	
	public boolean getAddToBackStack() {
		return mAddToBackStack;
	}
	
	public void setAddToBackStack(boolean addToBackStack) {
		mAddToBackStack = addToBackStack;
	}
}
