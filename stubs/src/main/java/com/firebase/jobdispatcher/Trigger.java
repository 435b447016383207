// Stand-in for Firebase JobDispatcher: no Play services scheduler here, so a job runs at once by starting its service.
package com.firebase.jobdispatcher;

public final class Trigger {
    /** Run the job right away. */
    public static final Trigger NOW = new Trigger();

    private Trigger() {
    }
}
