/*
 * Sets up shared services once when the app process starts, before any screen opens. Preferences
 * are initialized first, then a per-device UUID is written into them. Next come the database and
 * chant downloader singletons, the ads SDK and the analytics tracker kept in a static field. A
 * background data job starts last.
 */
package com.zalmelix;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.zalmelix.data.DatabaseHelper;
import com.zalmelix.data.Prefs;
import com.zalmelix.service.ChantDownloader;
import com.zalmelix.service.DataJobService;
import com.zalmelix.util.DeviceUuidFactory;
import com.zalmelix.util.ZalmelixAnalytics;
import com.google.android.gms.ads.MobileAds;

import java.util.UUID;

import timber.log.Timber;

public class ZalmeLixApp extends MultiDexApplication {
  
  private static ZalmelixAnalytics analytics;
 

  @Override
  public void onCreate() {
    super.onCreate();
    Timber.plant(new Timber.DebugTree());
    Prefs.init(this);
    
    DeviceUuidFactory factory = new DeviceUuidFactory(this);
    UUID deviceId = factory.getDeviceUuid();
    Log.i("FAN", "Device ID " + deviceId.toString());
    Prefs.setDeviceId(deviceId.toString());
    
    // Ensure the system is setup on first boot
    DatabaseHelper.getInstance(this);
    ChantDownloader.getInstance(this);
      
    // Initialize the AdMob SDK
    MobileAds.initialize(this, getString(R.string.admob_app_id));
    // Initialize analytics trackers
    initializeTrackers();
    
    // Start up any download job
    DataJobService.start(this, false);
  }
  
  
  private void initializeTrackers() {
    analytics = new ZalmelixAnalytics(this);
  }


  private void initializeDebug() {
    
  }
  
  /**
   * Returns null until onCreate has run initializeTrackers, so code running before the application
   * is created gets no tracker.
   */
  public static ZalmelixAnalytics getAnalytics() {
    return analytics;
  }
  
}
