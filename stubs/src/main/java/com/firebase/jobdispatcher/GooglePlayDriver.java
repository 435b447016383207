// Stand-in for Firebase JobDispatcher: no Play services scheduler here, so a job runs at once by starting its service.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    Context getContext() {
        return context;
    }
}
