/*
 * Fetches data from the server in the background and writes it into the local database.
 * onPreExecute runs on the main thread: it gets the database helper, builds the REST client and
 * reads the C2DM registration id, starting registration if there is none. doInBackground then does
 * either an incremental pull of all data plus the user's team chants, or a full pull of one team's
 * chants. It returns any IOException instead of throwing it, so callers see null for success in
 * onPostExecute.
 */
package com.zalmelix.service;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zalmelix.api.zalmelix.RestClient;
import com.zalmelix.api.zalmelix.model.Chant;
import com.zalmelix.api.zalmelix.response.PullResponse;
import com.zalmelix.config.Config;
import com.zalmelix.data.DatabaseHelper;
import com.zalmelix.data.Prefs;
import com.google.android.c2dm.C2DMessaging;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class DataServiceAsyncTask extends AsyncTask<Void, Void, Exception> {

    /**
     * DataJobService.REFRESH_DATA or REFRESH_TEAM_CHANTS; any other value makes no requests and
     * reports success.
     */
    private int type;
    private final Context context;
    /**
     * true sends since = 0, so everything is fetched instead of only changes.
     */
    private boolean initialDevDownload = false;
    /**
     * Read only for REFRESH_TEAM_CHANTS, where it must be non-null.
     */
    private Long teamId;

    private RestClient restClient;
    private DatabaseHelper mDBHelper;
    private String registrationId;

    public DataServiceAsyncTask(Context context, int type, boolean initialDevDownload, Long teamId) {
        this.type = type;
        this.initialDevDownload = initialDevDownload;
        this.context = context;
        this.teamId = teamId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Timber.v("onPreExecute");

        mDBHelper = DatabaseHelper.getInstance(context);
        restClient = new RestClient(Config.API_BASE_URL, Prefs.getDeviceId());

        // Register for C2DM if there is no registration id yet
        registrationId = C2DMessaging.getRegistrationId(context);
        Log.i("FAN", "Existing C2DM registrationId: " + registrationId);
        // null, "0" and empty all mean unregistered. Registration finishes later in
        // C2DMReceiverService.onRegistered, which starts another refresh; this run still sends the
        // old value.
        if (registrationId == null || "0".equals(registrationId) || TextUtils.isEmpty(registrationId)) {
            Log.i("FAN", "Registering for C2DM...");
            C2DMessaging.register(context, Config.C2DM_SENDER);
        }
    }

    @Override
    protected Exception doInBackground(Void[] params) {
        try {
            Timber.v("doInBackground start type: %d teamId: %s", type, String.valueOf(teamId));

            if (type == DataJobService.REFRESH_DATA) {
                // The since value is epoch seconds: a stored date that getTime() gives as
                // 1,500,000,000,000 ms is sent as 1,500,000,000.
                PullResponse response = restClient.pull(
                        initialDevDownload ? 0 : getSinceDate(mDBHelper.getLastUpdated()).getTime() / 1000, registrationId).execute().body();
                parseData(response);

                // Update last updated time to now
                mDBHelper.updateLastUpdated(System.currentTimeMillis());

                // Team chants are pulled only when a team id above 0 is stored.
                if (Prefs.getMyTeamId() > 0) {
                    List<Chant> chantResponse = restClient.pullChants(
                            initialDevDownload ? 0
                                    : getSinceDate(mDBHelper.getChantsLastUpdated()).getTime() / 1000,
                            (int) Prefs.getMyTeamId()
                    ).execute().body();
                    parseChants(chantResponse);

                    // Update last chants updated time to now
                    mDBHelper.updateChantsLastUpdated(System.currentTimeMillis());
                }
            } else if (type == DataJobService.REFRESH_TEAM_CHANTS) {
                // Refresh entire team chant list
                List<Chant> chantResponse = restClient.pullChants(0, teamId.intValue()).execute().body();
                parseChants(chantResponse);
            }
            Timber.v("doInBackground success");
            return null;
        } catch (IOException e) {
            Timber.w(e.getMessage());
            // Only IOException is caught; returning it lets onPostExecute tell failure (non-null)
            // from success (null).
            return e;
        }
    }

    private void parseChants(List<Chant> chants) {
        mDBHelper.insertChants(chants);
    }

    private Date getSinceDate(String sinceDate) {
        // Only the date part is parsed; the time of day in the stored string is ignored.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so this floor falls in the second month of 1970, at the
        // current time of day.
        cal.set(1970, 1, 1);
        Date date = cal.getTime();
        if (sinceDate != null) {
            try {
                Date tmpDate = sdf.parse(sinceDate);
                // Parsed dates before the floor are clamped up to it; null or unparsable strings
                // also fall back to the floor.
                if (tmpDate.before(date)) {
                    return date;
                } else {
                    return tmpDate;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    public void parseData(PullResponse data) {
        if (data == null) {
            Timber.e("data is null");
            return;
        }

        // Each list goes to its own insert method; latestchants goes through the same insertChants
        // used for team chants.
        mDBHelper.insertCountries(data.countries);
        mDBHelper.insertLeagues(data.leagues);
        mDBHelper.insertTeamColors(data.teamcolour);
        mDBHelper.insertTeams(data.teams);
        mDBHelper.insertStaffPicks(data.topchants);
        mDBHelper.insertChants(data.latestchants);

    }
}
