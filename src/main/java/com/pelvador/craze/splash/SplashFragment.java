/*
 * Builds the login screen: a pager of intro pages with a circle indicator, a blurred background
 * that fades in and out as the user swipes between the first two pages, and a Facebook login
 * button. The host is cast to MainFragmentActivity in onAttach, and a successful login is handed
 * to that activity. A CallbackManager created in onCreate is shared by the button's callback and
 * onActivityResult, so results only reach the callback if the activity forwards them here.
 * Pressing the button swaps it for a progress indicator, and onResume swaps back while no access
 * token exists. Creating the view also clears the stored user data and, through the options menu,
 * hides the action bar.
 */
package com.pelvador.craze.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.Arrays;

public class SplashFragment extends Fragment {

    private static final String TAG = "SplashFragment";

    private Context mContext;
    SplashFragmentAdapter mAdapter;
    /**
     * Pager of intro pages; onWhyCrazeClick moves it directly to page 1.
     */
    ViewPager mPager;
    PageIndicator mIndicator;
    private LoginButton mAuthButton;
	private ProgressBar mProgressIndicator;
    /**
     * Set in onAttach and read from onCreate onward, so it depends on onAttach running first.
     */
    private MainFragmentActivity mActivity;
    private ImageView mBackgroundImageBlurredView;
    private ImageView mBackgroundImageView;
    /**
     * Created in onCreate and used by both the login button's callback registration and
     * onActivityResult.
     */
    private CallbackManager mCallbackManager;

    //GA variables
    private Tracker mTracker;
    private String mTrackerScreenName;

	@Override
    public void onAttach(Activity activity) {
		// A host that is not a MainFragmentActivity makes this cast throw ClassCastException.
		this.mActivity = (MainFragmentActivity) activity;
        super.onAttach(activity);
    }
    
    /**
     * Called when this fragment is first created.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on mActivity already being set, which onAttach guarantees because it runs before
        // onCreate.
        LeanplumUtils.initializeTracking(mActivity);

        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.splash_fragment, container, false);

        Log.d(TAG, "loggin screen onCreate");

        // The application context is kept for the blur, the fade animations, the error toast and
        // the screen tracking in onStart.
        mContext = mActivity.getApplicationContext();

        // create background image
	    Bitmap backgroundImage = BitmapFactory.decodeResource(getResources(), R.drawable.ptr_login_background);
        // The blurred copy goes into its own view; the page listener below fades that view's
        // container, leaving the sharp image underneath.
        final Bitmap blurredImage = ImageUtils.getBlurredBitmap(mContext, backgroundImage, 12);
        mBackgroundImageBlurredView = (ImageView) v.findViewById(R.id.background_image_blurred);
        mBackgroundImageBlurredView.setImageBitmap(blurredImage);

        //GA
        mTracker = ((CrazeApplication)mActivity.getApplication()).getTracker();
        mTracker.enableAdvertisingIdCollection(true);
        mTrackerScreenName = getResources().getString(R.string.analytics_login_screen_name);

        mProgressIndicator = (ProgressBar) v.findViewById(R.id.progress_indicator);

        mAdapter = new SplashFragmentAdapter(getChildFragmentManager());

        mPager = (ViewPager)v.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        final Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
        final Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);
        // With fill-after, each fade's end state stays applied after it finishes, so the container
        // keeps whatever alpha the last fade left it with.
        fadeInAnimation.setFillAfter(true);
        fadeOutAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(1000);
        fadeOutAnimation.setDuration(1400);

        mIndicator = (CirclePageIndicator)v.findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setCurrentItem(0);

        final View blurredImageContainer = v.findViewById(R.id.background_blurred_image_container);

        // The listener is set on the indicator because setViewPager makes the indicator receive
        // the pager's page events, which it passes on to this listener.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Starts at 0 to match setCurrentItem(0) above.
            private int mLastPosition = 0;

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled reports the leftmost visible page. On a swipe from page 0,
                // position stays 0 until page 1 settles and then becomes 1 with mLastPosition 0,
                // so the container fades in. On a swipe back, position becomes 0 at once with
                // mLastPosition 1, so it fades out. Moves between later pages trigger nothing.
                if(position == 0 && mLastPosition == 1) {
                    blurredImageContainer.startAnimation(fadeOutAnimation);
                } else if(position == 1 && mLastPosition == 0) {
                    blurredImageContainer.startAnimation(fadeInAnimation);
                }
                mLastPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        //hook up the Login/logout button
        mAuthButton = (LoginButton) v.findViewById(R.id.login_button);
        // These are the read permissions requested when the login starts.
        mAuthButton.setReadPermissions(Arrays.asList("public_profile", "user_birthday", "email", "user_friends", "user_events"));

        mAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the button with the progress indicator; onResume brings the button back
                // if no token exists.
                hideLoginButton();
            }
        });

        mAuthButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The login result goes to the host activity, which decides what happens next.
                mActivity.onLoginSuccess(loginResult);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
                // A failed login reports its error through a long toast.
                Toast.makeText(mContext, R.string.unsuccessful_login, Toast.LENGTH_LONG).show();
            }
        });

        // Together with the invalidate below, this makes onPrepareOptionsMenu run so that the
        // action bar gets hidden.
        setHasOptionsMenu(true);

        getActivity().supportInvalidateOptionsMenu();

        //also clean user singleton
        UserWrapper.clearUserData();

        mBackgroundImageView = (ImageView)v.findViewById(R.id.login_background_image);

        return v;
    }

	@Override
	public void onStart() {
        AnalyticsUtils.trackScreen(mContext, mTracker, mTrackerScreenName);
        LeanplumUtils.trackScreen(mTrackerScreenName);

		super.onStart();
	}

    @Override
    public void onResume() {
        super.onResume();

        // When a token already exists, the button keeps its current visibility.
        if(AccessToken.getCurrentAccessToken() == null){
            showLoginButton();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the FacebookCallback registered in onCreateView never receives
        // onSuccess or onError.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void hideLoginButton(){
        // Both views exist only after onCreateView, so a call made earlier does nothing.
        if(mAuthButton != null && mProgressIndicator != null){
            mAuthButton.setVisibility(View.GONE);
            mProgressIndicator.setVisibility(View.VISIBLE);
        }
    }

    public void showLoginButton(){
        if(mAuthButton != null && mProgressIndicator != null){
            mAuthButton.setVisibility(View.VISIBLE);
            mProgressIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * prepare the menu before its displayed.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every item, so this screen shows no menu entries.
        menu.clear();

        // Requires the host to be an ActionBarActivity.
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.hide();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        final String appName = getResources().getString(R.string.app_name);
        actionBar.setTitle(appName);
    }

    public void onWhyCrazeClick() {
        // Called from the first header page. The move to page 1 fires the scroll listener, which
        // fades in the blurred background.
        mPager.setCurrentItem(1);
    }
}
