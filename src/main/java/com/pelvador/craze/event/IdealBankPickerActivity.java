package com.pelvador.craze.event;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.MollieBankInfoWrapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

/**
 * Shows the banks from SERIALIZED_BANKS_EXTRA plus a trailing "other bank" entry. It returns
 * RESULT_OK with the chosen bank as JSON under SERIALIZED_BANK_EXTRA, or with no bank extra when
 * "other" is picked. The choice is remembered in the default shared preferences.
 */
public class IdealBankPickerActivity extends ActionBarActivity {


    private static final String LAST_USED_BANK_ID = "lastUsedBankId";
    /** The bank dropdown */
    private NumberPicker mBankPicker;

    /** The ideal submit button */
    private Button mButton;

    private static final String OTHER_BANK_ID = "otherBankId";

    /**
     * The JSON string of a List<MollieBankInfoWrapper> we want to make the user select a bank from
     */
    public static final String SERIALIZED_BANKS_EXTRA = "serializedBanksExtra";

    /**
     * The number of tickets the user wanted to buy
     */
    public static final String TICKETS_COUNT_EXTRA = "ticketsCountExtra";

    /**
     * The name of the ticket the user wanted to buy
     */
    public static final String TICKET_NAME_EXTRA = "ticketNameExtra";

    /**
     * The name of the event the user wanted to buy tickets for
     */
    public static final String EVENT_NAME_EXTRA = "eventNameExtra";

    /**
     * The total price of the tickets
     */
    public static final String TOTAL_PRICE_EXTRA = "totalPriceExtra";

    /**
     * A short description of the payment to include on the payment screen
     */
    public static final String DESCRIPTION_EXTRA = "descriptionExtra";

    /**
     * The price of the tickets
     */
    public static final String TICKETS_PRICE_EXTRA = "ticketsPriceExtra";

    /**
     * The JSON of the bank the user chose to use
     */
    public static final String SERIALIZED_BANK_EXTRA = "bankIdExtra";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ideal_bank_picker);

        findViewById(R.id.bt_dropin_ui).setVisibility(View.VISIBLE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mBankPicker = (NumberPicker) findViewById(R.id.bank_chooser);
        mButton = (Button) findViewById(R.id.buy_ticket_button);

        final String serializedBanks = getIntent().getStringExtra(SERIALIZED_BANKS_EXTRA);
        int ticketsNum = getIntent().getIntExtra(TICKETS_COUNT_EXTRA, 1);
        String ticketName = getIntent().getStringExtra(TICKET_NAME_EXTRA);
        getIntent().getStringExtra(EVENT_NAME_EXTRA);

        TextView ticketsNumberName = (TextView)findViewById(R.id.bt_primary_description);
        ticketsNumberName.setText(getString(R.string.ticket_number_name, ticketsNum, ticketName));

        TextView ticketsPrice = (TextView)findViewById(R.id.bt_description_amount);
        ticketsPrice.setText(getIntent().getStringExtra(TOTAL_PRICE_EXTRA));

        TextView description = (TextView)findViewById(R.id.bt_secondary_description);
        description.setText(getIntent().getStringExtra(DESCRIPTION_EXTRA));


        final List<MollieBankInfoWrapper> banksList = MollieBankInfoWrapper.parseBankInfoes(serializedBanks);

        // One slot larger than the bank list so the "other" entry sits last. With 3 banks, indexes
        // 0-2 are banks and index 3 is "other".
        String[] banks = new String[banksList.size() + 1];
        int i;
        for (i = 0; i < banksList.size(); i++) {
            banks[i] = banksList.get(i).getName();
        }
        // add the Other bank to the end of the list
        banks[banksList.size()] = getString(R.string.other_bank);

        // Set the range before the displayed values; setDisplayedValues needs at least max - min +
        // 1 entries.
        mBankPicker.setMinValue(0);
        mBankPicker.setMaxValue(banks.length-1);
        mBankPicker.setDisplayedValues(banks);
        mBankPicker.setWrapSelectorWheel(false);


        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(IdealBankPickerActivity.this).edit();

                Intent result = new Intent();
                // serializeNulls keeps null bank fields as explicit JSON nulls in the result.
                Gson gson = new GsonBuilder().serializeNulls().create();
                // Any index at or past the list size is the "other" entry. The result then carries
                // no SERIALIZED_BANK_EXTRA.
                if (mBankPicker.getValue() >= banksList.size()) {
                    editor.putString(LAST_USED_BANK_ID, OTHER_BANK_ID);
                } else {
                    MollieBankInfoWrapper bank = banksList.get(mBankPicker.getValue());
                    editor.putString(LAST_USED_BANK_ID, bank.getId());
                    result.putExtra(SERIALIZED_BANK_EXTRA, gson.toJson(bank));
                }
                // apply() writes in the background, so finishing right after does not wait for the
                // disk.
                editor.apply();

                setResult(RESULT_OK, result);
                finish();
            }
        });


        // Preselect the last used bank. If its id is no longer in the list, the picker keeps its
        // initial value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IdealBankPickerActivity.this);
        if (prefs.contains(LAST_USED_BANK_ID)) {
            String lastBankId = prefs.getString(LAST_USED_BANK_ID, null);
            if (lastBankId.equals(OTHER_BANK_ID)) {
                mBankPicker.setValue(banksList.size());
            } else {
                // try to find the bank by ID
                for (i = 0; i < banksList.size(); i++) {
                    if (lastBankId.equals(banksList.get(i).getId())) {
                        mBankPicker.setValue(i);
                        break;
                    }

                }
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }




}
