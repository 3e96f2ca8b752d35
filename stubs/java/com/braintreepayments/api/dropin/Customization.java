/* Stand-in for Braintree drop-in's customization of its payment screen: the descriptions, amount and button text to show. */
package com.braintreepayments.api.dropin;

import java.io.Serializable;

/**
 * Serializable holder of the payment screen's descriptions, amount and button text, filled through
 * CustomizationBuilder; build hands back the builder's single instance, so setter calls made after
 * build still change it.
 */
public class Customization implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mPrimaryDescription;
    private String mSecondaryDescription;
    private String mAmount;
    private String mSubmitButtonText;

    private Customization() {
    }

    public static class CustomizationBuilder {

        private final Customization mCustomization = new Customization();

        public CustomizationBuilder primaryDescription(String primaryDescription) {
            mCustomization.mPrimaryDescription = primaryDescription;
            return this;
        }

        public CustomizationBuilder secondaryDescription(String secondaryDescription) {
            mCustomization.mSecondaryDescription = secondaryDescription;
            return this;
        }

        public CustomizationBuilder amount(String amount) {
            mCustomization.mAmount = amount;
            return this;
        }

        public CustomizationBuilder submitButtonText(String submitButtonText) {
            mCustomization.mSubmitButtonText = submitButtonText;
            return this;
        }

        public Customization build() {
            return mCustomization;
        }
    }
}
