/*
 * An abstract broadcast receiver that turns the three data broadcasts sent under DataJobService's
 * action names into calls to three abstract hooks, which subclasses implement. The filter starts
 * from the database-updated action and the constructor adds the other two. The context given at
 * construction is the one used to register and unregister, so callers pair register() with
 * unregister() on the same instance.
 */
package com.zalmelix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zalmelix.service.DataJobService;

public abstract class DataServiceIntentReceiver extends BroadcastReceiver {
    private IntentFilter filter = new IntentFilter(DataJobService.ACTION_DATABASE_UPDATED);
    private Context mContext;

    public DataServiceIntentReceiver(Context context) {
        mContext = context;
        filter.addAction(DataJobService.ACTION_DATA_DOWNLOAD_FAILED);
        filter.addAction(DataJobService.ACTION_CANNOT_WRITE_TO_DISK);
    }

    public void register() {
        // Until this is called, no hook fires; the receiver listens for all three actions through
        // this one filter.
        mContext.registerReceiver(this, filter);
    }

    public void unregister() {
        try {
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered; catching and logging it lets unregister() be called twice or before
            // register().
            mContext.unregisterReceiver(this);
        } catch (Exception e) {
            Log.w("FAN", "DataServiceIntentReceiver.unregister() - " + e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, and exactly one hook runs per broadcast.
        if (intent.getAction().equals(DataJobService.ACTION_DATABASE_UPDATED)) {
            onDatabaseUpdated();
        } else if (intent.getAction().equals(DataJobService.ACTION_DATA_DOWNLOAD_FAILED)) {
            onDataDownloadFailed();
        } else if (intent.getAction().equals(DataJobService.ACTION_CANNOT_WRITE_TO_DISK)) {
            onCannotWriteToDisk();
        }
    }

    abstract protected void onDatabaseUpdated();

    abstract protected void onDataDownloadFailed();

    abstract protected void onCannotWriteToDisk();
}
