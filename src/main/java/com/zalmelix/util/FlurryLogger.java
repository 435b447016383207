/*
 * Turns user actions into named analytics events, each built as a fresh HashMap of string
 * parameters and handed to a logEvent overload of the nested FlurryAgent class, or passed without
 * a map for events that take no parameters. All methods are static and keep no state between
 * calls, so they need no setup or call order. Event and parameter names come from fixed string
 * constants, except where the caller or the purchase flag chooses the key.
 */
package com.zalmelix.util;

import java.util.HashMap;
import java.util.Map;

public class FlurryLogger {
    public  static final String FLURRY_APP_KEY = "YOUR_FLURRY_APP_KEY";
    private static final String FLURRY_EVENT_HOME = "Home menu click";
    private static final String FLURRY_EVENT_BROWSE_COUNTRY = "Country";
    private static final String FLURRY_EVENT_PLAY_CHANT = "Chant Popularity";
    private static final String FLURRY_EVENT_SET_MY_TEAM = "Set My Team";
    private static final String FLURRY_EVENT_SET_RINGTONE = "Set Ringtone";
    private static final String FLURRY_EVENT_ADD_TO_FAVES  = "Add To Faves";
    private static final String FLURRY_EVENT_WHO_ARE_YA  = "Who Are Ya?";
    private static final String FLURRY_EVENT_SET_ALERTS  = "Set up alerts";
    private static final String FLURRY_PARAM_HOME_ACTION  = "Action";
    private static final String FLURRY_PARAM_BROWSE_COUNTRY  = "Browse Chants";
    private static final String FLURRY_PARAM_SET_MY_TEAM  = "Team ID";
    private static final String FLURRY_PARAM_SET_ALERTS_FREQ  = "Frequency";

    // No-op stand-in: events are not reported anywhere.
    private static class FlurryAgent {
        static void logEvent(String event) {
        }
        static void logEvent(String event, Map<String, String> paramters) {
        }
    }

    /**
     * The home-menu action label is stored under the Action parameter.
     */
    public static void logHomeMenuAction(String paramKey) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put(FLURRY_PARAM_HOME_ACTION, paramKey);
        FlurryAgent.logEvent(FLURRY_EVENT_HOME, paramMap);
    }

    /**
     * countryCode is recorded under the Browse Chants parameter of the Country event.
     */
    public static void logBrowseCountryclick(String countryCode) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put(FLURRY_PARAM_BROWSE_COUNTRY, countryCode);
        FlurryAgent.logEvent(FLURRY_EVENT_BROWSE_COUNTRY, paramMap);
    }

    /**
     * Both key and value come from the caller, so each chant event may carry a different parameter
     * name.
     */
    public static void logChantPlay(String key, String value) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put(key, value);
        FlurryAgent.logEvent(FLURRY_EVENT_PLAY_CHANT, paramMap);
    }

    /**
     * String concatenation turns the id into decimal text, so 42 becomes "42".
     */
    public static void logSetMyTeam(long teamId) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put(FLURRY_PARAM_SET_MY_TEAM, "" + teamId);
        FlurryAgent.logEvent(FLURRY_EVENT_SET_MY_TEAM, paramMap);
    }

    public static void logSetRingtone(boolean isPurchased, String outcome) {
        Map<String, String> paramMap = new HashMap<>();
        // Purchase state becomes the parameter key and outcome its value. The event therefore
        // carries one of two different keys.
        String paramKey =
                (isPurchased? "Purchased/Unlocked": "Not purchased");
        paramMap.put(paramKey,outcome);
        FlurryAgent.logEvent(FLURRY_EVENT_SET_RINGTONE, paramMap);
    }

    /**
     * Logged without a parameter map; logWhoAreYa works the same way.
     */
    public static void logAddToFaves() {
        FlurryAgent.logEvent(FLURRY_EVENT_ADD_TO_FAVES);
    }

    public static void logWhoAreYa() {
        FlurryAgent.logEvent(FLURRY_EVENT_WHO_ARE_YA);
    }

    /**
     * value must be non-null because toString is called on it; a String passes through unchanged.
     */
    public static void logSetupAlerts(CharSequence value) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put(FLURRY_EVENT_SET_ALERTS, value.toString());
        FlurryAgent.logEvent(FLURRY_EVENT_SET_ALERTS, paramMap);
    }
}
