/*
 * Shows a payment method chooser whose buttons start a Braintree or iDEAL checkout through the
 * hosting EventFragmentActivity. newInstance packs the provider list into the arguments bundle as
 * enum ordinals, along with the ticket count, and onCreate turns the ordinals back into enum
 * values. The credits object is set straight on the instance, not in the arguments. onAttach
 * stores the host activity, which every click handler calls. onCreateView makes one button visible
 * for each listed provider, and both buttons buy the activity's cheapest ticket.
 */
package com.pelvador.craze.event;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.CreditsWrapper;
import com.pelvador.craze.entities.PaymentProvider;

import java.util.ArrayList;
import java.util.List;

public class PaymentProviderFragment extends Fragment {

    private static final String NUM_TICKETS = "numTickets";

    private static final String PROVIDERS = "providers";

    private EventFragmentActivity mActivity;

    private List<PaymentProvider> mPaymentProviders;

    private int mNumTickets;

    private CreditsWrapper mCredits;


    private View mBrainTreeButton;

    private View mIdealButton;


    public static PaymentProviderFragment newInstance(List<PaymentProvider> paymentProviders, int numTickets, CreditsWrapper credits) {
        PaymentProviderFragment fragment = new PaymentProviderFragment();

        Bundle args = new Bundle();
        if (paymentProviders != null) {
            // Ordinals are stored because a Bundle holds integer lists but not enum lists, so
            // decoding in onCreate depends on PaymentProvider keeping the same constant order.
            ArrayList<Integer> providerInts = new ArrayList<Integer>();
            for (int i = 0; i < paymentProviders.size(); i++) {
                providerInts.add(paymentProviders.get(i).ordinal());
            }
            args.putIntegerArrayList(PROVIDERS, providerInts);
        }
        args.putInt(NUM_TICKETS, numTickets);
        fragment.setArguments(args);

        // mCredits lives only on this instance and is not part of the arguments bundle.
        fragment.mCredits = credits;

        return fragment;
    }

    public PaymentProviderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPaymentProviders = new ArrayList<PaymentProvider>();
        if (getArguments() != null) {
            if (getArguments().containsKey(PROVIDERS)) {
                List<Integer> providerInts = getArguments().getIntegerArrayList(PROVIDERS);
                for (int i = 0; i < providerInts.size(); i++) {
                    // values()[ordinal] reverses the encoding from newInstance, and an ordinal
                    // outside the enum throws ArrayIndexOutOfBoundsException.
                    mPaymentProviders.add(PaymentProvider.values()[providerInts.get(i)]);
                }
            }
            // Without arguments, the provider list stays empty and mNumTickets stays 0.
            mNumTickets = getArguments().getInt(NUM_TICKETS);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        mActivity = (EventFragmentActivity)activity;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_payment, container, false);

		View v =  view.findViewById(R.id.payment_chooser_top);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.closeTicketChooser();
			}
		});

		mBrainTreeButton = view.findViewById(R.id.button_braintree);
		mIdealButton = view.findViewById(R.id.button_ideal);
        mBrainTreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The activity's cheapest ticket is bought, not a ticket handed to this fragment.
                mActivity.makeBraintreeSubmit(mActivity.getCheapestTicket(), mNumTickets, mCredits);
            }
        });

        mIdealButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.makeIdealSubmit(mActivity.getCheapestTicket(), mNumTickets, mCredits);
            }
        });


        // A provider missing from the list leaves its button at whatever visibility the layout
        // gives it, and a duplicate entry only sets the same visibility twice.
        for (PaymentProvider provider : mPaymentProviders) {
            switch(provider) {
                case BRAINTREE:
                    mBrainTreeButton.setVisibility(View.VISIBLE);
                    break;
                case MOLLIE:
                    mIdealButton.setVisibility(View.VISIBLE);
                break;
            }
        }

		return view;
	}




}
