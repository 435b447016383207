// Stand-in for C2DM push messaging: there is no push server here, so registering sends nothing.
package com.google.android.c2dm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class C2DMessaging {
    private static final String TAG = "C2DMessaging";
    private static final String PREFS_NAME = "c2dm";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private C2DMessaging() {
    }

    /** Returns the id last delivered to C2DMBaseReceiverService, or "" before any. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static void register(Context context, String senderId) {
        Log.i(TAG, "register " + senderId + ": no push server, nothing sent");
    }

    static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
