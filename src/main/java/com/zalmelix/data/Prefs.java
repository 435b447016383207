/*
 * Stores each setting under its own key in one private preferences file named zalmelix, through
 * static getters and setters over a single shared handle. Getters return a default when a key is
 * absent. Setters write with apply, so the next read sees the new value at once while the disk
 * write happens in the background. Lists of ids are kept as one comma-joined string.
 */
package com.zalmelix.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings, kept in SharedPreferences. init must run before any other call.
 */
public class Prefs {

    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_MY_TEAM_ID = "my_team_id";
    private static final String KEY_UPDATE_FREQUENCY = "update_frequency";
    private static final String KEY_IS_AD_FREE = "is_ad_free";
    private static final String KEY_FAVOURITES = "favourites";
    private static final String KEY_RINGTONES = "ringtones";

    /**
     * Null until init runs; every other method dereferences it.
     */
    private static SharedPreferences sPrefs;

    public static void init(Context context) {
        sPrefs = context.getSharedPreferences("zalmelix", Context.MODE_PRIVATE);
    }

    public static String getDeviceId() {
        return sPrefs.getString(KEY_DEVICE_ID, null);
    }

    public static void setDeviceId(String deviceId) {
        sPrefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    /**
     * -1 when no team has been chosen.
     */
    public static long getMyTeamId() {
        return sPrefs.getLong(KEY_MY_TEAM_ID, -1);
    }

    public static void setMyTeamId(long teamId) {
        sPrefs.edit().putLong(KEY_MY_TEAM_ID, teamId).apply();
    }

    /**
     * 0 no updates (the default), 1 daily, 2 weekly.
     */
    public static int getUpdateFrequency() {
        return sPrefs.getInt(KEY_UPDATE_FREQUENCY, 0);
    }

    public static void setUpdateFrequency(int frequency) {
        sPrefs.edit().putInt(KEY_UPDATE_FREQUENCY, frequency).apply();
    }

    /**
     * False unless the ad-free upgrade was bought.
     */
    public static boolean getIsAdFree() {
        return sPrefs.getBoolean(KEY_IS_AD_FREE, false);
    }

    public static List<Long> getFavourites() {
        return getIds(KEY_FAVOURITES);
    }

    public static void setFavourites(List<Long> favourites) {
        setIds(KEY_FAVOURITES, favourites);
    }

    public static ArrayList<Long> getRingtones() {
        return getIds(KEY_RINGTONES);
    }

    public static void setRingtones(ArrayList<Long> ringtones) {
        setIds(KEY_RINGTONES, ringtones);
    }

    /**
     * Reads a list saved by setIds; for example, the string 2,7 gives [2, 7], and an absent or
     * empty value splits into no parts and yields an empty list.
     */
    private static ArrayList<Long> getIds(String key) {
        ArrayList<Long> ids = new ArrayList<>();
        for (String id : TextUtils.split(sPrefs.getString(key, ""), ",")) {
            // A part that is not a whole number throws NumberFormatException; order and duplicates
            // are kept as stored.
            ids.add(Long.valueOf(id));
        }
        return ids;
    }

    /**
     * An empty list is stored as the empty string, which getIds reads back as an empty list.
     */
    private static void setIds(String key, List<Long> ids) {
        sPrefs.edit().putString(key, TextUtils.join(",", ids)).apply();
    }
}
