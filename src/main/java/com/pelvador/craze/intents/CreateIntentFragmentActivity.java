/*
 * Screen for composing a new plan: the user picks a category from a dialog, optionally a date, and
 * types a description, then taps the send menu item to post it. The description watcher and the
 * category dialog both call updateSendButtonColor, which stores whether the send title should look
 * greyed and invalidates the menu so onPrepareOptionsMenu recolours it. Tapping send checks the
 * category and length limits again, builds a Plan from the picked fields and the current user, and
 * posts it through ODataClient. On success the activity finishes with RESULT_OK; on failure it
 * shows a toast and re-enables send.
 */
package com.pelvador.craze.intents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.AllCategories;
import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Plan;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.CustomLeanplumActivity;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.simplicityapks.reminderdatepicker.lib.OnDateSelectedListener;
import com.simplicityapks.reminderdatepicker.lib.ReminderDatePicker;

import java.util.Calendar;
import java.util.Date;

public class CreateIntentFragmentActivity extends CustomLeanplumActivity
{
  /**
   * Upper bound on description length in characters; the send handler rejects longer text and the
   * watcher turns the counter red past it.
   */
  private static final int MAX_DESCRIPTION_SIZE = 200;
  /**
   * Shortest description send accepts; shorter text also keeps the send title greyed.
   */
  private static final int MIN_DESCRIPTION_SIZE = 3;
  /**
   * Application context rather than the activity, used for toasts, resource lookups and screen
   * tracking.
   */
  private Context mContext;
  /**
   * Stays null until the date picker reports a selection, and is passed to Plan as it stands.
   */
  protected Date mPickedDate;
  private ActionBar mActionBar;
  /**
   * Set in onCreateOptionsMenu, so it is null before the menu has been created.
   */
  private MenuItem mSendButton;
  private EditText mDescriptionField;
  /**
   * Null until the user confirms the category dialog; send refuses to post while it is null.
   */
  private CategoryWrapper mPickedCategory;
  private TextView mCategoryNameView;
  private ImageView mCategoryIconView;
  /**
   * Starts true because a new screen has no category and no text; updateSendButtonColor rewrites
   * it and onPrepareOptionsMenu reads it.
   */
  private boolean mSendButtonIsGreyed = true;
  private Tracker mTracker;
  private String mTrackerScreenName;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.create_intent);
    mContext = this.getApplicationContext();

    mTracker = ((CrazeApplication)this.getApplication()).getTracker();
    mTrackerScreenName = getResources().getString(R.string.analytics_create_plan_screen_name);

    View suggestButton = findViewById(R.id.pick_category_button);
    suggestButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showPickCategoryDialog();
      }
    });

    findViewById(R.id.add_category_button).setVisibility(View.GONE);

    findViewById(R.id.category_icon_container).setBackground(mContext.getResources().getDrawable(R.drawable.circle_shape_intent_color));
    mCategoryNameView = ((TextView)findViewById(R.id.category_name));
    mCategoryNameView.setText(R.string.pick_category_label);

    mCategoryIconView = (ImageView)findViewById(R.id.category_icon);
    mCategoryIconView.setImageResource(R.drawable.ic_select_category);

    // Remember the date the user picks for the plan
    ReminderDatePicker datePicker = (ReminderDatePicker)findViewById(R.id.date_picker);

    datePicker.setOnDateSelectedListener(new OnDateSelectedListener()
    {
      @Override
      public void onDateSelected(final Calendar date)
      {
        mPickedDate = date.getTime();
      }
    });

    mActionBar = getSupportActionBar();
    mActionBar.setDisplayHomeAsUpEnabled(true);

    final TextView charsLeftView = (TextView)findViewById(R.id.text_indicator);

    mDescriptionField = (EditText)findViewById(R.id.plan_description);
    mDescriptionField.addTextChangedListener(new TextWatcher()
    {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {}

      @Override
      public void afterTextChanged(Editable s)
      {
        // Each state is recomputed from the current length on every change. From 160 characters (40
        // left) the counter shows; below it hides. Above 200 (negative left) it is red; otherwise
        // grey. From 80 characters (120 left) the text is smaller; below it is normal size.
        updateSendButtonColor(s.length(), mPickedCategory);
        // For example, 170 typed characters give 30 left: the counter shows 30 in grey and the
        // text uses the smaller size; at 205 characters it shows -5 in red.
        int charactersLeft = MAX_DESCRIPTION_SIZE - s.length();
        if (charactersLeft <= MAX_DESCRIPTION_SIZE - 160)
          charsLeftView.setVisibility(View.VISIBLE);
        else
          charsLeftView.setVisibility(View.INVISIBLE);
        if (charactersLeft < 0)
          charsLeftView.setTextColor(Color.RED);
        else
          charsLeftView.setTextColor(mContext.getResources().getColor(R.color.text_grey));
        if (charactersLeft <= MAX_DESCRIPTION_SIZE - 80)
          mDescriptionField.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_normal_smaller));
        else
          mDescriptionField.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_normal));
        // The text is refreshed only while the counter is visible, so a hidden counter keeps its
        // last value until it shows again.
        if (charsLeftView.getVisibility() == View.VISIBLE)
          charsLeftView.setText("" + charactersLeft);
      }
    });
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    AnalyticsUtils.trackScreen(mContext, mTracker, mTrackerScreenName);
    LeanplumUtils.trackScreen(mTrackerScreenName);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Pairs with the screen hit sent in onStart by reporting the activity stop to the Google
    // Analytics instance.
    GoogleAnalytics.getInstance(this).reportActivityStop(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Back Arrow was pressed
    if (item.getItemId() == android.R.id.home)
    {
      // Leaving by the up arrow tells the caller that nothing was created.
      setResult(Activity.RESULT_CANCELED);
      finish();
    }
    // Send button was pressed
    else if (item.getItemId() == mSendButton.getItemId())
    {
      // The checks run in this order, so a missing category is reported before any length problem;
      // they repeat the rules behind the grey title, which only changes colour and does not block
      // taps.
      if (mPickedCategory == null)
        Toast.makeText(mContext, R.string.error_pick_category, Toast.LENGTH_LONG).show();
      else if (mDescriptionField.getText().length() < MIN_DESCRIPTION_SIZE)
        Toast.makeText(mContext, R.string.error_write_something_first, Toast.LENGTH_LONG).show();
      else if (mDescriptionField.getText().length() > MAX_DESCRIPTION_SIZE)
        Toast.makeText(mContext, R.string.error_description_too_long, Toast.LENGTH_SHORT).show();
      else
      {
        // Plan creation, preparing parameters
        UserWrapper loggedUser = UserWrapper.getCurrentUser(getApplicationContext());
        Plan newPlan = new Plan(mPickedCategory, mDescriptionField.getText().toString(), loggedUser.getUserId(), mPickedDate);
        // Disabled while the request is in flight so repeated taps cannot post the same plan
        // twice; only the failure path turns it back on, since success finishes the activity.
        mSendButton.setEnabled(false);
        hideKeyboard();
        ODataClient.createPlan(mContext, newPlan).execute(new AsyncHttpResponseHandler()
        {
          @Override
          public void onSuccess(int statusCode, String content)
          {
            super.onSuccess(statusCode, content);
            AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Create plan", null, -1L);
            LeanplumUtils.trackEvent("Create plan", 1.0);
            hideKeyboard();
            // RESULT_OK lets the caller tell a created plan from the cancel result set by the up
            // arrow.
            setResult(Activity.RESULT_OK);
            finish();
          }

          @Override
          public void onFailure(Throwable error, String content)
          {
            super.onFailure(error, content);
            Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
            mSendButton.setEnabled(true);
          }
        });
      }
    }
    return false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.menu_create_intent, menu);
    // Kept so onPrepareOptionsMenu and the send branch of onOptionsItemSelected can reach the
    // item.
    mSendButton = menu.findItem(R.id.menu_send);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Black title while send is greyed, white when ready; the current title text is wrapped in a
    // fresh colour span each time.
    if (mSendButtonIsGreyed)
      setMenuItemTextColor(mSendButton, mSendButton.getTitle().toString(), getResources().getColor(R.color.black));
    else
      setMenuItemTextColor(mSendButton, mSendButton.getTitle().toString(), getResources().getColor(R.color.white));
    super.onPrepareOptionsMenu(menu);
    return true;
  }

  private void showPickCategoryDialog()
  {
    LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View spinnerLayout = inflater.inflate(R.layout.alert_dialog_suggest_category, null);

    // Names are copied into an array for the adapter, so spinner positions follow the order of
    // getAllCategoryNames.
    String categoriesArray[] = new String[AllCategories.getAllCategoryNames().size()];
    categoriesArray = AllCategories.getAllCategoryNames().toArray(categoriesArray);

    final Spinner categoriesSpinner = (Spinner)spinnerLayout.findViewById(R.id.select_category_spinner);
    ArrayAdapter<String> categoriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categoriesArray);
    categoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    categoriesSpinner.setAdapter(categoriesAdapter);

    AlertDialog.Builder dialog = new AlertDialog.Builder(this);

    dialog.setView(spinnerLayout);
    dialog.setTitle(R.string.pick_category_label);
    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {

      @Override
      public void onClick(DialogInterface dialogInterface, int which)
      {
        int position = categoriesSpinner.getSelectedItemPosition();

        // Spinner positions start at zero while getCategory is called one higher, so the first
        // listed name, position 0, resolves to getCategory(1).
        mPickedCategory = AllCategories.getCategory(position + 1);
        mCategoryNameView.setText(mPickedCategory.getName());
        ImageLoader.getInstance().displayImage(mPickedCategory.getTileImageUrl(), mCategoryIconView);
        // Rechecks the send state with the current text length now that a category is set.
        updateSendButtonColor(mDescriptionField.getText().length(), mPickedCategory);
      }
    });

    // Cancel has no listener, so any earlier choice stays in place.
    dialog.setNegativeButton(android.R.string.cancel, null);

    dialog.show();
  }

  private void setMenuItemTextColor(MenuItem item, String text, int color)
  {
    SpannableString s = new SpannableString(text);
    // Colours the whole title, from index 0 to its length, with 0 passed as the span flags.
    s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
    item.setTitle(s);
  }

  private void updateSendButtonColor(int descriptionSize, CategoryWrapper pickedCategory)
  {
    // Grey when any condition fails, for example 2 characters, 201 characters or no category; 3 to
    // 200 characters with a category makes it ready.
    if (descriptionSize < MIN_DESCRIPTION_SIZE || descriptionSize > MAX_DESCRIPTION_SIZE || pickedCategory == null)
      mSendButtonIsGreyed = true;
    else
      mSendButtonIsGreyed = false;
    // Asks for the menu to be prepared again so onPrepareOptionsMenu applies the new colour.
    invalidateOptionsMenu();
  }

  private void hideKeyboard()
  {
    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    // The description field's window token identifies the window whose soft keyboard is closed.
    imm.hideSoftInputFromWindow(mDescriptionField.getWindowToken(), 0);
  }
}
