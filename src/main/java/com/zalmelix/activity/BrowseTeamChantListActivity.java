/*
 * Shows one team's page: its name, nickname, colored icon, scarf, and a list of its chants that a
 * spinner of chant types can filter. Each query runs in a GetDataTask, which opens three cursors
 * off the main thread and hands them to populateUI. populateUI fills the header and either creates
 * the two cursor adapters or updates them. A resume, a spinner change or a database-updated
 * broadcast each start a new task and cancel the one in flight, so only the latest task's cursors
 * reach the fields. Tapping a chant opens its details, and the button stores this team as the
 * user's team.
 */
package com.zalmelix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmelix.R;
import com.zalmelix.data.ChantType;
import com.zalmelix.data.ChantTypes;
import com.zalmelix.data.DatabaseHelper;
import com.zalmelix.data.Prefs;
import com.zalmelix.receiver.DataServiceIntentReceiver;
import com.zalmelix.service.DataJobService;
import com.zalmelix.util.FlurryLogger;
import com.zalmelix.util.Util;

import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

public class BrowseTeamChantListActivity extends ZalmelixActivityBase implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    private DatabaseHelper mDBHelper;
    /**
     * The task in flight, if any; queryDatabase replaces it, and onPause cancels it and clears the
     * field.
     */
    private GetDataTask mGetDataTask;
    private DataServiceIntentReceiver mDataServiceReceiver;
    private long mTeamId;
    /**
     * These three cursors come from the last completed GetDataTask. The chant and type cursors are
     * also held by the adapters, and onDestroy closes whatever is still referenced here.
     */
    private Cursor mTeamCursor;
    private Cursor mChantsCursor;
    private Cursor mChantTypesCursor;
    private ChantsAdapter mChantsAdapter;
    private ChantTypesAdapter mChantTypesAdapter;
    private ListView mListView;
    private Spinner mChantTypeSpinner;
    /**
     * The chant type being shown. "*" means every type, and ChantTypesAdapter labels that row with
     * the "all" string. Any other value is a chant type id as text, read from the selected spinner
     * row.
     */
    private String mChantTypeFilter = "*";
    private Button mSetMyTeamButton;

    /**
     * Opens the page for teamId under the same extra key that onCreate reads back.
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of this page in the
     * task.
     */
    public static void start(Context context, long teamId) {
        Intent starter = new Intent(context, BrowseTeamChantListActivity.class);
        starter.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        starter.putExtra("com.zalmelix.extra.TEAM_ID", teamId);
        context.startActivity(starter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browse_team_chant_list_activity);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialize the database helper
        mDBHelper = DatabaseHelper.getInstance(this);

        // Kick off the data service
        mTeamId = getIntent().getExtras().getLong("com.zalmelix.extra.TEAM_ID");
        // mTeamId is read from the extras that start() sets, so the intent must carry extras; a
        // missing key reads as 0. The data job is then started for this team, and its database
        // updates reach the page through the receiver built below.
        DataJobService.start(this, false, mTeamId);

        Log.i("FAN", "Displaying chants for teamId " + mTeamId);

        mSetMyTeamButton = findViewById(R.id.make_this_my_team_button);
        mListView = findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);
        mChantTypeSpinner = findViewById(R.id.chant_type_spinner);
        mChantTypeSpinner.setOnItemSelectedListener(this);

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
                // Requeries on every database update. The receiver is registered only between
                // onResume and onPause, so changes made while the page is hidden are picked up by
                // the query in onResume instead.
                queryDatabase();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Start listening for data refresh notifications
        mDataServiceReceiver.register();

        // Querying on each resume gives the first load, and it also refreshes data that changed
        // while the page was paused.
        queryDatabase();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop listening for data refresh notifications
        mDataServiceReceiver.unregister();

        // Cancelling makes the task close its own cursors in onCancelled instead of handing them
        // over, so a paused page is not repopulated.
        if (mGetDataTask != null) {
            mGetDataTask.cancel(true);
            mGetDataTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the cursors the last completed task handed over; the null checks cover a page
        // destroyed before any task completed.
        if (mChantsCursor != null) {
            mChantsCursor.close();
            mChantsCursor = null;
        }
        if (mChantTypesCursor != null) {
            mChantTypesCursor.close();
            mChantTypesCursor = null;
        }
        if (mTeamCursor != null) {
            mTeamCursor.close();
            mTeamCursor = null;
        }

        mDBHelper = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is the chant id that ChantsAdapter.bindView sets, so each row view carries the
        // id of the chant it shows.
        long chantId = (Long)view.getTag();
        Intent intent = new Intent(this, ChantDetailsActivity.class);
        intent.putExtra("com.zalmelix.extra.TEAM_ID", mTeamId);
        intent.putExtra("com.zalmelix.extra.CHANT_ID", chantId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(-1, -1);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // With a CursorAdapter, the selected item is the types cursor moved to the selected row,
        // so the filter is read from that row. An empty cursor is skipped, and reselecting the
        // current filter does not requery. Example: picking a row whose type is "3" while the
        // filter is "*" sets the filter to "3" and starts a new task.
        Cursor c = (Cursor)mChantTypeSpinner.getSelectedItem();
        if (c.getCount() > 0)  {
            String filter = c.getString(c.getColumnIndex(DatabaseHelper.ChantsTable.TYPE_NAME_COLUMN));
            if (!mChantTypeFilter.equals(filter)) {
                mChantTypeFilter = filter;
                queryDatabase();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void queryDatabase() {
        // Cancel any in progress task
        if (mGetDataTask != null) {
            // Cancelling the previous task first means only the newest task's cursors reach the
            // fields; the cancelled one closes its own.
            mGetDataTask.cancel(true);
        }
        mGetDataTask = new GetDataTask();
        mGetDataTask.execute(mTeamId);
    }

    private void populateUI() {
        // Populate the team info
        mTeamCursor.moveToFirst();
        // onPostExecute calls this only when the team cursor has rows, so the move to the first
        // row is always valid here. The slug and icon colors come from the same team cursor.
        String teamName = mTeamCursor.getString(mTeamCursor.getColumnIndex(DatabaseHelper.TeamsTable.NAME_COLUMN));
        String teamNick = mTeamCursor.getString(mTeamCursor.getColumnIndex(DatabaseHelper.TeamsTable.NICK_COLUMN));
        String slug = mTeamCursor.getString(mTeamCursor.getColumnIndex(DatabaseHelper.TeamColorsTable.SLUG_COLUMN));

        TextView tv = findViewById(R.id.team_name_textview);
        tv.setText(teamName);

        // Populate the blurb
        tv = findViewById(R.id.blurb_textview);
        // An empty nickname hides the blurb view with GONE, so it takes no space in the layout.
        if (teamNick.length() > 0) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(teamNick);
        } else {
            tv.setVisibility(View.GONE);
        }

        // Color the icon
        View holder = findViewById(R.id.team_holder);
        Util.colorizeIcon(holder, mTeamCursor.getString(mTeamCursor.getColumnIndex(DatabaseHelper.TeamColorsTable.ICON_COLORS_COLUMN)));

        // Load the scarf
        ImageView imageView = findViewById(R.id.scarf_imageview);
        try {
            // Load team scarf bitmap
            // Scarves are PNG assets named after the team's color slug, e.g. slug "reds" loads
            // scarves/reds.png. A missing asset falls back to the question-mark scarf.
            InputStream inputStream = getAssets().open("scarves/" + slug + ".png");
            imageView.setImageBitmap(BitmapFactory.decodeStream(inputStream));
            inputStream.close();
        } catch (IOException e) {
            imageView.setImageResource(R.drawable.scarf_question);
            Log.w("FAN", "Unable to find correct scarf " + slug);
        }

        // Hide the set my team button if this is my team
        boolean myTeam = Prefs.getMyTeamId() == mTeamId;
        // The button is hidden when the stored team id equals this page's team.
        mSetMyTeamButton.setVisibility(myTeam ? View.GONE : View.VISIBLE);
        // The listener is set again on each populate and always uses the current mTeamId.
        mSetMyTeamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMyTeam();
            }
        });


        // The first populate creates both adapters and attaches them. Later populates swap in the
        // new cursors with changeCursor, which closes the cursor each adapter held before.
        if (mChantsAdapter == null) {
            mChantsAdapter = new ChantsAdapter(this, mChantsCursor);
            mChantTypesAdapter = new ChantTypesAdapter(this, mChantTypesCursor);
            mListView.setAdapter(mChantsAdapter);
            mChantTypeSpinner.setAdapter(mChantTypesAdapter);
        } else {
            mChantsAdapter.changeCursor(mChantsCursor);
            mChantTypesAdapter.changeCursor(mChantTypesCursor);
        }
    }

    private void setMyTeam() {
        // Stores this team and restarts the data job without a team id. It then hides the button
        // at once rather than waiting for a requery, logs the event, and shows a dialog whose OK
        // button only dismisses it.
        Prefs.setMyTeamId(mTeamId);
        DataJobService.start(this, false);
        mSetMyTeamButton.setVisibility(View.GONE);

        FlurryLogger.logSetMyTeam(mTeamId);

        new AlertDialog.Builder(this)
                .setMessage(R.string.team_selected_please_go_to_new_chants_to_set_up_alerts)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Reads the team, its chant types, and its chants filtered by mChantTypeFilter on a background
     * thread. The filter is read when the task runs, so a filter change needs a new task. The
     * cursors reach the activity's fields on the main thread when the task completes; a cancelled
     * task closes its own.
     */
    private class GetDataTask extends AsyncTask<Long, Void, Void> {

        /**
         * Held only until the task ends: onPostExecute moves them to the activity, and onCancelled
         * closes them.
         */
        private Cursor teamCursor, chantTypesCursor, chantsCursor;

        @Override
        protected Void doInBackground(Long... params) {
            // params[0] is the team id that queryDatabase passes; the three queries run in order
            // on the worker thread.
            long teamId = params[0];
            teamCursor = mDBHelper.getTeam(teamId);
            chantTypesCursor = mDBHelper.getChantTypes(teamId);
            chantsCursor = mDBHelper.getChants(teamId, mChantTypeFilter);
            return null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            // AsyncTask calls this instead of onPostExecute for a cancelled task, so these cursors
            // would reach no owner; null entries are skipped.
            for (Cursor c : new Cursor[] { teamCursor, chantTypesCursor, chantsCursor }) {
                if (c != null) {
                    c.close();
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isCancelled()) {
                // The adapters close the chant and type cursors they replace; the team cursor is
                // closed here.
                if (mTeamCursor != null) {
                    mTeamCursor.close();
                }
                mTeamCursor = teamCursor;
                mChantTypesCursor = chantTypesCursor;
                mChantsCursor = chantsCursor;
                // A team id with no row shows a toast, sends the user to MyTeamActivity and
                // finishes this page. The cursors just stored are then closed by onDestroy.
                if (mTeamCursor.getCount() > 0) {
                    populateUI();
                } else {
                    Toast.makeText(BrowseTeamChantListActivity.this, getString(R.string.team_not_found, mTeamId),
                            Toast.LENGTH_SHORT).show();
                    MyTeamActivity.start(BrowseTeamChantListActivity.this);
                    finish();
                }
            }
        }
    }

    private class ChantsAdapter extends CursorAdapter {

        private int chantIdColIndex;
        private int chantNameColIndex;
        private int chantBlurbColIndex;

        public ChantsAdapter(Context context, Cursor c) {
            super(context, c, false);
            // The column indexes are read once from the chants cursor and reused for every cursor
            // later passed to changeCursor, so those cursors must keep the same columns. Passing
            // false to the super constructor turns off automatic requery; fresh data comes from
            // new tasks.
            chantIdColIndex = mChantsCursor.getColumnIndex(DatabaseHelper.ChantsTable.ID_COLUMN);
            chantNameColIndex = mChantsCursor.getColumnIndex(DatabaseHelper.ChantsTable.NAME_COLUMN);
            chantBlurbColIndex = mChantsCursor.getColumnIndex(DatabaseHelper.ChantsTable.BLURB_COLUMN);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            long chantId = cursor.getLong(chantIdColIndex);
            String chantName = cursor.getString(chantNameColIndex);
            String blurb = cursor.getString(chantBlurbColIndex);

            TextView tv = view.findViewById(R.id.name_textview);
            tv.setText(chantName);

            tv = view.findViewById(R.id.blurb_textview);
            tv.setText(blurb);

            // The id goes in the tag so onItemClick can read it without touching the cursor.
            view.setTag(chantId);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflating without a parent drops the layout's own params, so the row is given full
            // width and the listRowHeight dimension here.
            View v = LayoutInflater.from(context).inflate(R.layout.chant_list_row, null);
            v.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.listRowHeight)));
            return v;
        }
    }

    private class ChantTypesAdapter extends CursorAdapter implements SpinnerAdapter {

        private int mTypeColIndex;

        public ChantTypesAdapter(Context context, Cursor c) {
            super(context, c, false);
            // The type column index is read once from the first cursor and reused after each
            // changeCursor.
            mTypeColIndex = c.getColumnIndex(DatabaseHelper.ChantsTable.TYPE_NAME_COLUMN);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String type = cursor.getString(mTypeColIndex);
            String output = "";
            // "*" is the all-types row; any other value is parsed as a chant type id. A value that
            // is not a number, or an id for which ChantTypes returns null, leaves the label empty,
            // and a parse failure is logged. Example: "2" shows the name of type 2 when it is
            // found.
            if (type.equals("*")) {
                output = getString(R.string.all);
            } else {
                try {
                    ChantType chantType = ChantTypes.findById(Integer.parseInt(type));
                    if (chantType != null) {
                        output = chantType.name;
                    }
                } catch (Exception e) {
                    Timber.e(e.getMessage());
                }
            }
            TextView tv = view.findViewById(android.R.id.text1);
            tv.setText(output);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without a parent; bindView fills the android.R.id.text1 view of this
            // layout.
            return LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
        }

        @Override
        public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
            // The dropdown row gets full width and the spinnerDropdownItemHeight dimension, set by
            // hand because it is inflated without a parent.
            View v = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, null);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.spinnerDropdownItemHeight));
            v.setLayoutParams(params);

            // Load data into views
            String type = cursor.getString(mTypeColIndex);
            TextView tv = v.findViewById(android.R.id.text1);
            tv.setText(type);

            return v;
        }
    }
}
