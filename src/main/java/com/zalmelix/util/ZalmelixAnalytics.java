/*
 * Sends app analytics to Firebase Analytics through one instance fetched at construction. Generic
 * events map category, action and label onto the item_category, item_name and content bundle keys,
 * while purchases go out as an ecommerce_purchase event built from SkuDetails fields. The action
 * strings and the custom dimension and metric index constants are public values for callers; no
 * method here reads the index constants.
 */
package com.zalmelix.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.anjlab.android.iab.v3.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Wraps Firebase Analytics. Every trackEvent goes out under the single event name
 * "ZalmelixEvent", with category, action and label carried as bundle params.
 */
public class ZalmelixAnalytics {

    private final FirebaseAnalytics firebaseAnalytics;

    /* Action */
    // Top level menu
    public static final String ACTION_MENU = "Menu";

    // Chant Recorder
    public static final String ACTION_START_RECORDING = "Start recording";
    public static final String ACTION_CHANT_SUBMISSION_RESULT = "Chant submission";

    // Dashboard
    public static final String ACTION_DASHBOARD = "Dashboard";
    public static final String ACTION_SET_RINGTONE_CLICK = "Set as ringtone click";
    public static final String ACTION_SET_FAVORITE = "Set as favorite";

    /**
     * Dimensions and metrics are numbered separately, so index 1 and index 2 each appear in both
     * groups.
     */
    public static final int CUSTOM_DIMENSION_IS_AD_FREE_INDEX = 1;
    public static final int CUSTOM_DIMENSION_TEAM_ID_INDEX = 2;
    public static final int CUSTOM_METRIC_RINGTONES_COUNT_INDEX = 1;
    public static final int CUSTOM_METRIC_FAVORITES_COUNT_INDEX = 2;
    public static final int CUSTOM_METRIC_CHANTS_SHARED_COUNT_COUNT_INDEX = 3;
    public static final int CUSTOM_METRIC_CHANTS_SUBMITTED_COUNT_COUNT_INDEX = 4;

    private static final String CATEGORY_DEFAULT = "default";

    public ZalmelixAnalytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Delegates to the four-argument overload with a null value.
     */
    public void trackEvent(String category, String action, String label) {
        trackEvent(category, action, label, null);
    }

    //Note: all will be tracked with event.
    //TODO: try to find better mapping
    public void trackEvent(String category, String action, String label, Long value) {
        // A null or empty category falls back to "default", so item_category is always set; an
        // empty action or label leaves its key out of the bundle.
        Bundle bundle = new Bundle();
        if (TextUtils.isEmpty(category)) {
            bundle.putString("item_category", CATEGORY_DEFAULT);
        } else {
            bundle.putString("item_category", category);
        }
        if (!TextUtils.isEmpty(action)) {
            bundle.putString("item_name", action);
        }
        if (!TextUtils.isEmpty(label)) {
            bundle.putString("content", label);
        }
        firebaseAnalytics.logEvent("ZalmelixEvent", bundle);
    }

    /**
     * details must be non-null; its product id, price, currency and title are copied into the
     * bundle along with the quantity.
     */
    public void trackEcommerceAction(String purchaseCode, int purchaseQuantity, SkuDetails details) {
        Bundle bundle = new Bundle();
        bundle.putInt("quantity", purchaseQuantity);
        bundle.putString("item_id", details.productId);
        bundle.putDouble("price", details.priceValue);
        bundle.putString("currency", details.currency);
        bundle.putString("item_name", details.title);
        firebaseAnalytics.logEvent("ecommerce_purchase", bundle);
    }
}
