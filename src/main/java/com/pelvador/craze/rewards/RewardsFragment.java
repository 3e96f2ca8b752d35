/*
 * Shows the user's credit balance and their own invite code, and lets them apply another code and
 * share their own. onAttach keeps the host activity, which onCreate and the view callbacks later
 * use. onCreateView builds the views and starts a balance request. It then binds the invite code
 * cached on UserWrapper, or fetches the code first and caches it. Applying a code blocks further
 * taps until the request ends, then updates the balance or turns the server's ErrorCode into a
 * dialog message, and both analytics helpers get the same screen name.
 */
package com.pelvador.craze.rewards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.CreditsWrapper;
import com.pelvador.craze.entities.InviteCodeWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class RewardsFragment extends Fragment {

    /**
     * Set in onAttach, which casts the host, so this fragment must be attached to a
     * MainFragmentActivity; mContext holds the same object typed as a Context.
     */
    private MainFragmentActivity mActivity;
    private Context mContext;

    private ActionBar mActionBar;

    private TextView mCreditsView;
    private TextView mPromoCodeView;
    private TextView mRewardsMessage;
    private EditText mEnterPromoCodeEditView;
    private View mApplyCodeButton;
    private View mSharePromoCodeButton;

    /**
     * Both fields are set in onCreate and shared by every screen and event report in this class.
     */
    private Tracker mTracker;
    private String mTrackerScreenName;

    /**
     * Use this factory method to create a new instance of this fragment.
     */
    public static RewardsFragment newInstance() {
        RewardsFragment fragment = new RewardsFragment();
        // The arguments bundle is empty; the fragment reads nothing from it.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RewardsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mActivity = (MainFragmentActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mActivity is already set here because onAttach runs before onCreate.
        LeanplumUtils.initializeTracking(mActivity);
        // Without this, onPrepareOptionsMenu would not be called, so the action bar title and Up
        // button would not be set.
        setHasOptionsMenu(true);
        mTracker = ((CrazeApplication) mActivity.getApplication()).getTracker();
        mTrackerScreenName = getResources().getString(R.string.analytics_invite_code_screen);
        mTracker.enableAdvertisingIdCollection(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_rewards, container, false);
        mCreditsView = (TextView) view.findViewById(R.id.current_balance);
        mPromoCodeView = (TextView) view.findViewById(R.id.your_promo_code);
        mRewardsMessage = (TextView) view.findViewById(R.id.rewards_info_message);
        mApplyCodeButton = view.findViewById(R.id.apply_promo_code);
        // The button stays disabled until the watcher below sees at least one character.
        mApplyCodeButton.setEnabled(false);
        mSharePromoCodeButton = view.findViewById(R.id.share_promo_code_button);
        // When this flag's value is true, the whole share area is hidden, though the share button
        // still gets its listener in bindInviteCode.
        if (CrazeApplication.sWeAreKindaBroke.value()) {
            view.findViewById(R.id.share_code_container).setVisibility(View.GONE);
        }

        mEnterPromoCodeEditView = (EditText) view.findViewById(R.id.promo_code);
        // Tints the field's background white.
        mEnterPromoCodeEditView.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // Enable button if we have text in enter promo code field
        mEnterPromoCodeEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables Apply, so clearing the field after a successful apply
                // disables it again.
                if (s.length() > 0) {
                    mApplyCodeButton.setEnabled(true);
                } else {
                    mApplyCodeButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing
            }
        });

        // The balance is fetched on every view creation; the parsed CreditsWrapper's toString is
        // what gets shown.
        ODataClient.getCredits(mContext).execute(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                CreditsWrapper credits = CreditsWrapper.parseCredits(s);
                mCreditsView.setText(credits.toString());
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
            }
        });

        // A null cached code triggers a network fetch; otherwise the cached code is bound at once,
        // with no request.
        if(UserWrapper.getInviteCode() == null) {
            ODataClient.getInviteCode(mContext).execute(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String s) {
                    super.onSuccess(s);
                    InviteCodeWrapper inviteCode = InviteCodeWrapper.parseInviteCode(s);
                    UserWrapper.setInviteCodeWrapper(inviteCode);
                    // The cached code is bound when the screen is shown again.
                    if (isAdded()) {
                        bindInviteCode(inviteCode);
                    }
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    super.onFailure(throwable, s);
                    Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            bindInviteCode(UserWrapper.getInviteCode());
        }

        mApplyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The code is read at tap time and sent as typed, without trimming.
                final String code = mEnterPromoCodeEditView.getText().toString();
                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Only clickability is turned off, not the enabled state, so the button looks the
                // same but ignores taps until onFinish restores it.
                mApplyCodeButton.setClickable(false);
                ODataClient.applyPromoCode(mContext, code).execute(new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        // A successful apply returns the new balance, which replaces the shown
                        // value.
                        CreditsWrapper credits = CreditsWrapper.parseCredits(response);
                        mCreditsView.setText(credits.toString());
                        mEnterPromoCodeEditView.getText().clear();
                        Toast.makeText(mContext, R.string.code_successfully_applied, Toast.LENGTH_LONG).show();
                        // Track Apply invite code
                        AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Apply invite code",
                                "Success", credits.getCredits().longValue());
                        // The credit amount is the event value in both trackers: a long for Google
                        // Analytics, a double for Leanplum.
                        LeanplumUtils.trackEvent("Apply invite code", credits.getCredits().doubleValue(), "Success", 1);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        // The user has left the screen, so there is nothing to show the error on.
                        if (!isAdded()) {
                            return;
                        }
                        // This generic message stays if the body can't be parsed or the ErrorCode
                        // matches no case below.
                        String errorMessage = getString(R.string.error_something_went_wrong);
                        Gson gson = new Gson();
                        try {
                            // A null or non-JSON body, or one without ErrorCode, throws here or on
                            // the next line and lands in the catch. For example,
                            // {"ErrorCode":-102} selects error_promo_code_invite_used.
                            JsonObject jsonResult = gson.fromJson(content, JsonObject.class);
                            int errorCode = jsonResult.get("ErrorCode").getAsInt();
                            switch(errorCode) {
                                case -101:
                                    errorMessage = getString(R.string.error_promo_code_not_found);
                                    break;

                                case -102:
                                    errorMessage = getString(R.string.error_promo_code_invite_used);
                                    break;

                                case -103:
                                    errorMessage = getString(R.string.error_promo_code_old_user);
                                    break;

                                case -104:
                                    errorMessage = getString(R.string.error_promo_code_self_invite);
                                    break;

                                case -105:
                                    errorMessage = getString(R.string.error_promo_code_used);
                                    break;
                            }
                        } catch (Exception e) {
                            // Do nothing, go on with default error message
                        }

                        // The OK button has no listener, so it only dismisses the dialog.
                        new AlertDialog.Builder(mContext)
                                .setTitle(R.string.promo_code_apply_error_title)
                                .setMessage(errorMessage)
                                .setPositiveButton(R.string.dialog_ok, null)
                                .show();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Runs after either success or failure, so the button always becomes
                        // tappable again.
                        mApplyCodeButton.setClickable(true);
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reported on every start, so returning to this screen counts as a new screen view.
        AnalyticsUtils.trackScreen(mContext, mTracker, mTrackerScreenName);
        LeanplumUtils.trackScreen(mTrackerScreenName);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Facebook SDK gets an app activation on every resume of this fragment.
        AppEventsLogger.activateApp(mActivity);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Tells Google Analytics the host activity stopped, pairing with the screen report in
        // onStart.
        GoogleAnalytics.getInstance(mActivity).reportActivityStop(mActivity);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The action bar is looked up again each time the menu is prepared; a null bar is skipped.
        mActionBar = ((ActionBarActivity)mContext).getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setTitle(R.string.label_rewards);
        }
    }

    /**
     * Fills in the code and the info message, which is formatted from the wrapper's toString and
     * maxCreditsString. The share button gets its listener only here, so taps do nothing until a
     * code has been bound.
     */
    public void bindInviteCode(final InviteCodeWrapper inviteCode) {
        mPromoCodeView.setText(inviteCode.getCode());
        mRewardsMessage.setText(getString(R.string.rewards_info_message, inviteCode.toString(), inviteCode.maxCreditsString()));
        mSharePromoCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The shared message is built from the code and the wrapper's toString.
                String inviteMessage = mContext.getResources().getString(R.string.share_rewards_message, inviteCode.getCode(), inviteCode.toString());
                sharingIntent.putExtra(Intent.EXTRA_TEXT, inviteMessage);
                // Track share invite code
                AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Share invite code",
                        "Share dialog");
                LeanplumUtils.trackEvent("Share invite code", 1, "Share dialog", 1);

                // A chooser is always shown, even if only one app can take plain text.
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
            }
        });
    }
}
