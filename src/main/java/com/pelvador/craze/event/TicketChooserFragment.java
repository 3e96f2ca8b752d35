/*
 * Lets the user pick how many tickets to buy, shows the total after the user's credits are
 * deducted, and hands the purchase to the host EventFragmentActivity. newInstance derives the
 * price, the allowed count range and the starting count from the ticket and keeps them in plain
 * fields. The NumberPicker and the plus and minus buttons all go through setNumTickets, which asks
 * getPrice for the total and redraws the amounts. If no credits were supplied, they are fetched
 * asynchronously and the amounts redrawn when they arrive. The purchase button turns itself off
 * when pressed until updatePurchaseButton turns it back on, and it routes to a free purchase, a
 * payment provider or the provider chooser.
 */
package com.pelvador.craze.event;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.CreditsWrapper;
import com.pelvador.craze.entities.PaymentProvider;
import com.pelvador.craze.entities.TicketWrapper;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.TicketDiscount;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.widget.PlusMinusButton;
import com.google.android.gms.analytics.Tracker;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TicketChooserFragment extends Fragment {

	/**
	 * Starting count, used when the allowed range permits it.
	 */
	private static final int INITIAL_NUMBER_OF_TICKETS = 2;

    private static final String ANALYTICS_SCREEN_TAG = "Ticket Chooser Screen";

	private EventFragmentActivity mActivity;

	private BigDecimal mTicketPrice;

	private int mCurrentNumberTickets;

    private int mMaxTickets;
    private int mMinTickets;

    /**
     * True when the ticket has discount bundles. The selectable range then runs from the smallest
     * to the largest bundle count.
     */
    private boolean mDiscounted;

	private String mCurrency;

	private TicketWrapper mTicket;

	private CreditsWrapper mCredits;

    private SharedPreferences mPrefs;

	private Tracker mTracker;



    public static TicketChooserFragment newInstance(TicketWrapper ticket, CreditsWrapper creditsWrapper) {
        TicketChooserFragment fragment = new TicketChooserFragment();
        fragment.mTicket = ticket;
        // The price is rounded to cents and written back to the ticket, so mTicket.getPrice() sees
        // the rounded value later, for example 12.345 becomes 12.35 under HALF_UP.
        ticket.setPrice(ticket.getPrice().setScale(2, RoundingMode.HALF_UP));
        fragment.mTicketPrice = ticket.getPrice();
        fragment.mCurrency = ticket.getCurrency();
        fragment.mDiscounted = fragment.mTicket.getDiscounts() != null && !fragment.mTicket.getDiscounts().isEmpty();
        fragment.mMinTickets = 1;
        // For example, a limit of 10 per purchase with 3 tickets left gives a maximum of 3 and a
        // start of min(2, 3) = 2.
        fragment.mMaxTickets = Math.min(ticket.getMaxTicketsPerPurchase(), ticket.getRemainingTickets());
        fragment.mCurrentNumberTickets = Math.min(INITIAL_NUMBER_OF_TICKETS, fragment.mMaxTickets);

        if (fragment.mDiscounted) {
            // The sentinels start above and below any real count so the loop finds the bundle
            // extremes. This replaces the per-purchase and remaining limits: bundles of 5 and 10
            // give a range of 5 to 10 and a start of 5, while bundles of 1 and 3 give a start of
            // 2.
            fragment.mMinTickets = 100000;
            fragment.mMaxTickets = 0;
            for (TicketDiscount discount : fragment.mTicket.getDiscounts()) {
                fragment.mMinTickets = Math.min(fragment.mMinTickets, discount.ticketCount);
                fragment.mMaxTickets = Math.max(fragment.mMaxTickets, discount.ticketCount);
            }

            if (fragment.mMinTickets > INITIAL_NUMBER_OF_TICKETS) {
                fragment.mCurrentNumberTickets = fragment.mMinTickets;
            } else if (fragment.mMaxTickets < INITIAL_NUMBER_OF_TICKETS) {
                fragment.mCurrentNumberTickets = fragment.mMaxTickets;
            } else {
                fragment.mCurrentNumberTickets = INITIAL_NUMBER_OF_TICKETS;
            }
        }
        fragment.mCredits = creditsWrapper;
        // The fields above are not in the arguments, so the instance is kept over a rotation.
        fragment.setRetainInstance(true);

        return fragment;
    }

	public TicketChooserFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		final View result = inflater.inflate(R.layout.fragment_ticket_chooser, container, false);

		setCurrency(result, mCurrency);
		TextView singleTicketPrice = (TextView) result.findViewById(R.id.single_ticket_price);
		// Shows the unit price at two decimals, because newInstance set its scale.
		singleTicketPrice.setText(mTicketPrice.toString());

        final NumberPicker numberPicker = (NumberPicker) result.findViewById(R.id.tickets_number_picker);
        numberPicker.setMinValue(mMinTickets);
        numberPicker.setMaxValue(mMaxTickets);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setValue(mCurrentNumberTickets);
		setNumTickets(result, mCurrentNumberTickets);

        // Until the response arrives, setNumTickets treats the credits as zero.
        if (mCredits == null) {
            ODataClient.getCredits(mActivity, mCurrency).execute(new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);

                    mCredits = CreditsWrapper.parseCredits(content);
                    // Redraws with the current count so the new credits are deducted from the
                    // total shown.
                    setNumTickets(result, mCurrentNumberTickets);
                }

            });
        }
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (picker == numberPicker) {
                    setNumTickets(result, newVal);
                }
            }
        });


        final Button purchaseButton = (Button) result.findViewById(R.id.tickets_purchase_button);

		purchaseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // Stays unclickable after the first press until the activity calls
                // updatePurchaseButton.
                purchaseButton.setClickable(false);

                // A zero or negative price skips payment providers entirely.
                if (mTicket.getPrice().compareTo(BigDecimal.ZERO) <= 0) {
                    mActivity.purchaseFreeTickets(mTicket, mCurrentNumberTickets);

                } else {

                    // The preference is stored as a string code, and "0" is used when none has
                    // been saved.
                    String paymentPref = mPrefs.getString("paymentPreference", "0");
                    switch (paymentPref) {
                        case "0":  // None set
                            // Only a single preferred provider submits directly. Zero providers,
                            // or more than one, open the provider chooser instead.
                            if (mTicket.getPreferredProviders().size() == 1) {
                                PaymentProvider provider = mTicket.getPreferredProviders().get(0);
                                switch (provider) {
                                    case BRAINTREE:
                                        mActivity.makeBraintreeSubmit(mTicket, mCurrentNumberTickets, mCredits);
                                        break;

                                    case MOLLIE:
                                        mActivity.makeIdealSubmit(mTicket, mCurrentNumberTickets, mCredits);

                                        break;
                                    default:
                                        // nothing
                                        break;
                                }

                            } else {
                                mActivity.showPaymentProviderChooser(mTicket, mCurrentNumberTickets);
                            }
                            break;
                        case "1":  // Credit
                            mActivity.makeBraintreeSubmit(mTicket, mCurrentNumberTickets, mCredits);
                            break;
                        case "2":  // Bank Transfer
                            mActivity.makeIdealSubmit(mTicket, mCurrentNumberTickets, mCredits);

                            break;
                        default:
                            // nothing
                            break;
                    }
                }
			}
		});
		View v =  result.findViewById(R.id.ticket_chooser_top);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.closeTicketChooser();
			}
		});

		PlusMinusButton plusButton = (PlusMinusButton) result.findViewById(R.id.plus_button);
		PlusMinusButton minusButton = (PlusMinusButton) result.findViewById(R.id.minus_button);
		
		plusButton.setButtonType(PlusMinusButton.ButtonType.PLUS);
		minusButton.setButtonType(PlusMinusButton.ButtonType.MINUS);

		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Clamped at the maximum, so at 3 of 3 a press leaves the count at 3. The picker
                // is then moved to match.
                mCurrentNumberTickets = Math.min(mCurrentNumberTickets + 1, mMaxTickets);
                setNumTickets(result, mCurrentNumberTickets);
                numberPicker.setValue(mCurrentNumberTickets);
			}
		});
		
		minusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Clamped at the minimum, the same way as the plus button.
                mCurrentNumberTickets = Math.max(mCurrentNumberTickets - 1, mMinTickets);
                setNumTickets(result, mCurrentNumberTickets);
                numberPicker.setValue(mCurrentNumberTickets);
			}
		});

		// Get tracker.
		mTracker = ((CrazeApplication) mActivity.getApplication()).getTracker();
		mTracker.enableAdvertisingIdCollection(true);


		return result;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mActivity = (EventFragmentActivity) activity;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mActivity is already set here because onAttach runs before onCreate.
		LeanplumUtils.initializeTracking(mActivity);
	}

    @Override
    public void onStart() {
        super.onStart();
        // mTracker was assigned in onCreateView, which runs before onStart.
        AnalyticsUtils.trackScreen(mActivity, mTracker, ANALYTICS_SCREEN_TAG);
        LeanplumUtils.trackScreen(ANALYTICS_SCREEN_TAG);


    }

    public void updatePurchaseButton() {
        // Must be called while the fragment's view exists, because getView() returns null
        // otherwise.
        getView().findViewById(R.id.tickets_purchase_button).setClickable(true);
    }

	/**
	 * Also stores num as the current count, so picker changes update the field that the purchase
	 * button reads. Credits are capped at the price: a total of 20.00 with 5.00 in credits shows
	 * 15.00 to pay and 5.00 used, while 30.00 in credits shows 0.00 to pay and 20.00 used.
	 */
	private void setNumTickets(View view, int num) {
		mCurrentNumberTickets = num ;
		TextView numTickets = (TextView) view.findViewById(R.id.number_of_tickets);
		numTickets.setText("x" + num);
		TextView totalPrice = (TextView) view.findViewById(R.id.total_ticket_price);
        TextView creditsView = (TextView) view.findViewById(R.id.total_rewards);
        BigDecimal price = getPrice();
        BigDecimal credits;
        if (mCredits == null) {
        	// Zero at scale 2, so it displays as 0.00.
        	credits = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
        } else {
        	credits = mCredits.getCredits();
        }
        if (credits.compareTo(price) <= 0) {
            price = price.subtract(credits);
        } else {
            credits = price;
            price = price.subtract(credits);
        }
        if (mDiscounted) {
            // The per-ticket figure is the total after credits divided by the count, for example
            // 25.00 for 3 tickets gives 8.33 with HALF_EVEN.
            BigDecimal singleTicketPrice = price.divide(BigDecimal.valueOf(mCurrentNumberTickets), 2, RoundingMode.HALF_EVEN);
        	TextView textView = (TextView) view.findViewById(R.id.single_ticket_price);
        	textView.setText(singleTicketPrice.toString());
        }
        totalPrice.setText(price.toString());
        creditsView.setText(credits.toString());
	}


	
	private void setCurrency(View view, String currency) {
		TextView ticketCurrency = (TextView) view.findViewById(R.id.single_ticket_price_currency);
		ticketCurrency.setText(currency);
		TextView totalCurrency = (TextView) view.findViewById(R.id.total_ticket_price_currency);
		totalCurrency.setText(currency);
        TextView rewardsCurrency = (TextView) view.findViewById(R.id.rewards_currency);
        rewardsCurrency.setText(currency);

	}

    /**
     * Returns a bundle's price when one matches the current count exactly. Otherwise it returns
     * the unit price times the count, for example 7.50 × 3 = 22.50, always at two decimals.
     */
    private BigDecimal getPrice() {
        if (mDiscounted) {
            for (TicketDiscount discount : mTicket.getDiscounts()) {
                if (discount.ticketCount == mCurrentNumberTickets) {
                    return discount.price.setScale(2, RoundingMode.HALF_EVEN);
                }
            }
            // no discount matches the selected number of tickets, so the regular price applies
        }
        return mTicketPrice.multiply(new BigDecimal(mCurrentNumberTickets)).setScale(2, RoundingMode.HALF_EVEN);
    }

}
