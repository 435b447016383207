/*
 * Calls RecordChantActivity.startRecording only once the record-audio permission is held. If it is
 * already granted, recording starts at once; otherwise the system is asked. The activity forwards
 * its permission result here, and recording starts only when request code 1 comes back with the
 * grant. A denial or any other code does nothing.
 */
package com.zalmelix.activity;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class RecordChantActivityPermissionsDispatcher {
    /**
     * Ties the system's result back to this request; the activity's other permission requests need
     * different codes.
     */
    private static final int REQUEST_STARTRECORDING = 1;
    private static final String[] PERMISSION_STARTRECORDING = new String[]{"android.permission.RECORD_AUDIO"};


    private RecordChantActivityPermissionsDispatcher() {
    }

    static void startRecordingWithPermissionCheck(RecordChantActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTRECORDING)) {
            target.startRecording();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STARTRECORDING, REQUEST_STARTRECORDING);
        }
    }

    static void onRequestPermissionsResult(RecordChantActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STARTRECORDING:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startRecording();
                }
                break;
            default:
                break;
        }
    }
}
