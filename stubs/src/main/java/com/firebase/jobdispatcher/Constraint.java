// Stand-in for Firebase JobDispatcher: no Play services scheduler here, so a job runs at once by starting its service.
package com.firebase.jobdispatcher;

public final class Constraint {
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
