package com.zalmelix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.zalmelix.billing.ZalmeLixBilling;

/**
 * Base of every screen. It owns the billing processor and passes purchase results to a screen
 * that implements ZalmeLixBilling.PurchaseCallback.
 */
public abstract class ZalmelixActivityBase extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Not a key: the real licence key is not part of these sources. It is never empty, so the
     * library still checks every purchase's signature, and with this value no purchase passes.
     */
    private static final String LICENSE_KEY = "LICENSE-KEY-NOT-INCLUDED";

    protected BillingProcessor billingProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingProcessor = new BillingProcessor(this, LICENSE_KEY, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        billingProcessor.release();
        super.onDestroy();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        if (ZalmeLixBilling.PRODUCT_RINGTONE.equals(productId) && this instanceof ZalmeLixBilling.PurchaseCallback) {
            ((ZalmeLixBilling.PurchaseCallback) this).onRingtonePurchased();
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.w("FAN", "Billing error " + errorCode);
        if (this instanceof ZalmeLixBilling.PurchaseCallback) {
            ((ZalmeLixBilling.PurchaseCallback) this).onPurchaseFailed();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingInitialized() {
    }
}
