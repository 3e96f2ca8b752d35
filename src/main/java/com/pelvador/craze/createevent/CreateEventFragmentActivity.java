/*
 * Runs the screen for creating a new event or editing an existing one. The user picks a category
 * from an animated list, a place through a separate location picker, an optional cover picture, a
 * name, a description and start and end dates and times; the save menu item then builds an Event
 * DTO and adds or updates it through ODataClient. The category and cover image feed a header
 * ViewPager and a blurred copy that is cut into two halves, which slide apart and together as the
 * category list opens and closes. Dates, times and the edited event live in static fields so the
 * static picker dialog fragments can read and write them, and initDatePickers must run before any
 * picker or the edit binding touches the date and time views. GPS and network location updates
 * keep mUserLocation at the newest last-known fix and stop once a better fix arrives.
 */
package com.pelvador.craze.createevent;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.AllCategories;
import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.GooglePlace;
import com.pelvador.craze.entities.IPlace;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.Provider;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.entities.Venue;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Event;
import com.pelvador.craze.httpclients.FourSquareClient;
import com.pelvador.craze.httpclients.GooglePlacesClient;
import com.pelvador.craze.httpclients.JsonHelper;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.lists.VenueListElement;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.CustomLeanplumActivity;
import com.pelvador.craze.utilities.GeoUtils;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LocationUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The activity is itself the LocationListener that initLocationService registers with both
 * location providers, so fixes arrive in onLocationChanged below.
 */
public class CreateEventFragmentActivity extends CustomLeanplumActivity implements LocationListener {

	private static final String TAG = "CreateEventFragmentActivity";

	/**
	 * Request code for PickLocationFragmentActivity; its result carries a serialized Venue or
	 * GooglePlace that onActivityResult binds.
	 */
	private static final int PICK_LOCATION_CODE = 0;

	private Context mContext;
	private View mLoadingPanel;
	private ListView mVenuesListView;
	/**
	 * Filled by FourSquareClient.searchVenues in getMyLocation and cleared before each search, so
	 * results do not pile up across searches.
	 */
	private List<VenueListElement> mVenueListElements = new ArrayList<VenueListElement>();
	private LocationManager mLocationManager;
	private Location mUserLocation;
	private MenuItem mDoneButton;
	private EditText mEventNameField, mEventDescriptionField;
	/**
	 * Set only through bindPlace; checkForFilledInformation requires it, and its concrete type
	 * decides the provider of the venue Id built in createEvent.
	 */
	private IPlace mPickedPlace;
	/**
	 * Set only from the picture picker result and sent Base64-encoded as the cover in createEvent;
	 * it stays null when the cover came from a category or from the edited event's picture URL.
	 */
	private Bitmap mPickedBackgroundBitmap;
	/**
	 * Once true, picking a category no longer replaces the background with the category's cover
	 * image.
	 */
	private boolean mCustomImagePicked;
	private ImageView mBackgroundImageView, mBackgroundBlurredImageView, mBlurredImageFirstHalf,
			mBlurredImageSecondHalf, mBlurredImageSecondHalfOnTop;
	private View mPickPlaceButton;
	private View mEventHeader, mBlurredImageContainerFirstHalf, mBlurredImageContainerSecondHalf,
			mEventHeaderContainerSplitOnTop;
	/**
	 * The parsed event being edited, or null; static so the picker fragments can reset their
	 * calendars from it and write changed dates back to it.
	 */
	private static EventWrapper mModifiedEvent;
	/**
	 * Read from the "modify" intent extra; decides between updating and adding on save and how the
	 * pickers choose their starting values.
	 */
	private static boolean mIsModified;
	private static String CREATE_EVENT_NAME = "";

	/**
	 * Request code for PickImageFragmentActivity; the returned content URI is decoded into
	 * mPickedBackgroundBitmap.
	 */
	private static final int PICK_PICTURE_CODE = 1;

	/**
	 * Set by a category click or from the edited event; checkForFilledInformation refuses to save
	 * while it is null.
	 */
	private CategoryWrapper mPickedCategory;

	// start and end date fields
	private static Calendar mPickedStartDate, mPickedEndDate;
	/**
	 * Locale date format of the device, used for every date text this activity writes itself.
	 */
	DateFormat mFormatter;
	private static TextView mStartDateUi, mEndDateUi, mStartTimeUi, mEndTimeUi;

	/**
	 * False until a time is first confirmed; while false the time picker suggests rounded defaults
	 * and a new start time drags the end to two hours later.
	 */
	private static boolean mDateTimeModified = false;
	/**
	 * Tells the shared picker fragments which calendar to edit; each show method sets it just
	 * before opening its dialog.
	 */
	private static int mPickerCaller = 0;
	private static final int START_PICKER = 0, END_PICKER = 1;

	/**
	 * The pager opens on page 1; dragging toward page 0 fades the blurred header out and dragging
	 * back fades it in.
	 */
	private static final int PAGER_START_PAGE = 1;
	CreateEventHeaderFragmentAdapter mAdapter;
	ViewPager mPager;
	PageIndicator mIndicator;
	private ActionBar mActionBar;

	/**
	 * Order matters here: initDatePickers finds the date and time views and bindPager creates
	 * mAdapter and the header views before checkIsEventToBeModified, which with a serialized extra
	 * binds at once and writes into all of them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_event);

		// Kept in a static field, since it is used for the action bar title just below.
		CREATE_EVENT_NAME = getResources().getString(R.string.create_event);
		mFormatter = android.text.format.DateFormat.getDateFormat(this);
		mContext = getApplicationContext();
		// The image loader is set up before fillCategories and the pager ask
		// ImageLoader.getInstance to load images.
		InitUtils.initializeImageLoader(this);
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(CREATE_EVENT_NAME);

		mEventDescriptionField = (EditText) findViewById(R.id.event_description);
		mLoadingPanel = findViewById(R.id.loading_panel);

		// The flag and the edited event are static and would otherwise carry over from an earlier
		// instance, so they are reset for each new screen.
		mDateTimeModified = false;
		mModifiedEvent = null;
		fillCategories();
		initDatePickers();
		initLocationService();
		bindPager(null);

		// adding the place picking container
		mPickPlaceButton = findViewById(R.id.place_container);
		mPickPlaceButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PickLocationFragmentActivity.class);
				startActivityForResult(intent, PICK_LOCATION_CODE);
			}
		});

		TextView addressView = (TextView) mPickPlaceButton.findViewById(R.id.address);
		addressView.setText(getResources().getString(R.string.pick_location_label));
		mPickPlaceButton.findViewById(R.id.city_and_country).setVisibility(View.GONE);

		mEventNameField = (EditText) findViewById(R.id.event_name);

		checkIsEventToBeModified(getIntent());

		// Bind view
		mEventNameField.post(new Runnable() {

			@Override
			public void run() {
				// Posted to the message queue so it runs after the first layout pass; before that
				// the blurred view has width 0 and bindBlurredSplitImages returns without
				// splitting.
				bindBlurredSplitImages();
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Inflates one item per entry of AllCategories into categories_container, each showing the
	 * tile image and name; a click collapses the list, stores the category, hands it to the pager
	 * adapter and, unless a custom picture was chosen, loads the category's cover as background.
	 */
	private void fillCategories() {

		// lets initialize the categories.
		LinearLayout categoriesContainer = (LinearLayout) findViewById(R.id.categories_container);

		ArrayList<CategoryWrapper> categories = AllCategories.getAllCategories();

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < categories.size(); i++) {
			final CategoryWrapper category = categories.get(i);

			View view = inflater.inflate(R.layout.create_event_category_item, categoriesContainer, false);
			ImageView categoryImageView = (ImageView) view.findViewById(R.id.category_icon);

			ImageLoader.getInstance().displayImage(category.getTileImageUrl(), categoryImageView);

			TextView categoryNameView = (TextView) view.findViewById(R.id.category_name);
			categoryNameView.setText(category.getName());

			view.setOnClickListener(new OnClickListener() {

				// The provider ID string is parsed once, when the listener is built, with
				// Long.valueOf, so a non-numeric ID throws NumberFormatException while the list is
				// being filled.
				private long mCategoryId = Long.valueOf(category.getCategoryId().getIdFromProvider());

				@Override
				public void onClick(View v) {
					collapseCategoriesView();
					// The category is looked up again by its numeric ID through AllCategories
					// instead of using the captured instance.
					CategoryWrapper selectedCategory = AllCategories.getCategory(mCategoryId);
					mPickedCategory = selectedCategory;
					mAdapter.setCategory(selectedCategory);

					// lets initialize the first background image
					if (!mCustomImagePicked) {
						// The cover loads asynchronously; on completion setBackgroundImages shows
						// it, blurs it and re-splits the halves, while a failed or cancelled load
						// leaves the previous background in place.
						String coverImageUrl = selectedCategory.getCoverImageUrl();
						Log.d("CreateEventFragmentActivity", "picked coverImageUrl: " + coverImageUrl);
						ImageLoader.getInstance().loadImage(coverImageUrl, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								setBackgroundImages(loadedImage);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}
						});
					}
				}
			});

			categoriesContainer.addView(view);

		}
	}

	/**
	 * Reverses the opening animation built in bindPager: the details slide up from just above the
	 * header into place, the first blurred half drops in from one of its own heights above, and
	 * the second half rises from the bottom. With a 1200 px main container and a 300 px header,
	 * the details and the second half start 900 px lower than their final spot.
	 */
	private void collapseCategoriesView() {
		LinearLayout categoriesContainer = (LinearLayout) findViewById(R.id.categories_container);
		final View eventDetailsContainer = findViewById(R.id.event_details_container);
		final View mainContainer = findViewById(R.id.main_container);
		final ScrollView mainScrollView = (ScrollView) findViewById(R.id.main_scroll_view);

		final int animationTime = 500;

		int headerSize = getResources().getDimensionPixelSize(R.dimen.header_size);

		// Scrolling to the top first lets the slide start from the top of the form.
		mainScrollView.smoothScrollTo(0, 0);

		// animation for the categories background
		TranslateAnimation pushEventContainerUp = new TranslateAnimation(0, 0,
				mainContainer.getHeight() - headerSize, 0);
		pushEventContainerUp.setDuration(animationTime);
		pushEventContainerUp.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				eventDetailsContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				categoriesContainer.setVisibility(View.GONE);
			}
		});

		TranslateAnimation pushFirstHeaderDown = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, -1f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f);
		pushFirstHeaderDown.setDuration(animationTime);
		// Fill-after keeps the first half at its end position once the animation stops.
		pushFirstHeaderDown.setFillAfter(true);

		// animation for the split event header.
		final TranslateAnimation pushSecondHalfToTop = new TranslateAnimation(0, 0, mainContainer.getHeight()
				- headerSize, 0);
		pushSecondHalfToTop.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				// The moving second half is shown and the static copy at the bottom hidden, so
				// only one second half is visible during the slide.
				mBlurredImageContainerSecondHalf.setVisibility(View.VISIBLE);
				mEventHeaderContainerSplitOnTop.setVisibility(View.GONE);

				// set the margin to the scroll view to avoid ugly blur.
				FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) mainScrollView
						.getLayoutParams();
				// Removes the bottom margin that the opening animation set to half the header
				// size.
				params.setMargins(0, 0, 0, 0);
				mainScrollView.setLayoutParams(params);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The full header replaces the halves only when the slide has finished.
				mEventHeader.setVisibility(View.VISIBLE);
			}
		});
		pushSecondHalfToTop.setDuration(animationTime);

		// start the animations after a short delay
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The 170 ms pause runs off the UI thread; onPostExecute then starts all three
					// animations together on the UI thread, after the smooth scroll has begun.
					Thread.sleep(170);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				eventDetailsContainer.startAnimation(pushEventContainerUp);
				mBlurredImageContainerFirstHalf.startAnimation(pushFirstHeaderDown);
				mBlurredImageContainerSecondHalf.startAnimation(pushSecondHalfToTop);
			};
		}.execute(new Void[3]);
	}

	/**
	 * Must run after bindPager has found mEventHeader and the three split containers; both
	 * second-half containers start with the select-category icon until a category is chosen.
	 */
	private void initializeBackgroundImageViews() {
		mBackgroundImageView = (ImageView) mEventHeader.findViewById(R.id.event_header_image);
		mBackgroundBlurredImageView = (ImageView) mEventHeader.findViewById(R.id.event_header_image_blurred);

		mBlurredImageFirstHalf = (ImageView) mBlurredImageContainerFirstHalf
				.findViewById(R.id.event_header_image_blurred_first_half);
		mBlurredImageSecondHalf = (ImageView) mBlurredImageContainerSecondHalf
				.findViewById(R.id.event_header_image_blurred_second_half);
		mBlurredImageSecondHalfOnTop = (ImageView) mEventHeaderContainerSplitOnTop
				.findViewById(R.id.event_header_image_blurred_second_half_ontop);

		// lets initialize the category picture.
		ImageView pickCategorySecondHalfPicture = (ImageView) mBlurredImageContainerSecondHalf
				.findViewById(R.id.category_icon);
		pickCategorySecondHalfPicture.setImageResource(R.drawable.ic_select_category);

		ImageView pickCategoryPictureOnTop = (ImageView) mEventHeaderContainerSplitOnTop
				.findViewById(R.id.category_icon);
		pickCategoryPictureOnTop.setImageResource(R.drawable.ic_select_category);

	}

	/**
	 * Captures what the blurred header view currently shows into an RGB_565 bitmap, cuts it into
	 * top and bottom halves in the background, and sets the bottom half on both the moving and the
	 * static second-half views. Because it copies the view's pixels, it has to run again whenever
	 * the blurred image changes.
	 */
	private void bindBlurredSplitImages() {
		// A cached picture can arrive before the first layout, when there is nothing to split
		// yet; opening the category list splits the halves again.
		if (mBackgroundBlurredImageView.getWidth() == 0) {
			return;
		}
		// the view is drawn here on the UI thread; only the cutting runs in the background
		final Bitmap original = Bitmap.createBitmap(mBackgroundBlurredImageView.getWidth(),
				mBackgroundBlurredImageView.getHeight(), Bitmap.Config.RGB_565);
		Canvas c = new Canvas(original);
		mBackgroundBlurredImageView.draw(c);
		// split the blurred header image into two halves in the background
		new AsyncTask<Void, Void, Bitmap[]>() {
			@Override
			protected Bitmap[] doInBackground(Void... params) {
				// Each half is height / 2 rows; for a 301 px tall view both halves are 150 px,
				// from rows 0 and 150, and the last row is dropped.
				Bitmap firstBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight() / 2);
				Bitmap secondBitmap = Bitmap.createBitmap(original, 0, original.getHeight() / 2, original.getWidth(),
						original.getHeight() / 2);
				Bitmap[] bitmaps = { firstBitmap, secondBitmap };
				return bitmaps;
			};

			@Override
			protected void onPostExecute(Bitmap[] result) {
				Bitmap firstBitmap = result[0];
				Bitmap secondBitmap = result[1];
				mBlurredImageFirstHalf.setImageBitmap(firstBitmap);
				mBlurredImageSecondHalf.setImageBitmap(secondBitmap);
				// The same bitmap goes to the animated second half and to the copy that stays at
				// the bottom while the category list is open.
				mBlurredImageSecondHalfOnTop.setImageBitmap(secondBitmap);
			}
		}.execute(new Void[0]);
	}

	/**
	 * Finds the header and split containers, wires the click that opens the category list and the
	 * click that closes it, and creates the header pager with the given category (null from
	 * onCreate) and both background views. It also sets up the page indicator, the header fade on
	 * swiping, and the change-picture button.
	 */
	private void bindPager(CategoryWrapper category) {
		final View mainContainer = findViewById(R.id.main_container);
		final ScrollView mainScrollView = (ScrollView) mainContainer.findViewById(R.id.main_scroll_view);
		final LinearLayout categoriesContainer = (LinearLayout) findViewById(R.id.categories_container);
		final View eventDetailsContainer = mainScrollView.findViewById(R.id.event_details_container);
		mEventHeader = findViewById(R.id.event_header);

		mEventHeaderContainerSplitOnTop = findViewById(R.id.header_blurred_image_container_second_half_ontop);
		mBlurredImageContainerFirstHalf = findViewById(R.id.header_blurred_image_container_first_half);
		mBlurredImageContainerSecondHalf = findViewById(R.id.header_blurred_image_container_second_half);

		initializeBackgroundImageViews();

		// this is the on click listener when we want to select category.
		final OnClickListener categoryOnClickListener = new OnClickListener() {

			@Override
			public void onClick(final View v) {

				bindBlurredSplitImages();

				final int animationTime = 500;

				final int headerSize = v.getContext().getResources().getDimensionPixelSize(R.dimen.header_size);

				mainScrollView.smoothScrollTo(0, 0);

				// animation for the categories background
				TranslateAnimation pushEventContainerDown = new TranslateAnimation(0, 0, 0,
						mainContainer.getHeight() - headerSize);
				pushEventContainerDown.setDuration(animationTime);
				pushEventContainerDown.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
						categoriesContainer.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						eventDetailsContainer.setVisibility(View.GONE);

						// set the margin to the scroll view to avoid ugly blur.
						FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) mainScrollView
								.getLayoutParams();
						// Half the header size becomes the scroll view's bottom margin, 150 px for
						// a 300 px header; collapseCategoriesView sets it back to 0.
						params.setMargins(0, 0, 0, headerSize / 2);
						mainScrollView.setLayoutParams(params);

					}
				});

				// this one plays over the first half of the header.
				TranslateAnimation pushUp = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
						TranslateAnimation.RELATIVE_TO_SELF, -1f);
				pushUp.setDuration(animationTime);
				pushUp.setFillAfter(true);

				// The full header is hidden before the animations so only the split halves move.
				mEventHeader.setVisibility(View.GONE);

				// first style the header
				final TranslateAnimation pushSecondHalfToBottom = new TranslateAnimation(0, 0, 0,
						mainContainer.getHeight() - headerSize);

				pushSecondHalfToBottom.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The static copy at the bottom appears and the moving half disappears
						// once the slide has ended; collapseCategoriesView swaps them back.
						mEventHeaderContainerSplitOnTop.setVisibility(View.VISIBLE);
						mBlurredImageContainerSecondHalf.setVisibility(View.GONE);
					}
				});
				pushSecondHalfToBottom.setDuration(animationTime);

				// finally start the animations on three views at once.
				eventDetailsContainer.startAnimation(pushEventContainerDown);
				mBlurredImageContainerFirstHalf.startAnimation(pushUp);
				mBlurredImageContainerSecondHalf.startAnimation(pushSecondHalfToBottom);

			}
		};

		// lets watch on this onClickListener
		View categoryPictureContainerSplit = mEventHeaderContainerSplitOnTop
				.findViewById(R.id.category_picture_container_split_ontop);
		// Tapping the second half lying at the bottom closes the category list again.
		categoryPictureContainerSplit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				collapseCategoriesView();
			}
		});
		// The adapter gets the same background views that setBackgroundImages writes into later.
		mAdapter = new CreateEventHeaderFragmentAdapter(getSupportFragmentManager(), category, mBackgroundImageView,
				mBackgroundBlurredImageView);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		mAdapter.setCategoryOnClickListener(categoryOnClickListener);

		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);

		mIndicator.setCurrentItem(PAGER_START_PAGE);

		// loading the animations:

		final Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
		final Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);
		// Fill-after keeps the final alpha, so the header stays faded out while page 0 is shown;
		// the fade out lasts 1400 ms and the fade in 1000 ms.
		fadeInAnimation.setFillAfter(true);
		fadeOutAnimation.setFillAfter(true);
		fadeInAnimation.setDuration(1000);
		fadeOutAnimation.setDuration(1400);

		final View blurredImageContainer = findViewById(R.id.header_blurred_image_container);
		mIndicator.setOnPageChangeListener(new OnPageChangeListener() {
			// Remembers the last reported scroll position so each fade starts once per crossing,
			// not on every scroll callback.
			private int mLastPosition = PAGER_START_PAGE;

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// While dragging from page 1 toward page 0 the reported position is 0, so the
				// first callback with mLastPosition 1 starts the fade out and later callbacks with
				// 0 do nothing. Returning reports 1 after 0 and starts the fade in.
				if (position == 0 && mLastPosition == PAGER_START_PAGE) {
					blurredImageContainer.startAnimation(fadeOutAnimation);
				} else if (position == PAGER_START_PAGE && mLastPosition == 0) {
					blurredImageContainer.startAnimation(fadeInAnimation);
				}
				mLastPosition = position;
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Opens PickImageFragmentActivity; the chosen image comes back under PICK_PICTURE_CODE in
		// onActivityResult.
		View changePicture = findViewById(R.id.change_picture_button_container);
		changePicture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PickImageFragmentActivity.class);
				startActivityForResult(intent, PICK_PICTURE_CODE);
			}
		});
	}

	/**
	 * If this activity is started to modify an event, the event is taken from
	 * the serialized event extra or, if that is missing, fetched by its ID.
	 * Its data is then bound to the views.
	 * 
	 * @param intent
	 *            the activity's intent
	 */
	private void checkIsEventToBeModified(Intent intent) {

		// looking for the extras. It of course won't be there in the normal
		// case.
		mIsModified = intent.getBooleanExtra("modify", false);

		if (mIsModified) {
			Id eventId = Id.getIdFromIntent(intent, "event_id2", "event_id", "event_id_provider");
			final String serializedEvent = intent.getStringExtra("serialized_event");

			// A serialized extra is bound at once; otherwise the event is fetched, and if that
			// fails only a toast appears and mModifiedEvent stays null, leaving an empty form.
			if (serializedEvent != null) {
				bindToBeModifiedEvent(serializedEvent);
			} else {
				// if there is no serialized event, lets fetch
				ODataClient.getEventSingle(mContext, eventId).execute(new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						// The fetched response goes through the same parsing as the serialized
						// extra.
						bindToBeModifiedEvent(response);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Toast.makeText(mContext, R.string.error_event_fetch_failure, Toast.LENGTH_LONG).show();
						super.onFailure(error, content);
					}
				});
			}

		}
	}

	/**
	 * Parses the event and, when parsing gives null, binds nothing. Otherwise it starts fetching
	 * the place from the provider named in the venue ID, loads the cover picture from its URL, and
	 * fills category, name, description and dates. Finally initDatePickers reloads the calendars
	 * from the event's dates and rewrites the same four texts.
	 */
	private void bindToBeModifiedEvent(String serializedEvent) {
		// we got a serialized Event, we need to parse it
		// if we need to fetch the venue from foursquare in order to
		// show the location we do that here, first of all
		mModifiedEvent = EventWrapper.getParsedDtoEvent(serializedEvent);
		if (mModifiedEvent != null) {
			// Only Foursquare and Google venue IDs are fetched; with any other provider no place
			// is bound, and saving then asks for a place.
			if (mModifiedEvent.getVenueId().getProvider().getId() == Provider.FOURSQUARE.getId()) {
				FourSquareClient.getVenue(mModifiedEvent.getVenueIdToken(), new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						Venue venue = FourSquareClient.parseVenue(content);
						bindPlace(venue);
					};

					@Override
					public void onFailure(Throwable error, String content) {
						Toast.makeText(mContext, R.string.error_foursquare_venue_fetch_failure, Toast.LENGTH_SHORT)
								.show();
						super.onFailure(error, content);
					}
				});
			} else if (mModifiedEvent.getVenueId().getProvider().getId() == Provider.GOOGLE.getId()) {
				GooglePlacesClient.getPlace(mModifiedEvent.getVenueId().getIdFromProvider(), false,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode, String content) {
								// if this is google places we need to
								// process the result differently
								GooglePlace place = GooglePlacesClient.parseSinglePlace(content, mContext);
								bindPlace(place);
							};

							@Override
							public void onFailure(Throwable error, String content) {
								Toast.makeText(mContext, R.string.error_google_places_fetch_failure, Toast.LENGTH_SHORT)
										.show();
								super.onFailure(error, content);
							}
						});
			}

			// setting main views background Image taken from
			// mModifiedEvent.getPictureUrl()
			ImageLoader.getInstance().loadImage(mModifiedEvent.getPictureUrl(), new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Marking the picture as custom stops a later category click from replacing
					// it; mPickedBackgroundBitmap stays null, so createEvent sends no cover data
					// for this picture.
					mCustomImagePicked = true;
					setBackgroundImages(loadedImage);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});

			// basic data
			mPickedCategory = mModifiedEvent.getCategory();
			mAdapter.setCategory(mPickedCategory);
			mEventNameField.setText(mModifiedEvent.getName());
			mEventDescriptionField.setText(mModifiedEvent.getDescription());

			mStartDateUi.setText(mFormatter.format(mModifiedEvent.getStartDate().getTime()));
			mStartTimeUi.setText(JsonHelper.onlyTimeFormatter.format(mModifiedEvent.getStartDate().getTime()));
			mEndDateUi.setText(mFormatter.format(mModifiedEvent.getEndDate().getTime()));
			mEndTimeUi.setText(JsonHelper.onlyTimeFormatter.format(mModifiedEvent.getEndDate().getTime()));
			// Runs after mModifiedEvent is set, so the calendars take the event's start and end
			// instead of now and now plus two hours.
			initDatePickers();
		}
	}

	/**
	 * Creates the shared calendars and shows them: start is now and end is two hours later, so
	 * 14:37 gives an end of 16:37. When an edited event is present, both calendars take its dates
	 * instead.
	 */
	private void initDatePickers() {
		// initialize the calendars
		mPickedStartDate = Calendar.getInstance();
		mPickedEndDate = Calendar.getInstance();
		// the default of two hours is initialized here:
		mPickedEndDate.add(Calendar.HOUR, 2);

		if (mIsModified && mModifiedEvent != null) {
			// in case we are modifying an event we ll use the event's date
			// instead
			mPickedStartDate.setTime(mModifiedEvent.getStartDate());
			mPickedEndDate.setTime(mModifiedEvent.getEndDate());
		}

		mStartDateUi = (TextView) findViewById(R.id.start_date);
		mStartDateUi.setText(mFormatter.format(mPickedStartDate.getTime()));

		mStartTimeUi = (TextView) findViewById(R.id.start_time);
		mStartTimeUi.setText(JsonHelper.onlyTimeFormatter.format(mPickedStartDate.getTime()));

		mEndDateUi = (TextView) findViewById(R.id.end_date);
		mEndDateUi.setText(mFormatter.format(mPickedEndDate.getTime()));

		mEndTimeUi = (TextView) findViewById(R.id.end_time);
		mEndTimeUi.setText(JsonHelper.onlyTimeFormatter.format(mPickedEndDate.getTime()));

	}

	/**
	 * Registers this activity for GPS updates and, if enabled, network updates, each at most every
	 * 15 minutes (900000 ms) and 600 m. getMyLocation calls it again to register afresh.
	 */
	private void initLocationService() {
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		int gpsUpdateTime = 15 * 60 * 1000; // start with updating every 15
											// minutes
		float gpsUpdateMeters = 600;

		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsUpdateTime, gpsUpdateMeters, this);

		if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, gpsUpdateTime, gpsUpdateMeters,
					this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering here stops fixes from reaching a destroyed activity.
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * Shows the city and country line that onCreate hid, using GeoUtils to format it, and makes
	 * the address container visible.
	 */
	private void bindAddress(String country, String city, String address) {
		TextView regionsView = (TextView) findViewById(R.id.city_and_country);
		TextView addressView = (TextView) findViewById(R.id.address);
		regionsView.setVisibility(View.VISIBLE);
		String cityAndCountry = GeoUtils.formatCityAndCountry(country, city);
		regionsView.setText(cityAndCountry);
		addressView.setText(address);
		View addressContainer = findViewById(R.id.address_container);
		addressContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the venue's type icon and name; only Foursquare venues reach this.
	 */
	private void bindVenue(Venue venue) {
		ImageView venueIcon = (ImageView) findViewById(R.id.venue_icon);
		TextView venueName = (TextView) findViewById(R.id.venue_name);

		ImageLoader.getInstance().displayImage(venue.getVenueTypeImageUrl(), venueIcon);
		venueName.setText(venue.getName());

		View venueContainer = findViewById(R.id.venue_container);
		venueContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Stores the place and fills the address views by type: a Venue also shows its venue row, a
	 * GooglePlace uses its name as the address and hides the venue row. A null place, as from a
	 * location result without either extra, is stored and nothing is shown.
	 */
	public void bindPlace(IPlace place) {
		mPickedPlace = place;
		if (place instanceof Venue) {
			Venue venue = (Venue) place;
			bindAddress(venue.getCountry(), venue.getCity(), venue.getAddress());
			bindVenue(venue);
		} else if (place instanceof GooglePlace) {
			GooglePlace addressPlace = (GooglePlace) place;
			bindAddress(addressPlace.getCountry(), addressPlace.getCity(), addressPlace.getName());
			// if the place was already initialized and it is switched we
			// need to remove the venue data
			findViewById(R.id.venue_container).setVisibility(View.GONE);
		}
	}

	@Override
	/**
	 * gets the results for the PickLocationFragmentActivity intent and the PickImageFragmentActivity intent.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_LOCATION_CODE) {
			if (resultCode == RESULT_OK) {
				// Only fields carrying Gson's @Expose annotation are read from the serialized
				// place.
				Gson gsonLoader = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
				IPlace place = null;
				if (data.hasExtra("savedVenue")) {
					String serializedVenue = data.getStringExtra("savedVenue");
					place = gsonLoader.fromJson(serializedVenue, Venue.class);
				} else if (data.hasExtra("savedAddress")) {
					String serializedVenue = data.getStringExtra("savedAddress");
					place = gsonLoader.fromJson(serializedVenue, GooglePlace.class);
				}
				bindPlace(place);
			}
		} else if (requestCode == 7) {
			// A RESULT_OK for request code 7 is passed on as this activity's result and the screen
			// closes.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else if (requestCode == PICK_PICTURE_CODE) {
			if (resultCode == RESULT_OK) {
				try {
					// A decoding failure is only logged; the background and the custom-picture
					// flag then stay as they were.
					mPickedBackgroundBitmap = ImageUtils.decodeUri(data.getData(), getContentResolver());
					setBackgroundImages(mPickedBackgroundBitmap);
					mCustomImagePicked = true;
				} catch (Exception e) {
					Log.d(TAG, "Cannot read selected image from disk");
				}
			}
		}
	}

	/**
	 * Returns null for a null bitmap; otherwise compresses to JPEG at quality 100 and encodes the
	 * bytes with Base64.DEFAULT, whose output is broken into lines.
	 */
	private String encodeBitmapToBase64(Bitmap bitmap) {
		String s;
		if (bitmap == null) {
			s = null;
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(CompressFormat.JPEG, 100, baos);
			s = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		}
		return s;
	}

	/**
	 * Ignores null. Shows the sharp image at once, blurs a copy with ImageUtils in the background,
	 * then sets the blurred view and re-splits it, since the split halves are copies of what that
	 * view shows.
	 */
	private void setBackgroundImages(Bitmap image) {
		if (image != null) {
			// first lets set the image to the event header image
			mBackgroundImageView.setImageBitmap(image);

			// then lets blur it in the background
			new AsyncTask<Bitmap, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Bitmap... params) {
					Bitmap blurredBitmap = ImageUtils.getBlurredBitmap(mContext, params[0]);
					return blurredBitmap;
				};

				@Override
				protected void onPostExecute(Bitmap result) {
					mBackgroundBlurredImageView.setImageBitmap(result);
					// when we've got the blurred image, we need to redraw this
					// one. needs to be called so all the images will be drawn.
					bindBlurredSplitImages();
				}
			}.execute(image);
		}
	}

	/******* PICKER HANDLING *******/
	public void showStartTimePicker(View view) {
		// The caller is set before the dialog is shown because onCreateDialog and onTimeSet read
		// it to choose the start calendar.
		mPickerCaller = START_PICKER;
		DialogFragment newFragment = new TimePickerFragment();
		newFragment.show(getSupportFragmentManager(), "timePicker");
	}

	public void showStartDatePicker(View view) {
		// The date dialog for the start reads mPickerCaller the same way.
		mPickerCaller = START_PICKER;
		DialogFragment newFragment = new DatePickerFragment();
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	public void showEndTimePicker(View view) {
		// Marks the end calendar as the one the time dialog edits.
		mPickerCaller = END_PICKER;
		DialogFragment newFragment = new TimePickerFragment();
		newFragment.show(getSupportFragmentManager(), "timePicker");
	}

	public void showEndDatePicker(View view) {
		// Marks the end calendar as the one the date dialog edits.
		mPickerCaller = END_PICKER;
		DialogFragment newFragment = new DatePickerFragment();
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	/**
	 * Re-registers the location listeners, then searches Foursquare venues around the stored
	 * location. Nothing is searched until a location has arrived, nor on a screen without a
	 * venues list.
	 */
	public void getMyLocation(View view) {
		initLocationService();
		if (mUserLocation != null && mVenuesListView != null) {
			// Earlier results are dropped before the new search fills the same list.
			mVenueListElements.clear();
			FourSquareClient.searchVenues(mUserLocation.getLatitude(), mUserLocation.getLongitude(), mVenueListElements,
					mLoadingPanel, mVenuesListView);
		}
	}

	/**
	 * Takes the last known fix of each provider. When one is null the other is returned, so null
	 * only when both are missing; otherwise the newer timestamp wins, and on a tie, say both at
	 * 1000 ms, the network fix is returned.
	 */
	private Location getBestLocation() {
		Location gpslocation = getLocationByProvider(LocationManager.GPS_PROVIDER);
		Location networkLocation = getLocationByProvider(LocationManager.NETWORK_PROVIDER);

		// if we have only one location available, the choice is easy
		if (gpslocation == null) {
			Log.d(TAG, "No GPS Location available.");
			return networkLocation;
		}
		if (networkLocation == null) {
			Log.d(TAG, "No Network Location available");
			return gpslocation;
		}

		// a timeDiff > 0 means, that the gps location is newer
		long timeDiff = gpslocation.getTime() - networkLocation.getTime();

		if (timeDiff > 0) {
			Log.d(TAG, "Returning gps(newer)");
			return gpslocation;
		} else {
			Log.d(TAG, "Returning network(newer)");
			return networkLocation;
		}
	}

	/**
	 * A disabled provider gives null; an unknown provider name throws IllegalArgumentException,
	 * which is logged, and null is returned.
	 */
	private Location getLocationByProvider(String provider) {
		Location location = null;
		try {
			if (mLocationManager.isProviderEnabled(provider)) {
				location = mLocationManager.getLastKnownLocation(provider);
			}
		} catch (IllegalArgumentException iae) {
			Log.d(TAG, "Cannot acces Provider " + provider);
		}
		return location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onLocationChanged(Location location) {
		// Updates stop once an incoming fix is better than the stored one; either way the stored
		// location is recomputed from the providers' last known fixes rather than taken from the
		// passed fix.
		if (LocationUtils.isBetterLocation(location, mUserLocation)) {
			mLocationManager.removeUpdates(this);
		}
		mUserLocation = getBestLocation();
	}

	/**
	 * Returns null after a toast when validation fails or the start is not before the end; equal
	 * times are refused too, so 18:00 to 18:00 fails. Otherwise it builds an EventWrapper from the
	 * form, wraps it in the Event DTO and attaches the Base64 cover picture when one was picked.
	 */
	private Event createEvent() {
		Event dtoEvent;
		if (!checkForFilledInformation()) {
			dtoEvent = null;
		} else if (mPickedStartDate.compareTo(mPickedEndDate) >= 0) {
			CharSequence text = "The event can't end before it has started.";
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(mContext, text, duration);
			toast.show();
			dtoEvent = null;
		} else {
			EventWrapper newEvent;
			// gathering data
			Id venueId = null;
			// The category's provider ID is parsed as an int for the event.
			int eventCategory = Integer.valueOf(mPickedCategory.getCategoryId().getIdFromProvider());
			LatLng location = mPickedPlace.getLocation();

			// The place's type decides the provider of the venue ID, Foursquare for a Venue and
			// Google for a GooglePlace, both with local ID 0.
			if (mPickedPlace instanceof Venue) {
				venueId = new Id(0, Provider.FOURSQUARE, mPickedPlace.getId());
			} else if (mPickedPlace instanceof GooglePlace) {
				venueId = new Id(0, Provider.GOOGLE, mPickedPlace.getId());
			}

			String eventName = mEventNameField.getText().toString();
			String eventDescription = mEventDescriptionField.getText().toString();

			// The guest list is always empty here, so guestIds has length 0.
			ArrayList<Long> selectedGuestIds = new ArrayList<Long>(); // empty
																		// for
																		// now.

			String[] guestIds = new String[selectedGuestIds.size()];
			for (int i = 0; i < selectedGuestIds.size(); i++) {
				guestIds[i] = String.valueOf(selectedGuestIds.get(i));
			}

			// An edit keeps the event's ID and original creator ID; a new event has no ID and uses
			// the current user's ID as creator.
			if (mModifiedEvent != null) {
				newEvent = new EventWrapper(mModifiedEvent.getEventId(), mModifiedEvent.getCreator().getUserId(),
						venueId, "", eventName, eventCategory, eventDescription, mPickedStartDate.getTime(),
						mPickedEndDate.getTime(), null);
			} else {
				Id creatorId = UserWrapper.getCurrentUser(getApplicationContext()).getUserId();
				newEvent = new EventWrapper(null, creatorId, venueId, "", eventName, eventCategory, eventDescription,
						mPickedStartDate.getTime(), mPickedEndDate.getTime(), null);
			}

			newEvent.setGuestIds(guestIds);
			newEvent.setLocation(location);
			
			// The creator object is set to the current user in both cases, after the creator ID
			// was chosen above.
			newEvent.setCreator(UserWrapper.getCurrentUser(mContext));
			

			// wrap the event into the dto event
			dtoEvent = new Event(newEvent);

			// set the content (image)
			String encodedPicture = encodeBitmapToBase64(mPickedBackgroundBitmap);
			// Null unless a picture was picked in this session.
			dtoEvent.setCoverPictureData(encodedPicture);

			if (mModifiedEvent != null) {
				dtoEvent.setId(null);
				dtoEvent.setProvider(null);
			}
		}

		return dtoEvent;
	}

	/**
	 * Checks category, name, start, end and place in that order; the first missing one gets a
	 * toast and false, so each tap shows at most one warning.
	 */
	public boolean checkForFilledInformation() {
		String text;
		boolean validation = false;
		if (mPickedCategory == null) {
			text = getResources().getString(R.string.pick_category_warning);
			Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
		} else {
			String eventName = mEventNameField.getText().toString();
			// we check for the event name and start date. The description can
			// be anything and doesn't need to be checked (nothing is expected)
			if (eventName == null || eventName.equals("")) {
				text = getResources().getString(R.string.pick_event_name_warning);
				Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
			} else {
				if (mPickedStartDate == null) {
					text = getResources().getString(R.string.pick_start_date_warning);
					Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
				} else {
					if (mPickedEndDate == null) {
						text = getResources().getString(R.string.pick_end_date_warning);
						Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
					} else {
						if (mPickedPlace == null) {
							text = getResources().getString(R.string.pick_place_warning);
							Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
						} else {
							// everything needed has been filled in
							validation = true;
						}
					}
				}
			}
		}
		return validation;
	}

	/**
	 * A null event from failed validation does nothing. Otherwise the save button stays disabled
	 * until status 200 closes the screen or handleFailure enables it again.
	 */
	private void modifyEvent(Event event) {
		if (event != null) {

			mDoneButton.setEnabled(false);

			// client side modifying via OData
			ODataClient.updateEvent(mContext, event).execute(new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, String content) {
					// Only status 200 closes the screen; any other status, including other 2xx
					// codes, goes to handleFailure.
					if (statusCode == 200) {
						setResult(RESULT_OK);
						finish();
					} else {
						handleFailure(content);
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					handleFailure(response);
				}
			});
		}
	}

	/**
	 * Adds a new event through ODataClient with the same button and status handling as
	 * modifyEvent; only status 200 finishes with RESULT_OK.
	 */
	public void postEventToCraze(Event event) {
		if (event != null) {

			mDoneButton.setEnabled(false);

			// client side posting via OData
			ODataClient.addEvent(mContext, event).execute(new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, String content) {
					if (statusCode == 200) {
						setResult(RESULT_OK);
						finish();
					} else {
						handleFailure(content);
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					handleFailure(response);
				}
			});
		}
	}

	/**
	 * Shows the creation error toast, logs the server response and enables the save button again
	 * so the user can retry.
	 */
	private void handleFailure(String response) {
		// TODO: handle failure via toaster and others
		CharSequence text = mContext.getResources().getString(R.string.error_event_creation_failure);
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(mContext, text, duration);
		toast.show();
		Log.d("response_failure", "Creation of event failed: " + response);

		mDoneButton.setEnabled(true); // in case of a failure we would want to
										// allow the user to repeat the post.
	}

	/**
	 * Home cancels and closes; the save item builds the event and updates or adds it according to
	 * mIsModified. mDoneButton must already be set by onPrepareOptionsMenu for this comparison.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (item.getItemId() == mDoneButton.getItemId()) {
			if (mIsModified) {
				Event changedEvent = createEvent();
				modifyEvent(changedEvent);
			} else {
				Event newEvent = createEvent();
				postEventToCraze(newEvent);
			}
		}

		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is inflated only while empty, because onPrepareOptionsMenu runs every time the
		// menu is shown; mDoneButton keeps pointing at the same item.
		if (menu.size() == 0) {
			getMenuInflater().inflate(R.menu.menu_create_event, menu);
			mDoneButton = menu.findItem(R.id.menu_save);
		}
		return true;
	}

	/**
	 * Fragment for picking the start or end time.
	 * 
	 */
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		/**
		 * Chooses the calendar named by mPickerCaller and opens a time dialog at its hour and
		 * minute. When editing with the event loaded, that calendar is first reset from the event,
		 * whose dates the pickers write back on every change, so earlier picks remain.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			Calendar defaultStart = mPickedStartDate, defaultEnd = mPickedEndDate;
			if (mIsModified) {
				if (mModifiedEvent == null) {
					// The edited event has not arrived yet; the current calendars are shown.
				} else if (mPickerCaller == START_PICKER) {
					mPickedStartDate.setTime(mModifiedEvent.getStartDate());
				} else {
					mPickedEndDate.setTime(mModifiedEvent.getEndDate());
				}
			} else {
				// Before any time has been confirmed, the dialog suggests a start two hours ahead,
				// cut down to the full hour, and an end two hours later. A start of 14:37
				// suggests 16:00 and the end 18:00. The picked calendars are not changed until
				// onTimeSet.
				if (!mDateTimeModified) {
					defaultStart = (Calendar) mPickedStartDate.clone();
					defaultStart.add(Calendar.HOUR_OF_DAY, 2);
					defaultStart.set(Calendar.MINUTE, 0);
					defaultEnd = (Calendar) defaultStart.clone();
					defaultEnd.add(Calendar.HOUR_OF_DAY, 2);
				}
			}

			// The set date
			Calendar c;
			if (mPickerCaller == START_PICKER) {
				c = defaultStart;
			} else {
				c = defaultEnd;
			}

			// HOUR_OF_DAY gives 0 to 23; the dialog shows 12- or 24-hour style following the
			// device setting.
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			// Create a new instance of TimePickerDialog and return it
			TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), this, hour, minute,
					android.text.format.DateFormat.is24HourFormat(getActivity()));

			return timePickerDialog;
		}

		/**
		 * A start time sets hour and minute on the start calendar and refreshes the start texts.
		 * Before the first confirmed time, the end follows at start plus two hours, and the end is
		 * moved the same way whenever the start is not before it. An end time changes only the
		 * end, with no check against the start; createEvent checks that on save.
		 */
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			// This calendar only formats the time text; its date fields play no part.
			Calendar pickedDate = new GregorianCalendar(0, 0, 0, hourOfDay, minute);
			java.text.DateFormat formatter = android.text.format.DateFormat.getDateFormat(getActivity());

			if (mPickerCaller == START_PICKER) {
				mStartTimeUi.setText(JsonHelper.onlyTimeFormatter.format(pickedDate.getTime()));
				mPickedStartDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
				mPickedStartDate.set(Calendar.MINUTE, minute);

				mStartDateUi.setText(formatter.format(mPickedStartDate.getTime()));

				// A first pick of 23:30 puts the end at 01:30 on the following day, and the end
				// date text is updated to match.
				if (!mDateTimeModified) {
					mPickedEndDate = (Calendar) mPickedStartDate.clone();
					mPickedEndDate.add(Calendar.HOUR_OF_DAY, 2);
					mEndTimeUi.setText(JsonHelper.onlyTimeFormatter.format(mPickedEndDate.getTime()));
					mEndDateUi.setText(formatter.format(mPickedEndDate.getTime()));
				}

				if (mPickedStartDate.compareTo(mPickedEndDate) >= 0) {
					mPickedEndDate = (Calendar) mPickedStartDate.clone();
					mPickedEndDate.add(Calendar.HOUR_OF_DAY, 2);

					mEndTimeUi.setText(JsonHelper.onlyTimeFormatter.format(mPickedEndDate.getTime()));
					mEndDateUi.setText(formatter.format(mPickedEndDate.getTime()));
				}

			} else if (mPickerCaller == END_PICKER) {
				mEndTimeUi.setText(JsonHelper.onlyTimeFormatter.format(pickedDate.getTime()));
				mPickedEndDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
				mPickedEndDate.set(Calendar.MINUTE, minute);
			}
			// Writing both dates back keeps them when a later dialog resets its calendar from the
			// edited event.
			if (mIsModified) {
				if (mModifiedEvent != null) {
					mModifiedEvent.setEndDate(mPickedEndDate.getTime());
					mModifiedEvent.setStartDate(mPickedStartDate.getTime());
				}
			}
			// Set after any confirmed time, start or end, so later start picks no longer drag the
			// end along unless it would end up not after the start.
			mDateTimeModified = true;
		}
	}

	/**
	 * 
	 * Fragment for picking the start or end date.
	 * 
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		/**
		 * Chooses the calendar named by mPickerCaller and opens a date dialog at its year, month
		 * and day, after the same reset from the edited event as in the time picker.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (mIsModified && mModifiedEvent != null) {
				if (mPickerCaller == START_PICKER) {
					mPickedStartDate.setTime(mModifiedEvent.getStartDate());
				} else {
					mPickedEndDate.setTime(mModifiedEvent.getEndDate());
				}
			}
			// The set date
			Calendar c;
			if (mPickerCaller == START_PICKER) {
				c = mPickedStartDate;
			} else {
				c = mPickedEndDate;
			}

			int year = c.get(Calendar.YEAR);
			// Calendar.MONTH is 0-based, which is what DatePickerDialog expects.
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		/**
		 * A start date sets the start's year, month and day; when that puts the start after the
		 * end, the end moves to the same day and keeps its own time. A start of 10 May 18:00
		 * against an end of 8 May 12:00 gives 10 May 12:00, still before the start, which
		 * createEvent then refuses. An end date only changes the end.
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			java.text.DateFormat formatter = android.text.format.DateFormat.getDateFormat(getActivity());

			// The dialog's month is 0-based, matching GregorianCalendar, so it is passed
			// unchanged.
			Calendar pickedDate = new GregorianCalendar(year, month, day);
			if (mPickerCaller == START_PICKER) {
				mStartDateUi.setText(formatter.format(pickedDate.getTime()));
				mPickedStartDate.set(Calendar.YEAR, year);
				mPickedStartDate.set(Calendar.MONTH, month);
				mPickedStartDate.set(Calendar.DAY_OF_MONTH, day);

				if (mPickedStartDate.compareTo(mPickedEndDate) > 0) {
					// The start date is after the end date, so the end date
					// is moved to the start date's day
					mPickedEndDate.set(Calendar.DAY_OF_MONTH, mPickedStartDate.get(Calendar.DAY_OF_MONTH));
					mPickedEndDate.set(Calendar.MONTH, mPickedStartDate.get(Calendar.MONTH));
					mPickedEndDate.set(Calendar.YEAR, mPickedStartDate.get(Calendar.YEAR));

					mEndDateUi.setText(formatter.format(mPickedEndDate.getTime()));
				}
			} else if (mPickerCaller == END_PICKER) {
				mEndDateUi.setText(formatter.format(pickedDate.getTime()));
				mPickedEndDate.set(Calendar.YEAR, year);
				mPickedEndDate.set(Calendar.MONTH, month);
				mPickedEndDate.set(Calendar.DAY_OF_MONTH, day);
			}
			// Both dates are written back so the edited event matches the calendars for the next
			// dialog.
			if (mIsModified && mModifiedEvent != null) {
				mModifiedEvent.setEndDate(mPickedEndDate.getTime());
				mModifiedEvent.setStartDate(mPickedStartDate.getTime());
			}
		}
	}
}
