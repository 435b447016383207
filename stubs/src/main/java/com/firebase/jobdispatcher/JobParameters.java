// Stand-in for Firebase JobDispatcher: no Play services scheduler here, so a job runs at once by starting its service.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/** What JobService.onStartJob is given: the job's tag and extras. */
public class JobParameters {
    private final String tag;
    private final Bundle extras;
    final int startId;

    JobParameters(String tag, Bundle extras, int startId) {
        this.tag = tag;
        this.extras = extras;
        this.startId = startId;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
