/*
 * Derives a device identifier for ad test-device registration: the Settings.Secure ANDROID_ID read
 * through the held activity is hashed with MD5, rendered as hex, uppercased, logged and returned.
 */
package com.zalmelix.util;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdmobTestDevice {
    private Activity activity;

    public AdmobTestDevice(Activity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Uses the activity passed to the constructor; a null ANDROID_ID would make md5 throw when it
     * calls getBytes.
     */
    public String getThisTestDeviceId() {
        String android_id = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String deviceId = md5(android_id).toUpperCase();

        Log.d("app", "This device test id: " + deviceId);
        return deviceId;
    }

    /**
     * Returns the lowercase hex MD5 of the default-charset bytes of s, or an empty string if the
     * MD5 algorithm is unavailable.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF maps a negative byte into 0..255, so -1 becomes ff; the
                // padding loop turns a single digit such as a into 0a, giving 32 characters for 16
                // bytes.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

}
