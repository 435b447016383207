// Stand-in for Firebase JobDispatcher: no Play services scheduler here, so a job runs at once by starting its service.
package com.firebase.jobdispatcher;

/** Retries here are immediate, so the strategies are only names. */
public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy();
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
