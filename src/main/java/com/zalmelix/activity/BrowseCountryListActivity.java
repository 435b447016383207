/*
 * Lists the countries that have chants, loading them from the database on a background task and
 * reloading whenever the data service reports a database update. queryDatabase cancels any running
 * GetCountriesTask and starts a new one. The task's cursor goes to populateUI, which puts it into
 * a CountryListAdapter that draws each row's name and flag image. The progress bar is the list's
 * empty view until the first result arrives; after that the no-results text takes that role.
 * Tapping a row opens the team list for the country code held in that row's tag.
 */
package com.zalmelix.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.zalmelix.R;
import com.zalmelix.data.DatabaseHelper;
import com.zalmelix.data.DatabaseHelper.CountriesTable;
import com.zalmelix.receiver.DataServiceIntentReceiver;
import com.zalmelix.service.DataJobService;
import com.zalmelix.util.FlurryLogger;

import java.io.IOException;
import java.io.InputStream;

public class BrowseCountryListActivity extends ZalmelixActivityBase implements OnItemClickListener {
  
  private ProgressBar mProgressBar;
  private ListView mListView;
  private TextView mEmptyTextView;
  /**
   * Set by queryDatabase and cleared only in onPause, so every resume after a pause runs a fresh
   * query, while the first resume after onCreate reuses the query onCreate started.
   */
  private GetCountriesTask mGetDataTask;
  private DatabaseHelper mDBHelper;
  /**
   * Cursor currently shown by the adapter; closed in onDestroy.
   */
  private Cursor mCursor;
  private CountryListAdapter mAdapter;
  private DataServiceIntentReceiver mDataServiceReceiver;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Setup the action bar
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    
    setContentView(R.layout.browse_country_list_activity);
    mDBHelper = DatabaseHelper.getInstance(this);
    
    // Setup the list view
    mListView = findViewById(R.id.listview);
    mListView.setOnItemClickListener(this);
    mEmptyTextView = findViewById(R.id.no_results_textview);
    mEmptyTextView.setVisibility(View.GONE);
    mProgressBar = findViewById(R.id.progressbar);
    // While the first query is still running, the empty list shows the spinner rather than the
    // no-results text.
    mListView.setEmptyView(mProgressBar);
    
    // Start up any pending downloads
    DataJobService.start(this, false);
    
    // Create the (unregistered) receiver
    mDataServiceReceiver = new DataServiceIntentReceiver(this) {
      
      @Override
      public void onDatabaseUpdated() {
        Log.i("FAN", "DB updated, requerying");
        queryDatabase();
      }
      
      @Override
      protected void onDataDownloadFailed() {
        Toast.makeText(BrowseCountryListActivity.this, BrowseCountryListActivity.this.getString(R.string.update_download_failed), Toast.LENGTH_SHORT).show();
      }
      
      @Override
      protected void onCannotWriteToDisk() {
        Toast.makeText(BrowseCountryListActivity.this, BrowseCountryListActivity.this.getString(R.string.update_download_failed_cannot_write_to_disk), Toast.LENGTH_LONG).show();
      }
    };
    
    // Kick up a query and populate 
    queryDatabase();
  }

  @Override
  protected void onResume() {
    super.onResume();
    mDataServiceReceiver.register();
    // A query that onPause cancelled is started again.
    if (mGetDataTask == null) {
      queryDatabase();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    mDataServiceReceiver.unregister();
    // Cancel any query work
    if (mGetDataTask != null) {
      mGetDataTask.cancel(true);
      mGetDataTask = null;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Close the cursor 
    if (mCursor != null) {
      mCursor.close();
      mCursor = null;
    }
    mDBHelper = null;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // bindView sets this tag on every bind, so a recycled row view carries the code of the row it
    // currently shows.
    String countryCode = (String)view.getTag();
    
    Intent intent = new Intent(this, BrowseTeamListActivity.class);
    intent.putExtra("com.zalmelix.extra.COUNTRY_CODE", countryCode);
    // If a team list is already on the back stack, the activities above it are cleared instead of
    // another one being stacked on top.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    FlurryLogger.logBrowseCountryclick(countryCode);
  }
  
  /**
   * Only the newest task should deliver a result; a cancelled task closes its own cursor in
   * onCancelled rather than handing it to the UI.
   */
  private void queryDatabase() {
    if (mGetDataTask != null) {
      mGetDataTask.cancel(true);
    }
    mGetDataTask = new GetCountriesTask();
    mGetDataTask.execute();
  }
  
  private void populateUI() {
    mProgressBar.setVisibility(View.GONE);
    // From now on, an empty result shows the no-results text instead of the spinner.
    mListView.setEmptyView(mEmptyTextView);
    if (mAdapter == null) {
      mAdapter = new CountryListAdapter(this, mCursor);
      mListView.setAdapter(mAdapter);
    } else {
      // changeCursor closes the previously shown cursor, so replacing mCursor does not leave the
      // old one open.
      mAdapter.changeCursor(mCursor);
    }
  }
  
  
  private class GetCountriesTask extends AsyncTask<Void, Void, Cursor> {
    
    @Override
    protected Cursor doInBackground(Void...params) {
      Cursor newcursor = mDBHelper.getCountriesWithChants();
      // Force the query to run off the UI thread
      newcursor.getCount();
      return newcursor;
    }
    
    @Override
    protected void onPostExecute(Cursor cursor) {
      mCursor = cursor;
      if (!isCancelled()) {
        populateUI();
      }
    }

    @Override
    protected void onCancelled(Cursor cursor) {
      if (cursor != null) {
        cursor.close();
      }
    }
    
  }
  
  
  
  
  
  private class CountryListAdapter extends CursorAdapter {
    
    /**
     * These indices are looked up once from the first cursor. Later cursors passed through
     * changeCursor must have the same column layout.
     */
    private int codeColIndex, nameColIndex;

    
    public CountryListAdapter(Context context, Cursor c) {
      super(context, c, false);
      codeColIndex = c.getColumnIndex(CountriesTable.CODE_COLUMN);
      nameColIndex = c.getColumnIndex(CountriesTable.NAME_COLUMN);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      LayoutInflater inflater = LayoutInflater.from(context);
      View view = inflater.inflate(R.layout.country_list_row, null);
      // Inflating with a null parent drops the layout's own root size, so a full-width row with
      // the fixed height from the dimension resource is set here.
      AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.listRowHeight));
      view.setLayoutParams(params);
      return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      String code = cursor.getString(codeColIndex);
      String name = cursor.getString(nameColIndex);
      
      TextView label = view.findViewById(R.id.label_textview);
      label.setText(name);
      ImageView flag = view.findViewById(R.id.flag_imageview);
      try {
        // Flags are looked up by country code; for example, code "XY" opens flags/XY.png. A
        // missing file throws IOException, and the row falls back to the question-mark flag.
        InputStream ims = getAssets().open("flags/" + code + ".png");
        Bitmap b = BitmapFactory.decodeStream(ims);
        ims.close();
        flag.setImageBitmap(b);
      } catch (IOException e) {
        flag.setImageResource(R.drawable.flag_question);
        Log.w("FAN", "Unable to find correct scarf " + name + " - " + code);
      }
      // Stash the country code in the view
      view.setTag(code);
    }
    
    @Override
    public int getViewTypeCount() {
      return 2;
    }

    @Override
    public int getItemViewType(int position) {
      return super.getItemViewType(position);
    }
    
  }

}
