/*
 * Main create-event header page that shows the chosen category's picture and upper-cased name, or
 * a pick-a-category prompt with a default blurred background when none is chosen. An initialize
 * method, and optionally the click-listener setter, must run before the view is created, because
 * onCreateView reads the stored URL, name, selection flag and listener. setCategory can run at any
 * time: it updates the stored state and, once views exist, the shown picture and name. Drawing the
 * background needs the activity captured in onAttach.
 */
package com.pelvador.craze.createevent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.event.BaseEventHeaderFragment;
import com.pelvador.craze.utilities.ImageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

public class CreateEventHeaderMainFragment extends BaseEventHeaderFragment {

	private Activity mActivity = null;
	private View.OnClickListener mCategoryListener = null;
	
	private ImageView mCategoryPictureView = null;
	private TextView mCategoryNameView = null;
	private ImageView mBackgroundImageView = null;
	private ImageView mBackgroundBlurredImageView = null;
	
	private String mImageUrl = null;
	private String mCategoryName = null;
	private boolean mCategoryIsSelected = false;
	
	public CreateEventHeaderMainFragment() {		
	}
	
	/**
	 * Stores the shared background views on this fragment and returns a separate new fragment
	 * tagged as a MAIN header, not this instance.
	 */
	private BaseEventHeaderFragment initialize(ImageView backgroundImageView, ImageView backgroundBlurredImageView) {
		BaseEventHeaderFragment f = new BaseEventHeaderFragment();
		f.setHeaderType(EventHeaderType.MAIN);
		mBackgroundImageView = backgroundImageView;
		mBackgroundBlurredImageView = backgroundBlurredImageView;
		return f;		
	}
	
	public BaseEventHeaderFragment initializeWithCategory(ImageView backgroundImageView, ImageView backgroundBlurredImageView, String imageUrl, String categoryName) {		
		BaseEventHeaderFragment f = this.initialize(backgroundImageView, backgroundBlurredImageView);		
		this.mImageUrl = imageUrl;
		// categoryName must be non-null. For example, "music" becomes "MUSIC" under an English
		// default locale.
		this.mCategoryName = categoryName.toUpperCase(Locale.getDefault());
		this.mCategoryIsSelected = true;
		return f;
	}
	
	public BaseEventHeaderFragment initializeWithoutCategory(ImageView backgroundImageView, ImageView backgroundBlurredImageView) {		
		BaseEventHeaderFragment f = this.initialize(backgroundImageView, backgroundBlurredImageView);
		// Leaves mImageUrl and mCategoryName as they were. onCreateView then replaces the name
		// with the prompt label.
		this.mCategoryIsSelected = false;
		return f;
	}	
	
	@Override
	public void onAttach(Activity activity) {
		this.mActivity = activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.event_header_main_item, container, false);

		mCategoryPictureView = (ImageView) rootView.findViewById(R.id.category_icon);
		mCategoryNameView = (TextView) rootView.findViewById(R.id.category_name);
		View categoryContainer = rootView.findViewById(R.id.category_picture_container);
		// The listener is read only here, so one set after view creation is never attached. A null
		// listener leaves the container without a click handler.
		categoryContainer.setOnClickListener(mCategoryListener);
		if (mCategoryIsSelected) {
			ImageLoader.getInstance().displayImage(mImageUrl, mCategoryPictureView);
		} else {
			mCategoryName = rootView.getContext().getResources().getString(R.string.pick_category_label);
			mCategoryPictureView.setImageResource(R.drawable.ic_select_category);
			// The default drawable is decoded here and passed through setBackgroundImages, which
			// needs mActivity to be set by onAttach.
			Bitmap backgroundImage = BitmapFactory.decodeResource(getResources(), R.drawable.ptr_login_background);
			setBackgroundImages(backgroundImage);
		}
		mCategoryNameView.setText(mCategoryName);

		return rootView;
	}

	private void setBackgroundImages(Bitmap loadedImage) {

		Bitmap blurredBitmap = ImageUtils.getBlurredBitmap(mActivity.getApplicationContext(), loadedImage);		
		
		// Fall back to the activity's header views when none were passed in
		if (mBackgroundImageView == null || mBackgroundBlurredImageView == null) {
			this.mBackgroundImageView = (ImageView)this.mActivity.findViewById(R.id.event_header_image);
			this.mBackgroundBlurredImageView = (ImageView)this.mActivity.findViewById(R.id.event_header_image_blurred);
		} 

		// Even if only one view was passed in, both fields were replaced by the activity's lookups
		// above, so the blurred and original images go to a matched pair.
		mBackgroundBlurredImageView.setImageBitmap(blurredBitmap);
		mBackgroundImageView.setImageBitmap(loadedImage);		
	}
	
	public void setCategoryOnClickListener(View.OnClickListener listener) {
		mCategoryListener = listener;
	}
	

	public void setCategory(CategoryWrapper category) {
		this.mImageUrl = category.getTileImageUrl();
		// Unlike initializeWithCategory, this stores the name without upper-casing it. The
		// category must be non-null.
		this.mCategoryName = category.getName();
		this.mCategoryIsSelected = true;

		// These views stay null until onCreateView runs. The stored fields then let that call show
		// this category.
		if (this.mCategoryPictureView != null) {
			ImageLoader.getInstance().displayImage(mImageUrl, this.mCategoryPictureView);
		}
		if (this.mCategoryNameView != null) {
			mCategoryNameView.setText(mCategoryName);	
		}		
	}
}
