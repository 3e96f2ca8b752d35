/*
 * Counts the partial logins that must all succeed before the login runnable runs, and keeps one
 * retry budget shared by all of them; when that budget runs out, the logout runnable runs.
 */
package com.pelvador.craze.httpclients;

import java.util.ArrayList;

/** Class which manages the partial logins and their
 * retries count.
 */
public class LoginManager 
{
	/**
	 * The budget is shared by all partial logins. With 5, the first five failures in total are
	 * retried, and the sixth runs the logout runnable.
	 */
	private final int DEFAULT_MAX_RETRIES_COUNT = 5;
	
	private int mReriesCount = 0;
	private int mMaxRetriesCount = DEFAULT_MAX_RETRIES_COUNT;
	
	private int mSuccessfulRetrievals = 0;
	/**
	 * Goes up by one with each addPartialLogin, so it equals the number of partial logins added.
	 */
	private int mNeededSuccessfulRetrievals = 0;
	
	public Runnable mLoginRunnable;
	public Runnable mLogoutRunnable;
	
	private ArrayList<PartialLogin> mPartialLogins = new ArrayList<PartialLogin>();
	
	public LoginManager(Runnable loginRunnable,Runnable logoutRunnable)
	{
		mLoginRunnable = loginRunnable;
		mLogoutRunnable = logoutRunnable;
	}
	
	public void addPartialLogin(PartialLogin partialLogin)
	{
		mPartialLogins.add(partialLogin);
		mNeededSuccessfulRetrievals++;
	}
	
	public void executeLogin()
	{
		// With no partial logins, the login runnable runs at once. Otherwise it runs later, from
		// the success handler of the partial login that completes the count.
		if(mPartialLogins.size() == 0)
		{
			mLoginRunnable.run();
		}
		for(int i=0;i<mPartialLogins.size();i++)
		{
			mPartialLogins.get(i).execute();
		}
	}
	
	public void increaseRetriesCount()
	{
		mReriesCount++;
	}
	
	public boolean maxRetriesCountReached()
	{
		return mReriesCount >= mMaxRetriesCount;
	}
	
	public void increaseSuccesfulRetrievalsCount()
	{
		mSuccessfulRetrievals++;
		 
	}
	
	public boolean isLoginComplete()
	{
		// Uses >= rather than ==, so successes past the needed number still report complete.
		return mSuccessfulRetrievals >= mNeededSuccessfulRetrievals;
	}
	
	public void setMaxRetriesCount(int retriesCount)
	{
		mMaxRetriesCount = retriesCount;
	}
}
