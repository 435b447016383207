package com.zalmelix;

import com.zalmelix.data.DatabaseHelper;
import com.zalmelix.service.ChantDownloader;

import java.lang.reflect.Field;

import timber.log.Timber;

/**
 * ZalmeLixApp for the tests. Robolectric keeps a class's static fields from one test to the next,
 * where a device starts each run in a new process, so the app's singletons are cleared before the
 * app starts again.
 */
public class TestApp extends ZalmeLixApp {

    @Override
    public void onCreate() {
        clear(DatabaseHelper.class, "_instance");
        clear(ChantDownloader.class, "_instance");
        Timber.uprootAll();
        Host.trackBackgroundWork();
        super.onCreate();
    }

    static void clear(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
