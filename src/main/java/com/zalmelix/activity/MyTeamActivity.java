/*
 * Shows the newest chants for the team saved in preferences, reusing the shared chant list screen
 * and supplying only the query. When no team is saved (id -1), it opens the team prompt and closes
 * itself.
 */
package com.zalmelix.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.zalmelix.data.Prefs;

public class MyTeamActivity extends NewAndStaffPicksActivityBase {

    private long mTeamId = -1;

    public static void start(Context context) {
        Intent intent = new Intent(context, MyTeamActivity.class);
        // CLEAR_TOP brings back an existing instance from the back stack and removes the
        // activities above it, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which starts the query that uses it.
        mTeamId = Prefs.getMyTeamId();
        super.onCreate(savedInstanceState);
        if (mTeamId == -1) {
            startActivity(new Intent(this, WhoAreYaActivity.class));
            finish();
        } else {
            Log.i("FAN", "Displaying new chants for team " + mTeamId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected Cursor executeDatabaseQuery() {
        // Runs on the background load thread with whatever team id onCreate read.
        return mDBHelper.getNewChants(mTeamId);
    }
}
