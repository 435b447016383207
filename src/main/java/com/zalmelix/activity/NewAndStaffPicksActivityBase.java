/*
 * Shows a list of chants that a subclass supplies as a database cursor. Each load goes through
 * queryDatabase, which starts a GetDataTask. The task runs executeDatabaseQuery off the UI thread
 * and then calls populateUI, which either builds the adapter or swaps in the new cursor. A data
 * service receiver reloads the list when the database changes. The receiver is registered only
 * while the screen is resumed. Pausing cancels any pending load and resuming starts a new one.
 * Tapping a row opens chant details, using the Chant that bindView stored in the row's tag.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmelix.R;
import com.zalmelix.data.Chant;
import com.zalmelix.data.DatabaseHelper;
import com.zalmelix.data.Prefs;
import com.zalmelix.receiver.DataServiceIntentReceiver;
import com.zalmelix.service.DataJobService;
import com.zalmelix.util.FlurryLogger;
import com.zalmelix.util.Util;

import java.io.IOException;
import java.io.InputStream;

public abstract class NewAndStaffPicksActivityBase extends ZalmelixActivityBase implements AdapterView.OnItemClickListener {

    protected ListView mListView;
    protected TextView mEmptyView;
    protected Button mSetupAlertsButton;
    protected DatabaseHelper mDBHelper;
    protected DataServiceIntentReceiver mDataServiceReceiver;
    protected GetDataTask mGetDataTask;
    /**
     * Holds the newest query result. It is written on the background thread, handed to the adapter
     * in populateUI, and closed in onDestroy.
     */
    protected Cursor mChantsCursor;
    protected ChantsAdapter mChantsAdapter;
    protected ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_and_staff_picks_activity);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDBHelper = DatabaseHelper.getInstance(this);

        mListView = findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);
        // The list starts hidden and the progress bar is its empty view, so the spinner shows
        // until populateUI runs.
        mListView.setVisibility(View.GONE);

        mProgressBar = findViewById(R.id.progressbar);
        mListView.setEmptyView(mProgressBar);

        mEmptyView = findViewById(R.id.no_results_textview);
        mEmptyView.setVisibility(View.GONE);

        mSetupAlertsButton = findViewById(R.id.setup_alerts_button);
        mSetupAlertsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The saved frequency is used directly as the checked row index, and the tapped
                // index is saved back. The items array must therefore keep the order of the stored
                // values: saving 1 means "daily" is checked next time.
                final int curOption = Prefs.getUpdateFrequency();
                final CharSequence[] items = new CharSequence[]{getString(R.string.no_updates), getString(R.string.daily_updates), getString(R.string.weekly_updates)};
                AlertDialog.Builder builder = new AlertDialog.Builder(NewAndStaffPicksActivityBase.this);
                builder.setTitle(getString(R.string.update_alert_frequency));
                builder.setSingleChoiceItems(items, curOption, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        FlurryLogger.logSetupAlerts(items[item]);
                        dialog.dismiss();
                        Prefs.setUpdateFrequency(item);
                        Toast.makeText(NewAndStaffPicksActivityBase.this, getString(R.string.alert_settings_updated), Toast.LENGTH_SHORT).show();
                        // This only starts the data job again. Any visible change to the list
                        // arrives later through the receiver's onDatabaseUpdated.
                        refreshData();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // The receiver is created here but registered in onResume. Download and disk failures are
        // ignored, so the list keeps showing the data it already has.
        mDataServiceReceiver = new DataServiceIntentReceiver(this) {

            @Override
            public void onDatabaseUpdated() {
                Log.i("FAN", "DB updated, requerying");
                queryDatabase();
            }

            @Override
            protected void onDataDownloadFailed() {
                //Do nothing
            }

            @Override
            protected void onCannotWriteToDisk() {
                //Do nothing
            }

        };

        // The job is started and the current database contents are loaded at once, so existing
        // chants appear while the job runs.
        DataJobService.start(this, false);
        queryDatabase();
    }

    private void refreshData() {
        DataJobService.start(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDataServiceReceiver != null) {
            mDataServiceReceiver.register();
        }
        // A load that onPause cancelled is started again.
        if (mGetDataTask == null) {
            queryDatabase();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDataServiceReceiver != null) {
            mDataServiceReceiver.unregister();
        }
        if (mGetDataTask != null) {
            // The task is nulled after cancelling so that onResume sees no task and reloads.
            // AsyncTask does not call onPostExecute for a cancelled task.
            mGetDataTask.cancel(true);
            mGetDataTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDataServiceReceiver != null) {
            mDataServiceReceiver.unregister();
        }
        if (mGetDataTask != null) {
            mGetDataTask.cancel(true);
            mGetDataTask = null;
        }
        // Cursors replaced through changeCursor are closed by the adapter; this closes the last
        // one still held.
        if (mChantsCursor != null) {
            mChantsCursor.close();
            mChantsCursor = null;
        }
        mDBHelper = null;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is the Chant set in bindView, which holds only the chant id and team id.
        Chant chant = (Chant) view.getTag();
        long chantId = chant.id;
        long teamId = chant.team_id;
        Intent intent = new Intent(this, ChantDetailsActivity.class);
        intent.putExtra("com.zalmelix.extra.TEAM_ID", teamId);
        intent.putExtra("com.zalmelix.extra.CHANT_ID", chantId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Zero resources turn off the open animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Any running load is cancelled so that only the newest task fills the list.
     */
    private void queryDatabase() {
        if (mGetDataTask != null) {
            mGetDataTask.cancel(true);
        }
        mGetDataTask = new GetDataTask();
        mGetDataTask.execute();
    }

    /**
     * The first call builds the adapter, whose column lookups read mChantsCursor, so that field
     * must already be set. Later calls use changeCursor, which also closes the old cursor. The
     * empty view switches from the spinner to the no-results text, so an empty result reads as
     * empty rather than loading.
     */
    private void populateUI() {
        mProgressBar.setVisibility(View.GONE);
        mListView.setEmptyView(mEmptyView);
        if (mChantsAdapter == null) {
            mChantsAdapter = new ChantsAdapter(this, mChantsCursor);
            mListView.setAdapter(mChantsAdapter);
        } else {
            mChantsAdapter.changeCursor(mChantsCursor);
        }
    }

    private class GetDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // A task cancelled before it started skips the query.
            if (!isCancelled()) {
                mChantsCursor = executeDatabaseQuery();
                if (mChantsCursor != null) {
                    // Forces the query to run here, off the UI thread
                    mChantsCursor.getCount();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isCancelled()) {
                populateUI();
            }
        }
    }

    /**
     * Called on the background thread. The cursor must have the ChantsTable columns that
     * ChantsAdapter reads.
     */
    protected abstract Cursor executeDatabaseQuery();

    private class ChantsAdapter extends CursorAdapter {

        /**
         * Column indexes are looked up once, from the cursor present when the adapter is built.
         * Later cursors from changeCursor must have the same column layout.
         */
        private int chantIdColIndex = mChantsCursor.getColumnIndex(DatabaseHelper.ChantsTable.ID_COLUMN);
        private int teamIdColIndex = mChantsCursor.getColumnIndex(DatabaseHelper.ChantsTable.TEAM_ID_COLUMN);
        private int chantNameColIndex = mChantsCursor.getColumnIndex(DatabaseHelper.ChantsTable.NAME_COLUMN);
        private int chantBlurbColIndex = mChantsCursor.getColumnIndex(DatabaseHelper.ChantsTable.BLURB_COLUMN);
        private int scarfSlugColIndex = mChantsCursor.getColumnIndex(DatabaseHelper.ChantsTable.SCARF_SLUG_ALIAS_COLUMN);
        private final int iconColorsIndex = mChantsCursor.getColumnIndex(DatabaseHelper.ChantsTable.ICON_ALIAS_COLUMN);

        public ChantsAdapter(Context context, Cursor c) {
            // False turns off auto-requery; reloads happen only through queryDatabase.
            super(context, c, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            long chantId = cursor.getLong(chantIdColIndex);
            long teamId = cursor.getLong(teamIdColIndex);
            String chantName = cursor.getString(chantNameColIndex);
            String chantBlurb = cursor.getString(chantBlurbColIndex);
            String scarfSlug = cursor.getString(scarfSlugColIndex);
            Util.colorizeIcon(view, cursor.getString(iconColorsIndex));
            ImageView scarfImageView = view.findViewById(R.id.scarf_imageview);
            // The slug picks an asset, for example "celtic" gives "scarves/celtic.png". A missing
            // file throws IOException, and the row falls back to the question-mark scarf. The
            // stream is closed by try-with-resources.
            try (InputStream scarf = getAssets().open("scarves/" + scarfSlug + ".png")) {
                scarfImageView.setImageBitmap(BitmapFactory.decodeStream(scarf));
            } catch (IOException e) {
                scarfImageView.setImageResource(R.drawable.scarf_question);
                Log.w("FAN", "Unable to find correct scarf " + scarfSlug);
            }
            TextView nameTextView = view.findViewById(R.id.name_textview);
            nameTextView.setText(chantName);
            TextView blurbTextView = view.findViewById(R.id.blurb_textview);
            blurbTextView.setText(chantBlurb);
            // Only the two ids onItemClick needs are kept, so the tag does not depend on the
            // cursor, which moves as rows are bound.
            Chant c = new Chant();
            c.id = chantId;
            c.team_id = teamId;
            view.setTag(c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflating with a null parent drops the root's layout params, so the next line sets
            // full width and the row height from dimens.
            View v = inflater.inflate(R.layout.new_and_staff_pick_list_row, null);
            v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.listRowHeight)));
            return v;
        }
    }
}
