/*
 * Stand-in for Braintree drop-in's payment screen. There is no card provider here, so it answers
 * unpaid: it finishes at once with RESULT_CANCELED.
 */
package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.os.Bundle;

public class BraintreePaymentActivity extends Activity {

    public static final String EXTRA_PAYMENT_METHOD_NONCE = "com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
