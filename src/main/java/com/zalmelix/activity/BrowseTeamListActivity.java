/*
 * Lists the teams of one country, grouped under league dividers, and opens a team's chant page
 * when a team row is tapped. A GetTeamsTask reads the country's teams off the main thread. When it
 * completes, its cursor replaces the previous one, and populateUI builds a LeaguesAndTeamsAdapter
 * that copies every cursor row into divider and team objects. Later queries, started on each
 * resume and each database-updated broadcast, rebuild those rows and refresh the list.
 */
package com.zalmelix.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmelix.R;
import com.zalmelix.data.DatabaseHelper;
import com.zalmelix.receiver.DataServiceIntentReceiver;
import com.zalmelix.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BrowseTeamListActivity extends ZalmelixActivityBase implements AdapterView.OnItemClickListener {

    private DatabaseHelper mDBHelper;
    /**
     * The task in flight; queryDatabase cancels and replaces it, and onPause cancels it and clears
     * the field.
     */
    private GetTeamsTask mGetDataTask;
    private DataServiceIntentReceiver mDataServiceReceiver;
    private String mCountryCode; // The country we're browsing
    /**
     * The cursor from the last completed task. The adapter reads it only while building rows, and
     * onDestroy closes it.
     */
    private Cursor mTeamsCursor;
    private LeaguesAndTeamsAdapter mAdapter;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browse_team_list_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Initialize the database helper
        mDBHelper = DatabaseHelper.getInstance(this);

        // Read the country code
        mCountryCode = getIntent().getExtras().getString("com.zalmelix.extra.COUNTRY_CODE");

        // The intent must carry extras holding the country code; a missing key leaves mCountryCode
        // null, and that null is passed to the query.
        mListView = findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);

        // Initialize receiver
        mDataServiceReceiver = new DataServiceIntentReceiver(this) {
            @Override
            protected void onDataDownloadFailed() {
                // Don't care
            }

            @Override
            protected void onCannotWriteToDisk() {
                // Don't care
            }

            @Override
            public void onDatabaseUpdated() {
                Log.i("FAN", "DB updated, requerying");
                // Requeries on each database update while registered, which is only between
                // onResume and onPause.
                queryDatabase();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Start listening for data refresh notifications
        mDataServiceReceiver.register();

        // Gives the first load, and a refresh of data that changed while the page was paused.
        queryDatabase();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop listening for data refresh notifications
        mDataServiceReceiver.unregister();

        // A cancelled task closes its cursor in onCancelled, so nothing is handed over after
        // pausing.
        if (mGetDataTask != null) {
            mGetDataTask.cancel(true);
            mGetDataTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mTeamsCursor != null) {
            mTeamsCursor.close();
            mTeamsCursor = null;
        }

        mDBHelper = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Divider rows ignore taps; for team rows the tag is the team id that getView set.
        int type = mAdapter.getItemViewType(position);
        if (type == LeaguesAndTeamsAdapter.VIEW_TYPE_TEAM) {
            Long teamId = (Long)view.getTag();
            BrowseTeamChantListActivity.start(this, teamId);
            overridePendingTransition(-1, -1);
        }
    }

    private void queryDatabase() {
        // Cancel any in progress task
        if (mGetDataTask != null) {
            // The old task is cancelled so that only the newest cursor reaches mTeamsCursor.
            mGetDataTask.cancel(true);
        }
        mGetDataTask = new GetTeamsTask();
        mGetDataTask.execute(mCountryCode);
    }

    private void populateUI() {
        // Relies on mTeamsCursor being set, which onPostExecute does just before calling this.
        if (mAdapter == null) {
            mAdapter = new LeaguesAndTeamsAdapter(this);
            mListView.setAdapter(mAdapter);
        } else {
            // The rows are copied from the cursor when an adapter is made, so take the new ones.
            mAdapter.mRows = new LeaguesAndTeamsAdapter(this).mRows;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the teams on a background thread. The cursor reaches mTeamsCursor on the main thread
     * when the task completes, and the one it replaces is closed.
     */
    private class GetTeamsTask extends AsyncTask<String, Void, Cursor> {

        @Override
        protected Cursor doInBackground(String... params) {
            String countryCode = params[0];
            // Runs on the worker thread; params[0] is mCountryCode.
            return mDBHelper.getTeamsForCountryCode(countryCode);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            if (!isCancelled()) {
                // The replaced cursor is closed here because the adapter keeps only copied rows,
                // not the cursor.
                if (mTeamsCursor != null) {
                    mTeamsCursor.close();
                }
                mTeamsCursor = cursor;
                populateUI();
            }
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            // AsyncTask calls this instead of onPostExecute when the task is cancelled; the cursor
            // has no other owner, so it is closed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private class LeaguesAndTeamsAdapter extends BaseAdapter {

        /**
         * Returned by getItemViewType; ListView requires these values to stay within 0 to
         * getViewTypeCount() minus one.
         */
        public static final int VIEW_TYPE_DIVIDER = 0;
        public static final int VIEW_TYPE_TEAM = 1;

        private class LeagueDivider {
            public String league_name;
        }

        private class TeamRow {
            public long team_id;
            public String team_name;
            public int chant_count;
            public String scarf_slug;
            public String iconColors;
        }

        private Context mContext;
        /**
         * LeagueDivider and TeamRow objects in display order; getItemViewType tells them apart by
         * class.
         */
        private ArrayList<Object> mRows;

        private final int iconColorsColIndex;
        private int scarfSlugColIndex;
        private int teamIdColIndex;
        private int teamNameColIndex;
        private int leagueIdColIndex;
        private int leagueNameColIndex;
        private int chantCountColIndex;

        public LeaguesAndTeamsAdapter(Context context) {
            mContext = context;
            mRows = new ArrayList<Object>();
            // On an empty cursor, moveToFirst leaves isAfterLast true, so no rows are built and
            // the list is empty.
            mTeamsCursor.moveToFirst();

            teamIdColIndex = mTeamsCursor.getColumnIndex(DatabaseHelper.TeamsTable.ID_COLUMN);
            teamNameColIndex = mTeamsCursor.getColumnIndex(DatabaseHelper.TeamsTable.NAME_COLUMN);
            leagueIdColIndex = mTeamsCursor.getColumnIndex(DatabaseHelper.TeamsTable.LEAGUE_ID_COLUMN);
            leagueNameColIndex = mTeamsCursor.getColumnIndex(DatabaseHelper.TeamsTable.LEAGUE_NAME_ALIAS_COLUMN);
            chantCountColIndex = mTeamsCursor.getColumnIndex(DatabaseHelper.TeamsTable.CHANT_COUNT_ALIAS_COLUMN);
            scarfSlugColIndex = mTeamsCursor.getColumnIndex(DatabaseHelper.TeamColorsTable.SLUG_COLUMN);
            iconColorsColIndex = mTeamsCursor.getColumnIndex(DatabaseHelper.TeamColorsTable.ICON_COLORS_COLUMN);

            // A divider is added whenever the league id differs from the previous row's, so the
            // cursor must list each league's teams together. Starting at -1 gives the first team a
            // divider. Example: league ids 3, 3, 5 build divider, team, team, divider, team, five
            // rows in all; ids 3, 5, 3 would give league 3 two dividers.
            long currentLeagueId = -1;
            while (!mTeamsCursor.isAfterLast()) {

                long leagueId = mTeamsCursor.getLong(leagueIdColIndex);
                if (leagueId != currentLeagueId) {
                    currentLeagueId = leagueId;
                    // New league section, add divider
                    String leagueName = mTeamsCursor.getString(leagueNameColIndex);
                    LeagueDivider divider = new LeagueDivider();
                    divider.league_name = leagueName;
                    mRows.add(divider);
                }

                // Each team's values are copied now, so the rows stay valid after the cursor is
                // closed.
                TeamRow teamRow = new TeamRow();
                teamRow.team_id = mTeamsCursor.getLong(teamIdColIndex);
                teamRow.team_name = mTeamsCursor.getString(teamNameColIndex);
                teamRow.chant_count = mTeamsCursor.getInt(chantCountColIndex);
                teamRow.scarf_slug = mTeamsCursor.getString(scarfSlugColIndex);
                teamRow.iconColors = mTeamsCursor.getString(iconColorsColIndex);
                mRows.add(teamRow);

                mTeamsCursor.moveToNext();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Reusing convertView relies on getViewTypeCount and getItemViewType, through which
            // the list offers back only a view of the same type. Only fresh views are inflated,
            // and they get explicit layout params because inflating without a parent drops the
            // layout's own.
            if (convertView != null) {
                v = convertView;
            } else {
                if (getItemViewType(position) == VIEW_TYPE_DIVIDER) {
                    v = LayoutInflater.from(mContext).inflate(R.layout.league_list_divider, null);
                    v.setLayoutParams(
                            new AbsListView.LayoutParams(
                                    AbsListView.LayoutParams.MATCH_PARENT,
                                    getResources().getDimensionPixelSize(R.dimen.headerRowHeight)));
                } else {
                    v = LayoutInflater.from(mContext).inflate(R.layout.team_list_row, null);
                    v.setLayoutParams(
                            new AbsListView.LayoutParams(
                                    AbsListView.LayoutParams.MATCH_PARENT,
                                    getResources().getDimensionPixelSize(R.dimen.listRowHeight)));
                }
            }

            // Load data into views
            if (getItemViewType(position) == VIEW_TYPE_DIVIDER) {
                LeagueDivider divider = (LeagueDivider)getItem(position);
                TextView tv = v.findViewById(R.id.label_textview);
                tv.setText(divider.league_name);
            } else {
                TeamRow row = (TeamRow)getItem(position);
                TextView tv = v.findViewById(R.id.label_textview);
                tv.setText(row.team_name);

                tv = v.findViewById(R.id.chant_count_textview);
                // Example: a chant count of 12 shows as "12", then a space, then the chants
                // string.
                tv.setText(String.valueOf(row.chant_count) + " " + getString(R.string.chants));

                // Colorize the team icon
                View icon = v.findViewById(R.id.team_icon);
                Util.colorizeIcon(icon, row.iconColors);

                // Populate the scarfs for this team
                ImageView iv = v.findViewById(R.id.scarf_imageview);
                try {
                    // Load team scarf bitmap
                    // A missing scarf asset falls back to the question-mark scarf.
                    InputStream inputStream = getAssets().open("scarves/" + row.scarf_slug + ".png");
                    iv.setImageBitmap(BitmapFactory.decodeStream(inputStream));
                    inputStream.close();
                } catch (IOException e) {
                    iv.setImageResource(R.drawable.scarf_question);
                    Log.w("FAN", "Unable to find correct scarf " + row.scarf_slug);
                }

                // The team id tag is read back in onItemClick.
                v.setTag(row.team_id);
            }
            return v;
        }

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            Object o = mRows.get(position);
            if (o instanceof LeagueDivider) {
                return VIEW_TYPE_DIVIDER;
            }
            return VIEW_TYPE_TEAM;
        }

        @Override
        public long getItemId(int position) {
            // Rows carry no ids of their own, so the id is the position.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, dividers and teams, matching the constants above.
            return 2;
        }
    }
}
