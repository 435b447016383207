/*
 * Gates ChantDetailsActivity.downloadAndSetRingtone behind the external storage read and write
 * permissions. The check method calls it at once when both are held, and otherwise requests them
 * under request code 0. The activity must forward its permission result to
 * onRequestPermissionsResult, which calls downloadAndSetRingtone only when the results verify as
 * granted.
 */
package com.zalmelix.activity;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ChantDetailsActivityPermissionsDispatcher {
  private static final int REQUEST_DOWNLOADANDSETRINGTONE = 0;

  private static final String[] PERMISSION_DOWNLOADANDSETRINGTONE = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

  private ChantDetailsActivityPermissionsDispatcher() {
  }

  static void downloadAndSetRingtoneWithPermissionCheck(ChantDetailsActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_DOWNLOADANDSETRINGTONE)) {
      target.downloadAndSetRingtone();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_DOWNLOADANDSETRINGTONE, REQUEST_DOWNLOADANDSETRINGTONE);
    }
  }

  static void onRequestPermissionsResult(ChantDetailsActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_DOWNLOADANDSETRINGTONE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.downloadAndSetRingtone();
      }
      break;
      default:
      break;
    }
  }
}
