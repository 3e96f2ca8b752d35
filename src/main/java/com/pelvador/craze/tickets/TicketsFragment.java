/*
 * Shows a list of ticket purchases that pages in more rows from an OData service as the user
 * scrolls, and reloads the first page on pull-to-refresh. When the view is built, the list starts
 * with purchases loaded from local storage, held in a finite ArrayAdapter that an EndlessAdapter
 * subclass wraps. The endless adapter fetches pages of 15 on a background thread. Its first
 * non-empty page replaces the cached rows and the store, and later pages are appended and saved.
 * The refresh task rewrites the store and rebinds the list, then resets the endless adapter's
 * paging state so later pages append after the refreshed rows.
 */
package com.pelvador.craze.tickets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.TicketPurchaseWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.google.android.gms.analytics.Tracker;
import com.uservoice.uservoicesdk.UserVoice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the swipe layout's listener in initializeListView, so a pull gesture ends up
 * in onRefresh.
 */
public class TicketsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG = TicketsFragment.class.getSimpleName();

    private static final String ANALYTICS_SCREEN_TAG = "My Tickets Screen";
	
	/**
	 * mContext and mActivity hold the same host object, both set in onAttach.
	 */
	private Context 	mContext;
	private MainFragmentActivity mActivity;
	private ActionBar	mActionBar;	
	private ListView	mTicketsListView;
	
	private EndlessTicketsAdapter 	mTicketsAdapter;
	private SwipeRefreshLayout	mPullToRefreshView;
	/**
	 * Seed list for the finite adapter, loaded from storage only while null, so a recreated view
	 * reuses the same list. ArrayAdapter keeps and mutates the list it is given.
	 */
	private List<TicketPurchaseWrapper> mTickets;

    private Tracker mTracker;

    private View mNoTicketsView;
    private View mLoaderView;

    public static SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Arguments are an empty bundle; the fragment reads no arguments in this code.
	 */
	public static TicketsFragment newInstance() {
		TicketsFragment fragment = new TicketsFragment();
        Bundle args = new Bundle();      
        fragment.setArguments(args);
		return fragment;
	}
	
	public TicketsFragment() {
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // The cast requires the host to be a MainFragmentActivity. onAttach runs before onCreate,
        // so mActivity is set when onCreate uses it.
        mActivity = (MainFragmentActivity) activity;
    }

	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        LeanplumUtils.initializeTracking(mActivity);

		// Without this, onPrepareOptionsMenu would never be called and the action bar title and up
		// button would not be set.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The last two arguments ensure LayoutParams are inflated	
		// properly.
		View view = inflater.inflate(R.layout.fragment_tickets, container, false);	
		
		// Must run before anything calls onRefresh or bindTicketPurchases, since both use the
		// adapter and swipe layout created here.
		initializeListView(view);

        mLoaderView = view.findViewById(R.id.loader_view);
        mLoaderView.setVisibility(View.GONE);

        // appendCachedData toggles this view after each page, depending on whether the finite
        // adapter is empty.
        mNoTicketsView = view.findViewById(R.id.no_tickets);

        // appendCachedData reads mTracker and skips its analytics calls while it is still null.
        mTracker = ((CrazeApplication)mActivity.getApplication()).getTracker();
        mTracker.enableAdvertisingIdCollection(true);

        return view;
	}

    @Override
    public void onStart() {
        super.onStart();

        AnalyticsUtils.trackScreen(mActivity, mTracker, ANALYTICS_SCREEN_TAG);
        LeanplumUtils.trackScreen(ANALYTICS_SCREEN_TAG);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast requires the host to extend ActionBarActivity. The bar is shown again on every
        // resume.
        mActionBar = ((ActionBarActivity)mContext).getSupportActionBar();
        mActionBar.show(); 
    }
	
	/**
	 * A null list counts as a failure and only shows a toast. A non-null list is appended to the
	 * finite adapter, which onPostExecute has just cleared. The refresh spinner stops in both
	 * cases.
	 */
	private void bindTicketPurchases(List<TicketPurchaseWrapper> elements) {
		if(elements != null) {
            // ArrayAdapter.addAll exists only from API 11, so older devices add one item at a
            // time.
            if(Build.VERSION.SDK_INT >= 11) {
                mTicketsAdapter.getFiniteAdapter().addAll(elements);
            } else {
                for(TicketPurchaseWrapper element : elements) {
                    mTicketsAdapter.getFiniteAdapter().add(element);
                }
            }

            mTicketsAdapter.notifyDataSetChanged();

            // Records the current count as the next page start and marks the first request as
            // done, so later pages append after these rows instead of replacing them.
            mTicketsAdapter.setDataShouldLoad(true);

		} else {
            Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
		}
        mPullToRefreshView.setRefreshing(false);
	}

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TicketPurchaseWrapper ticketPurchase = (TicketPurchaseWrapper) parent.getItemAtPosition(position);

            // Captured as final so the dialog callbacks below can pass it to UserVoice.
            final UserWrapper user = UserWrapper.getCurrentUser(mContext);

            Intent intent;

            // Refunded, PendingPurchase and PendingPayment each show a dialog with OK and a
            // contact option. Approved and any other status open the ticket screen.
            switch(ticketPurchase.getPurchaseStatus()) {
                case Refunded:
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.ticket_refunded_dialog_title)
                            .setMessage(R.string.ticket_refunded_dialog_message)
                            .setPositiveButton(R.string.dialog_ok, null)
                            .setNegativeButton(R.string.uv_contact_us, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // UserVoice is set up with the current user before the contact
                                    // form opens.
                                    InitUtils.initUserVoice(mContext, user);

                                    UserVoice.launchContactUs(mContext);
                                }
                            })
                            .show();
                    break;

                case PendingPurchase:
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.ticket_processing_dialog_title)
                            .setMessage(R.string.ticket_processing_dialog_message)
                            .setPositiveButton(R.string.dialog_ok, null)
                            .setNegativeButton(R.string.uv_contact_us, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    InitUtils.initUserVoice(mContext, user);

                                    UserVoice.launchContactUs(mContext);
                                }
                            })
                            .show();
                    break;

                case PendingPayment:
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.ticket_pending_payment_dialog_title)
                            .setMessage(R.string.ticket_pending_payment_dialog_message)
                            .setPositiveButton(R.string.dialog_ok, null)
                            .setNegativeButton(R.string.uv_contact_us, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    InitUtils.initUserVoice(mContext, user);

                                    UserVoice.launchContactUs(mContext);
                                }
                            })
                            .show();
                    break;

                case Approved:
                // Because default shares this branch, any status not listed above opens the
                // ticket.
                default:
                    intent = new Intent(mContext, ShowTicketActivity.class);
                    String serializedTicketPurchase = TicketPurchaseWrapper.gsonSerializeTicketPurchase(ticketPurchase);
                    // ShowTicketActivity must read the extra under this same key.
                    intent.putExtra("SerializedTicketPurchase", serializedTicketPurchase);
                    startActivity(intent);
                    break;
            }
        }
    };

	@Override
	public void onRefresh() {
        // A new task is created each time because an AsyncTask instance can execute only once.
        new RefreshListView().execute();
	}

    class RefreshListView extends AsyncTask<Void, Void, List<TicketPurchaseWrapper>> {
        @Override
        protected List<TicketPurchaseWrapper> doInBackground(Void... params) {
            // Always fetches the first page of 15, the same size as
            // EndlessTicketsAdapter.PAGE_SIZE.
            int skip = 0;
            final int take = 15;

            List<TicketPurchaseWrapper> ticketPurchases = new ArrayList<TicketPurchaseWrapper>();

            ODataRequest request = ODataClient.getTicketPurchases(mContext, skip, take);
            // Runs synchronously on the background thread. A null result is treated as a failed
            // request.
            String result = request.executeSynchronous();

            if(result != null) {
                ticketPurchases = TicketPurchaseWrapper.parseMany(ODataClient.getValueFromResponse(result));

                // The store is replaced with the fresh page. If the request failed, the else
                // branch returns the stored purchases instead, so the list can still show data.
                TicketPurchaseWrapper.clear(mContext);
                TicketPurchaseWrapper.save(mContext, ticketPurchases);
            } else {
                ticketPurchases = TicketPurchaseWrapper.load(mContext);
            }
            return ticketPurchases;
        }

        @Override
        protected void onPostExecute(List<TicketPurchaseWrapper> elements) {
            // Runs on the UI thread. Clearing first makes bindTicketPurchases replace the rows
            // rather than append to them.
            mTicketsAdapter.clear();
            TicketPurchaseWrapper.save(mContext, elements);
            bindTicketPurchases(elements);
        }
    }

	private void initializeListView(View view) {
		mPullToRefreshView = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
		mTicketsListView = (ListView) view.findViewById(R.id.tickets_listview);

        // Loaded only once per fragment instance, so a rebuilt view keeps the rows already shown.
        if(mTickets == null) {
            mTickets = TicketPurchaseWrapper.load(mContext);
        }

        TicketsAdapter finiteTicketsAdapter = new TicketsAdapter(mContext, mTickets);
        mTicketsAdapter = new EndlessTicketsAdapter(mContext, finiteTicketsAdapter);

        int tabsHeight = (int) mContext.getResources().getDimension(R.dimen.default_tabs_height);
        // Example: a tabs height of 50 px with a 2 px divider gives 48.
        tabsHeight -= mTicketsListView.getDividerHeight();

        mTicketsListView.setAdapter(mTicketsAdapter);
        mTicketsListView.setOnItemClickListener(mOnItemClickListener);

		mPullToRefreshView.setOnRefreshListener(this);
        mPullToRefreshView.setColorSchemeResources(
                R.color.accent_color_darker,
                R.color.accent_color_darker,
                R.color.accent_color,
                R.color.accent_color_darker
        );

        // The spinner starts at tabsHeight and ends 20% lower. For 48 px, that is 48 to 57, since
        // 57.6 is truncated.
        int shift = (int) (tabsHeight * 1.2);
        mPullToRefreshView.setProgressViewOffset(false, tabsHeight, shift);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
    	// Set each time the menu is prepared. The null check covers hosts without a support action
    	// bar.
    	mActionBar = ((ActionBarActivity)mContext).getSupportActionBar();
    	if (mActionBar != null) {

            mActionBar.show();

    		mActionBar.setTitle(R.string.my_tickets);
    		mActionBar.setHomeButtonEnabled(true);
    		mActionBar.setDisplayHomeAsUpEnabled(true);
    		mActionBar.setDisplayShowTitleEnabled(true);
    	}
		super.onPrepareOptionsMenu(menu);
	}
	
	private class TicketsAdapter extends ArrayAdapter<TicketPurchaseWrapper> {

		public TicketsAdapter(Context context, List<TicketPurchaseWrapper> objects) {
			// Resource id 0 is passed because getView always inflates its own row layout.
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows get a holder that caches their child views; recycled rows reuse the holder
			// stored in their tag.
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.ticket_list_item, parent, false);
				
				TicketHolder ticketHolder = new TicketHolder();
				ticketHolder.ticketName = (TextView)convertView.findViewById(R.id.event_name);
				ticketHolder.ticketTime = (TextView)convertView.findViewById(R.id.event_date);

				ticketHolder.ticketsCount = (TextView)convertView.findViewById(R.id.tickets_count);
				ticketHolder.ticketStatus = (TextView)convertView.findViewById(R.id.ticket_status);

				convertView.setTag(ticketHolder);
			}
			
			TicketHolder holder = (TicketHolder) convertView.getTag();
			TicketPurchaseWrapper ticket = getItem(position);

			EventWrapper event = ticket.getTicket().getEvent();
			Date now = new Date();
			// Past events get a struck-through date. The else branch clears the flag because a
			// recycled row may still carry it. OR and AND-NOT leave the other paint flags
			// untouched.
			if(now.after(event.getEndDate())) {
				holder.ticketTime.setPaintFlags(holder.ticketTime.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
                holder.ticketTime = (TextView)convertView.findViewById(R.id.event_date);
                holder.ticketTime.setPaintFlags(holder.ticketTime.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
			
			holder.ticketName.setText(event.getName());
            holder.ticketsCount.setText(getString(R.string.tickets_count_indicator, ticket.getTicketCount()));

            holder.ticketTime.setText(event.getStringStartDate());

            // Only Refunded and PendingPurchase show a label. Every other status hides it, which
            // also resets recycled rows.
            switch(ticket.getPurchaseStatus()) {
                case Refunded:
                    holder.ticketStatus.setText(R.string.ticket_refunded_label);
                    holder.ticketStatus.setVisibility(View.VISIBLE);
                    break;
                case PendingPurchase:
                    holder.ticketStatus.setText(R.string.ticket_processing_payment_label);
                    holder.ticketStatus.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.ticketStatus.setVisibility(View.GONE);
                    break;
            }

			return convertView;
		}
	}

	private class TicketHolder {
		public TextView ticketName;
		public TextView ticketStatus;
	    public TextView ticketTime;
	    public TextView ticketsCount;
	}

    /**
     * Wraps TicketsAdapter and appends pages fetched in cacheInBackground. appendCachedData runs
     * on the UI thread and moves the buffered page into the finite adapter.
     */
    private class EndlessTicketsAdapter extends EndlessAdapter {

        public static final int PAGE_SIZE = 15;

        private int mPageStart = 0;
        /**
         * Shadows the fragment's mTickets. It buffers one fetched page between cacheInBackground
         * and appendCachedData.
         */
        private List<TicketPurchaseWrapper> mTickets = new ArrayList<TicketPurchaseWrapper>();
        private RotateAnimation mRotate;
        private View mPendingView;

        /**
         * False until the first non-empty page arrives or bindTicketPurchases runs. Until then,
         * fetches start at 0 and the first page replaces the cached rows.
         */
        private boolean mFirstRequestSucceeded;

        public EndlessTicketsAdapter(Context context, ArrayAdapter wrapped) {
            // -1 means no pending-row layout resource; getPendingView builds the pending row
            // instead.
            super(context, wrapped, -1);
            initializeAnimation();
            mFirstRequestSucceeded = false;
        }

        @Override
        protected boolean cacheInBackground() throws Exception {
            // Example: with 10 cached rows, the first fetch still uses skip 0 and take 15, because
            // those rows came from storage rather than from the server.
            int skip = getWrappedAdapter().getCount();

            if(!mFirstRequestSucceeded) {
                skip = 0;
            }

            ODataRequest request = ODataClient.getTicketPurchases(mContext, skip, PAGE_SIZE);
            String result = request.executeSynchronous();
            boolean shouldContinue = true;

            if(result != null) {

                mTickets = TicketPurchaseWrapper.parseMany(ODataClient.getValueFromResponse(result));

                // An empty page returns false, which stops further appends. A failed request
                // (null) leaves the buffer empty but still returns true.
                if(mTickets.size() > 0) {
                    mPageStart += mTickets.size();
                } else {
                    shouldContinue = false;
                }
            } else {
                mTickets = new ArrayList<TicketPurchaseWrapper>();
            }
            return shouldContinue;
        }

        @Override
        protected void appendCachedData() {
            TicketsAdapter adapter = getFiniteAdapter();

            if(adapter != null) {

                // Only the first non-empty page clears the cached rows and the store. An empty
                // first page leaves the cached rows in place.
                if(!mFirstRequestSucceeded && mTickets.size() > 0) {
                    mFirstRequestSucceeded = true;

                    adapter.clear();
                    TicketPurchaseWrapper.clear(mContext);
                }
                adapter.addAll(mTickets);

                // Saves only this page. After the first-page clear, the store therefore builds up
                // page by page.
                TicketPurchaseWrapper.save(mContext, mTickets);

                if(adapter.isEmpty()) {
                    mNoTicketsView.setVisibility(View.VISIBLE);
                } else {
                    mNoTicketsView.setVisibility(View.GONE);
                }
            }

            if(mTracker != null) {
                // Zero-padded to four digits; for example, 7 loaded items gives "Loaded items
                // count: 0007".
                final String loadedLabel = String.format(Locale.getDefault(), "Loaded items count: %04d", mPageStart);
                LeanplumUtils.trackEvent("Scroll", mTickets.size(), ANALYTICS_SCREEN_TAG, mTickets.size());
                AnalyticsUtils.trackEvent(mTracker, ANALYTICS_SCREEN_TAG, "Scroll", loadedLabel);
            }

            // Emptied so the next call does not append the same page again.
            mTickets.clear();
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            View row = LayoutInflater.from(mContext).inflate(R.layout.pending_row, null);

            // In the pending row, text1 is hidden and the throbber is shown at full width and
            // starts spinning.
            mPendingView = row.findViewById(android.R.id.text1);
            mPendingView.setVisibility(View.GONE);
            mPendingView = row.findViewById(R.id.throbber);
            mPendingView.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = mPendingView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mPendingView.setLayoutParams(params);

            startProgressAnimation();
            return row;
        }

        public void setDataShouldLoad(boolean dataShouldLoad) {
            // Resyncs the page start with the current row count whether or not appending restarts.
            mPageStart = getWrappedAdapter().getCount();
            if(dataShouldLoad) {
                restartAppending();
                mFirstRequestSucceeded = true;
            }
            getFiniteAdapter().notifyDataSetChanged();
        }

        @Override
        public boolean checkForNeededAppend(int position, int adapterItemsCount) {
            boolean result;

            // Before the first success, the check always returns true. After it, the parent
            // adapter decides only when position < count - 5, since 15/2 is 7 in integer math. For
            // 30 rows, position 20 defers to the parent and position 26 returns true.
            if(mFirstRequestSucceeded && position < (adapterItemsCount - PAGE_SIZE / 2 + 2)) {
                result = super.checkForNeededAppend(position, adapterItemsCount);
            } else {
                result = true;
            }

            return result;
        }

        void startProgressAnimation() {
            if (mPendingView != null) {
                mPendingView.startAnimation(mRotate);
            }
        }

        private void initializeAnimation() {
            // A full turn around the view's centre every 600 ms, repeating forever.
            mRotate = new RotateAnimation(0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            mRotate.setDuration(600);
            mRotate.setRepeatMode(Animation.RESTART);
            mRotate.setRepeatCount(Animation.INFINITE);
        }

        public void clear() {
            TicketsAdapter adapter = getFiniteAdapter();
            // Empties the finite adapter; the local store is left unchanged here.
            adapter.clear();

            adapter.notifyDataSetChanged();
        }

        public TicketsAdapter getFiniteAdapter() {
            // In this code the wrapped adapter is always the TicketsAdapter passed in by
            // initializeListView.
            return (TicketsAdapter)getWrappedAdapter();
        }

    }
}
