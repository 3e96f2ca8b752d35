/*
 * Shows one event's detail screen and handles what the signed-in user can do with it: change the
 * RSVP, request or buy tickets, share, add the event to the calendar, suggest a category, and edit
 * or delete the event. onCreate decodes a first EventWrapper from the launching Intent.
 * getEventDescription then resolves the event's id2 if needed, fetchEventFromServer reloads the
 * event, and updateEventLayout binds the header pager, details, venue and guest icons. Many async
 * callbacks share fields: mEvent is replaced on each successful fetch, mCheckedItems and the
 * pending reauthorization flags link the RSVP dialogs to the Facebook login callback, and mTicket
 * with mNumPurchaseTickets carry a purchase from the payment screen launch to onActivityResult.
 * updateTicketsButton rebuilds the ticket button whenever ticket or attendance state changes.
 */
package com.pelvador.craze.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.dropin.BraintreePaymentActivity;
import com.braintreepayments.api.dropin.Customization;
import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.EventsFragmentActivity;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.UsersEventsFragmentActivity;
import com.pelvador.craze.createevent.CreateEventFragmentActivity;
import com.pelvador.craze.entities.AllCategories;
import com.pelvador.craze.entities.CalendarEvent;
import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.CreditsWrapper;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.EventWrapper.AttendanceType;
import com.pelvador.craze.entities.EventWrapper.EventTicketStatus;
import com.pelvador.craze.entities.EventWrapper.UserTicketStatus;
import com.pelvador.craze.entities.GooglePlace;
import com.pelvador.craze.entities.Guest;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.InviteCodeWrapper;
import com.pelvador.craze.entities.MollieBankInfoWrapper;
import com.pelvador.craze.entities.Provider;
import com.pelvador.craze.entities.TicketPurchaseWrapper;
import com.pelvador.craze.entities.TicketWrapper;
import com.pelvador.craze.entities.TransactionFeeWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Attendance;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.DetailedVenueInfo;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.PurchaseRequest;
import com.pelvador.craze.heatmap.HeatMap;
import com.pelvador.craze.httpclients.FourSquareClient;
import com.pelvador.craze.httpclients.GooglePlacesClient;
import com.pelvador.craze.httpclients.VenueItemCallback;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.profile.PictureActivity;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.CustomLeanplumActivity;
import com.pelvador.craze.utilities.FacebookUtils;
import com.pelvador.craze.utilities.GeoUtils;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.Utils;
import com.devspark.robototextview.widget.RobotoButton;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.leanplum.Leanplum;
import com.leanplum.annotations.Variable;
import com.leanplum.callbacks.VariablesChangedCallback;
import com.nostra13.socialsharing.common.PostListener;
import com.nostra13.socialsharing.twitter.TwitterEvents;
import com.nostra13.socialsharing.twitter.TwitterFacade;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the ticket chooser and payment provider fragments into R.id.layout on the back stack. Only
 * closeTicketChooser and updateTicketsButton among its public ticket methods are also called from
 * inside this class.
 */
public class EventFragmentActivity extends CustomLeanplumActivity {
	/**
	 * Created in onCreate. onActivityResult forwards every result to it as its last step, so
	 * results of the Facebook login screen reach mCallback.
	 */
	CallbackManager mCallbackManager;
	private final static String TAG = "EventFragmentActivity";
	protected boolean REC_FAV = false;
	/**
	 * Label for the "modify on Facebook" checkbox. The Leanplum callback copies the remote
	 * variable into it, and each RSVP dialog falls back to R.string.dialog_modify_on_facebook when
	 * it is null or empty.
	 */
	private String mModifyOnFacebookString;
	private Context mContext;
	private Tracker mTracker;
	private String mTrackerScreenName;
	/**
	 * Action types stored in mPendingShareActionType by setPositiveButtonLook and saveTicket.
	 * shareAttendanceOnFacebook maps each of them to its own post message.
	 */
	private static final String FACEBOOK_ACTION_TYPE_JOIN = "join";
	private static final String FACEBOOK_ACTION_TYPE_BUY_TICKET = "buy_a_ticket_for";
	private static final String FACEBOOK_ACTION_TYPE_MAY_GO = "may_go_to";
	private static final String FACEBOOK_ACTION_TYPE_REQUEST_TICKET = "request_a_ticket_for";
	private static final String FACEBOOK_ACTION_TYPE_REQUEST_INFO = "request_info_for";
	/**
	 * Default shared preferences. They hold the Facebook and calendar sync choices under
	 * PREF_FACEBOOK_SHARE and PREF_CALENDAR_ADD.
	 */
	private SharedPreferences mPrefs;
	private AppEventsLogger mFacebookLogger;
	private VariablesChangedCallback mVariablesChangedCallback;

	private MenuItem mEditEventButton;
	private MenuItem mDeleteEventButton;
	private MenuItem mRefreshButton;
	private MenuItem mSuggestCategoryMenuButton;
	private MenuItem mViewOnFacebookButton;
	private MenuItem mShareEventButton;
	private MenuItem mInviteEventButton;
	/**
	 * Set from the event name in onCreate. onPrepareOptionsMenu sets it as the action bar title
	 * after the event's own name, so it is the title that stays.
	 */
	private String mActivityName = null;
	/**
	 * -1 means no earlier suggestion is known. sendSuggestion passes "previousSuggestion == -1" to
	 * the request, and sets -2 when the response cannot be parsed, so a later send is no longer
	 * treated as the first one. The suggest dialog also uses this value to preselect the spinner.
	 */
	private int mPreviousCategorySuggestion = -1;
	/**
	 * Becomes true when the edit screen (request code 6) returns RESULT_OK. closeActivity then
	 * sets result code 220 instead of 215.
	 */
	private boolean isEventEdited = false;
	ActionBar mActionBar;
	/**
	 * Read from the "parent" extra with default 3, but only for non-ACTION_VIEW launches.
	 * closeActivity maps 0 to HeatMap, 1 to EventsFragmentActivity, 4 to
	 * UsersEventsFragmentActivity and anything else to MainFragmentActivity. A launch from a URL
	 * leaves the field at 0, so going up opens HeatMap.
	 */
	private int parent;
	private static final int PAGER_START_PAGE = 0;
	private TextView mEventAddressView;
	private TextView mEventCityAndCountryView;
	private TextView mEventVenueNameView;
	private LinearLayout mGuestIconsContainer;
	/**
	 * True when the event came from a URL or from bare id extras and has no serialized copy.
	 * onCreate then skips the first layout bind and waits for the server version.
	 */
	private boolean mNavigationFromOutside;
	private ImageView mEventHeaderImageView;
	private ImageView mEventHeaderImageBlurredView;
	/**
	 * Passed to ODataClient.changeRsvp. It becomes false when the server lists earlier RSVP
	 * updates, when setJoinButtons sees WILLGO or MAYBE, or after any successful RSVP change.
	 */
	private boolean mFirstRsvpChange = true;
	private Button mJoinButton;
	private Button mMaybeButton;
	private Button mCancelButton;
	private ImageView mEventVenueIconView;
	/**
	 * updateEventLayout and showInfoDialog only act while this is true. It starts true so the
	 * first bind in onCreate, which runs before onResume, still goes through. onPause clears it
	 * and onResume sets it again.
	 */
	private boolean mActivityIsVisible = true; // Default on.
	/**
	 * Set just before asking Facebook for publish_actions. On a successful login mCallback clears
	 * it and posts the pending share. It is saved in onSaveInstanceState so a login result still
	 * works after the activity is recreated.
	 */
	private boolean mPendingPublishReauthorization = false;
	/**
	 * Action type used for the next Facebook post. Each setPositiveButtonLook call overwrites it,
	 * and saveTicket sets the buy-ticket type.
	 */
	private String mPendingShareActionType = FACEBOOK_ACTION_TYPE_JOIN;
	/**
	 * mNumPurchaseTickets and mTicket are set before a payment activity is started.
	 * onActivityResult reads them to build the PurchaseRequest and the cancel analytics.
	 */
	private int mNumPurchaseTickets;
	private TicketWrapper mTicket;
	/**
	 * Request codes for the Braintree drop-in and the iDEAL bank picker. onActivityResult tells
	 * results apart by these codes and by the edit code 6.
	 */
	private static final int BRAINTREE_REQUEST_CODE = 100;
	private static final int IDEAL_REQUEST_CODE = 101;
	PageIndicator mIndicator;
	ViewPager mPager;
	/**
	 * Lets onBackPressed close the ticket chooser instead of the whole activity. showTicketChooser
	 * sets it and closeTicketChooser clears it.
	 */
	private boolean mTicketChooserVisible;

	// Saved state keys.
  private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
  /**
   * Bundle keys written in onSaveInstanceState and read in onCreate before super.onCreate, so the
   * pending Facebook state is back in place before any login result arrives.
   */
  private static final String PENDING_SHARE_ACTION_TYPE = "pendingShareAccessType";
	private static final String PENDING_RSVP_CHANGE_KEY = "pendingRsvpChange";
	/**
	 * Shared Gson that keeps nulls. It parses Attendance responses in the ticket listener and
	 * DetailedVenueInfo responses in bindEvent.
	 */
	private static final Gson sGsonAttendance = new GsonBuilder().serializeNulls().create();
	/**
	 * Back stack entry name for the ticket chooser. closeTicketChooser pops it inclusively; it has
	 * the same string as TICKET_CHOOSER_FRAGMENT_TAG, which is used to find the fragment.
	 */
	private static final String BACKSTACK_TICKET_CHOOSER = "ticketChooser";

	/**
	 * Limit for the Facebook attendee request and the most icons the guest row may hold before
	 * Facebook guests stop being added.
	 */
	private static final int MAX_GUESTS_ICONS = 5;
	/**
	 * Raw JSON of the last successful event fetch. It is passed unchanged to the edit screen as
	 * "serialized_event".
	 */
	private String mSerializedEvent;
	private static final String PREF_CALENDAR_ADD = "addJoinedEventsToCalendar";
	private static final String PREF_FACEBOOK_SHARE = "shareFacebookAction";
	/**
	 * Values stored under both sync preferences. PREF_ASK_TO_SHARE is the default when nothing is
	 * stored, and askAndAddToCalendarAndFacebook treats any other value as "never".
	 */
	public static final String PREF_NEVER_SHARE = "1";
	public static final String PREF_ASK_TO_SHARE = "2";
	public static final String PREF_ALWAYS_SHARE = "0";
	private static final String TICKET_CHOOSER_FRAGMENT_TAG = "ticketChooser";
	private static final String FACEBOOK_FEED_GRAPH_PATH = "/me/feed";
	private boolean mPendingRsvpReauthorization = false;
	private static final String FACEBOOK_SHARE_MESSAGE = "message";
	private static final String FACEBOOK_SHARE_LINK = "link";
	private static final String FACEBOOK_SHARE_PICTURE = "picture";
	private static final String PERMISSION_SHARE = "publish_actions";
	private static final String PERMISSION_CHANGE_RSVP = "rsvp_event";
	private static final String FACEBOOK_SHARE_DESCRIPTION = "description";
	private static final String FACEBOOK_SHARE_CAPTION = "caption";
	private static final String FACEBOOK_SHARE_NAME = "name";
	private static final int FACEBOOK_SHARE_DESCRIPTION_SIZE = 350;
	/**
	 * Character budget used by shareAttendanceOnTwitter to work out how much of the event name
	 * fits in a post.
	 */
	private static final int TWITTER_POST_LENGTH = 140;
	/**
	 * mCrazeGuests holds the last server guest page. mSocialNetworksGuests is cleared on each
	 * successful Facebook attendee response.
	 */
	private ArrayList<Guest> mCrazeGuests;
	private ArrayList<Guest> mSocialNetworksGuests;
	public static final String PAYMENT_CHOOSER_FRAGMENT_TAG = "paymentChooser";

	/**
	 * Indexes into mCheckedItems. The join dialog shows both items. The not-going dialog shows
	 * only IDX_MODIFY_ON_FACEBOOK and sizes the array to 1.
	 */
	private static final int RSVP_DIALOG_ITEMS_COUNT = 2;
	private static final int IDX_MODIFY_ON_FACEBOOK = 0;
	private static final int IDX_ADD_TO_CALENDAR = 1;

	/**
	 * Leanplum-managed label, filled in when variables arrive. The VariablesChangedCallback in
	 * onCreate copies it into mModifyOnFacebookString.
	 */
	@Variable(name = "labels.modifyOnFacebook")
	public static String mModifyOnFacebookVariable = "";
	private String mNotificationActionString;

	/**
	 * Determines if the class should close, it should be set to true when
	 * something goes wrong with the class
	 */
	private boolean mActivityShouldClose;
	/**
	 * Set from the notification extras in decodeIntent. onCreate then records a Leanplum
	 * "Notification opened" event with mNotificationActionString.
	 */
	private boolean mIsOpenedFromNotification;
	/**
	 * Last RSVP dialog shown. onDestroy dismisses it if it is still showing, and mCallback
	 * unchecks its Facebook item when the permission login is cancelled.
	 */
	private AlertDialog mRsvpChangeDialog;
	/**
	 * Backing array handed to setMultiChoiceItems. Every new RSVP dialog replaces it, the dialog
	 * listeners write into it, and mCallback writes IDX_MODIFY_ON_FACEBOOK after a permission
	 * login.
	 */
	private boolean[] mCheckedItems = new boolean[RSVP_DIALOG_ITEMS_COUNT];
	/**
	 * Current event model. The Intent gives a first version, each fetchEventFromServer replaces
	 * it, and RSVP and ticket callbacks change its user status in place.
	 */
	private EventWrapper mEvent;
	private View mEventHeader;
	EventHeaderFragmentAdapter mAdapter;
  /**
   * Null until the getCredits request started in fetchEventFromServer answers, or until a payment
   * submit passes credits in. The fee calculations treat null as zero credits.
   */
  private CreditsWrapper mUserCredits = null;

	/**
	 * Sends one event both to Leanplum and to Analytics. For example, ("Opted in", "Facebook
	 * sync", "Prompt") becomes the Leanplum event "Opted in Facebook sync: Prompt" and the
	 * Analytics action "Facebook sync" with label "Opted in: Prompt".
	 */
	public static void trackSyncEvent(Tracker tracker, String category, String prefix, String actionCore, String suffix) {
		LeanplumUtils.trackEvent(String.format("%s %s: %s", prefix, actionCore, suffix), 1.0);
		AnalyticsUtils.trackEvent(tracker, category, actionCore, String.format("%s: %s", prefix, suffix), -1L);
	}

	/**
	 * Runs after a successful ticket action. First it handles Facebook sharing by preference:
	 * "always" posts at once if publish_actions is granted, "ask" shows a prompt with a remember
	 * checkbox. Then it handles the calendar the same way. Other stored values skip the step.
	 */
	private void askAndAddToCalendarAndFacebook() {
		boolean askForFacebookShare = false;
		String shareFacebookSettings = mPrefs.getString(PREF_FACEBOOK_SHARE, PREF_ASK_TO_SHARE);
		if (shareFacebookSettings.equals(PREF_ASK_TO_SHARE)) {
			askForFacebookShare = true;
		}
		// An "always" setting without the publish permission is reset to "ask" and the prompt is
		// shown instead, so the user is asked again rather than the post failing.
		if (shareFacebookSettings.equals(PREF_ALWAYS_SHARE)) {
			if (Utils.checkFacebookPermission(PERMISSION_SHARE)) {
				shareAttendanceOnFacebook(mPendingShareActionType);
			} else {
				mPrefs.edit().putString(PREF_FACEBOOK_SHARE, PREF_ASK_TO_SHARE).apply();
				askForFacebookShare = true;
			}
		}
		if (askForFacebookShare) {

			View checkBoxView = View.inflate(mContext, R.layout.checkbox_element, null);
			final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.dialog_share_attendance_on_facebook_title);
			dialog.setMessage(mContext.getResources().getString(R.string.dialog_share_attendance_on_facebook));
			dialog.setView(checkBoxView);
			dialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// A checked remember box stores the answer, so later calls post directly and
					// skip this prompt.
					if (checkBox.isChecked()) {
						mPrefs.edit().putString(PREF_FACEBOOK_SHARE, PREF_ALWAYS_SHARE).apply();

						trackSyncEvent(mTracker, mTrackerScreenName, "Opted in", "Facebook sync", "Prompt");
					}
					trackSyncEvent(mTracker, mTrackerScreenName, "Used", "Facebook sync", "Prompt");
					if (Utils.checkFacebookPermission(PERMISSION_SHARE)) {
						shareAttendanceOnFacebook(mPendingShareActionType);
					} else {
						// Ask for the publish permission first.
						mPendingPublishReauthorization = true;
						LoginManager.getInstance().logInWithPublishPermissions(EventFragmentActivity.this, Arrays.asList(PERMISSION_SHARE));
					}
				}
			});
			dialog.setNegativeButton(mContext.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// A checked remember box on "No" stores "never". Later calls then skip both
					// the prompt and the post.
					if (checkBox.isChecked()) {
						mPrefs.edit().putString(PREF_FACEBOOK_SHARE, PREF_NEVER_SHARE).apply();

						trackSyncEvent(mTracker, mTrackerScreenName, "Opted out", "Facebook sync", "Prompt");
					}
					trackSyncEvent(mTracker, mTrackerScreenName, "Dismissed", "Facebook sync", "Prompt");
				}
			});
			dialog.show();
		}
		boolean askForCalendarShare = false;
		String shareCalendarSettings = mPrefs.getString(PREF_CALENDAR_ADD, PREF_ASK_TO_SHARE);
		// "Always" adds the event right away, using the venue name or else the address text as the
		// location.
		switch (shareCalendarSettings) {
			case PREF_ASK_TO_SHARE:
				askForCalendarShare = true;
				break;
			case PREF_ALWAYS_SHARE:
				String location = getPlaceString(mEventVenueNameView, mEventAddressView);
				Utils.addEventToCalendarIfNeeded(this, mEvent, location, true);
				break;
			default:
				break;
		}
		// The calendar prompt is skipped whenever the Facebook prompt was shown in this same call,
		// so at most one dialog opens. The calendar question comes back on a later call.
		if (askForCalendarShare && !askForFacebookShare) {
			View checkBoxView = View.inflate(mContext, R.layout.checkbox_element, null);
			final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.dialog_add_event_to_calendar_title);
			dialog.setMessage(mContext.getResources().getString(R.string.dialog_add_event_to_calendar));
			dialog.setView(checkBoxView);
			dialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					if (checkBox.isChecked()) {
						mPrefs.edit().putString(PREF_CALENDAR_ADD, PREF_ALWAYS_SHARE).apply();

						trackSyncEvent(mTracker, mTrackerScreenName, "Opted in", "Calendar sync", "Prompt");
					}
					trackSyncEvent(mTracker, mTrackerScreenName, "Used", "Calendar sync", "Prompt");
					String location = getPlaceString(mEventVenueNameView, mEventAddressView);
					Utils.addEventToCalendarIfNeeded(EventFragmentActivity.this, mEvent, location, true);
				}
			});
			dialog.setNegativeButton(mContext.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					if (checkBox.isChecked()) {
						mPrefs.edit().putString(PREF_CALENDAR_ADD, PREF_NEVER_SHARE).apply();

						trackSyncEvent(mTracker, mTrackerScreenName, "Opted out", "Calendar sync", "Prompt");
					}
					trackSyncEvent(mTracker, mTrackerScreenName, "Dismissed", "Calendar sync", "Prompt");
				}
			});
			dialog.show();
		}
	}

	/**
	 * Shows the external tickets prompt. The open-tickets button exists only when the event has a
	 * ticket URL, and it opens ExternalTicketsActivity with that URL. onDismissRunnable runs on
	 * every dismissal, whichever button closed the dialog.
	 */
	private void showDialogForExternalTickets(final Runnable onDismissRunnable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.tickets_alert_external_title).setMessage(R.string.tickets_alert_external_message);
		// add the buttons
		if (mEvent.getTicketUrl() != null) {
			builder.setPositiveButton(R.string.tickets_alert_external_positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Prompt used", "External tickets prompt");
					LeanplumUtils.trackEvent("External tickets prompt used", 1.0);
					Intent activity = new Intent(mContext, ExternalTicketsActivity.class);
					// The ticket URL goes under the extra key "url111". ExternalTicketsActivity
					// must read that same key.
					activity.putExtra("url111", mEvent.getTicketUrl());
					startActivity(activity);
				}
			});
		}
		builder.setNegativeButton(R.string.tickets_alert_external_negative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Prompt dismissed", "External tickets prompt");
				LeanplumUtils.trackEvent("External tickets prompt dismissed", 1.0);
			}
		});
		// The neutral button is created without a listener, and its real handler is attached in
		// onShow, because the Button view exists only once the dialog is shown. A
		// View.OnClickListener set directly on it replaces the dialog's default handling, so
		// pressing invite leaves the dialog open.
		builder.setNeutralButton(R.string.button_invite, null);
		AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Prompt shown", "External tickets prompt");
		LeanplumUtils.trackEvent("External tickets prompt shown", 1.0);
		final AlertDialog externalDialog = builder.create();
		externalDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = externalDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The share URL is filled from the event's provider id and provider. The
						// same call appears in every share and invite path in this class.
						String urlToShare = getString(R.string.sharing_craze_event_page, mEvent.getEventId().getIdFromProvider(), mEvent.getEventId()
								.getProvider());
						Utils.showInviteFriendsPrompt(mTracker, mTrackerScreenName, EventFragmentActivity.this, false,
								getString(R.string.sharing_facebook_invite_to_event_message_body, urlToShare),
								getString(R.string.sharing_call_to_action_title)
						);
					}
				});
			}
		});
		externalDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (onDismissRunnable != null) {
					onDismissRunnable.run();
				}
			}
		});
		externalDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Restores the pending Facebook flags and share type before anything else runs, so a login
		// result delivered after recreation can still finish the share or RSVP step.
		if (savedInstanceState != null) {
			mPendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
			mPendingShareActionType = savedInstanceState.getString(PENDING_SHARE_ACTION_TYPE, FACEBOOK_ACTION_TYPE_JOIN);
			mPendingRsvpReauthorization = savedInstanceState.getBoolean(PENDING_RSVP_CHANGE_KEY, false);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_activity);
		// The Facebook SDK must be initialized and the login callback registered before any
		// permission request made from the dialogs.
		FacebookSdk.sdkInitialize(this);
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager, mCallback);
		mContext = this;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Get tracker.
		mTracker = ((CrazeApplication) getApplication()).getTracker();
		mTrackerScreenName = getResources().getString(R.string.analytics_event_screen_name);
		mFacebookLogger = AppEventsLogger.newLogger(this);

		// decodeIntent may set mActivityShouldClose for an invalid URL. It may also leave
		// mNavigationFromOutside true, which changes how the first layout is bound below.
		mEvent = decodeIntent();

		UserWrapper user = UserWrapper.getCurrentUser(getApplicationContext());

		// Users who are not logged on get a toast and the activity finishes. No views are bound
		// for them.
		if (user == null || !user.isLoggedOnCraze()) {
			Toast.makeText(mContext, R.string.user_not_logged_in, Toast.LENGTH_LONG).show();
			mActivityShouldClose = true;
		}

		if (mActivityShouldClose) {
			finish();
		} else {
			mSocialNetworksGuests = new ArrayList<>();
			// Loads categories from storage when they are not in memory yet. The suggest-category
			// dialog reads AllCategories.
			if (!AllCategories.categoriesAreInitialized()) {
				AllCategories.loadCategoriesFromStorage(mContext);
			}

			mEventHeaderImageView = (ImageView) findViewById(R.id.event_header_image);
			mEventHeaderImageBlurredView = (ImageView) findViewById(R.id.event_header_image_blurred);
			mGuestIconsContainer = (LinearLayout) findViewById(R.id.guest_icons_container);
			mEventVenueNameView = (TextView) findViewById(R.id.venue_name);
			mEventAddressView = (TextView) findViewById(R.id.address);
			mEventVenueIconView = (ImageView) findViewById(R.id.venue_icon);
			mEventCityAndCountryView = (TextView) findViewById(R.id.city_and_country);
			mJoinButton = (Button) findViewById(R.id.button_join);
			mCancelButton = (Button) findViewById(R.id.button_cancel);
			mMaybeButton = (Button) findViewById(R.id.button_may_be);
			mJoinButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateRsvp(EventWrapper.AttendanceType.WILLGO);
				}
			});

			mMaybeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateRsvp(EventWrapper.AttendanceType.MAYBE);
				}
			});

			mCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateRsvp(EventWrapper.AttendanceType.NOTGOING);
				}
			});

			InitUtils.initializeImageLoader(this);

			mActivityName = mEvent.getName();

			// Check whether the user already changed the RSVP for this event.
			Id userId = user.getUserId();

			// Asks the server whether this user has already changed the RSVP for this event. Any
			// entry in the "value" array means the next changeRsvp call is not the first one. A
			// JSON parse error leaves the flag as it was.
			ODataClient.checkRsvpUpdateCounts(mContext, mEvent.getEventId(), userId).execute(new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);
					JSONObject root = null;
					try {
						root = new JSONObject(content);
						JSONArray valueArray = root.getJSONArray("value");
						if (valueArray.length() > 0) {
							mFirstRsvpChange = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			// If the activity was opened from outside, wait until we have all
			// the info from the DB before updating the layout.
			if (!mNavigationFromOutside) {
				updateEventLayout(mEvent, false, false);
			}
			// When the layout was already bound above, the reload reinitializes the existing pager
			// adapter. For outside launches nothing is bound yet, so updateEventLayout creates the
			// pager once the server event arrives. Both paths also load venue details and guests.
			getEventDescription(mEvent.getEventId(), !mNavigationFromOutside, true);

			((RobotoButton) findViewById(R.id.book_ticket_button)).setText("");
			findViewById(R.id.ticket_loading).setVisibility(View.VISIBLE);

			checkForPreviousRecategorization(mEvent.getEventId(), userId);
			LeanplumUtils.initializeTracking(this);
			// Kept in a field so onDestroy can remove the same handler from Leanplum.
			mVariablesChangedCallback = new VariablesChangedCallback() {
				@Override
				public void variablesChanged() {
					mModifyOnFacebookString = mModifyOnFacebookVariable;
				}
			};
			Leanplum.addVariablesChangedHandler(mVariablesChangedCallback);
			if (mIsOpenedFromNotification) {
				LeanplumUtils.trackNotificationEvent("Notification opened", mNotificationActionString);
			}

			// Logs the event view to Facebook app events with value 0.0 in USD.
			FacebookUtils.trackEventView(mFacebookLogger, 0.0, mEvent.getEventId(), "USD");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start of the screen is reported to Analytics and Leanplum under the event screen
		// name.
		AnalyticsUtils.trackScreen(mContext, mTracker, mTrackerScreenName);
		LeanplumUtils.trackScreen(mTrackerScreenName);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the screen visible again so layout updates and info dialogs run.
		mActivityIsVisible = true;

		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The three pending values are all the Facebook login flow needs to pick up again after
		// the activity is recreated.
		outState.putBoolean(PENDING_PUBLISH_KEY, mPendingPublishReauthorization);
		outState.putString(PENDING_SHARE_ACTION_TYPE, mPendingShareActionType);
		outState.putBoolean(PENDING_RSVP_CHANGE_KEY, mPendingRsvpReauthorization);
	}

	@Override
	public void onPause() {
		super.onPause();
		// While paused, updateEventLayout treats fetch results as failures and showInfoDialog
		// shows nothing.
		mActivityIsVisible = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the Leanplum handler and dismisses an open RSVP dialog so neither refers to this
		// activity after it is destroyed.
		if (mVariablesChangedCallback != null) {
			Leanplum.removeVariablesChangedHandler(mVariablesChangedCallback);
		}
		if (mRsvpChangeDialog != null && mRsvpChangeDialog.isShowing()) {
			mRsvpChangeDialog.dismiss();
		}
	}

	/**
	 * Look for states where the user has already acted. The callers pass listeners built with
	 * requestSpot false, so a click withdraws the request.
	 */
	private void setNegativeButtonLook(Button bookTicketButton, int textId, TicketsButtonClickListener listener) {
		bookTicketButton.setText(textId);
		bookTicketButton.setOnClickListener(listener);
		bookTicketButton.setBackgroundResource(R.drawable.selector_negative_button);
	}

	/**
	 * Look for actions the user can still take. It also stores actionType as the pending share
	 * type and turns on the calendar/share prompt for a non-null type. Each call therefore decides
	 * what the next Facebook post says.
	 */
	private void setPositiveButtonLook(String actionType, Button bookTicketButton, int textId, TicketsButtonClickListener listener) {
		bookTicketButton.setText(textId);
	  mPendingShareActionType = actionType;
		listener.setAddToCalendar((actionType != null));

		bookTicketButton.setOnClickListener(listener);
		bookTicketButton.setBackgroundResource(R.drawable.selector_button);
	}

	/**
	 * Rebuilds the ticket button from the event's ticket status and the user's ticket or
	 * attendance status. For example, FREE with attendance MAYBE shows the positive join look, and
	 * FREE with WILLGO shows the negative joined look. The spinner is hidden only when the ticket
	 * status is known. An event whose end date has passed gets a disabled "has passed" button,
	 * whatever the status.
	 */
	public void updateTicketsButton() {
		Button bookTicketButton = (Button) findViewById(R.id.book_ticket_button);
		// Re-enables the button that TicketsButtonClickListener disables on click. Every request
		// callback ends by calling this method.
		bookTicketButton.setClickable(true);
		TicketWrapper ticket = getCheapestTicket();
		UserTicketStatus userTicketStatus = mEvent.getLoggedUserTicketStatus();
		AttendanceType userAttendanceType = mEvent.getLoggedUserAttendanceType();

		if (mEvent.getEventTicketStatus() != null) {
			findViewById(R.id.ticket_loading).setVisibility(View.GONE);
			switch (mEvent.getEventTicketStatus()) {
				case UNKNOWN:
					// Did the user request info?
					if (userTicketStatus == UserTicketStatus.NONE) {
						// No.
						setPositiveButtonLook(FACEBOOK_ACTION_TYPE_REQUEST_INFO, bookTicketButton, R.string.tickets_unknown,
								new TicketsButtonClickListener(true, R.string.tickets_alert_joined_unknown_title, R.string.tickets_alert_joined_unknown_message));

					} else {
						// Yes.
						setNegativeButtonLook(bookTicketButton, R.string.tickets_unknown_joined, new TicketsButtonClickListener(false));
					}
					break;
				case OUTOFTICKETS:
					// Did the user request a ticket?
					if (userTicketStatus == UserTicketStatus.NONE) {
						// No.
						setPositiveButtonLook(FACEBOOK_ACTION_TYPE_REQUEST_TICKET, bookTicketButton, R.string.tickets_request_tickets, new TicketsButtonClickListener(
								true, R.string.tickets_alert_joined_inhouse_title, R.string.tickets_alert_joined_inhouse_message));
					} else {
						// Yes.
						setNegativeButtonLook(bookTicketButton, R.string.tickets_requested, new TicketsButtonClickListener(false));
					}
					break;
				case FREE:
					// Did the user join?
					if (userAttendanceType != EventWrapper.AttendanceType.WILLGO) {
						// No.
						setPositiveButtonLook(FACEBOOK_ACTION_TYPE_JOIN, bookTicketButton, R.string.tickets_free_event, new TicketsButtonClickListener(true));

					} else {
						// Yes.
						setNegativeButtonLook(bookTicketButton, R.string.tickets_free_event_joined, new TicketsButtonClickListener(false));
					}
					break;
				case INHOUSETICKETS:
				case RESELLINGTICKETS:
					// A paid event with a cheapest ticket gets a buy button. Its listener holds
					// that ticket, so onClick skips the request call and opens the ticket chooser.
					if (ticket != null) {
						bookTicketButton.setText(mContext.getString(R.string.tickets_buy_tickets, ticket.getPriceString()));

						bookTicketButton.setOnClickListener(new TicketsButtonClickListener(true, ticket));
						bookTicketButton.setBackgroundResource(R.drawable.selector_button);
					} else if (userTicketStatus == UserTicketStatus.NONE) {
						// No ticket available: handled like out of tickets.
						setPositiveButtonLook(FACEBOOK_ACTION_TYPE_REQUEST_TICKET, bookTicketButton, R.string.tickets_request_tickets, new TicketsButtonClickListener(
								true, R.string.tickets_alert_joined_inhouse_title, R.string.tickets_alert_joined_inhouse_message));
					} else {
						setNegativeButtonLook(bookTicketButton, R.string.tickets_requested, new TicketsButtonClickListener(false));
					}
					break;
				case TICKETSATDOOR:
					// Did the user join?
					if (userAttendanceType != EventWrapper.AttendanceType.WILLGO) {
						// No.
						setPositiveButtonLook(FACEBOOK_ACTION_TYPE_MAY_GO, bookTicketButton, R.string.tickets_at_door, new TicketsButtonClickListener(true,
								R.string.tickets_alert_joined_at_door_title, R.string.tickets_alert_joined_at_door_message));

					} else {
						// Yes.
						setNegativeButtonLook(bookTicketButton, R.string.tickets_at_door_joined, new TicketsButtonClickListener(false));
					}
					break;
				case EXTERNAL:
					// Did the user join?
					if (userAttendanceType != EventWrapper.AttendanceType.WILLGO) {
						// No.
						setPositiveButtonLook(FACEBOOK_ACTION_TYPE_MAY_GO, bookTicketButton, R.string.tickets_external, new TicketsButtonClickListener(true,
								(TicketWrapper) null));
					} else {
						// Yes.
						setNegativeButtonLook(bookTicketButton, R.string.tickets_external_joined, new TicketsButtonClickListener(false));
					}
					break;
			}
		}
		// Runs after the switch so an ended event overrides whatever look the status gave the
		// button.
		if (mEvent.getEndDate().before(Calendar.getInstance().getTime())) {
			bookTicketButton.setClickable(false);
			bookTicketButton.setBackgroundResource(R.color.button_negative_pressed);
			bookTicketButton.setText(R.string.tickets_event_has_passed);
		}
	}

	/**
	 * Builds the first event from one of three sources. A VIEW URL gives path segment 1 as the
	 * provider id and segment 2 as the provider name. Otherwise a "serialized_event" extra is
	 * deserialized, or else id extras are read. The URL and id cases set mNavigationFromOutside. A
	 * URL with fewer than three path segments shows a toast and marks the activity for closing.
	 */
	private EventWrapper decodeIntent() {
		Intent intent = getIntent();
		EventWrapper event = null;
		// Navigated from URL
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri eventUri = intent.getData();

			// Search the event with the provided information.
			mNavigationFromOutside = true;
			List<String> pathSegments = eventUri.getPathSegments();
			if (pathSegments.size() >= 3) {
				Provider provider = Provider.getValue(pathSegments.get(2));
				String providerId = pathSegments.get(1);
				// id2 is left at 0 here, so getEventDescription first asks the server for it.
				Id eventId = new Id(0L, provider, providerId);
				event = new EventWrapper(eventId);
			} else {
				Toast.makeText(mContext, R.string.error_invalid_url, Toast.LENGTH_LONG).show();
				mActivityShouldClose = true;
			}
		} else {
			parent = intent.getIntExtra("parent", 3);
			// Show the initial event.
			String receivedEvent = intent.getStringExtra("serialized_event");
			if (receivedEvent != null) {
				event = EventWrapper.gsonDeserializeEvent(receivedEvent);
			} else {
				Id eventId = Id.getIdFromIntent(intent, "id2", "id", "provider");
				event = new EventWrapper(eventId);
				mNavigationFromOutside = true;
			}
			// Opening from a notification lowers the stored unread count by one and marks that
			// notification as read on the server. The extra defaults to -1 if missing.
			if (intent.hasExtra("notification_id")) {
				long notificationId = intent.getLongExtra("notification_id", -1L);
				Utils.decreaseUnreadNotificationsCount(PreferenceManager.getDefaultSharedPreferences(mContext));
				ODataClient.markNotificationsAsRead(mContext, Arrays.asList(notificationId)).execute();
				mIsOpenedFromNotification = intent.getBooleanExtra("openedFromNotification", false);
				mNotificationActionString = intent.getStringExtra("notificationAction");
			}
		}
		return event;
	}

	/**
	 * The getEventDescription flag reuses the existing adapter when one exists; otherwise a new
	 * pager is bound. bindEvent then fills the details, venue and guest lookups follow when
	 * getExtraInformation is set, and the loader is hidden. A null event, or a paused screen, goes
	 * to handleGetEventFailure(0), which shows a toast.
	 */
	private void updateEventLayout(EventWrapper event, boolean getEventDescription, boolean getExtraInformation) {
		if (event != null && mActivityIsVisible) {
			if (getEventDescription && mAdapter != null) {
				mAdapter.reinitializeAdapter(mEvent, mOnCreatorClickListener, mOnEventPictureClickListenre);
			} else {
				bindPager();
			}

			bindEvent(getExtraInformation);
			if (getExtraInformation) {
				getGuestList(event);
			}

			hideLoader();
		} else {
			handleGetEventFailure(0);
		}
	}

	private void getEventDescription(final Id eventId, final boolean reinitializeEventList, final boolean getExtraInformation) {
		// A positive id2 means the event can be fetched directly. Otherwise the id2 is fetched
		// first and written into the same Id object, so later calls using mEvent's id skip this
		// lookup.
		if (eventId.getId2() > 0) {
			fetchEventFromServer(eventId, reinitializeEventList, getExtraInformation);
		} else {
			ODataClient.getEventId2(mContext, eventId).execute(new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					int id2 = Integer.parseInt(content);
					eventId.setId2(id2);
					fetchEventFromServer(eventId, reinitializeEventList, getExtraInformation);
				}

				@Override
				public void onFailure(Throwable e, String content) {
					super.onFailure(e, content);
					// HTTP errors pass their status code on so 404 can close the screen. Any other
					// failure is reported as 400, which only shows a toast.
					if (e instanceof HttpResponseException) {
						int code = ((HttpResponseException) e).getStatusCode();
						handleGetEventFailure(code);
					} else {
						handleGetEventFailure(400);
					}
				}
			});
		}
	}

	private void fetchEventFromServer(final Id eventId, final boolean reinitializeEventList, final boolean getExtraInformation) {
		ODataClient.getEventSingle(mContext, eventId).execute(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// A missing body or the literal "null" counts as failure with code 200, which
				// takes the toast path.
				if (content == null || content.equals("null")) {
					handleGetEventFailure(200);
					return;
				}
				mEvent = EventWrapper.parseDtoEvent(content);

		    // For paid events the user's credits in the cheapest ticket's currency are requested
		    // at the same time. The answer arrives on its own, so mUserCredits may still be null
		    // when the layout is bound.
		    if (mEvent.getEventTicketStatus() == EventTicketStatus.INHOUSETICKETS ||
            mEvent.getEventTicketStatus() == EventTicketStatus.RESELLINGTICKETS) {
          TicketWrapper ticket = getCheapestTicket();

          if (ticket != null) {
            ODataClient.getCredits(mContext, ticket.getCurrency()).execute(new AsyncHttpResponseHandler() {
              @Override
              public void onSuccess(String content) {
                super.onSuccess(content);
                mUserCredits = CreditsWrapper.parseCredits(content);
              }
            });
          }
        }

				// Keeps the exact server JSON so the edit screen gets the event as the server sent
				// it.
				mSerializedEvent = content;

				updateEventLayout(mEvent, reinitializeEventList, getExtraInformation);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				if (e instanceof HttpResponseException) {
					int code = ((HttpResponseException) e).getStatusCode();
					handleGetEventFailure(code);
				} else {
					handleGetEventFailure(400);
				}
			}
		});
	}

	/**
	 * A 404 shows an event-deleted dialog and finishes the activity when it is dismissed. Any
	 * other code shows a toast and hides the loader, so the content shown before stays visible.
	 */
	private void handleGetEventFailure(int statusCode) {
		Log.d(TAG, "onFailure for description");
		if (statusCode == 404) {
			AlertDialog dialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.error_event_deleted_title)
					.setMessage(R.string.error_event_deleted_message)
					.setPositiveButton(R.string.dialog_ok, null)
					.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					EventFragmentActivity.this.finish();
				}
			});
			dialog.show();
		} else {
			Toast.makeText(mContext, R.string.error_event_fetch_failure, Toast.LENGTH_SHORT).show();
			hideLoader();
		}
	}

	private View.OnClickListener mOnCreatorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Opens the creator's profile with the user serialized into the "SerializedUser"
			// extra.
			Intent profileIntent = new Intent(mContext, ProfileFragmentActivity.class);
			String serializedUser = UserWrapper.serializeUser(mEvent.getCreator());
			profileIntent.putExtra("SerializedUser", serializedUser);
			startActivity(profileIntent);
		}
	};

	/**
	 * Creates the header pager and page indicator starting at PAGER_START_PAGE. The blurred header
	 * layer fades out at once. setFillAfter keeps each animation's final state, so the layer stays
	 * hidden or shown between swipes.
	 */
	private void bindPager() {
		mAdapter = new EventHeaderFragmentAdapter(getSupportFragmentManager(), mEvent, mOnCreatorClickListener, mOnEventPictureClickListenre);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		mIndicator.setCurrentItem(PAGER_START_PAGE);
		final Animation in = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
		final Animation out = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);
		in.setFillAfter(true);
		out.setFillAfter(true);
		in.setDuration(1000);
		out.setDuration(1400);
		final View blurredImageContainer = findViewById(R.id.header_blurred_image_container);
		blurredImageContainer.startAnimation(out);
		mIndicator.setOnPageChangeListener(new OnPageChangeListener() {
			private int mLastPosition = PAGER_START_PAGE;

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// onPageScrolled fires many times during a swipe. Comparing with the last position
				// starts an animation only when the reported page changes: moving from page 0 to 1
				// fades the blur in, moving back fades it out.
				if (position == 0 && mLastPosition == 1) {
					blurredImageContainer.startAnimation(out);
				} else if (position == 1 && mLastPosition == 0) {
					blurredImageContainer.startAnimation(in);
				}
				mLastPosition = position;
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private View.OnClickListener mOnEventPictureClickListenre = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(EventFragmentActivity.this, PictureActivity.class);
			// Opens the full picture by passing the event picture URL to PictureActivity.
			intent.putExtra("pictureUrl", mEvent.getPictureUrl());
			startActivity(intent);
		}
	};

	/**
	 * Fills the event details from mEvent. venueAndGuests decides whether venue details are
	 * fetched. The event-type row, the calendar row and the guest row get click handlers here, and
	 * updateTicketsButton runs once the type label is set.
	 */
	private void bindEvent(boolean venueAndGuests) {

		final TextView eventNameView = (TextView) findViewById(R.id.event_name);
		final TextView eventDescriptionView = (TextView) findViewById(R.id.event_description);
		final ImageView eventCategoryView = (ImageView) findViewById(R.id.event_category);
		eventNameView.setText(mEvent.getName());
		if (mEvent.getDescription() != null) {
			eventDescriptionView.setText(mEvent.getDescription());
			eventDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		final ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(mEvent.getCategory().getTileImageUrl(), eventCategoryView);
		if (mActionBar != null) {
			mActionBar.setTitle(mEvent.getName());
		}

		final LinearLayout eventTypeContainer = (LinearLayout) findViewById(R.id.event_type_container);
		TextView eventTypeView = (TextView) findViewById(R.id.event_type);
		eventTypeContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the type row shows the info dialog for the status. The paid statuses
				// open the ticket chooser, and EXTERNAL opens the external tickets prompt. UNKNOWN
				// has no case and does nothing.
				switch (mEvent.getEventTicketStatus()) {
					case OUTOFTICKETS:
						showInfoDialog(R.string.tickets_alert_joined_out_of_tickets_title, R.string.tickets_alert_joined_out_of_tickets_message,
								R.string.tickets_alert_ok_button, null
						);
						break;
					case FREE:
						showInfoDialog(R.string.tickets_alert_joined_free_title, R.string.tickets_alert_joined_free_message, R.string.tickets_alert_ok_button,
								null
						);
						break;
					case INHOUSETICKETS:
					case RESELLINGTICKETS:
						showTicketChooser(TicketWrapper.getCheapestTicket(mEvent.getTickets()));
						break;
					case TICKETSATDOOR:
						showInfoDialog(R.string.tickets_alert_joined_at_door_title, R.string.tickets_alert_joined_at_door_message, R.string.tickets_alert_ok_button,
								null);
						break;
					case EXTERNAL:
						showDialogForExternalTickets(null);
						break;
				}
			}
		});

		if (mEvent.getEventTicketStatus() != null) {
			eventTypeContainer.setVisibility(View.VISIBLE);
			switch (mEvent.getEventTicketStatus()) {
				case UNKNOWN:
					eventTypeContainer.setVisibility(View.GONE);
					break;
				case OUTOFTICKETS:
					eventTypeView.setText(R.string.event_type_out_of_tickets);
					break;
				case FREE:
					eventTypeView.setText(R.string.event_type_free);
					break;
				case INHOUSETICKETS:
				case RESELLINGTICKETS:
					// Paid events show the cheapest price in the label. Without any ticket the row
					// is hidden.
					TicketWrapper ticketBookNow = TicketWrapper.getCheapestTicket(mEvent.getTickets());
					if (ticketBookNow != null) {
						eventTypeView.setText(getString(R.string.event_type_in_house_tickets, ticketBookNow.getPriceString()));
					} else {
						eventTypeContainer.setVisibility(View.GONE);
					}
					break;
				case TICKETSATDOOR:
					eventTypeView.setText(R.string.event_type_tickets_at_door);
					break;
				case EXTERNAL:
					eventTypeView.setText(R.string.event_type_external_tickets);
					break;
			}

		}
		// An ended event hides the type row, whatever its status.
		if (mEvent.getEndDate().before(Calendar.getInstance().getTime())) {
			eventTypeContainer.setVisibility(View.GONE);
		}
		updateTicketsButton();

		boolean fetchVenue = true;
		// An event with a host id shows the host in the venue block. fetchVenue is then false, so
		// later venue results fill only the address lines and not the venue name or icon.
		if (mEvent.getHostId2() != null) {
			fetchVenue = false;
			if (mEvent.getHost() != null) {
				fillHostInfo(mEvent.getHost());
			}
		}

		// The address row and venue lookup run only when the event has a non-empty venue token.
		if (mEvent.getVenueIdToken() != null && !mEvent.getVenueIdToken().isEmpty()) {
			View venueAddressContainer = findViewById(R.id.address_container);
			venueAddressContainer.setClickable(true);
			venueAddressContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					launchGoogleMaps(mEvent.getLocation(), mEventVenueNameView, mEventAddressView);
				}
			});
			venueAddressContainer.setVisibility(View.VISIBLE);

			if (venueAndGuests) {
				final boolean updateVenue = fetchVenue;

				// A venue with a positive id2 is loaded from the server first. A failed server
				// call falls back to the venue's own provider.
				if (mEvent.getVenueId().getId2() > 0) {
					ODataClient.getVenue(this, mEvent.getVenueId()).execute(new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							DetailedVenueInfo venueInfo = sGsonAttendance.fromJson(content, DetailedVenueInfo.class);
							fillVenueInfo(venueInfo, updateVenue);
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							fetchVenueFromProvider(updateVenue);
						}
					});
				} else {
					fetchVenueFromProvider(updateVenue);
				}
			}
		}

		final View addToCalendar = findViewById(R.id.times_countainer);
		addToCalendar.setClickable(true);
		// The calendar row background is read from the theme's styled attributes at a fixed index.
		// setBackground needs API 16, so older versions use setBackgroundDrawable. The TypedArray
		// is recycled after it is read.
		TypedArray styledAttributes = mContext.obtainStyledAttributes(R.styleable.Theme);
		// Attribute index within R.styleable.Theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			addToCalendar.setBackground(styledAttributes.getDrawable(46));
		} else {
			addToCalendar.setBackgroundDrawable(styledAttributes.getDrawable(46));
		}
		styledAttributes.recycle();

		final Activity activity = this;
		addToCalendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// An event already in the device calendar only gets a toast. Otherwise a yes/no
				// dialog adds it, using the same location rule as the sync prompts.
				boolean eventIsInCalendar = CalendarEvent.checkIfEventIsInCalendar(activity, mEvent.getEventId());
				if (eventIsInCalendar) {
					Toast.makeText(mContext, R.string.information_event_already_in_calendar, Toast.LENGTH_SHORT).show();
				} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
					dialog.setMessage(mContext.getResources().getString(R.string.dialog_add_event_to_calendar));
					dialog.setPositiveButton(mContext.getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							trackSyncEvent(mTracker, mTrackerScreenName, "Used", "Calendar sync", "Button");
							String location = getPlaceString(mEventVenueNameView, mEventAddressView);
							Utils.addEventToCalendarIfNeeded(activity, mEvent, location, true);
						}
					});
					dialog.setNegativeButton(mContext.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							trackSyncEvent(mTracker, mTrackerScreenName, "Dismissed", "Calendar sync", "Button");
						}
					});
					dialog.show();
				}
			}
		});
		TextView eventStartDateView = (TextView) addToCalendar.findViewById(R.id.start_date);
		TextView eventStartTimeView = (TextView) addToCalendar.findViewById(R.id.start_time);
		TextView eventEndDateView = (TextView) addToCalendar.findViewById(R.id.end_date);
		TextView eventEndTimeView = (TextView) addToCalendar.findViewById(R.id.end_time);
		Date startDate = mEvent.getStartDate();
		Date endDate = mEvent.getEndDate();
		// Dates are upper-cased in the default locale, and each end is filled only when that date
		// is set.
		if (startDate != null) {
			String date = EventWrapper.formatDateOnly(startDate, mContext);
			String time = EventWrapper.formatTimeOnly(startDate, mContext);
			eventStartDateView.setText(date.toUpperCase(Locale.getDefault()));
			eventStartTimeView.setText(time);
		}
		if (endDate != null) {
			String date = EventWrapper.formatDateOnly(endDate, mContext);
			String time = EventWrapper.formatTimeOnly(endDate, mContext);
			eventEndDateView.setText(date.toUpperCase(Locale.getDefault()));
			eventEndTimeView.setText(time);
		}

		setGuestsCount(mEvent.getAttendeesCount());
		setJoinButtons(mEvent.getLoggedUserAttendanceType());

		// Events without their own picture use the category cover image.
		String pictureUri = mEvent.getPictureUrl();
		if (pictureUri == null) {
			pictureUri = mEvent.getCategory().getCoverImageUrl();
		}
		// Load a downscaled picture.
		double mDownscaleFactor = 0.6;
		// Loads the header at 0.6 of the display width and header height. For example, a
		// 1080-pixel display and a 300-pixel header give a 648 x 180 target; the int casts drop
		// any fraction.
		double width = ((Integer) Utils.getDisplayMetrics(mContext).first) * mDownscaleFactor;
		double height = getResources().getDimensionPixelSize(R.dimen.header_size) * mDownscaleFactor;
		ImageSize size = new ImageSize((int) width, (int) height);
		imageLoader.loadImage(pictureUri, size, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String arg0, View arg1) {
			}

			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
			}

			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap loadedImage) {
				// The same loaded bitmap fills both header views, one blurred with radius 12. The
				// blurred one is the layer the pager fades in and out.
				Bitmap bmp = ImageUtils.getBlurredBitmap(mContext, loadedImage, 12);
				mEventHeaderImageBlurredView.setImageBitmap(bmp);
				mEventHeaderImageView.setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
			}
		});
		View guestsInfoContainer = findViewById(R.id.guests_info_container);

		guestsInfoContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, GuestsFragmentActivity.class);
				// CLEAR_TOP reuses an existing guests screen in the task. The event id goes in
				// under the "event_id2", "event_id" and "event_id_provider" keys.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				Id.addIdDataToIntent(mEvent.getEventId(), intent, "event_id2", "event_id", "event_id_provider");
				intent.putExtra("event_name", mEvent.getName());
				startActivity(intent);
			}
		});
	}

	public TicketWrapper getCheapestTicket() {
		// Picks from the event's current ticket list, so it follows mEvent after each reload.
		return TicketWrapper.getCheapestTicket(mEvent.getTickets());
	}

	/**
	 * Turns the venue block into a host block: it shows the host's name and rounded picture, with
	 * ic_user as fallback, and tapping it opens the host's profile. The transparent color filter
	 * clears any tint on the venue icon.
	 */
	private void fillHostInfo(final UserWrapper host) {
		View venueInfoContainer = findViewById(R.id.venue_container);
		venueInfoContainer.setClickable(true);
		venueInfoContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent profileIntent = new Intent(mContext, ProfileFragmentActivity.class);
				String serializedUser = UserWrapper.serializeUser(host);
				profileIntent.putExtra("SerializedUser", serializedUser);
				startActivity(profileIntent);
			}
		});
		venueInfoContainer.setVisibility(View.VISIBLE);

		mEventVenueNameView.setText(host.getDisplayName());
		mEventVenueIconView.setColorFilter(getResources().getColor(R.color.transparent));
		ImageUtils.loadRoundedPictureImage(host.getPictureUrl(), mEventVenueIconView, R.drawable.ic_user);
	}

	/**
	 * Fills the city/country and address lines. fromProvider means no host owns the venue block,
	 * so only then are the venue name, icon and map click set.
	 */
	private void fillVenueInfo(DetailedVenueInfo venueInfo, boolean fromProvider) {
		mEventCityAndCountryView.setText(venueInfo.cityCountry);
		mEventAddressView.setText(venueInfo.address);

		if (fromProvider) {
			View venueInfoContainer = findViewById(R.id.venue_container);
			venueInfoContainer.setClickable(true);
			venueInfoContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					launchGoogleMaps(mEvent.getLocation(), mEventVenueNameView, mEventAddressView);
				}
			});
			venueInfoContainer.setVisibility(View.VISIBLE);

			mEventVenueNameView.setText(venueInfo.name);
			ImageLoader.getInstance().displayImage(venueInfo.iconUrl, mEventVenueIconView);
		}
	}

	private void fetchVenueFromProvider(final boolean fromProvider) {
		// Providers are compared by numeric id. Foursquare venues are fetched by token and shown
		// through VenueItemCallback, Google places by provider id. Other providers leave the venue
		// lines empty.
		if (mEvent.getVenueId().getProvider().getId() == Provider.FOURSQUARE.getId()) {
			if (fromProvider) {
				View venueInfoContainer = findViewById(R.id.venue_container);
				venueInfoContainer.setClickable(true);
				venueInfoContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						launchGoogleMaps(mEvent.getLocation(), mEventVenueNameView, mEventAddressView);
					}
				});
				venueInfoContainer.setVisibility(View.VISIBLE);
			}
			VenueItemCallback callback = new VenueItemCallback(mEventVenueNameView, mEventVenueIconView, mEventAddressView, mEventCityAndCountryView,
					fromProvider);
			FourSquareClient.getVenue(mEvent.getVenueIdToken(), callback);
		} else if (mEvent.getVenueId().getProvider().getId() == Provider.GOOGLE.getId()) {
			GooglePlacesClient.getPlace(mEvent.getVenueId().getIdFromProvider(), false, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, String content) {

					GooglePlace place = GooglePlacesClient.parseSinglePlace(content, mContext);
					// An unparsable Google response returns early, leaving the venue views as they
					// were.
					if (place == null) {
						return;
					}
					String cityAndCountry = GeoUtils.formatCityAndCountry(place.getCountry(), place.getCity());
					mEventCityAndCountryView.setText(cityAndCountry);
					mEventAddressView.setText(place.getFullAddress());

					if (fromProvider) {
						View venueInfoContainer = findViewById(R.id.venue_container);
						venueInfoContainer.setClickable(true);
						venueInfoContainer.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								launchGoogleMaps(mEvent.getLocation(), mEventVenueNameView, mEventAddressView);
							}
						});
						venueInfoContainer.setVisibility(View.VISIBLE);

						mEventVenueNameView.setText(place.getName());
						ImageLoader.getInstance().displayImage(place.getIcon(), mEventVenueIconView);
					}
					super.onSuccess(statusCode, content);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					Toast.makeText(mContext, R.string.error_google_places_fetch_failure, Toast.LENGTH_SHORT).show();
					super.onFailure(error, content);
				}
			});

		}
	}

	/**
	 * Shows nothing while the activity is not visible, and then the runnable never runs either.
	 * Otherwise the neutral button carries the given text and the positive button opens the invite
	 * prompt. The runnable runs on any dismissal, so callers can chain the calendar prompt after
	 * it.
	 */
	private void showInfoDialog(int title, int message, int type, final Runnable onDialogClosedRunnable) {
		if (mActivityIsVisible) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(title).setMessage(message);
			// add the buttons
			builder.setNeutralButton(type, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					trackSyncEvent(mTracker, mTrackerScreenName, "Dismissed", "Invite to event", "Prompt");
				}
			});
			builder.setPositiveButton(R.string.button_invite, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String urlToShare = getString(R.string.sharing_craze_event_page, mEvent.getEventId().getIdFromProvider(), mEvent.getEventId().getProvider());
					Utils.showInviteFriendsPrompt(mTracker, mTrackerScreenName, EventFragmentActivity.this, false,
							getString(R.string.sharing_facebook_invite_to_event_message_body, urlToShare),
							getString(R.string.sharing_call_to_action_title)
					);
					trackSyncEvent(mTracker, mTrackerScreenName, "Used", "Invite to event", "Prompt");
				}
			});
			// create and show the alert dialog
			AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (onDialogClosedRunnable != null) {
						onDialogClosedRunnable.run();
					}
				}
			});
			dialog.show();
		}
	}

	private void setGuestsCount(int guestsCount) {
		TextView eventGuestCount = (TextView) findViewById(R.id.guest_count);
		String guestsText;
		// Counts above 1 use the plural string, and 0 and 1 use the single string. For example, 3
		// gives the guest_count text and 0 gives guest_count_single, both upper-cased.
		if (guestsCount > 1) {
			guestsText = mContext.getString(R.string.guest_count, guestsCount);
		} else {
			guestsText = mContext.getString(R.string.guest_count_single, guestsCount);
		}
		eventGuestCount.setText(guestsText.toUpperCase(Locale.getDefault()));
	}

	/**
	 * Rebuilds the guest icon row from two async sources that share addedGuests, so a person
	 * returned by both is shown once. Which source's icons land first depends on which response
	 * arrives first.
	 */
	private void getGuestList(EventWrapper event) {
		mGuestIconsContainer.removeAllViews();
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final HashSet<Id> addedGuests = new HashSet<>();

		// Requests the first 7 server guests but adds at most 2 icons, each at index 0. Guests A
		// then B therefore show as B, A. The loop stops at the first repeated id instead of
		// skipping it.
		ODataClient.getEventGuests(mContext, event.getEventId(), 0, 7).execute(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				mCrazeGuests = Guest.parseDtoGuests(content, "User");
				int guestCount = 0;
				Guest guest;
				for (int i = 0; i < mCrazeGuests.size(); i++) {
					guest = mCrazeGuests.get(i);
					if (guestCount >= 2 || addedGuests.contains(guest.getId())) {
						break;
					}

					addedGuests.add(guest.getId());
					ImageView newIcon = (ImageView) inflater.inflate(R.layout.profile_icon, mGuestIconsContainer, false);
					ImageUtils.loadRoundedPictureImage(guest.getPictureUrl(), newIcon);
					mGuestIconsContainer.addView(newIcon, 0);
					guestCount++;
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(mContext, R.string.error_guests_retrieval_failure, Toast.LENGTH_SHORT).show();
				super.onFailure(error, content);
			}
		});
		// Only events that are not from Craze have Facebook attendees.
		if (!event.getEventId().getProvider().equals(Provider.CLUSTERIZE)) {
			Bundle params = new Bundle();
			params.putBoolean("summary", true);
			params.putInt("limit", MAX_GUESTS_ICONS);

			// Asks the Graph API for the provider event's attendees with a summary and a limit of
			// MAX_GUESTS_ICONS. Icons are appended until the row holds MAX_GUESTS_ICONS children,
			// skipping ids already shown.
			new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + event.getProviderId() + "/attending", params, HttpMethod.GET, new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					try {
						if (response.getError() != null) {
							Toast.makeText(mContext, R.string.error_guests_retrieval_failure, Toast.LENGTH_LONG).show();
						} else {
							JSONArray jUsers = response.getJSONObject().getJSONArray("data");
							mSocialNetworksGuests.clear();
							Guest guest;
							for (int i = 0; i < jUsers.length(); i++) {
								JSONObject jUser = jUsers.getJSONObject(i);
								guest = Guest.parseFacebookGuest(jUser);
								if (mGuestIconsContainer.getChildCount() >= MAX_GUESTS_ICONS) {
									break;
								}
								if (!addedGuests.contains(guest.getId())) {
									addedGuests.add(guest.getId());
									ImageView newIcon = (ImageView) inflater.inflate(R.layout.profile_icon, mGuestIconsContainer, false);
									ImageUtils.loadRoundedPictureImage(guest.getPictureUrl(), newIcon);
									mGuestIconsContainer.addView(newIcon);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).executeAsync();
		}
	}

	/**
	 * Uses the venue name when it has text, and falls back to the address text, which may itself
	 * be empty.
	 */
	private String getPlaceString(TextView eventVenueNameView, TextView eventAddressView) {
		String place;
		if (!eventVenueNameView.getText().toString().equals("")) {
			place = eventVenueNameView.getText().toString();
		} else {
			place = eventAddressView.getText().toString();
		}
		return place;
	}

	/**
	 * Builds a maps query from the latitude and longitude and appends " (place)" when a place
	 * label exists. It first targets the Maps app's activity directly, then any ACTION_VIEW
	 * handler, and shows a toast when neither can be started.
	 */
	private void launchGoogleMaps(LatLng latLng, TextView eventVenueNameView, TextView eventAddressView) {
		String place = getPlaceString(eventVenueNameView, eventAddressView);
		String loc = "http://maps.google.com/maps?q=loc:" + latLng.latitude + "," + latLng.longitude;
		if (place != null && !place.equals("")) {
			loc += " (" + place + ")";
		}
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(loc));
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		LeanplumUtils.trackEvent("Opened map for event location", 1.0, mTrackerScreenName, 1);
		AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Opened map for event location", null, -1L);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException innerEx) {
			try {
				Intent nonRestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(loc));
				startActivity(nonRestrictedIntent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, R.string.error_install_maps_application, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The loader and the event container are toggled together, so only one of them is visible at a
	 * time.
	 */
	private void showLoader() {
		View loaderView = findViewById(R.id.loader_view);
		findViewById(R.id.event_container).setVisibility(View.GONE);
		loaderView.setVisibility(View.VISIBLE);
	}

	private void hideLoader() {
		View loaderView = findViewById(R.id.loader_view);
		View eventView = findViewById(R.id.event_container);
		loaderView.setVisibility(View.GONE);
		eventView.setVisibility(View.VISIBLE);
	}

	/**
	 * Resets both buttons and then highlights the current choice. WILLGO and MAYBE also show the
	 * cancel button and mark the RSVP as no longer the first. NOTGOING only clears the highlights;
	 * unsubscribeFromEvent hides the cancel button itself.
	 */
	private void setJoinButtons(AttendanceType attendanceType) {
		clearJoinButtons();
		if (attendanceType == EventWrapper.AttendanceType.WILLGO) {
			mFirstRsvpChange = false;
			mJoinButton.setBackgroundResource(R.drawable.rounded_rectangle_filled_clickable);
			mCancelButton.setVisibility(View.VISIBLE);
		} else if (attendanceType == EventWrapper.AttendanceType.MAYBE) {
			mFirstRsvpChange = false;
			mMaybeButton.setBackgroundResource(R.drawable.rounded_rectangle_filled_clickable);
			mCancelButton.setVisibility(View.VISIBLE);
		}
	}

	private void subscribeForEvent(final Id eventId, final boolean shareCalendar, final boolean shouldModifyOnFacebook, final boolean shouldShareOnFacebook, final boolean shouldShareOnTwitter,
	                               final AttendanceType attendanceType) {
		// Choosing the attendance the user already has does nothing. Otherwise the pressed button
		// is disabled until the server answers, so one choice cannot be sent twice.
		if (mEvent.getLoggedUserAttendanceType() != attendanceType) {
			Id currentUserId = UserWrapper.getCurrentUser(getApplicationContext()).getUserId();
			String analyticsAction = "Join";
			String trackString = ":Join Dialog";
			if (attendanceType.getValue() == AttendanceType.MAYBE.getValue()) {
				analyticsAction = "Maybe";
				trackString = ":Maybe Dialog";
				mMaybeButton.setClickable(false);
			} else {
				mJoinButton.setClickable(false);
			}

			LeanplumUtils.trackEvent("RSVP changed", 1.0, analyticsAction, 1);
			// The event's category id is sent as the Analytics value, and the Facebook log uses
			// 0.0 in USD.
			AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "RSVP changed", analyticsAction, mEvent.getCategoryId());
			FacebookUtils.trackChangeRsvp(mFacebookLogger, 0.0, mEvent.getEventId(), "USD", analyticsAction);
			final String calendarActionSource = trackString;
			final Activity activity = this;
			ODataClient.changeRsvp(mContext, eventId, currentUserId, attendanceType, mFirstRsvpChange).execute(new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String content) {
					// After success the guest row, buttons and model are updated first. Then the
					// optional Facebook RSVP change, Facebook post, Twitter post and calendar add
					// run in that order, as chosen in the dialog.
					updateGuestList();
					setJoinButtons(attendanceType);
					mEvent.setLoggedUserAttendanceType(attendanceType);
					if (shouldModifyOnFacebook) {
						modifyAttendanceOnFacebook(attendanceType);
					}
					if (shouldShareOnFacebook) {
						Log.d(TAG, "should share on Facebook");
						shareAttendanceOnFacebook(mPendingShareActionType);
					}
					if (shouldShareOnTwitter) {
						Log.d(TAG, "should share on Twitter");
						shareAttendanceOnTwitter();
					}
					mFirstRsvpChange = false;
					if (shareCalendar) {
						trackSyncEvent(mTracker, mTrackerScreenName, "Opted in", "Calendar sync", calendarActionSource);
						String location = getPlaceString(mEventVenueNameView, mEventAddressView);
						Utils.addEventToCalendarIfNeeded(activity, mEvent, location, true);
					} else {
						AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Calendar sync",
								"Opted out" + calendarActionSource, -1L
						);
					}
					// Both buttons are enabled again on success and on failure.
					mMaybeButton.setClickable(true);
					mJoinButton.setClickable(true);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					Toast.makeText(mContext, R.string.error_join_event_failure, Toast.LENGTH_SHORT).show();
					mMaybeButton.setClickable(true);
					mJoinButton.setClickable(true);
				}
			});
		}
	}

	/**
	 * Sets NOTGOING on the server. On success it refreshes the guests, optionally declines on
	 * Facebook, removes the event from the device calendar and hides the cancel button. The cancel
	 * button stays disabled until the response arrives.
	 */
	private void unsubscribeFromEvent(Id eventId, final boolean shouldModifyOnFacebook) {
		Id userId = UserWrapper.getCurrentUser(getApplicationContext()).getUserId();
		LeanplumUtils.trackEvent("RSVP changed", 0.0, "Not going", 0);
		AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "RSVP changed", "Not going", mEvent.getCategoryId());
		mCancelButton.setClickable(false);

		ODataClient.changeRsvp(mContext, eventId, userId, AttendanceType.NOTGOING, mFirstRsvpChange).execute(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				updateGuestList();
				if (shouldModifyOnFacebook) {
					modifyAttendanceOnFacebook(AttendanceType.NOTGOING);
				}
				mEvent.setLoggedUserAttendanceType(AttendanceType.NOTGOING);
				// Delete the event from Android calendar.
				Utils.removeEventFromCalendar(mContext, mEvent.getEventId());
				clearJoinButtons();
				mFirstRsvpChange = false;
				mCancelButton.setVisibility(View.GONE);
				mCancelButton.setClickable(true);

				mEvent.setLoggedUserAttendanceType(AttendanceType.NOTGOING);
				super.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(mContext, R.string.error_unjoin_event_failure, Toast.LENGTH_SHORT).show();
				mCancelButton.setClickable(true);
			}
		});
	}

	private void clearJoinButtons() {
		mJoinButton.setBackgroundResource(R.drawable.rounded_rectangle_clickable);
		mMaybeButton.setBackgroundResource(R.drawable.rounded_rectangle_clickable);
	}

	private void updateGuestList() {
		getGuestList(mEvent);
	}

	/**
	 * Adds whole words, each with a leading space, while the running length plus the word and a
	 * space stays under the limit, then appends "...". For example, "Summer Night Party" with
	 * limit 12 gives " Summer...", because 7 + 6 is not under 12.
	 */
	private String buildShortMessage(String eventName, int approximateLength) {
		StringBuilder builder = new StringBuilder();
		String[] words = eventName.split(" ");
		int currentLength = 0;
		for (int i = 0; i < words.length; i++) {
			if (currentLength + words[i].length() + 1 < approximateLength) {
				builder.append(" ").append(words[i]);
				currentLength += words[i].length() + 1;
			} else {
				break;
			}
		}
		builder.append("...");
		return builder.toString();
	}

	/**
	 * Uses runOnUiThread so the toast can be shown from the Twitter post listener below as well as
	 * from the UI thread.
	 */
	private void showToastOnUIThread(final int messageResource) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(EventFragmentActivity.this, messageResource, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void shareAttendanceAnywhere() {
		String eventWebPage = getResources().getString(R.string.sharing_craze_event_page, mEvent.getEventId().getIdFromProvider(), mEvent.getEventId()
				.getProvider()
		);
		String messageWithoutEventName = getResources().getString(R.string.sharing_short_call_to_action, " ", "");
		int maxNameLength = TWITTER_POST_LENGTH - messageWithoutEventName.length() - 3 - 22;
		Log.d(TAG, messageWithoutEventName + " :" + maxNameLength);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		// Uses the invite prompt text, which includes the invite code when rewards apply, and
		// opens the system share chooser.
		String message = getPromptMessage(eventWebPage);
		share.putExtra(Intent.EXTRA_TEXT, message);
		mContext.startActivity(Intent.createChooser(share, getString(R.string.share_via)));
		LeanplumUtils.trackSocial("Share", "Unknown", 0);
		AnalyticsUtils.trackSocial(mTracker, "Unknown", "Share", mEvent.getName());
	}

	public void shareAttendanceOnTwitter() {
		TwitterFacade twitter = new TwitterFacade(mContext, "YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		// Starts Twitter authorization when it is not yet authorized, then goes straight on to
		// publish.
		if (!twitter.isAuthorized()) {
			twitter.authorize();
		}
		String eventWebPage = getResources().getString(R.string.sharing_craze_event_page, mEvent.getEventId().getIdFromProvider(), mEvent.getEventId()
				.getProvider()
		);
		String messageWithoutEventName = getResources().getString(R.string.sharing_twitter_call_to_action, " ", "");
		// Budget for the event name: 140 minus the template without name and link, minus the 3
		// characters of "...", minus a further 22. For example, a 40-character template leaves 75
		// characters for the shortened name.
		int maxNameLength = TWITTER_POST_LENGTH - messageWithoutEventName.length() - 3 - 22;
		Log.d(TAG, messageWithoutEventName + " :" + maxNameLength);
		String shortenedName = buildShortMessage(mEvent.getName(), maxNameLength);
		String message = getResources().getString(R.string.sharing_twitter_call_to_action, shortenedName, eventWebPage);
		Log.d(TAG, message + " :" + message.length());
		PostListener postListener = new PostListener() {

			@Override
			public void onPostPublishingFailed() {
				showToastOnUIThread(R.string.sharing_unsuccessful_post_twitter);

			}

			@Override
			public void onPostPublished() {
				LeanplumUtils.trackSocial("Share", "Twitter", 0);
				AnalyticsUtils.trackSocial(mTracker, "Twitter", "Share", mEvent.getName());
				showToastOnUIThread(R.string.sharing_successful_post_twitter);

			}
		};
		// The listener reports success with analytics and a toast, and failure with a toast only.
		TwitterEvents.addPostListener(postListener);
		twitter.publishMessage(message);
	}

	public void modifyAttendanceOnFacebook(AttendanceType attendanceType) {
		String pathFormat = "/%s/%s";
		String eventId = mEvent.getEventId().getIdFromProvider();
		String rsvpType;
		// MAYBE maps to "maybe", WILLGO to "attending", and anything else, including NOTGOING, to
		// "declined". The result is POSTed with no parameters to "/{providerId}/{type}", and any
		// Graph error shows a toast.
		if (attendanceType == AttendanceType.MAYBE) {
			rsvpType = "maybe";
		} else if (attendanceType == AttendanceType.WILLGO) {
			rsvpType = "attending";
		} else {
			rsvpType = "declined";
		}
		String graphPath = String.format(pathFormat, eventId, rsvpType);

		LeanplumUtils.trackSocial("Modify RSVP", "Facebook", 0);
		AnalyticsUtils.trackEvent(mTracker, "Facebook", "Modify RSVP", rsvpType, -1L);
		new GraphRequest(
				AccessToken.getCurrentAccessToken(),
				graphPath,
				null,
				HttpMethod.POST,
				new GraphRequest.Callback() {
					public void onCompleted(GraphResponse response) {
						/* handle the result */
						FacebookRequestError error = response.getError();
						if (error != null) {
							Toast.makeText(mContext, R.string.error_modify_rsvp_on_facebook, Toast.LENGTH_SHORT).show();
						}
					}
				}
		).executeAsync();
	}

	public void shareAttendanceOnFacebook(String actionType) {
		String eventWebPage = getResources().getString(R.string.sharing_craze_event_page, mEvent.getEventId().getIdFromProvider(), mEvent.getEventId()
				.getProvider()
		);

		String eventPictureUrl = mEvent.getPictureUrl();
		String message = "";
		// An action type not listed leaves the message empty, and the post still goes out with the
		// link and picture.
		switch (actionType) {
			case FACEBOOK_ACTION_TYPE_JOIN:
				message = getString(R.string.sharing_post_join_message);
				break;
			case FACEBOOK_ACTION_TYPE_BUY_TICKET:
				message = getString(R.string.sharing_post_bought_ticket_message);
				break;
			case FACEBOOK_ACTION_TYPE_MAY_GO:
				message = getString(R.string.sharing_post_may_go_message);
				break;
			case FACEBOOK_ACTION_TYPE_REQUEST_TICKET:
				message = getString(R.string.sharing_post_request_ticket_message);
				break;
			case FACEBOOK_ACTION_TYPE_REQUEST_INFO:
				message = getString(R.string.sharing_post_request_info_message);
				break;
		}

		Bundle params = new Bundle();
		params.putString(FACEBOOK_SHARE_MESSAGE, message);
		params.putString(FACEBOOK_SHARE_LINK, eventWebPage);
		params.putString(FACEBOOK_SHARE_PICTURE, eventPictureUrl);

		// Posts the message, event page link and event picture to the user's feed. Analytics are
		// recorded only when the response has no error.
		new GraphRequest(AccessToken.getCurrentAccessToken(), FACEBOOK_FEED_GRAPH_PATH, params, HttpMethod.POST, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (response.getError() == null) {
					LeanplumUtils.trackSocial("Share", "Facebook", 0);
					AnalyticsUtils.trackSocial(mTracker, "Facebook", "Share", mEvent.getName());
					Toast.makeText(mContext, R.string.sharing_successful_post_facebook, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, R.string.sharing_unsuccessful_post_facebook, Toast.LENGTH_SHORT).show();
				}
			}
		}).executeAsync();
	}

	/**
	 * Shared by every login request on this screen. Success first renews the stored Facebook
	 * token. A pending share is posted only if the permission was really granted. A pending RSVP
	 * permission marks the Facebook item as checked in mCheckedItems.
	 */
	FacebookCallback<LoginResult> mCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			UserWrapper.getCurrentUser(mContext).maintainFacebookToken(mContext);
			if (mPendingPublishReauthorization) {
				mPendingPublishReauthorization = false;
				if (Utils.checkFacebookPermission(PERMISSION_SHARE)) {
					shareAttendanceOnFacebook(mPendingShareActionType);
				}
			} else if (mPendingRsvpReauthorization) {
				mPendingRsvpReauthorization = false;
				mCheckedItems[IDX_MODIFY_ON_FACEBOOK] = true;
			}
		}

		@Override
		public void onCancel() {
			// Cancel and error clear both pending flags. For an RSVP permission the Facebook item
			// is also unchecked in the model and in the open dialog's list, so the dialog matches
			// what is allowed.
			if (mPendingPublishReauthorization) {
				mPendingPublishReauthorization = false;
			}
			if (mPendingRsvpReauthorization) {
				mPendingRsvpReauthorization = false;
				mCheckedItems[IDX_MODIFY_ON_FACEBOOK] = false;
				if (mRsvpChangeDialog != null) {
					mRsvpChangeDialog.getListView().setItemChecked(IDX_MODIFY_ON_FACEBOOK, false);
				}
			}
		}

		@Override
		public void onError(FacebookException error) {
			onCancel();
		}
	};

	/**
	 * Builds the join/maybe dialog with share switches and two checkboxes. The access token is
	 * read once when the dialog is built, and the permission checks in both listeners use that
	 * token.
	 */
	private void buildRsvpDialog(final AttendanceType attendanceType) {

		final AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

		String title = getResources().getString(R.string.dialog_join_event_title) + " " + mEvent.getName() + " ?";
		dialog.setTitle(title);

		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.join_event_dialog_view, null);
		dialog.setView(dialogLayout);
		final Switch facebookShareSwitch = (Switch) dialogLayout.findViewById(R.id.facebook_share_switch);
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		facebookShareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the Facebook share switch on without publish_actions starts a publish
				// login. The switch stays on, and the post happens only if the permission arrives.
				if (isChecked && !accessToken.getPermissions().contains(PERMISSION_SHARE)) {
					mPendingPublishReauthorization = true;
					List<String> newPermissions = Arrays.asList(PERMISSION_SHARE);
					Toast.makeText(mContext, "new permission needed", Toast.LENGTH_SHORT).show();
					LoginManager.getInstance().logInWithPublishPermissions(EventFragmentActivity.this, newPermissions);
				}
			}
		});
		final Switch twitterShareSwitch = (Switch) dialogLayout.findViewById(R.id.twitter_share_switch);
		twitterShareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					TwitterFacade twitter = new TwitterFacade(mContext, "YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
					if (!twitter.isAuthorized()) {
						twitter.authorize();
					}
				}
			}
		});

		String addToCalendarString = getResources().getString(R.string.dialog_add_to_calendar_string);
		mModifyOnFacebookString = (mModifyOnFacebookString != null && !mModifyOnFacebookString.equals("")) ? mModifyOnFacebookString : getResources().getString(
				R.string.dialog_modify_on_facebook
		);

		boolean shouldAddToCalendar = false;
		boolean shouldModifyOnFacebook = false;
		// The calendar box starts checked only for WILLGO, and the Facebook RSVP box starts
		// unchecked.
		if (attendanceType == AttendanceType.WILLGO) {
			shouldAddToCalendar = true;
		}

		CharSequence[] checkBoxes = new CharSequence[]{mModifyOnFacebookString, addToCalendarString};
		mCheckedItems = new boolean[RSVP_DIALOG_ITEMS_COUNT];
		mCheckedItems[IDX_MODIFY_ON_FACEBOOK] = shouldModifyOnFacebook;
		mCheckedItems[IDX_ADD_TO_CALENDAR] = shouldAddToCalendar;
		dialog.setMultiChoiceItems(checkBoxes, mCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Any change is stored. Touching the Facebook item without rsvp_event starts a
				// login for it, and mCallback then sets or clears the item.
				mCheckedItems[which] = isChecked;
				if (which == IDX_MODIFY_ON_FACEBOOK && !accessToken.getPermissions().contains(PERMISSION_CHANGE_RSVP)) {
					mPendingRsvpReauthorization = true;
					Toast.makeText(mContext, "new permission needed", Toast.LENGTH_SHORT).show();
					List<String> newPermissions = Arrays.asList(PERMISSION_CHANGE_RSVP);
					LoginManager.getInstance().logInWithPublishPermissions(EventFragmentActivity.this, newPermissions);
				}
			}
		});

		dialog.setPositiveButton(mContext.getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// The final checkbox and switch states decide which follow-up steps
				// subscribeForEvent runs after the server accepts the change.
				subscribeForEvent(mEvent.getEventId(), mCheckedItems[IDX_ADD_TO_CALENDAR], mCheckedItems[IDX_MODIFY_ON_FACEBOOK], facebookShareSwitch.isChecked(),
						twitterShareSwitch.isChecked(), attendanceType
				);
			}
		});
		dialog.setNegativeButton(mContext.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
			}
		});
		mRsvpChangeDialog = dialog.show();
	}

	/**
	 * Used when the user selects a RSVP option. If the user selects not going, a
	 * dialog is shown if the user choose yes, the function unsubscribeFromEvent
	 * is called for changing RSVP otherwise it has no effect. If the
	 * AttendanceType is not the same as the previous one a different dialog is
	 * shown.
	 *
	 * @param attendanceType How we Update RSVP list.
	 */
	public void updateRsvp(final AttendanceType attendanceType) {
		if (attendanceType.equals(AttendanceType.NOTGOING)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setTitle(R.string.dialog_unjoin_event_title);
			mModifyOnFacebookString = (mModifyOnFacebookString != null && !mModifyOnFacebookString.equals("")) ? mModifyOnFacebookString : getResources().getString(
					R.string.dialog_modify_on_facebook
			);
			CharSequence[] checkBoxes = new CharSequence[]{mModifyOnFacebookString};
			// The not-going dialog has one item, so the array has length 1. Only
			// IDX_MODIFY_ON_FACEBOOK, which is 0, is written, by the dialog and by mCallback.
			mCheckedItems = new boolean[1];
			mCheckedItems[IDX_MODIFY_ON_FACEBOOK] = false;

			final AccessToken accessToken = AccessToken.getCurrentAccessToken();
			dialog.setMultiChoiceItems(checkBoxes, mCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					mCheckedItems[which] = isChecked;
					if (which == IDX_MODIFY_ON_FACEBOOK && !accessToken.getPermissions().contains(PERMISSION_CHANGE_RSVP)) {
						mPendingRsvpReauthorization = true;
						Toast.makeText(mContext, "new permission needed", Toast.LENGTH_SHORT).show();
						List<String> newPermissions = Arrays.asList(PERMISSION_CHANGE_RSVP);
						LoginManager.getInstance().logInWithPublishPermissions(EventFragmentActivity.this, newPermissions);
					}
				}
			});

			dialog.setPositiveButton(mContext.getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					unsubscribeFromEvent(mEvent.getEventId(), mCheckedItems[IDX_MODIFY_ON_FACEBOOK]);
				}
			});
			dialog.setNegativeButton(mContext.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
				}
			});
			mRsvpChangeDialog = dialog.show();
		} else if (attendanceType != mEvent.getLoggedUserAttendanceType()) {
			buildRsvpDialog(attendanceType);
		}
	}

	/**
	 * Carries only the event id extras. It is used both to launch the edit screen and as the
	 * result Intent after a delete.
	 */
	private Intent encodeEditData() {
		Intent intent = new Intent(this, CreateEventFragmentActivity.class);
		Id.addIdDataToIntent(mEvent.getEventId(), intent, "event_id2", "event_id", "event_id_provider");
		return intent;
	}

	/**
	 * Returns to the screen picked by parent with result 220 after an edit and 215 otherwise. The
	 * result carries the event ids, the current serialized event and the caller's "list_index"
	 * (default 0), then the activity finishes.
	 */
	private void closeActivity() {
		Intent closeIntent;
		if (parent == 0) {
			closeIntent = new Intent(this, HeatMap.class);
		} else if (parent == 1) {
			closeIntent = new Intent(this, EventsFragmentActivity.class);
		} else if (parent == 4) {
			closeIntent = new Intent(this, UsersEventsFragmentActivity.class);
		} else {
			closeIntent = new Intent(this, MainFragmentActivity.class);
		}
		Id.addIdDataToIntent(mEvent.getEventId(), closeIntent, "event_id2", "event_id", "event_id_provider");
		closeIntent.putExtra("serialized_event", EventWrapper.gsonSerializeEvent(mEvent));
		closeIntent.putExtra("list_index", getIntent().getIntExtra("list_index", 0));
		if (isEventEdited) {
			this.setResult(220,
					closeIntent
			);
		} else {
			this.setResult(215,
					closeIntent
			);
		}
		finish();
	}

	public void closeTicketChooser() {
		// The inclusive pop also removes entries added after the ticket chooser, such as the
		// payment provider chooser. The button is then rebuilt, which makes it clickable again.
		getSupportFragmentManager().popBackStack(BACKSTACK_TICKET_CHOOSER, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		mTicketChooserVisible = false;
		updateTicketsButton();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu repeats these lookups after it inflates the menu.
		mDeleteEventButton = menu.findItem(R.id.delete_event);
		mEditEventButton = menu.findItem(R.id.edit_event);
		mRefreshButton = menu.findItem(R.id.menu_refresh);
		mShareEventButton = menu.findItem(R.id.share_event);
		mInviteEventButton = menu.findItem(R.id.invite_event);
		mSuggestCategoryMenuButton = menu.findItem(R.id.suggest_category);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is inflated only while it is empty, so this setup runs once even though the
		// method runs before each menu display.
		if (menu.size() == 0) {
			getMenuInflater().inflate(R.menu.menu_event_activity, menu);
			mActionBar = getSupportActionBar();
			// Attach listener to the up caret
			mActionBar.setDisplayHomeAsUpEnabled(true);

			if (mEvent == null) {
				mEvent = decodeIntent();
			}
			if (mEvent.getName() != null) {
				mActionBar.setTitle(mEvent.getName());
			}
			mActionBar.setTitle(mActivityName);

			mDeleteEventButton = menu.findItem(R.id.delete_event);
			mEditEventButton = menu.findItem(R.id.edit_event);
			mRefreshButton = menu.findItem(R.id.menu_refresh);
			mSuggestCategoryMenuButton = menu.findItem(R.id.suggest_category);
			mShareEventButton = menu.findItem(R.id.share_event);
			mInviteEventButton = menu.findItem(R.id.invite_event);

			// Whether the logged user created the event.
			boolean enableEditEvent = false;

			// Edit and delete are shown only when the event creator's id equals the current user's
			// id.
			if (mEvent.getCreator() != null && mEvent.getCreator().getUserId() != null) {
				Id userId = mEvent.getCreator().getUserId();
				if (userId.equals(UserWrapper.getCurrentUser(getApplicationContext()).getUserId())) {
					enableEditEvent = true;
				}
			}
			mEditEventButton.setVisible(enableEditEvent);
			mDeleteEventButton.setVisible(enableEditEvent);

			// The "view on Facebook" item is shown only for Facebook events. It stays null
			// otherwise, which is why onOptionsItemSelected checks it for null.
			if (mEvent.getEventId().getProvider() == Provider.FACEBOOK) {
				mViewOnFacebookButton = menu.findItem(R.id.view_on_facebook);
				mViewOnFacebookButton.setVisible(true);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the up button reports the item as handled; the other branches act but still return
		// false.
		boolean handled = false;
		if (item.getItemId() == android.R.id.home) {
			closeActivity();
			handled = true;
		} else if (item.getItemId() == mDeleteEventButton.getItemId()) {
			// delete event
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setTitle(R.string.dialog_cancel_event_title);
			dialog.setMessage(R.string.dialog_cancel_event_string);
			dialog.setPositiveButton(mContext.getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					ODataClient.deleteEvent(mContext, mEvent.getEventId()).execute(new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, String content) {
							Toast.makeText(mContext, R.string.information_event_deleted, Toast.LENGTH_SHORT).show();
							Intent intent = encodeEditData();
							// A successful delete returns result code 210 with the event ids and
							// finishes. A failure keeps the screen open with a toast.
							EventFragmentActivity.this.setResult(210, intent);
							EventFragmentActivity.this.finish();
							super.onSuccess(statusCode, content);
						}

						@Override
						public void onFailure(Throwable error, String content) {
							Toast.makeText(mContext, R.string.error_event_deletion_failure, Toast.LENGTH_SHORT).show();
							Log.d(TAG, "Delete event failed: " + content);
							super.onFailure(error, content);
						}
					});

				}
			});
			dialog.setNegativeButton(mContext.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
				}
			});
			dialog.show();
		} else if (item.getItemId() == mEditEventButton.getItemId()) {
			// edit event
			Intent intent = encodeEditData();
			intent.putExtra("modify", true);
			intent.putExtra("serialized_event", mSerializedEvent);
			// The edit screen gets the raw server JSON and the modify flag. A RESULT_OK for
			// request code 6 triggers a reload.
			startActivityForResult(intent, 6);
		} else if (item.getItemId() == mRefreshButton.getItemId()) {
			refreshEventInformation();
			AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Refresh", null, -1L);
			LeanplumUtils.trackEvent("Refresh", 1.0, mTrackerScreenName, 1);
		} else if (item.getItemId() == mSuggestCategoryMenuButton.getItemId()) {
			showSuggestCategoryDialog();
		} else if (mViewOnFacebookButton != null && item.getItemId() == mViewOnFacebookButton.getItemId()) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/events/" + mEvent.getEventId().getIdFromProvider()));
			startActivity(browserIntent);
		} else if (item.getItemId() == mShareEventButton.getItemId()) {
			shareAttendanceAnywhere();
		} else if (item.getItemId() == mInviteEventButton.getItemId()) {
			String url = getString(R.string.sharing_craze_event_page, mEvent.getEventId().getIdFromProvider(), mEvent.getEventId().getProvider());
			String message = getPromptMessage(url);
			Utils.showInviteFriendsPrompt(mTracker, mTrackerScreenName, this, false, message,
					getString(R.string.sharing_call_to_action_title)
			);
			trackSyncEvent(mTracker, mTrackerScreenName, "Used", "Invite to event", "Button");
		} else if (item.getItemId() == R.id.add_to_calendar) {
			String location = getPlaceString(mEventVenueNameView, mEventAddressView);
			Utils.addEventToCalendarIfNeeded(this, mEvent, location, true);
		}
		return handled;
	}

	private String getPromptMessage(String urlToShare) {
		String message;
		InviteCodeWrapper inviteCode = UserWrapper.getInviteCode();
		// The rewards message with the invite code is used only when the application flag is false
		// and an invite code exists. Otherwise the plain invite message with the URL is used.
		if (!CrazeApplication.sWeAreFuckingBroke.value() && inviteCode != null) {
			message = getString(R.string.sharing_facebook_invite_to_event_with_rewards_message_body, urlToShare, inviteCode.getCode(), inviteCode.toString());
		} else {
			message = getString(R.string.sharing_facebook_invite_to_event_message_body, urlToShare);
		}
		return message;
	}

	/**
	 * Stores the category of an earlier suggestion. An unparsable response leaves the -1 "no
	 * suggestion" value.
	 */
	private void checkForPreviousRecategorization(Id eventId, Id userId) {
		ODataClient.getRecategorizationRequest(mContext, userId, eventId).execute(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(content);
					mPreviousCategorySuggestion = jObject.getInt("CategoryId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void sendSuggestion(int previousSuggestion, final String suggestedCategoryId) {
		// The boolean tells the server whether this is the user's first suggestion for the event.
		final ODataRequest request = ODataClient.sendRecategorizationRequest(
				mContext,
				UserWrapper.getCurrentUser(mContext).getUserId(),
				mEvent.getEventId(),
				previousSuggestion == -1,
				suggestedCategoryId
		);
		request.execute(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				JSONObject jObject;
				try {
					jObject = new JSONObject(content);
					mPreviousCategorySuggestion = jObject.getInt("CategoryId");
				} catch (JSONException e) {
					// -2 marks a suggestion whose category could not be read back. It is not -1,
					// so the next send is not treated as the first.
					mPreviousCategorySuggestion = -2;
					e.printStackTrace();
				}
				Toast.makeText(mContext, R.string.information_successful_suggestion, Toast.LENGTH_SHORT).show();
				super.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(mContext, R.string.error_suggesting_category_failure, Toast.LENGTH_SHORT).show();
				super.onFailure(error, content);
			}
		});
	}

	private void showSuggestCategoryDialog() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View spinnerLayout = inflater.inflate(R.layout.alert_dialog_suggest_category, null);

		final String[] categoriesArray = new String[AllCategories.getAllCategoryNames().size()];
		final String[] categoryNameList = AllCategories.getAllCategoryNames().toArray(categoriesArray);

		final Spinner categoriesSpinner = (Spinner) spinnerLayout.findViewById(R.id.select_category_spinner);
		ArrayAdapter<String> categoriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categoryNameList);
		categoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categoriesSpinner.setAdapter(categoriesAdapter);

		ArrayList<CategoryWrapper> allCategories = AllCategories.getAllCategories();

		// Preselects the previously suggested category. The index i from getAllCategories is
		// applied to the spinner built from getAllCategoryNames, so both lists must be in the same
		// order.
		for (int i = 0; i < allCategories.size(); i++) {
			CategoryWrapper category = allCategories.get(i);
			// Category provider ids must be numeric strings, since Integer.valueOf is applied to
			// them.
			int categoryId = Integer.valueOf(category.getCategoryId().getIdFromProvider());

			if (categoryId == mPreviousCategorySuggestion) {
				categoriesSpinner.setSelection(i);
				break;
			}
		}

		// Build the dialog
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		// Set layout view to alertDialog builder
		dialog.setView(spinnerLayout);
		dialog.setTitle(R.string.suggest_category);
		dialog.setPositiveButton(mContext.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// The analytics record the event's current category, not the one picked in the
				// spinner.
				LeanplumUtils.trackEvent("Suggest category", 1.0, mEvent.getCategory().getCategoryId()
						.getIdFromProvider(), 1
				);
				AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Suggest category", mEvent.getCategory().getName(), -1L);

				int categoryIndex = categoriesSpinner.getSelectedItemPosition();
				// categoryIndex + 1 because the first category has an id of 1
				// and the first index has 0.
				CategoryWrapper category = AllCategories.getCategory(categoryIndex + 1);
				sendSuggestion(mPreviousCategorySuggestion, category.getCategoryId().getIdFromProvider());
			}
		});
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.show();
	}

	private void refreshEventInformation() {
		// Shows the loader first. The reload then reinitializes the pager adapter and refetches
		// the venue and guests.
		showLoader();
		getEventDescription(mEvent.getEventId(), true, true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 6) {
			if (resultCode == Activity.RESULT_OK) {
				refreshEventInformation();
				isEventEdited = true;
			}
		} else if (requestCode == BRAINTREE_REQUEST_CODE) {
			// The chooser is closed whatever the result, so a cancelled or failed payment returns
			// to the plain event screen.
			closeTicketChooser();
			if (resultCode == Activity.RESULT_OK) {
				// The nonce from the drop-in result and the saved ticket count form the purchase
				// request. Success saves the ticket and stores "paymentPreference" as "1".
				String nonce = data.getStringExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");
				PurchaseRequest request = new PurchaseRequest(mNumPurchaseTickets, nonce);
				ODataClient.buyTickets(mContext, mTicket.getTicketId(), request).execute(new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);

						TicketPurchaseWrapper ticketPurchase = TicketPurchaseWrapper.parse(content);
						ticketPurchase.setTicket(mTicket);
						saveTicket(ticketPurchase);
						PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("paymentPreference", "1").apply();
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
					}
				});

			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Cancel analytics use price times count. For example, 12.50 times 2 gives an
				// Analytics value of 25 and a Leanplum value of 25.0.
				AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Booking canceled",
						String.valueOf(mNumPurchaseTickets), mTicket.getPrice().multiply(BigDecimal.valueOf(mNumPurchaseTickets)).intValue()
				);
				LeanplumUtils.trackEvent("Booking canceled", mTicket.getPrice().multiply(BigDecimal.valueOf(mNumPurchaseTickets)).doubleValue(),
						"Tickets count", mNumPurchaseTickets
				);
			} else {
				Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == IDEAL_REQUEST_CODE) {
			closeTicketChooser();
			if (resultCode == Activity.RESULT_OK) {
				// The picker returns the chosen bank as JSON, and only its id is sent. A missing
				// extra sends a null bank id.
				String bankSerialized = data.getStringExtra("bankIdExtra");
				String bankId = null;
				if (bankSerialized != null) {
					Gson gson = new GsonBuilder().serializeNulls().create();
					MollieBankInfoWrapper bankInfo = gson.fromJson(bankSerialized, MollieBankInfoWrapper.class);
					bankId = bankInfo.getId();
				}
				String description = getResources().getQuantityString(R.plurals.tickets, mNumPurchaseTickets, mNumPurchaseTickets) + " " + getString(
						R.string.for_event_name, mEvent.getName()
				);
				PurchaseRequest request = new PurchaseRequest(mNumPurchaseTickets, bankId, description);
				ODataClient.buyTickets(mContext, mTicket.getTicketId(), request).execute(new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);

						TicketPurchaseWrapper ticketPurchase = TicketPurchaseWrapper.parse(content);
						ticketPurchase.setTicket(mTicket);
						// A purchase without a payment URL is saved at once. Otherwise the browser
						// opens the payment URL and this screen saves nothing.
						if (ticketPurchase.getPaymentUrl() == null) {
							saveTicket(ticketPurchase);
						} else {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW);
							browserIntent.setData(Uri.parse(ticketPurchase.getPaymentUrl()));
							startActivity(browserIntent);
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
					}
				});
			} else if (resultCode == Activity.RESULT_CANCELED) {
				AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Booking canceled",
						String.valueOf(mNumPurchaseTickets), mTicket.getPrice().multiply(BigDecimal.valueOf(mNumPurchaseTickets)).intValue()
				);
				LeanplumUtils.trackEvent("Booking canceled", mTicket.getPrice().multiply(BigDecimal.valueOf(mNumPurchaseTickets)).doubleValue(),
						"Tickets count", mNumPurchaseTickets
				);
			} else {
				Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
			}
		}
		// Runs for every request code so Facebook login results are not lost.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		if (mTicketChooserVisible) {
			closeTicketChooser();
		} else {
			closeActivity();
		}
	}

	/**
	 * Adds the chooser on top of R.id.layout with its own back stack entry, and passes the credits
	 * known so far, which may be null.
	 */
	private void showTicketChooser(TicketWrapper ticket) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		TicketChooserFragment f = TicketChooserFragment.newInstance(ticket, mUserCredits);
		fragmentTransaction.add(R.id.layout, f, TICKET_CHOOSER_FRAGMENT_TAG);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(BACKSTACK_TICKET_CHOOSER);
		fragmentTransaction.commit();
		mTicketChooserVisible = true;
	}

	/**
	 * Free tickets skip payment: the chooser is closed, the ticket and count are recorded, and the
	 * purchase is sent straight away. On success the ticket is saved.
	 */
	public void purchaseFreeTickets(final TicketWrapper ticket, int numTickets) {
		closeTicketChooser();
		mTicket = ticket;
	  mTicket.setEvent(mEvent);
		mNumPurchaseTickets = numTickets;
		PurchaseRequest request = new PurchaseRequest(numTickets);
		ODataClient.buyTickets(mContext, ticket.getTicketId(), request).execute(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);

				TicketPurchaseWrapper ticketPurchase = TicketPurchaseWrapper.parse(content);
				ticketPurchase.setTicket(ticket);
				saveTicket(ticketPurchase);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Credits passed in replace the stored ones. A client token is fetched before Braintree opens.
	 * The chooser is closed only on success, and on failure the chooser fragment found by tag
	 * refreshes its purchase button.
	 */
	public void makeBraintreeSubmit(final TicketWrapper ticket, final int numTickets, CreditsWrapper credits) {
    if (credits != null) {
      mUserCredits = credits;
    }

		ODataClient.getPaymentToken(mContext).execute(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String clientTokenResponse) {
				super.onSuccess(clientTokenResponse);
				String clientToken = ODataClient.getValueFromResponse(clientTokenResponse);
				closeTicketChooser();
				AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Book tickets pressed", String.valueOf(numTickets), ticket.getPrice()
						.multiply(BigDecimal.valueOf(numTickets))
						.intValue());
				LeanplumUtils.trackEvent("Book tickets pressed", ticket.getPrice().multiply(BigDecimal.valueOf(numTickets)).doubleValue(), "Tickets count", numTickets);
				onBraintreeSubmit(numTickets, ticket, clientToken);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
				TicketChooserFragment ticketChooserFragment = (TicketChooserFragment) getSupportFragmentManager().findFragmentByTag(TICKET_CHOOSER_FRAGMENT_TAG);
				ticketChooserFragment.updatePurchaseButton();
			}
		});
	}

	/**
	 * Same flow as makeBraintreeSubmit, but it fetches the Mollie bank list and passes the raw
	 * JSON on to the bank picker.
	 */
	public void makeIdealSubmit(final TicketWrapper ticket, final int numTickets, CreditsWrapper credits) {
    if (credits != null) {
      mUserCredits = credits;
    }

		ODataClient.getMollieBanks(this).execute(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				closeTicketChooser();
				AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Book tickets pressed", String.valueOf(numTickets), ticket.getPrice()
						.multiply(BigDecimal.valueOf(numTickets))
						.intValue());
				LeanplumUtils.trackEvent("Book tickets pressed", ticket.getPrice().multiply(BigDecimal.valueOf(numTickets)).doubleValue(), "Tickets count", numTickets);
				onIdealSubmit(numTickets, ticket, response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
				TicketChooserFragment ticketChooserFragment = (TicketChooserFragment) getSupportFragmentManager().findFragmentByTag(TICKET_CHOOSER_FRAGMENT_TAG);
				ticketChooserFragment.updatePurchaseButton();
			}
		});
	}

	private void onBraintreeSubmit(int numTickets, TicketWrapper ticket, String clientToken) {
		TransactionFeeWrapper braintreeTransactionFee = getTransactionFee(ticket, "Braintree");
		Intent intent = new Intent(mContext, BraintreePaymentActivity.class);
		intent.putExtra("com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN", clientToken);

    // Fee = total × percent / 100 + flat fee. Dividing by 100 always gives an exact decimal, so no
    // rounding mode is needed. For example, 2 tickets at 10 with 3% and 0.30 flat give 20 and a
    // fee of 0.90.
    BigDecimal priceTotal = ticket.getPrice().multiply(new BigDecimal(numTickets));
    BigDecimal fee = priceTotal.multiply(braintreeTransactionFee.getPercentFee()).divide(new BigDecimal(100))
        .add(braintreeTransactionFee.getFlatFee());

    BigDecimal credits;
    if (mUserCredits == null) {
      credits = BigDecimal.ZERO;
    } else {
      credits = mUserCredits.getCredits();
    }

    // Credits pay the ticket price first, then the fee. With 5 credits in the example, the price
    // becomes 15 and the total 15.90. With 25 credits the price becomes 0, the fee 0.90 is below
    // the 5 credits left, and the fee becomes 0.
    if (priceTotal.compareTo(credits) >= 0) {
      priceTotal = priceTotal.subtract(credits);
      credits = BigDecimal.ZERO;
    } else {
      credits = credits.subtract(priceTotal);
      priceTotal = BigDecimal.ZERO;
      if (fee.compareTo(credits) >= 0) {
        fee = fee.subtract(credits);
        credits = BigDecimal.ZERO;
      } else {
        credits.subtract(fee);
        fee = BigDecimal.ZERO;
      }
    }

    BigDecimal total = priceTotal.add(fee);
		// A zero total is charged as 0.01. The description then adds the verification-fee line
		// instead of a fee line.
		if (total.compareTo(BigDecimal.ZERO) == 0) {
			total = new BigDecimal("0.01");
		}

    StringBuilder descriptionBuilder = new StringBuilder();
		descriptionBuilder.append(getResources().getQuantityString(R.plurals.tickets, numTickets, numTickets))
            .append(" " + getString(R.string.for_event_name, mEvent.getName()) + ": ")
						.append(Utils.getPriceString(priceTotal, ticket.getCurrency(), ticket.getPriceFormat()));
		if (fee.add(priceTotal).compareTo(BigDecimal.ZERO) == 0) {
			descriptionBuilder.append("\n" + getString(R.string.verification_fee, new BigDecimal("0.01").toString()));
		} else if (fee.compareTo(BigDecimal.ZERO) > 0) {
			descriptionBuilder.append("\n" + getString(R.string.transaction_fee, Utils.getPriceString(fee, ticket.getCurrency(), ticket.getPriceFormat())));
		}

		// The drop-in shows "count x ticket name", the description built above, the total as the
		// amount, and the purchase button text.
		Customization customization = new Customization.CustomizationBuilder()
				// Ticket details.
				.primaryDescription(numTickets + " x " + ticket.getName()).secondaryDescription(descriptionBuilder.toString())
				.amount(Utils.getPriceString(total, ticket.getCurrency(), ticket.getPriceFormat()))
				.submitButtonText(getString(R.string.button_purchase)).build();
		intent.putExtra("com.braintreepayments.api.dropin.EXTRA_CUSTOMIZATION", customization);
		// Recorded just before launch so onActivityResult can build the purchase for this ticket
		// and count.
		mTicket = ticket;
	  mTicket.setEvent(mEvent);
		mNumPurchaseTickets = numTickets;

		startActivityForResult(intent, BRAINTREE_REQUEST_CODE);
	}

	private void onIdealSubmit(int numTickets, TicketWrapper ticket, String banksJson) {
		TransactionFeeWrapper mollieTransactionFee = getTransactionFee(ticket, "Mollie");

    BigDecimal priceTotal = ticket.getPrice().multiply(new BigDecimal(numTickets));
    BigDecimal fee = priceTotal.multiply(mollieTransactionFee.getPercentFee()).divide(new BigDecimal(100))
        .add(mollieTransactionFee.getFlatFee());

    BigDecimal credits;
    if (mUserCredits == null) {
      credits = BigDecimal.ZERO;
    } else {
      credits = mUserCredits.getCredits();
    }

    // Same credit order as onBraintreeSubmit: price first, then the fee. With 2 tickets at 10, 3%
    // + 0.30 fees and 5 credits, the total is 15.90.
    if (priceTotal.compareTo(credits) >= 0) {
      priceTotal = priceTotal.subtract(credits);
    } else {
      credits = credits.subtract(priceTotal);
      priceTotal = BigDecimal.ZERO;
      if (fee.compareTo(credits) >= 0) {
        fee = fee.subtract(credits);
      } else {
        fee = BigDecimal.ZERO;
      }
    }

    BigDecimal total = priceTotal.add(fee);
		if (total.compareTo(BigDecimal.ZERO) == 0) {
			total = new BigDecimal("0.01");
		}
		// The bank picker gets the bank list, count, formatted total and ticket price, the ticket
		// and event names, and the description. Its result comes back under IDEAL_REQUEST_CODE.
		Intent intent = new Intent(mContext, IdealBankPickerActivity.class);
		intent.putExtra("serializedBanksExtra", banksJson);
		intent.putExtra("ticketsCountExtra", numTickets);
		intent.putExtra("totalPriceExtra", Utils.getPriceString(total, ticket.getCurrency(), ticket.getPriceFormat()));
		intent.putExtra("ticketNameExtra", ticket.getName());
		intent.putExtra("eventNameExtra", mEvent.getName());
		intent.putExtra("ticketsPriceExtra", Utils.getPriceString(priceTotal, ticket.getCurrency(), ticket.getPriceFormat()));

		StringBuilder descriptionBuilder = new StringBuilder();
		descriptionBuilder.append(getResources().getQuantityString(R.plurals.tickets, numTickets, numTickets))
            .append(" " + getString(R.string.for_event_name, mEvent.getName()) + ": ")
						.append(Utils.getPriceString(priceTotal, ticket.getCurrency(), ticket.getPriceFormat()));
		if (priceTotal.add(fee).compareTo(BigDecimal.ZERO) == 0) {
			descriptionBuilder.append("\n" + getString(R.string.verification_fee, new BigDecimal("0.01").toString()));
		} else if (fee.compareTo(BigDecimal.ZERO) > 0) {
			descriptionBuilder.append("\n" + getString(R.string.transaction_fee, Utils.getPriceString(fee, ticket.getCurrency(), ticket.getPriceFormat())));
		}
		intent.putExtra("descriptionExtra", descriptionBuilder.toString());

		mTicket = ticket;
	  mTicket.setEvent(mEvent);
		mNumPurchaseTickets = numTickets;
		startActivityForResult(intent, IDEAL_REQUEST_CODE);
	}

	/**
	 * Returns the ticket's first fee entry whose provider string matches. With no match, or a null
	 * provider, a new TransactionFeeWrapper for that provider is returned instead.
	 */
	private TransactionFeeWrapper getTransactionFee(TicketWrapper ticket, String provider) {
		TransactionFeeWrapper transactionFee;
		if (provider != null) {
			for (TransactionFeeWrapper tx : ticket.getTransactionFees()) {
				if (provider.equals(tx.getProvider())) {
					transactionFee = tx;
					return transactionFee;
				}
			}
		} else {
			transactionFee = new TransactionFeeWrapper(provider);
			return transactionFee;
		}
		return new TransactionFeeWrapper(provider);
	}

	/**
	 * Stores the purchase on the device, switches the pending share to the bought-ticket post, and
	 * runs the calendar and Facebook prompt. It then logs price times count to Analytics, Leanplum
	 * and Facebook in the ticket's currency.
	 */
	private void saveTicket(TicketPurchaseWrapper ticketPurchase) {
		TicketPurchaseWrapper.save(mContext, ticketPurchase);
	  mPendingShareActionType = FACEBOOK_ACTION_TYPE_BUY_TICKET;
		askAndAddToCalendarAndFacebook();
    BigDecimal total = mTicket.getPrice().multiply(BigDecimal.valueOf(mNumPurchaseTickets));
		AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Tickets purchased", String.valueOf(mNumPurchaseTickets), total.intValue());
		LeanplumUtils.trackEvent("Tickets purchased", total.doubleValue(), "Tickets count", mNumPurchaseTickets);
		FacebookUtils.trackChangeRsvp(mFacebookLogger, total.doubleValue(), mEvent.getEventId(), mTicket.getCurrency(), "Join");
	}

	/**
	 * Adds the provider chooser over R.id.layout with the ticket's preferred providers and the
	 * credits known so far. mTicketChooserVisible is not changed, and closeTicketChooser's
	 * inclusive pop also removes this entry when it sits above the ticket chooser.
	 */
	public void showPaymentProviderChooser(TicketWrapper ticket, int numberTickets) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    PaymentProviderFragment fragment = PaymentProviderFragment.newInstance(ticket.getPreferredProviders(), numberTickets, mUserCredits);
		fragmentTransaction.add(R.id.layout, fragment, PAYMENT_CHOOSER_FRAGMENT_TAG);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(PAYMENT_CHOOSER_FRAGMENT_TAG);
		fragmentTransaction.commit();
	}

	/**
	 * Click handler for the ticket button. The one-argument constructor makes a plain request or
	 * withdraw, the dialog constructor adds an info dialog after a request, and the ticket
	 * constructor marks a purchase. mAddToCalendar is switched on only by setPositiveButtonLook.
	 */
	private class TicketsButtonClickListener implements View.OnClickListener {
		private boolean mBuyTicket;
		private boolean mRequestSpot;
		private boolean mAddToCalendar;
		private boolean mShowDialog;
		private int mDialogTitle;
		private int mDialogText;
		private TicketWrapper mTicket;

		public TicketsButtonClickListener(boolean requestSpot) {
			mRequestSpot = requestSpot;
			mBuyTicket = false;
			mShowDialog = false;
			mDialogTitle = 0;
			mDialogText = 0;
			mTicket = null;
			mAddToCalendar = false;
		}

		public TicketsButtonClickListener(boolean requestSpot, int dialogTitle, int dialogText) {
			mRequestSpot = requestSpot;
			mBuyTicket = false;
			mShowDialog = true;
			mDialogTitle = dialogTitle;
			mDialogText = dialogText;
			mTicket = null;
			mAddToCalendar = false;
		}

		public TicketsButtonClickListener(boolean requestSpot, TicketWrapper ticket) {
			mRequestSpot = requestSpot;
			mBuyTicket = true;
			mShowDialog = false;
			mDialogTitle = 0;
			mDialogText = 0;
			mTicket = ticket;
			mAddToCalendar = false;
		}

		public void setAddToCalendar(boolean addToCalendar) {
			mAddToCalendar = addToCalendar;
		}

		@Override
		public void onClick(View v) {
			// Wraps the calendar and Facebook prompt so it can run after an info dialog or
			// external dialog is dismissed, or directly.
			final Runnable addToCalendarRunnable = new Runnable() {
				@Override
				public void run() {
					if (mAddToCalendar) {
						askAndAddToCalendarAndFacebook();
					}
				}
			};
			if (mTicket == null) {
				// The button stays disabled until onFinish calls updateTicketsButton, which makes
				// it clickable again after success or failure.
				v.setClickable(false);
				if (mRequestSpot) {
					((RobotoButton) findViewById(R.id.book_ticket_button)).setText("");
					findViewById(R.id.ticket_loading).setVisibility(View.VISIBLE);
					ODataClient.requestTickets(mContext, mEvent, true).execute(new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, String content) {
							super.onSuccess(statusCode, content);
							// A successful request marks tickets as requested and takes the
							// attendance type from the server's Attendance JSON. Later button and
							// label choices use that type.
							mEvent.setLoggedUserTicketStatus(UserTicketStatus.TICKETSREQUESTED);
							Attendance attendance = sGsonAttendance.fromJson(content, Attendance.class);
							AttendanceType type = AttendanceType.getValue(attendance.getType());
							mEvent.setLoggedUserAttendanceType(type);

							// With a dialog, the calendar prompt follows its dismissal. Without a
							// dialog or a purchase it runs at once. A purchase with no ticket,
							// which is the EXTERNAL case, shows the external dialog only when the
							// event has a ticket URL.
							if (mShowDialog) {
								showInfoDialog(mDialogTitle, mDialogText, R.string.tickets_alert_ok_button, addToCalendarRunnable);
							} else if (!mShowDialog && !mBuyTicket) {
								addToCalendarRunnable.run();
							}
							if (mBuyTicket && mTicket == null && mEvent.getTicketUrl() != null) {
								showDialogForExternalTickets(addToCalendarRunnable);
							}
							String label;
							// OUTOFTICKETS and UNKNOWN get fixed labels. Other statuses use the
							// analytics label of the returned attendance type.
							switch (mEvent.getEventTicketStatus()) {
								case OUTOFTICKETS:
									label = "Request tickets";
									break;
								case UNKNOWN:
									label = "Request event information";
									break;
								default:
									label = type.getAnalyticsLabel();
									break;
							}
							AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "RSVP changed", label);
							LeanplumUtils.trackEvent("RSVP changed", 1.0, label, 1);
							FacebookUtils.trackChangeRsvp(mFacebookLogger, 0.0, mEvent.getEventId(), "USD", "Join");
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
						}

						@Override
						public void onFinish() {
							super.onFinish();
							updateTicketsButton();
						}
					});
				} else {
					((RobotoButton) findViewById(R.id.book_ticket_button)).setText("");
					findViewById(R.id.ticket_loading).setVisibility(View.VISIBLE);
					ODataClient.requestTickets(mContext, mEvent, false).execute(new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, String content) {
							super.onSuccess(statusCode, content);
							// Withdrawing resets the ticket status to NONE, takes the returned
							// attendance type, and removes the event from the device calendar.
							mEvent.setLoggedUserTicketStatus(UserTicketStatus.NONE);
							Attendance attendance = sGsonAttendance.fromJson(content, Attendance.class);
							AttendanceType type = AttendanceType.getValue(attendance.getType());
							mEvent.setLoggedUserAttendanceType(type);

							String label;
							switch (mEvent.getEventTicketStatus()) {
								case OUTOFTICKETS:
									label = "Unrequest tickets";
									break;
								case UNKNOWN:
									label = "Unrequest event information";
									break;
								default:
									label = type.getAnalyticsLabel();
									break;
							}
							AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "RSVP changed", label);
							LeanplumUtils.trackEvent("RSVP changed", 0.0, label, 1);
							FacebookUtils.trackChangeRsvp(mFacebookLogger, 0.0, mEvent.getEventId(), "USD", "Not going");

							Utils.removeEventFromCalendar(mContext, mEvent.getEventId());
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
						}

						@Override
						public void onFinish() {
							super.onFinish();
							updateTicketsButton();
						}
					});
				}
			}
			// A real ticket opens the chooser without any server request. A purchase listener
			// built with requestSpot false refreshes the button here instead of in a request
			// callback.
			if (mBuyTicket) {
				if (mTicket != null) {
					showTicketChooser(mTicket);
				}
				if (!mRequestSpot) {
					updateTicketsButton();
				}
			}
		}
	}
}
