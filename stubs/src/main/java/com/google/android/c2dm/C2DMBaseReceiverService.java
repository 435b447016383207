// Stand-in for C2DM push messaging: there is no push server here, so registering sends nothing.
package com.google.android.c2dm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Hands registration and message intents it is started with to the subclass, on the main thread,
 * then stops itself.
 */
public abstract class C2DMBaseReceiverService extends Service {
    /**
     * Registration intents either pass their error to onError or save the id through C2DMessaging,
     * so that getRegistrationId returns it, before onRegistered runs; message intents go to
     * onMessage, and any other action is only logged.
     */
    private static final String TAG = "C2DMBaseReceiverService";
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_ERROR = "error";

    private final String senderId;

    public C2DMBaseReceiverService(String senderId) {
        this.senderId = senderId;
    }

    public abstract void onRegistered(Context context, String registrationId) throws IOException;

    public abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_REGISTRATION.equals(action)) {
            handleRegistration(intent);
        } else if (ACTION_RECEIVE.equals(action)) {
            onMessage(this, intent);
        } else {
            Log.w(TAG, "ignoring intent with action " + action);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void handleRegistration(Intent intent) {
        String error = intent.getStringExtra(EXTRA_ERROR);
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        if (error != null) {
            onError(this, error);
        } else if (registrationId != null) {
            C2DMessaging.setRegistrationId(this, registrationId);
            try {
                onRegistered(this, registrationId);
            } catch (IOException e) {
                Log.w(TAG, "onRegistered failed for sender " + senderId, e);
            }
        } else {
            Log.w(TAG, "registration intent without registration_id or error");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
