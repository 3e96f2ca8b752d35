/*
 * Shows one plan and its comments in a pull-to-refresh list. It lets the user add a comment, copy
 * a comment's text by long press, and, when the user created the plan, change its start time or
 * delete it. onCreate builds the layout, then takes the plan either from a serialized extra, which
 * is bound at once, or from an Id in the intent. In both cases it starts RefreshListView, which
 * fetches the plan off the UI thread and rebinds the adapter through bindData. The date picker
 * leads into the time picker through the shared mPickedDate field. Leaving through back or home
 * returns the current serialized plan and the caller's list index as the result.
 */
package com.pelvador.craze.intents;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.AllCategories;
import com.pelvador.craze.entities.CommentWrapper;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.PlanWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Comment;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.CustomLeanplumActivity;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.Utils;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The activity is its own swipe-refresh listener and the callback target for both picker dialogs,
 * so those callbacks come back here.
 */
public class PlanDetailsFragmentActivity extends CustomLeanplumActivity
                                         implements SwipeRefreshLayout.OnRefreshListener,
                                         DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Tags under which the picker fragments are shown in the support fragment manager.
     */
    private static final String DATEPICKER_TAG = "datepicker";
    private static final String TIMEPICKER_TAG = "timepicker";

    /**
     * Set to this activity in onCreate; the anonymous listeners and RefreshListView use it for
     * resources, toasts and requests.
     */
    public Context mContext;
    /**
     * The plan on screen: replaced by each successful refresh, given a new start date in
     * onTimeSet, and serialized by closeActivity.
     */
    private PlanWrapper mPlan;

    /**
     * Backing list of mAdapter, so the adapter's clear and add calls change its contents.
     */
    private ArrayList<IPlanElement> mItems;
    private ActionsAdapter mAdapter;
    private ListView mListView;
    private ActionBar mActionBar;
    private TextView mAddCommentField;

    /**
     * Assigned in onCreateOptionsMenu, so they stay null until the menu has been created.
     */
    private MenuItem mDeletePlanButton;
    private MenuItem mChangeTimeButton;
    private SwipeRefreshLayout mPullToRefreshView;

    /**
     * Filled with year, month and day in onDateSet, then completed with hour and minute in
     * onTimeSet before it is sent.
     */
    private Calendar mPickedDate;

    // Google analytics variables.
    private Tracker mTracker;
    private String mTrackerScreenName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.plan_activity);
        mContext = this;

        mTracker = ((CrazeApplication) getApplication()).getTracker();
        mTrackerScreenName = getResources().getString(R.string.analytics_plan_details_screen_name);

        InitUtils.initializeImageLoader(mContext);
        // Categories are loaded from storage only when they are not already initialized, so a
        // repeated onCreate does not reload them.
        if (!AllCategories.categoriesAreInitialized())
            AllCategories.loadCategoriesFromStorage(mContext);
        UserWrapper.getCurrentUser(getApplicationContext());

        // Must run before bindData, which needs mAdapter and mActionBar.
        initializeLayout();

        Intent intent = getIntent();
        // With a serialized plan the screen is bound at once, before the network reply. Otherwise
        // the plan holds only an Id read from the "Id2", "Id" and "Provider" extras until the
        // refresh completes.
        if (intent.hasExtra("SerializedPlan")) {
            String serializedPlan = getIntent().getStringExtra("SerializedPlan");
            mPlan = PlanWrapper.parsePlan(serializedPlan);
            bindData(mPlan);
        } else {
            Id planId = Id.getIdFromIntent(intent, "Id2", "Id", "Provider");
            mPlan = new PlanWrapper(planId);
        }

        // Runs on both paths, so a plan passed in serialized is still replaced by the server copy.
        refreshInfo();
    }

    /**
     * Shows the spinner before starting the task; RefreshListView.onPostExecute hides it again on
     * both success and failure.
     */
    private void refreshInfo() {
        if (mPullToRefreshView != null) {
            mPullToRefreshView.setRefreshing(true);
            new RefreshListView().execute();
        }
    }

    private void bindData(PlanWrapper plan) {
        // Makes onPrepareOptionsMenu run again, so the owner-only buttons follow the creator of
        // the newly bound plan.
        invalidateOptionsMenu();
        // The list is rebuilt from scratch on each bind: the plan header always goes first, which
        // is why ActionsAdapter treats position 0 as the header.
        mAdapter.clear();
        mAdapter.add(new PlanInfoElement(mTracker, mTrackerScreenName, mAdapter, plan));

        //Sort comments
        Collections.sort(plan.getComments(), new CommentComparator());

        for (CommentWrapper comment : plan.getComments()) {
            mAdapter.add(new PlanCommentElement(comment));
        }
        mAdapter.notifyDataSetChanged();

        // Reads mPlan rather than the parameter; every caller here passes mPlan, so both are the
        // same plan.
        String firstName = getString(R.string.screen_plan_details,
                mPlan.getCreator().getDisplayName());
        mActionBar.setTitle(firstName);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsUtils.trackScreen(mContext, mTracker, mTrackerScreenName);
        LeanplumUtils.trackScreen(mTrackerScreenName);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stop Google Analytics.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onRefresh() {
        // The swipe gesture already shows the spinner, so only the task is started; onPostExecute
        // stops the spinner.
        new RefreshListView().execute();
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * Sends the plan back, including comments or a start date changed here. list_index is echoed
     * from the starting intent and defaults to 0.
     */
    private void closeActivity() {
        Intent intent = new Intent();
        String serializedPlan = PlanWrapper.serializePlan(mPlan);
        intent.putExtra("SerializedPlan", serializedPlan);
        intent.putExtra("list_index", getIntent().getIntExtra("list_index", 0));

        // When this activity is hosted inside a parent activity, the result must be set on the
        // parent for the caller to receive it.
        if (getParent() == null) {
            setResult(230, intent);
        } else {
            getParent().setResult(230, intent);
        }
        finish();
    }

    private void initializeLayout() {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        final ImageView addCommentButton = (ImageView)findViewById(R.id.add_comment_button);
        final TextView charsLeftView = (TextView)findViewById(R.id.text_indicator);

        mAddCommentField = (EditText)findViewById(R.id.add_comment_field);
        mAddCommentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // A comment is limited to 200 characters. With 150 typed, charactersLeft is 50 and
                // the button is enabled. With 0 or 201 typed, it is disabled and greyed.
                int maxLength = 200;
                int charactersLeft = maxLength - s.length();

                if (s.length() > 0 && charactersLeft >= 0) {
                    addCommentButton.setClickable(true);
                    addCommentButton.setColorFilter(mContext.getResources()
                            .getColor(R.color.intent_color));
                } else {
                    addCommentButton.setClickable(false);
                    addCommentButton.setColorFilter(mContext.getResources()
                            .getColor(R.color.lighter_background));
                }

                // The counter appears once exactly 200 characters are typed and is hidden again at
                // 199. At 201 its colour changes. While it is visible it shows charactersLeft,
                // which goes negative past the limit.
                if (charactersLeft == 0) {
                    charsLeftView.setVisibility(View.VISIBLE);
                    charsLeftView.setTextColor(mContext.getResources().getColor(R.color.text_grey));
                } else if (charactersLeft == 1) {
                    charsLeftView.setVisibility(View.GONE);
                } else if (charactersLeft == -1) {
                    charsLeftView.setTextColor(0xffff0000);
                }

                if (charsLeftView.getVisibility() == View.VISIBLE) {
                    charsLeftView.setText(charactersLeft + "");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

        });
        addCommentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String comment = mAddCommentField.getText().toString();
                // The button is not clickable while the field is empty; this check repeats that
                // rule inside the handler.
                if (comment.length() < 1) {
                    return;
                }

                UserWrapper loggedUser = UserWrapper.getCurrentUser(mContext);

                Comment c = new Comment(loggedUser.getUserId(), mPlan.getPlanId(), comment);
                // The button stays unclickable while the request is in flight, so one tap sends
                // one comment. Both outcomes make it clickable again.
                addCommentButton.setClickable(false);

                ODataClient.addComment(mContext, c).execute (new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);

                        // Track comment.
                        AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName,
                                "Comment", null, 1L);
                        LeanplumUtils.trackEvent("Comment on plan", 1.0);

                        addCommentButton.setClickable(true);
                        // Clearing the field fires afterTextChanged with length 0, which makes the
                        // button unclickable again right after the line above enabled it.
                        // refreshInfo then reloads the plan so the new comment appears.
                        mAddCommentField.setText("");
                        refreshInfo();
                        hideKeyboard();
                    }
                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        addCommentButton.setClickable(true);
                        Toast.makeText(mContext, R.string.error_something_went_wrong,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }


        });
        // Starts unclickable because the field starts empty.
        addCommentButton.setClickable(false);

        mListView = (ListView)findViewById(R.id.listview);
        mItems = new ArrayList<IPlanElement>();

        // A blank, non-selectable footer whose height is the comment container's height minus one
        // divider, adding empty space after the last row.
        int footerHeight = (int) getResources().getDimension(R.dimen.add_comment_container_height)
                - mListView.getDividerHeight();
        View footerView = new View(mContext);
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, footerHeight));
        mListView.addFooterView(footerView, null, false);

        mAdapter = new ActionsAdapter(this, 0, mItems);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                //Allow the copy-paste of the comment's text!

                IPlanElement item = mAdapter.getItem(position);
                if (item instanceof PlanCommentElement) {
                    PlanCommentElement commentElement = (PlanCommentElement)item;
                    copyText(commentElement.getComment().getText());
                }

                return false;
            }
        });

        mPullToRefreshView = (SwipeRefreshLayout )findViewById(R.id.ptr_layout);
        // Hands the refresh layout to the adapter, which exposes it through getPullToRefreshView.
        mAdapter.setPullToRefreshView(mPullToRefreshView);

        // Set the on refresh listener
        mPullToRefreshView.setOnRefreshListener(this);

        // Set colors
        mPullToRefreshView.setColorSchemeResources(
                R.color.intent_color_darker,
                R.color.intent_color_darker,
                R.color.intent_color,
                R.color.intent_color_darker);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            closeActivity();
            return true;
        } else {
            // Both menu actions open dialogs and return false; only home is reported as handled.
            if (mChangeTimeButton.getItemId() == item.getItemId()) {
                startDatePicker();
            } else if (mDeletePlanButton.getItemId() == item.getItemId()) {
                promptForDeletion();
            }
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_plan_activity, menu);
        mChangeTimeButton = menu.findItem(R.id.menu_change_time_button);
        mDeletePlanButton = menu.findItem(R.id.menu_delete_plan_button);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both owner actions are made visible only when the plan's creator id equals the current
        // user's id. A missing plan, creator or id skips the comparison.
        if (mPlan != null && mPlan.getCreator() != null && mPlan.getCreator().getUserId() != null
                && mPlan.getCreator().getUserId().equals(UserWrapper
                .getCurrentUser(getApplicationContext()).getUserId())) {
            mDeletePlanButton.setVisible(true);
            mChangeTimeButton.setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void promptForDeletion() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(R.string.dialog_delete_plan_title);
        dialog.setMessage(R.string.dialog_delete_plan_string);
        dialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Track plan deletion.
                AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName,
                        "Delete", null, 1L);
                LeanplumUtils.trackEvent("Delete plan", 1.0);

                // Disabled during the request and re-enabled only on failure. On success the
                // activity finishes directly, without the result that closeActivity sets.
                mDeletePlanButton.setEnabled(false);
                ODataClient.deletePlan(mContext, mPlan.getPlanId()).execute (new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        finish();
                    }
                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        Toast.makeText(mContext, R.string.error_something_went_wrong,
                                Toast.LENGTH_LONG).show();
                        mDeletePlanButton.setEnabled(true);
                    }
                });
            }
        });
        dialog.setNegativeButton(R.string.dialog_no, null);
        dialog.show();
    }

    private void startDatePicker() {
        // The date picker opens on today's date.
        Calendar now = Calendar.getInstance();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                this, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH), true);
        datePickerDialog.setYearRange(1985, 2028);
        datePickerDialog.setCloseOnSingleTapDay(false);
        datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // The calendar starts at the current time, so the time picker opens preset to the current
        // hour and minute.
        Calendar date = Calendar.getInstance();

        // Keep this date as a instance variable.
        mPickedDate = date;
        mPickedDate.set(Calendar.YEAR, year);
        mPickedDate.set(Calendar.MONTH, month);
        mPickedDate.set(Calendar.DAY_OF_MONTH, day);

        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this,
                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true, true);
        timePickerDialog.setCloseOnSingleTapMinute(false);
        timePickerDialog.show(getSupportFragmentManager(), TIMEPICKER_TAG);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        // Seconds and milliseconds keep the values they had when onDateSet created the calendar.
        mPickedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mPickedDate.set(Calendar.MINUTE, minute);

        // On success the local plan takes the new start date and is rebound without fetching it
        // again from the server.
        ODataClient.updatePlanDateStart(mContext, mPlan.getPlanId(), mPickedDate.getTime())
                .execute (new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);

                        // Track plan update.
                        AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName,
                                "Update plan", null, 1L);
                        LeanplumUtils.trackEvent("Update plan", 1.0);

                        // Update new plan.
                        mPlan.setStartDate(mPickedDate.getTime());
                        bindData(mPlan);
                    }
                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        Toast.makeText(mContext, R.string.error_something_went_wrong,
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void copyText(String text) {
        Utils.copyToClipboard(mContext, text);
        Toast.makeText(mContext, R.string.information_comment_copied_to_clipboard,
                Toast.LENGTH_LONG).show();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the comment field's window token, so it hides the keyboard opened for that field.
        imm.hideSoftInputFromWindow(mAddCommentField.getWindowToken(),0);
    }

    /**
     * doInBackground runs the request synchronously off the UI thread; onPostExecute runs on the
     * UI thread, where binding the adapter is allowed.
     */
    private class RefreshListView extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPostExecute(String json) {
            // A null response is treated as a failed fetch: the current plan stays on screen and a
            // toast is shown. The spinner is stopped in either case.
            if (json != null) {
                mPlan = PlanWrapper.parseDtoPlan(json);
                bindData(mPlan);
            }

            if (json == null) {
                Toast.makeText(mContext, R.string.error_something_went_wrong,
                        Toast.LENGTH_LONG).show();
            }

            mPullToRefreshView.setRefreshing(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Reads only the plan's id, so this works even when mPlan was built from an Id alone.
            ODataRequest request = ODataClient.getPlan(mContext, mPlan.getPlanId());
            return request.executeSynchronous();
        }
    }

    /**
     * Orders comments by date, ascending; CommentComparator is used by bindData's sort.
     */
    private class CommentComparator implements Comparator<CommentWrapper> {
        @Override
        public int compare(CommentWrapper lhs, CommentWrapper rhs) {
            return lhs.getDate().compareTo(rhs.getDate());
        }
    }

    /**
     * Each list element builds its own row, and the adapter only reports view types so that
     * ListView recycles rows of the same kind.
     */
    public class ActionsAdapter extends ArrayAdapter<IPlanElement> {

        private static final int PLAN_INFO = 0;
        private static final int PLAN_COMMENT = 1;
        private static final int MAX_ITEMS = 2;

        private SwipeRefreshLayout mPullRefreshView;

        private LayoutInflater mInflater;
        private Context mContext;

        public ActionsAdapter(Context context, int resource, List<IPlanElement> objects) {
            super(context, resource, objects);
            this.mContext = context;
            this.mInflater = (LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public boolean isEnabled(int position) {
            // Position 0 always holds the plan header from bindData; disabling it keeps the header
            // out of item clicks and long clicks.
            return position != 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            IPlanElement item =(IPlanElement)getItem(position);
            // convertView comes from the recycler for the same view type, so an element only
            // receives rows created by elements of its own kind.
            View view = item.createView(convertView, mInflater, parent);
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            IPlanElement item = (IPlanElement)getItem(position);

            // Comment rows map to PLAN_COMMENT, and the header maps to PLAN_INFO. Any other
            // element also falls back to 0, the header's type.
            if (item instanceof PlanCommentElement) {
                return PLAN_COMMENT;
            } else if (item instanceof PlanInfoElement ) {
                return PLAN_INFO;
            }

            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // return the total number of view types. this value should never change
            // at runtime
            return MAX_ITEMS;
        }

        public void setPullToRefreshView(SwipeRefreshLayout pullRefreshView) {
            this.mPullRefreshView = pullRefreshView;
        }

        public SwipeRefreshLayout getPullToRefreshView() {
            return mPullRefreshView;
        }

        /**
         * Lets holders of the adapter, such as the PlanInfoElement given it in bindData, trigger
         * the activity's refresh with its spinner.
         */
        public void reloadInfo() {
            refreshInfo();
        }
    }
}
