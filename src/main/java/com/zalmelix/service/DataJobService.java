/*
 * Refreshes the local database from the server in two ways, and both end in a broadcast that
 * DataServiceIntentReceiver listens for. The two-argument start schedules a dispatcher job that
 * needs a network connection; onStartJob runs a full REFRESH_DATA task, which calls jobFinished
 * and asks for a linear retry on failure. The three-argument start skips the dispatcher and runs a
 * REFRESH_TEAM_CHANTS task at once, with no retry. Either way, ACTION_DATABASE_UPDATED or
 * ACTION_DATA_DOWNLOAD_FAILED is sent when the task ends.
 */
package com.zalmelix.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.lang.ref.WeakReference;

public class DataJobService extends JobService {

    /**
     * Passed to DataServiceAsyncTask as its type to choose which pulls it makes.
     */
    public static final int REFRESH_DATA = 0;
    public static final int REFRESH_TEAM_CHANTS = 1;

    private static final String EXTRA_INITIAL_DEV_CHANT_DOWNLOAD = "INITIAL_DEV_CHANT_DOWNLOAD";
    private static final String EXTRA_REFRESH_TYPE = "REFRESH_TYPE";
    private static final String EXTRA_TEAM_ID = "TEAM_ID";

    private static final String JOB_TAG = DataJobService.class.getName();

    public static final String ACTION_DATABASE_UPDATED = "com.zalmelix.intent.action.ACTION_DATABASE_UPDATED";

    public static final String ACTION_DATA_DOWNLOAD_FAILED = "com.zalmelix.intent.action.ACTION_PROBLEM_DOWNLOADING_DATA";
    public static final String ACTION_CANNOT_WRITE_TO_DISK = "com.zalmelix.intent.action.ACTION_CANNOT_WRITE_TO_DISK";

    private static class MyDataServiceAsyncTask extends DataServiceAsyncTask {
        private final JobParameters job;
        /**
         * A weak reference, so the task does not keep the service alive; if the service is gone,
         * neither jobFinished nor a broadcast happens.
         */
        private final WeakReference<JobService> weakJobService;

        public MyDataServiceAsyncTask(JobService jobService, JobParameters job) {
            // The team id is optional: without the extra, null is passed. start(context, boolean)
            // never sets it, and getInt returns 0 (REFRESH_DATA) when the type is missing.
            super(jobService, job.getExtras().getInt(EXTRA_REFRESH_TYPE),
                    job.getExtras().getBoolean(EXTRA_INITIAL_DEV_CHANT_DOWNLOAD, false),
                    job.getExtras().containsKey(EXTRA_TEAM_ID) ? Long.valueOf(job.getExtras().getLong(EXTRA_TEAM_ID)) : null);
            this.job = job;

            weakJobService = new WeakReference<>(jobService);
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);

            JobService jobService = weakJobService.get();
            if (jobService == null) {
                return;
            }

            boolean success = e == null;

            // Tell the dispatcher the job has finished, asking for a retry on failure
            jobService.jobFinished(job, !success);

            if (success) {
                // The result is broadcast after the dispatcher has been told the job is done.
                jobService.sendBroadcast(new Intent(ACTION_DATABASE_UPDATED));
            } else {
                jobService.sendBroadcast(new Intent(ACTION_DATA_DOWNLOAD_FAILED));
            }
        }
    }

    public static void start(
            Context context,
            boolean initialDevChantDownload) {

        FirebaseJobDispatcher firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Bundle myExtrasBundle = new Bundle();
        myExtrasBundle.putBoolean(EXTRA_INITIAL_DEV_CHANT_DOWNLOAD, initialDevChantDownload);
        // Jobs scheduled here always do a full data refresh.
        myExtrasBundle.putInt(EXTRA_REFRESH_TYPE, REFRESH_DATA);

        Job myJob = firebaseJobDispatcher.newJobBuilder()
                .setService(DataJobService.class) // the JobService that will be called
                .setTag(JOB_TAG)        // uniquely identifies the job
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setExtras(myExtrasBundle)
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .build();

        firebaseJobDispatcher.schedule(myJob);
    }

    public static void start(
            Context context,
            boolean initialDevChantDownload,
            Long teamId) {

        // Runs at once with no network constraint and no retry; as an AsyncTask it must be created
        // and executed on the main thread.
        new DataServiceAsyncTask(context, REFRESH_TEAM_CHANTS, initialDevChantDownload, teamId) {
            @Override
            protected void onPostExecute(Exception e) {
                super.onPostExecute(e);

                boolean success = e == null;

                if (success) {
                    // Broadcasts through the caller's context, since there is no job service in
                    // this path.
                    context.sendBroadcast(new Intent(DataJobService.ACTION_DATABASE_UPDATED));
                } else {
                    context.sendBroadcast(new Intent(DataJobService.ACTION_DATA_DOWNLOAD_FAILED));
                }
            }
        }.execute();
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        // The task's onPostExecute calls jobFinished, so true keeps the job open until then.
        new MyDataServiceAsyncTask(this, job).execute();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // true asks the dispatcher to reschedule the job; the running task is not stopped here.
        return true;
    }
}
