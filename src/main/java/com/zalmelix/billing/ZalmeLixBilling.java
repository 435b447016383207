package com.zalmelix.billing;

/**
 * In-app billing for the ringtone product. ZalmelixActivityBase hands purchase results to the
 * screen that implements PurchaseCallback.
 */
public class ZalmeLixBilling {

    public static final String PRODUCT_RINGTONE = "zalmelix_ringtone";

    public interface PurchaseCallback {
        void onRingtonePurchased();

        void onPurchaseFailed();
    }
}
