/*
 * A filter panel built on LinearLayout that inflates categories_view and fills it with one row per
 * category from AllCategories, a radius and location line, start and end date pickers, and up to
 * four event suggestions. BaseSuggestionAdapter builds both the category rows and the suggestion
 * rows, and gives each element its click listener. The category choices, radius, search location
 * and changed flag are static, so they outlive any one instance, and show() re-applies them when
 * the flag is set. The host must call setSearchView before show(), because show() sets a random
 * query hint on that view. It must also supply the two date picker runnables before the time
 * buttons are tapped. hide() fades the panel out, and the panel is only set to GONE when that
 * animation ends.
 */
package com.pelvador.craze.lists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.AllCategories;
import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.GeoUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Static fields keep the filter state for every instance in the process, while the m-prefixed view
 * fields belong to one inflated panel.
 */
public class CategoriesView extends LinearLayout {

	/**
	 * Radius in meters, applied in initialize when no radius has been picked yet, and passed on to
	 * changePickedRadiusView as radiusInMeters.
	 */
	public static final double DEFAULT_PICKED_RADIUS = 10000;
	/**
	 * List type codes used by getAppropriateListener and getView. getView treats every type other
	 * than EVENT_NAMES_LIST as a category list.
	 */
	private static final int EVENT_NAMES_LIST = 2;
	private static final int CATEGORIES_LIST = 0;
	
	/**
	 * Replaced with a new list by each initialize call, and read statically by
	 * CategoryOnClickListener.setCategoryIndex, so indexes always refer to the most recently built
	 * panel.
	 */
	private static List<BaseSuggestionListElement> mCategoriesList;
	
	private BaseSuggestionAdapter mCategoriesAdapter;
	private BaseSuggestionAdapter mEventNamesAdapter;

	/**
	 * Loaded from assets once, in initialize, when any one of the five is still null.
	 */
	private static Typeface sRobotoBold;
	private static Typeface sRobotoLight;
	private static Typeface sRobotoMedium;
	private static Typeface sRobotoRegular;
	private static Typeface sRobotoBlack;

	private TextView mPickRadiusLocationTextView;
	private TextView mPickRadiusDistanceTextView;

	private Animation mFadeOutAnimation;
	private Animation mFadeInAnimation;

	/**
	 * One flag per position in mCategoriesList. It is allocated only while null or empty, so loops
	 * over it are bounded by both its length and the list or child count.
	 */
	private static boolean[] sSelectedCategories;
	/**
	 * Number of categories picked one by one. When it drops to zero or below, the panel falls back
	 * to all categories.
	 */
	private static int sSeperateCategoriesCount;

	/**
	 * -1 means that no radius has been set yet.
	 */
	private static double sPickedRadius = -1;

	private final View mWholeView = this;
	private static LatLng sSearchLocation;

	private OnFiltersChangedListener mFiltersListener = null;
	private CategoryOnClickListener mCategoryClickListener = null;
	private View mPickRadiusView;
	private View mPickRadiusContainer;
	private LinearLayout mEventNames;
	private View mAllCategoriesSearchButton;

	/**
	 * The layout listener hides the keyboard only while this is below 1, and show() resets it to
	 * 0, so the keyboard is dismissed once after each show.
	 */
	private int mRemovedKeyboards = 0;

	private static Random sRandomNumberGenerator;
	private static String[] sSearchHints;

	private SearchView mSearchView;

	private LinearLayout mCategories;
	private View mCategoriesWrapper;
	private Context mContext;
	private View mSearchButton;
	private View mSearchButtonContainer;
	private LinearLayout mEventNamesWrapper;

	private View mAddAllCategoriesButtonView = null;
	/**
	 * True means no category filter is applied: every flag is cleared and the search button
	 * container is hidden.
	 */
	private static boolean sAllCategoriesSelected = true;

	public static final int MAX_SUGGESTIONS = 4;

	/**
	 * Static despite the m prefix. Selection, radius and location changes set it, and show()
	 * clears it after re-syncing the buttons and the radius line.
	 */
	private static boolean mInformationHasChanged;
	private TextView mStartDateView;
	private TextView mStartTimeView;
	private TextView mEndDateView;
	private TextView mEndTimeView;
	private View mTimesContainer;
	private View mStartTimePickerButton;
	private View mEndTimePickerButton;
	private Runnable mOnStartDatePickerClickedListener;
	private Runnable mOnEndDatePickerClickedListener;
	private Date mPickedStartDate;
	private Date mPickedEndDate;
	/**
	 * Records which time button was tapped last, so that setPickedDate knows whether the picked
	 * date is a start or an end.
	 */
	private boolean mStartTimeWasBeingPicked;

	/**
	 * Toggles the category at a fixed adapter position when its add button is tapped.
	 */
	private class AddCategoryButtonOnClickListener implements View.OnClickListener {

		private int listType = 0;
		private int position = 0;

		public AddCategoryButtonOnClickListener(int listType, int position) {
			this.listType = listType;
			this.position = position;
		}
		
		/**
		 * Example: with all categories on, tapping row 2 sets flag 2, the count goes from 0 to 1
		 * and the search container shows. Tapping row 2 again brings the count back to 0, which
		 * clears every flag and shows the all-categories button as on.
		 */
		private void clickOnElement(int position, View view) {
			View addCategoryButton;

			addCategoryButton = view;

			// The toggle runs only for category lists once the selection array exists, but the
			// filters listener is told in both cases.
			if (listType == CATEGORIES_LIST && sSelectedCategories != null) {
				// Turning on a single category first switches the all-categories button off.
				if (!sSelectedCategories[position]) {
					changeCategoryButton(false, mAddAllCategoriesButtonView);
					sAllCategoriesSelected = false;
				}
				sSelectedCategories[position] = !sSelectedCategories[position];
				sSeperateCategoriesCount += sSelectedCategories[position] ? 1 : -1;
				changeCategoryButton(sSelectedCategories[position], addCategoryButton);
				mInformationHasChanged = true;
				// Deselecting the last single category falls back to all categories, and
				// updateAllCategoriesButton resets the array and the count.
				if (sSeperateCategoriesCount <= 0) {
					sAllCategoriesSelected = true;
					updateAllCategoriesButton(true);
				}
				showSearchContainer(!sAllCategoriesSelected);
			} 
			if (mFiltersListener != null) {
				mFiltersListener.onFiltersChanged();
			}
		}

		/**
		 * Only the category adapter is refreshed. Event rows are not touched here.
		 */
		private void notifyAdapter() {
			if (listType == CATEGORIES_LIST) {
				mCategoriesAdapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public void onClick(View v) {
			clickOnElement(position, v);
			notifyAdapter();
		}

	}

	/**
	 * Host-supplied row click handler. bindCategoryOnClickListener calls setCategoryIndex before
	 * onClick, so getSelectedCategories then returns a one-element list holding the tapped
	 * category. It returns null before any tap.
	 */
	public static abstract class CategoryOnClickListener implements View.OnClickListener {

		private ArrayList<CategoryWrapper> mSelectedCategories = null;

		public ArrayList<CategoryWrapper> getSelectedCategories() {
			return mSelectedCategories;
		}

		public void setCategoryIndex(int index) {
			// The cast holds because getCategories fills mCategoriesList only with
			// CategoryListElement objects.
			CategoryListElement selectedCategory = (CategoryListElement) mCategoriesList.get(index);
			CategoryWrapper newCategory = new CategoryWrapper(selectedCategory.getId(),
					selectedCategory.getName(), selectedCategory.getTypeImageUrl());
			mSelectedCategories = new ArrayList<CategoryWrapper>();
			mSelectedCategories.add(newCategory);
		}
	}

	/**
	 * True when any of the five shared typefaces has not been created.
	 */
	private boolean checkTypefacesForNeededInitialization() {
		return (sRobotoBold == null || sRobotoLight == null || sRobotoMedium == null
				|| sRobotoRegular == null || sRobotoBlack == null);
	}

	/**
	 * Adapter used for both row kinds. Besides binding views, it attaches the adapter and a
	 * position-based click listener to each element, both when it is built and in add.
	 */
	private class BaseSuggestionAdapter extends ArrayAdapter<BaseSuggestionListElement> {

		private List<BaseSuggestionListElement> listElements = null;
		private int listType = 0;
		private int resourceId = 0;

		public BaseSuggestionAdapter(Context context, int resourceId,
				List<BaseSuggestionListElement> listElements, int listType) {
			super(context, resourceId, listElements);
			this.listElements = listElements;
			this.listType = listType;
			this.resourceId = resourceId;

			// Listeners are made per index, so each element's listener knows its own position.
			for (int i = 0; i < listElements.size(); i++) {
				View.OnClickListener listener = getAppropriateListener(i);
				listElements.get(i).setAdapter(this);
				listElements.get(i).setListener(listener);
			}
		}

		private View.OnClickListener getAppropriateListener(int position) {
			View.OnClickListener listener = null;
			if (listType == CATEGORIES_LIST) {
				listener = new AddCategoryButtonOnClickListener(listType, position);
			} else if (listType == EVENT_NAMES_LIST) {
				listener = new EventOnClickListener(listElements.get(position));
			}
			return listener;
		}

		/**
		 * Appends straight to the backing list that was also handed to super, so getCount sees the
		 * new element. The index is taken before appending, so it equals the new element's
		 * position. No data-set-changed notice is sent.
		 */
		@Override
		public void add(BaseSuggestionListElement object) {
			int index = listElements.size();
			listElements.add(object);

			object.setAdapter(this);
			View.OnClickListener listener = getAppropriateListener(index);
			object.setListener(listener);
		}

		/**
		 * Each target view is optional in the inflated layout, so every field is filled only if it
		 * is found.
		 */
		protected void bindEventView(View view, EventSuggestionElement item, int itemPosition) {
			if (item.getOnClickListener() != null) {
				view.setOnClickListener(item.getOnClickListener());
			}
			TextView eventNameView = (TextView) view.findViewById(R.id.event_name);
			TextView eventDateView = (TextView) view.findViewById(R.id.event_date);
			TextView joinedCountView = (TextView) view.findViewById(R.id.joined_count);
			TextView eventDistanceView = (TextView) view.findViewById(R.id.event_distance);
			TextView eventCategoryNameView = (TextView) view.findViewById(R.id.category_name);
			TextView eventCreatorNameView = (TextView) view.findViewById(R.id.creator_name);

			ImageView eventCategoryImageView = (ImageView) view.findViewById(R.id.event_image);

			if (eventCategoryImageView != null) {
				String imageUrl = item.getEvent().getCategory().getTileImageUrl();

				ImageLoader.getInstance().displayImage(imageUrl, eventCategoryImageView);
			}

			if (eventNameView != null) {
				eventNameView.setText(item.getName());
				eventNameView.setTypeface(sRobotoMedium);
			}

			if (joinedCountView != null) {
				String value = mContext.getString(R.string.joined_count, item.getEvent().getAttendeesCount());
				joinedCountView.setText(value);
				joinedCountView.setTypeface(sRobotoLight);
			}

			if (eventDistanceView != null) {
				double distance = item.getDistance();
				String value  = GeoUtils.formatDistance(distance, mContext);

				value = mContext.getString(R.string.event_distance, value);
				eventDistanceView.setText(value);
				eventDistanceView.setTypeface(sRobotoBold);
			}

			if (eventDateView != null) {
				Date startDateTime = item.getStartDate();
				Date endDateTime = item.getEvent().getEndDate();
				String value  = EventWrapper.formatDate(startDateTime, endDateTime, mContext);

				eventDateView.setText(value);
				eventDateView.setTypeface(sRobotoMedium);
			}
			if (eventCreatorNameView != null) {
				eventCreatorNameView.setTypeface(sRobotoMedium);
				eventCreatorNameView.setText(item.getEvent().getCreator().getDisplayName());
			}
			if (eventCategoryNameView != null) {
				// Only the first word of the upper-cased category name is shown, for example
				// "LIVE" for a category named "Live music".
				String categoryNames = item.getEvent().getCategory().getName().toUpperCase(Locale.getDefault());
				String categoryName = categoryNames.split("\\s+")[0];
				eventCategoryNameView.setText(categoryName);
				eventCategoryNameView.setTypeface(sRobotoBlack);
			}
			// Runs after the earlier joined-count block, so the text ends up in the regular
			// typeface.
			if (joinedCountView != null) {
				String value = mContext.getString(R.string.joined_count, item.getEvent().getAttendeesCount());
				joinedCountView.setText(value);
				joinedCountView.setTypeface(sRobotoRegular);
			}
		}

		/**
		 * Needs sSelectedCategories to reach itemPosition. A tap on the whole row chooses that one
		 * category through the host listener, while a tap on the add button toggles it.
		 */
		protected void bindCategoriesView(View view, BaseSuggestionListElement item, final int itemPosition) {
			View addCategoryView = view.findViewById(R.id.add_category_button);

			changeCategoryButton(sSelectedCategories[itemPosition], addCategoryView);

			ImageView categoryPictureView = (ImageView) view.findViewById(R.id.category_icon);
			TextView categoryNameView = (TextView) view.findViewById(R.id.category_name);

			if (mCategoryClickListener != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bindCategoryOnClickListener(mCategoryClickListener, itemPosition, v);
					}
				});
			}
			if (item.getOnClickListener() != null) {
				addCategoryView.setOnClickListener(item.getOnClickListener());
			}

			if (categoryPictureView != null) {
				String imageUrl = item.getTypeImageUrl();

				ImageLoader.getInstance().displayImage(imageUrl, categoryPictureView);
			}
			if (categoryNameView != null) {
				categoryNameView.setText(item.getName());
				categoryNameView.setTypeface(sRobotoMedium);
			}
		}

		/**
		 * fillLayouts and refreshEventSuggestions pass a null convertView, so every row they add
		 * is freshly inflated. It is inflated with no parent, and the caller then adds it to a
		 * LinearLayout.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(resourceId, null);
			}

			BaseSuggestionListElement listElement = listElements.get(position);

			if (listElement != null) {
				if (listType == EVENT_NAMES_LIST) {
					bindEventView(view, (EventSuggestionElement) listElement, position);
				} else {
					bindCategoriesView(view, listElement, position);
				}					
			}
			return view;
		}

	}


	/**
	 * Makes the selection exclusive: every flag is cleared, only this position is set and the
	 * count becomes 1. It always calls the mCategoryClickListener field.
	 */
	private void bindCategoryOnClickListener(CategoryOnClickListener listener, int position, View v) {
		mCategoryClickListener.setCategoryIndex(position);
		Arrays.fill(sSelectedCategories, false);
		sSelectedCategories[position] = true;
		sSeperateCategoriesCount = 1;
		sAllCategoriesSelected = false;
		mInformationHasChanged = true;
		mCategoryClickListener.onClick(v);
	}

	public CategoriesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}

	public CategoriesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs);
	}

	/**
	 * The order matters. Categories and the adapter must exist before fillLayouts, the radius text
	 * views must be found before setPickedRadius writes them, and the search containers are looked
	 * up after fillLayouts.
	 */
	private void initialize(Context context, AttributeSet attributeSet) {
		mContext = context;

		// Done before any row binds an image through ImageLoader.
		InitUtils.initializeImageLoader(mContext);

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.categories_view, this);	

		if (checkTypefacesForNeededInitialization()) {
			sRobotoBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Bold.ttf");
			sRobotoLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Light.ttf");
			sRobotoMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf");
			sRobotoRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");
			sRobotoBlack = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Black.ttf");
		}

		// The hints and the random generator are created together, once, for setNewSearchHint.
		if (sSearchHints == null) {
			sSearchHints = mContext.getResources().getStringArray(R.array.search_hints_array);	
			sRandomNumberGenerator = new Random();
		}

		// A new static list for each instance, so a CategoryOnClickListener reads the categories
		// of the panel built last.
		mCategoriesList = new ArrayList<BaseSuggestionListElement>();
		getCategories();

		mCategoriesAdapter = new BaseSuggestionAdapter(mContext, 
				R.layout.category_item, mCategoriesList, CATEGORIES_LIST);

		ArrayList<BaseSuggestionListElement> eventNamesList = new ArrayList<BaseSuggestionListElement>();
		mEventNamesAdapter = new BaseSuggestionAdapter(mContext, 
				R.layout.suggestion_list_item, eventNamesList, EVENT_NAMES_LIST);

		mCategoriesWrapper = findViewById(R.id.categories_wrapper);		

		mPickRadiusLocationTextView = (TextView) findViewById(R.id.pick_radius_location);
		mPickRadiusDistanceTextView = (TextView) findViewById(R.id.pick_radius_distance);

		mPickRadiusView = findViewById(R.id.pick_radius_button);
		mPickRadiusContainer = findViewById(R.id.pick_radius_container);

		// A first panel gets the 10000 m default, and later panels re-apply the stored radius.
		// Both paths mark the information as changed.
		if (sPickedRadius == -1) {
			setPickedRadius(DEFAULT_PICKED_RADIUS);
		} else {
			setPickedRadius(sPickedRadius);
		}

		mAddAllCategoriesButtonView  = findViewById(R.id.add_all_categories_button);

		changeCategoryButton(sAllCategoriesSelected, mAddAllCategoriesButtonView); 

		// Only switching to all categories is handled. Tapping the button while it is already on
		// does nothing, and it turns off only when a single category is chosen.
		mAddAllCategoriesButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!sAllCategoriesSelected) {
					sAllCategoriesSelected = true;

					updateAllCategoriesButton(sAllCategoriesSelected);
				}
			}						

		});

		// Builds the category rows from the adapter created above.
		fillLayouts();

		// Registered now so that the first layout pass after inflation dismisses the keyboard.
		addTreeObserver();
		mSearchButton = findViewById(R.id.search_button);
		mSearchButtonContainer = findViewById(R.id.search_button_container);
		mAllCategoriesSearchButton = findViewById(R.id.all_categories_container);

		// Both fades last 230 ms.
		mFadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
		mFadeInAnimation.setDuration(230);
		mFadeOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);
		mFadeOutAnimation.setDuration(230);
		// hide() starts the fade-out. This view and the suggestions wrapper are hidden only once
		// the animation ends.
		mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override public void onAnimationStart(Animation animation) { }

			@Override public void onAnimationRepeat(Animation animation) { }

			@Override 
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
				mEventNamesWrapper.setVisibility(View.GONE);
			}
		});

		((TextView) findViewById(R.id.radius_title)).setTypeface(sRobotoBold);
		((TextView) findViewById(R.id.event_suggestions_title)).setTypeface(sRobotoBold);
		((TextView) findViewById(R.id.categories_title)).setTypeface(sRobotoBold);
		((TextView) findViewById(R.id.all_categories_item_title)).setTypeface(sRobotoMedium);
		// The location text gets the medium typeface here, while the headings above are bold.
		mPickRadiusLocationTextView.setTypeface(sRobotoMedium);

		// Uses the same attribute set the view was inflated with, to style the two time buttons.
		initializeDateTimePickers(this, attributeSet);
	}


	/**
	 * Sets the default start and end labels, and wires the two time buttons to the host runnables,
	 * which must be set before either button is tapped.
	 */
	private void initializeDateTimePickers(View view, AttributeSet attributeSet) {
		mTimesContainer = view.findViewById(R.id.pick_time_container);
		mStartTimePickerButton = view.findViewById(R.id.start_time_container);
		mStartDateView = (TextView) view.findViewById(R.id.start_date);
		mStartTimeView = (TextView) view.findViewById(R.id.start_time);
		mEndTimePickerButton = view.findViewById(R.id.end_time_container);
		mEndDateView = (TextView) view.findViewById(R.id.end_date);
		mEndTimeView = (TextView) view.findViewById(R.id.end_time);

		mStartDateView.setText(R.string.label_time_start_label);
		mStartTimeView.setText(R.string.label_time_start_now_label);
		mStartTimePickerButton.setOnClickListener(new View.OnClickListener() {	

			@Override
			public void onClick(View v) {
				mStartTimeWasBeingPicked = true;
				mOnStartDatePickerClickedListener.run();
			}
		});
		// One styled attribute array supplies the background for both time buttons. It is recycled
		// only after both reads.
		TypedArray styledAttrbiutes = mContext.obtainStyledAttributes(attributeSet, R.styleable.Theme);

		if (Build.VERSION.SDK_INT >= 16) {
			mStartTimePickerButton.setBackground(styledAttrbiutes.getDrawable(46));
		} else {
			mStartTimePickerButton.setBackgroundDrawable(styledAttrbiutes.getDrawable(46));
		}
		mStartDateView.setText(R.string.label_time_start_label);
		mStartTimeView.setText(R.string.label_time_start_now_label);
		mEndTimePickerButton.setOnClickListener(new View.OnClickListener() {	

			@Override
			public void onClick(View v) {
				mStartTimeWasBeingPicked = false;
				mOnEndDatePickerClickedListener.run();
			}
		});
		// Only the end button is made clickable explicitly; setOnClickListener also makes both
		// buttons clickable.
		mEndTimePickerButton.setClickable(true);

		if (Build.VERSION.SDK_INT >= 16) {
			mEndTimePickerButton.setBackground(styledAttrbiutes.getDrawable(46));
		} else {
			mEndTimePickerButton.setBackgroundDrawable(styledAttrbiutes.getDrawable(46));
		}
		styledAttrbiutes.recycle();
		mEndDateView.setText(R.string.label_time_end_label);
		mEndTimeView.setText(R.string.label_time_end_never_label);
	}

	/**
	 * Passing true clears every flag and resets the count, while false keeps the current choices.
	 * The search container shows only in the false case, and every row button is redrawn
	 * afterwards.
	 */
	private void updateAllCategoriesButton(boolean allCategoriesSelected) {
		if (allCategoriesSelected) {
			Arrays.fill(sSelectedCategories, false);
			sSeperateCategoriesCount = 0;
		}
		showSearchContainer(allCategoriesSelected ? false : true);
		changeCategoryButton(allCategoriesSelected, mAddAllCategoriesButtonView);
		updateAllButtons();
	}

	/**
	 * Bounded by both the adapter count and the inflated rows, because rows are only built in
	 * fillLayouts.
	 */
	private void updateAllButtons() {
		for (int i = 0; i < mCategoriesAdapter.getCount() && i < mCategories.getChildCount(); i++) {
			View button = mCategories.getChildAt(i).findViewById(R.id.add_category_button);
			changeCategoryButton(sSelectedCategories[i], button);
		}
		mCategoriesAdapter.notifyDataSetChanged();
	}

	/**
	 * Fills the same static list again, builds a new adapter over it and rebuilds the rows. The
	 * existing selection array is kept when it is not empty.
	 */
	public void refreshLayout() {
		getCategories();
		mCategoriesAdapter = new BaseSuggestionAdapter(mContext, 
				R.layout.category_item, mCategoriesList, CATEGORIES_LIST);
		fillLayouts();
	}

	/**
	 * Global layout fires on every layout pass, and the counter limits this to one keyboard
	 * dismissal per show. The cast requires the view's context to be an Activity.
	 */
	private void addTreeObserver() {
		ViewTreeObserver vto = mWholeView.getViewTreeObserver();

		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (mRemovedKeyboards < 1) {
					Activity activity = (Activity) mContext;

					hideKeyboard(activity);
					if (mSearchView != null) {
						mSearchView.clearFocus();
					}
					mRemovedKeyboards += 1;
				}
			}
		});
	}

	/**
	 * Rebuilds mCategoriesList in place from the categories fetched at the start of the method,
	 * calling the storage load when that list is empty.
	 */
	private void getCategories() {
		ArrayList<CategoryWrapper> categories = AllCategories.getAllCategories();

		if (categories.size() <= 0) {
			AllCategories.loadCategoriesFromStorage(mContext);
		}

		mCategoriesList.clear();
		for (int i = 0; i < categories.size(); i++) {
			mCategoriesList.add(new CategoryListElement(categories.get(i).getCategoryId(), 
					categories.get(i).getName(), categories.get(i).getTileImageUrl()));
		}		

		// The array is sized once from the current category count and is not resized on later
		// refreshes.
		if (sSelectedCategories == null || sSelectedCategories.length == 0) {
			sSelectedCategories = new boolean[mCategoriesList.size()];
		}

	}

	/**
	 * Clears the category rows and builds them again through getView, which also re-applies the
	 * host's row click listener.
	 */
	private void fillLayouts() {
		mCategories = (LinearLayout) findViewById(R.id.categories_list);
		mEventNames = (LinearLayout) findViewById(R.id.event_names_list);	
		mEventNamesWrapper = (LinearLayout) findViewById(R.id.event_names_wrapper);

		mCategories.removeAllViews();

		for (int i = 0; i < mCategoriesAdapter.getCount() && i < sSelectedCategories.length; i++) {
			View listItem = mCategoriesAdapter.getView(i, null, mCategories);
			View addCategoryView = listItem.findViewById(R.id.add_category_button);
			
			changeCategoryButton(sSelectedCategories[i], addCategoryView);
			mCategories.addView(listItem);
			// The last row gets bottom padding equal to the search button container height.
			if (i == mCategoriesAdapter.getCount() - 1) {
				int bottomMargin = getResources().getDimensionPixelSize(R.dimen.search_button_container_height);
				listItem.setPadding(0, 0, 0, bottomMargin);
			}
		}
	}

	/**
	 * Redraws each row's add button from the stored flags, and assumes the array is at least as
	 * long as the number of rows.
	 */
	private void refreshSelectedCategories() {
		for (int i = 0; i < mCategories.getChildCount(); i++) {
			View addCategoryButton = mCategories.getChildAt(i).findViewById(R.id.add_category_button);
			changeCategoryButton(sSelectedCategories[i], addCategoryButton);
		}
	}

	/**
	 * Copies i into a final variable so that each listener keeps its own row position. Rows are
	 * left unchanged while no host listener is set.
	 */
	private void updateCategoryOnClickListeners() {
		for (int i = 0; i < mCategories.getChildCount(); i++) {
			View view = mCategories.getChildAt(i);
			final int position = i;

			if (mCategoryClickListener != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bindCategoryOnClickListener(mCategoryClickListener, position, v);
					}
				});
			}
		}
	}

	/**
	 * nextInt(length) picks 0 to length-1, for example 0 to 4 for five hints.
	 */
	private void setNewSearchHint() {
		int hintId = sRandomNumberGenerator.nextInt(sSearchHints.length);
		mSearchView.setQueryHint(sSearchHints[hintId]);
	}

	private void showSearchContainer(boolean shouldShow) {
		if (shouldShow) {
			mSearchButtonContainer.setVisibility(View.VISIBLE);
		} else {
			mSearchButtonContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * The view passed in must contain both the dark background and the join image. Chosen shows
	 * the joined image tinted white on the dark background, and not chosen shows the join image
	 * tinted with the accent colour.
	 */
	private void changeCategoryButton(boolean joined, View joinButton) {
		View joinButtonDarkerBackground = joinButton.findViewById(R.id.dark_accent_button_background);
		ImageView joinButtonPicture = (ImageView) joinButton.findViewById(R.id.join_category_button);

		if (joined) {
			joinButtonDarkerBackground.setVisibility(View.VISIBLE);
			joinButtonPicture.setImageResource(R.drawable.joined_button);
			joinButtonPicture.setColorFilter(mContext.getResources().getColor(R.color.white));
		} else {
			joinButtonPicture.setImageResource(R.drawable.join_button);
			joinButtonPicture.setColorFilter(mContext.getResources().getColor(R.color.accent_color));
			joinButtonDarkerBackground.setVisibility(View.GONE);
		}
	}
	public void setParentId(int parentId) {
		mParentId = parentId;
	}

	/**
	 * The search button hides while the query field has focus and comes back when the field loses
	 * it.
	 */
	public void setSearchView(SearchView view) {
		mSearchView = view;
		InitUtils.initSearchView(mSearchView);
		mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View focusedView, boolean hasFocus) {
				if (hasFocus) {
					mSearchButton.setVisibility(View.GONE);
				} else {
					mSearchButton.setVisibility(View.VISIBLE);
				}				
			}
		});
	}

	/**
	 * The all-categories container resets the filter to all categories before passing the tap on
	 * to the same search listener.
	 */
	public void setSearchOnClickListener(final View.OnClickListener listener) {
		mSearchButton.setOnClickListener(listener);
		mAllCategoriesSearchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sAllCategoriesSelected = true;
				updateAllCategoriesButton(sAllCategoriesSelected);
				listener.onClick(v);
			}

		});
	}

	/**
	 * Re-binds the existing rows, because fillLayouts may already have run without a listener.
	 */
	public void setCategoryOnClickListener(CategoryOnClickListener listener) {
		mCategoryClickListener = listener;
		
		updateCategoryOnClickListeners();
	}

	/**
	 * Clears only the flags. The count, the all-categories flag and the drawn buttons stay as they
	 * are.
	 */
	public void clearSelectedCategories() {
		if (sSelectedCategories != null) {
			Arrays.fill(sSelectedCategories, false);
		}
	}
	
	/**
	 * Re-syncs the all-categories state, fades in, picks a new hint and arms the keyboard
	 * dismissal again. Passing null hides the suggestions section.
	 */
	public void show() {
		updateAllCategoriesButton(sAllCategoriesSelected);
		setVisibility(View.VISIBLE);
		startAnimation(mFadeInAnimation);
		setNewSearchHint();
		mRemovedKeyboards = 0;
		refreshEventSuggestions(null);

		// Rows and the radius line are redrawn only when something changed since the last show.
		if (mInformationHasChanged) {
			refreshSelectedCategories();
			changePickedRadiusView(sPickedRadius, sSearchLocation);
			mInformationHasChanged = false;
		}
	}

	/**
	 * Suggestions are cleared at once, while the panel itself is hidden by the fade-out listener.
	 */
	public void hide()	{
		mEventNamesAdapter.clear();
		mEventNames.removeAllViews();
		startAnimation(mFadeOutAnimation);
	}

	public void setPickedRadiusOnClickListener(View.OnClickListener listener) {
		mPickRadiusView.setOnClickListener(listener);
	}

	/**
	 * The radius line is redrawn with the stored location before the new radius is saved.
	 */
	public void setPickedRadius(double radius) {
		changePickedRadiusView(radius, sSearchLocation);
		sPickedRadius = radius;
		mInformationHasChanged = true;
	}

	/**
	 * A null location is ignored, so the location and the changed flag stay as they were.
	 */
	public void setSearchLocation(LatLng location) {
		if (location != null) {
			changePickedRadiusView(sPickedRadius, location);
			sSearchLocation = location;
			mInformationHasChanged = true;
		}
	}

	public LatLng getSearchLocation() {
		return sSearchLocation;
	}

	/**
	 * The city and country lookup runs on an AsyncTask and its upper-cased result is written on
	 * the UI thread. The distance text is set right away.
	 */
	private void changePickedRadiusView(double radiusInMeters, LatLng location) {
		new AsyncTask<LatLng, Void, String>() {

			@Override
			protected String doInBackground(LatLng... params) {
				LatLng location = params[0];
				String stringLocation = GeoUtils.determineCityAndCountry(location, mContext);

				return stringLocation.toUpperCase(Locale.getDefault());
			}

			@Override
			protected void onPostExecute(String result) {
				mPickRadiusLocationTextView.setText(result);
				super.onPostExecute(result);
			}

		}.execute(location);		

		String stringDistance = GeoUtils.formatSearchDistance(radiusInMeters, mContext);

		mPickRadiusDistanceTextView.setText(stringDistance);
	}

	/**
	 * Shows at most MAX_SUGGESTIONS events, so six suggestions show the first four. Clearing first
	 * keeps the adapter indexes matching i for getView.
	 */
	public void refreshEventSuggestions(ArrayList<EventListElement> eventSuggestions) {

		mEventNamesAdapter.clear();
		mEventNames.removeAllViews();

		if (eventSuggestions != null && eventSuggestions.size() > 0) {
			mEventNamesWrapper.setVisibility(View.VISIBLE);

			for (int i = 0; i < eventSuggestions.size() && i < MAX_SUGGESTIONS; i++) {
				EventListElement event = eventSuggestions.get(i);
				// setEvent is called after construction, so the event is attached before the
				// adapter gives the element its click listener.
				EventSuggestionElement element = new EventSuggestionElement(event, "");

				element.setEvent(event);
				mEventNamesAdapter.add(element);
				mEventNames.addView(mEventNamesAdapter.getView(i, null, mEventNames));
			}
		} else {
			mEventNamesWrapper.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds new wrappers for each flagged position, and returns an empty list when all categories
	 * are selected.
	 */
	public ArrayList<CategoryWrapper> getSelectedCategories() {
		ArrayList<CategoryWrapper> categories = new ArrayList<CategoryWrapper>();

		for (int i = 0; i < sSelectedCategories.length && i < mCategoriesList.size(); i++) {
			if (sSelectedCategories[i]) {
				CategoryListElement selectedCategory = (CategoryListElement) mCategoriesList.get(i);
				CategoryWrapper addedCategory = new CategoryWrapper(selectedCategory.getId(),
						selectedCategory.getName(), selectedCategory.getTypeImageUrl());
				categories.add(addedCategory);
			}
		}

		return categories;
	}

	public void hidePickRadiusSection() {
		if (mPickRadiusContainer != null) {
			mPickRadiusContainer.setVisibility(View.GONE);
		}
	}

	public void hidePickTimeSection() {
		if (mTimesContainer != null) {
			mTimesContainer.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("unused")
	private void showPickRadius() {
		if (mPickRadiusContainer != null) {
			mPickRadiusContainer.setVisibility(View.VISIBLE);
		}
	}

	public double getPickedRadius() {
		return sPickedRadius;
	}

	/**
	 * Opens the event screen with the event serialized by EventWrapper and a list index of -1.
	 */
	private class EventOnClickListener implements View.OnClickListener {

		private EventSuggestionElement event;

		public EventOnClickListener(BaseSuggestionListElement item) {
			event = (EventSuggestionElement) item;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, EventFragmentActivity.class);
			String serializedEvent = EventWrapper.gsonSerializeEvent(event.getEvent());

			intent.putExtra("serialized_event", serializedEvent);
			intent.putExtra("list_index", -1);
			mContext.startActivity(intent);
		}

	}

	public void setFiltersListener(OnFiltersChangedListener filtersListener) {
		mFiltersListener = filtersListener;
	}

	private int mParentId = 0;

	/**
	 * Hides the soft keyboard from the focused view's window and then clears that focus. Nothing
	 * happens when no view has focus.
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		View currentView;

		if (imm != null && activity != null) {
			currentView = activity.getCurrentFocus();

			if (currentView != null) {
				imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
				currentView.clearFocus();
			}
		}
	}

	/**
	 * A start is accepted when no end is set or when it is strictly before the end. Otherwise a
	 * toast is shown and the stored start stays unchanged.
	 */
	public void setStartDate(Date pickedDate) {
		if (pickedDate != null) {
			boolean startDateBeforeEndDateCaseOne = (mPickedEndDate == null);
			boolean startDateBeforeEndDateCaseTwo = (mPickedEndDate != null 
					&& pickedDate.before(mPickedEndDate));
			if (startDateBeforeEndDateCaseOne || startDateBeforeEndDateCaseTwo) {
				String startDateOnly = EventWrapper.formatDateOnly(pickedDate, mContext);
				String startTimeOnly = EventWrapper.formatTimeOnly(pickedDate, mContext);

				mStartDateView.setText(startDateOnly);
				mStartTimeView.setText(startTimeOnly);
				mPickedStartDate = pickedDate;
			} else {
				Toast.makeText(mContext, R.string.error_start_after_end, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Without a start, the end must be later than now, and with a start it must be strictly after
	 * the start. Equal times are rejected with a toast.
	 */
	public void setEndDate(Date pickedDate) {
		if (pickedDate != null) {
			boolean endDateIsAfterStartDateCaseOne = (mPickedStartDate == null 
					&& pickedDate.after(Calendar.getInstance().getTime()));
			boolean endDateIsAfterStartDateCaseTwo = (mPickedStartDate != null 
					&& pickedDate.after(mPickedStartDate));
			if (endDateIsAfterStartDateCaseOne || endDateIsAfterStartDateCaseTwo) {
				String endDateOnly = EventWrapper.formatDateOnly(pickedDate, mContext);
				String endTimeOnly = EventWrapper.formatTimeOnly(pickedDate, mContext);

				mEndDateView.setText(endDateOnly);
				mEndTimeView.setText(endTimeOnly);
				mPickedEndDate = pickedDate;
			} else {
				Toast.makeText(mContext, R.string.error_end_before_start, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Routes the date to whichever time button was tapped last. The analytics events fire even
	 * when the date is rejected.
	 */
	public void setPickedDate(Date pickedDate, Tracker tracker, String trackerScreenName) {
		if (mStartTimeWasBeingPicked) {
			setStartDate(pickedDate);
			AnalyticsUtils.trackEvent(tracker, trackerScreenName, "Change date", "Search start date", -1L);
			LeanplumUtils.trackEvent("Change search start date", 1.0);
		} else {
			setEndDate(pickedDate);
			AnalyticsUtils.trackEvent(tracker, trackerScreenName, "Change date", "Search end date", -1L);
			LeanplumUtils.trackEvent("Change search end date", 1.0);
		}
	}

	public Date getPickedStartDate() {
		return mPickedStartDate;
	}

	public Date getPickedEndDate() {
		return mPickedEndDate;
	}

	public void setOnStartDatePickerClickedListener(Runnable listener) {
		mOnStartDatePickerClickedListener  = listener;
	}

	public void setOnEndDatePickerClickedListener(Runnable listener) {
		mOnEndDatePickerClickedListener  = listener;
	}
}
