/*
 * Enumerates payment providers and converts their names back into constants, returning null
 * instead of throwing on bad input.
 */
package com.pelvador.craze.entities;

import java.util.Locale;

public enum PaymentProvider {
    BRAINTREE,
    MOLLIE;

    public static PaymentProvider getValue(String value)
    {
        PaymentProvider provider;
        try {
            // Upper-casing with Locale.US keeps the match independent of the device language, so
            // any letter case matches.
            provider = PaymentProvider.valueOf(value.toUpperCase(Locale.US));
        }
        catch (IllegalArgumentException | NullPointerException e) //Was not valid one, assign null
        {
            provider = null;
        }
        return provider;
    }
}
