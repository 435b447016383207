// Stand-in for Firebase JobDispatcher: no Play services scheduler here, so a job runs at once by starting its service.
package com.firebase.jobdispatcher;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

public class FirebaseJobDispatcher {
    private static final String TAG = "FirebaseJobDispatcher";

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.context = driver.getContext();
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Starts the job's service right away; trigger, constraints, lifetime and retry strategy are
     * not applied. Returns 0 when the service was started, 1 when it could not be.
     */
    public int schedule(Job job) {
        try {
            ComponentName started = context.startService(
                    JobService.newStartIntent(context, job.service, job.tag, job.extras));
            if (started == null) {
                Log.w(TAG, "schedule " + job.tag + ": service not found " + job.service.getName());
                return 1;
            }
            return 0;
        } catch (IllegalStateException | SecurityException e) {
            Log.w(TAG, "schedule " + job.tag + ": could not start service", e);
            return 1;
        }
    }
}
