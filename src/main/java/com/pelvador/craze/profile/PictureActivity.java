/*
 * Shows one picture full screen with zoom, taking its URL from the PICTURE_URL intent extra.
 * onCreate loads the image with a progress indicator that is hidden on both success and failure,
 * attaches PhotoViewAttacher to the image view and hides the action bar. onStart and onStop report
 * the screen to analytics, and the options menu is kept empty and hidden.
 */
package com.pelvador.craze.profile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.R;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.CustomLeanplumActivity;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PictureActivity extends CustomLeanplumActivity {
    /**
     * Intent extra key holding the URL of the picture to display.
     */
    public static final String PICTURE_URL = "pictureUrl";
    private PhotoViewAttacher mAttacher;
    private ImageView mImageView;
    private ProgressBar mLoader;
    private Tracker mTracker;
    private static String mTrackerScreenName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrazeApplication application = (CrazeApplication) getApplication();

        mTracker = application.getTracker();
        mTrackerScreenName = getResources().getString(R.string.analytics_picture_viewer_screen_name);

        setContentView(R.layout.activity_picture);

        // Configures the image loader before ImageLoader.getInstance is used below, because the
        // library must be initialised before use.
        InitUtils.initializeImageLoader(this);

        mImageView = (ImageView) findViewById(R.id.picture);
        mLoader = (ProgressBar) findViewById(R.id.progress_indicator);

        ImageLoader
            .getInstance()
            .loadImage(getIntent().getStringExtra(PICTURE_URL), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // On failure the spinner is removed and a generic error toast is shown, and
                    // the image view stays empty.
                    mLoader.setVisibility(View.GONE);
                    Toast.makeText(PictureActivity.this, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    mImageView.setImageBitmap(bitmap);
                    // The image view is set to fill its frame once the bitmap arrives.
                    mImageView.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    mLoader.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });

        // Adds zoom and pan gestures to the image view.
        mAttacher = new PhotoViewAttacher(mImageView);

        // hide action bar
        ActionBar actionBar = getSupportActionBar();

        actionBar.hide();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The screen view is reported to both analytics helpers each time the activity starts.
        AnalyticsUtils.trackScreen(this, mTracker, mTrackerScreenName);
        LeanplumUtils.trackScreen(mTrackerScreenName);
    }

    @Override
    protected void onStop() {
        // Reports the stop to Google Analytics after the base class has handled onStop.
        super.onStop();

        // send "activity stop event"
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // clear all menu items
        menu.clear();

        // hide action bar
        ActionBar actionBar = getSupportActionBar();

        actionBar.hide();

        // Returning false tells Android not to show the options menu.
        return false;
    }
}
