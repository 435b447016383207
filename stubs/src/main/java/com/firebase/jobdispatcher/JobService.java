// Stand-in for Firebase JobDispatcher: no Play services scheduler here, so a job runs at once by starting its service.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Each start of the service runs one job on the main thread. A job that returns true from
 * onStartJob stays active until jobFinished is called. onStopJob is never called here.
 */
public abstract class JobService extends Service {
    private static final String TAG = "JobService";
    private static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

    static Intent newStartIntent(Context context, Class<? extends JobService> service,
            String tag, Bundle extras) {
        Intent intent = new Intent(context, service);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_TAG, tag);
        return intent;
    }

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getStringExtra(EXTRA_TAG) == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras();
        String tag = extras.getString(EXTRA_TAG);
        extras.remove(EXTRA_TAG);

        JobParameters job = new JobParameters(tag, extras, startId);
        if (!onStartJob(job)) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * Ends the job. With needsReschedule the job is run again at once, by starting this service
     * again with the same tag and extras.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (needsReschedule) {
            Log.i(TAG, "rescheduling job " + job.getTag());
            try {
                startService(newStartIntent(this, getClass(), job.getTag(), job.getExtras()));
            } catch (IllegalStateException e) {
                Log.w(TAG, "could not reschedule job " + job.getTag(), e);
            }
        }
        stopSelf(job.startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
