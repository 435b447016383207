package com.zalmelix;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalmelix.config.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android plays on a device: it runs the services and activities that the
 * app starts, and lets background work and the main thread's queue run.
 */
public class Host {

    private static final long TIMEOUT_MS = 20000;

    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
    private static final AtomicInteger pending = new AtomicInteger();

    /**
     * Runs the app's AsyncTasks one at a time on a background thread, as Android's default
     * executor does, counting them so that idle() can wait for them.
     */
    public static void trackBackgroundWork() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pending.incrementAndGet();
            BACKGROUND.execute(() -> {
                try {
                    task.run();
                } finally {
                    pending.decrementAndGet();
                }
            });
        });
    }

    /**
     * Holds the AsyncTasks back, as a busy device may, until the returned latch is counted down.
     */
    public static CountDownLatch holdBackgroundWork() {
        CountDownLatch release = new CountDownLatch(1);
        pending.incrementAndGet();
        BACKGROUND.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                pending.decrementAndGet();
            }
        });
        return release;
    }

    /**
     * Runs the main thread's queue until the AsyncTasks and what they post are done.
     */
    public static void idle() {
        do {
            await(() -> pending.get() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } while (pending.get() > 0);
    }

    /**
     * Runs the main thread's queue until the condition holds; false when it doesn't in time.
     */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Starts the next service the app asked for, as Android would, and waits for its work; null
     * when none was asked for. An intent for a service that no app here holds (the billing
     * service's) is dropped, as Android finds nothing for it.
     */
    @SuppressWarnings("unchecked")
    public static Service runNextService() throws ClassNotFoundException {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && intent.getComponent() == null);
        if (intent == null) {
            return null;
        }
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    /**
     * Runs the services the app asked for, and those they ask for in turn (a bounded number, as a
     * failing job asks again).
     */
    public static void runServices() throws ClassNotFoundException {
        for (int i = 0; i < 5 && runNextService() != null; i++) {
        }
    }

    /**
     * Starts the API stand-in at the address the app is set to (Config.API_BASE_URL).
     */
    public static ApiServer startApiServer() throws IOException {
        return ApiServer.start(URI.create(Config.API_BASE_URL).getPort());
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /**
     * Starts the next activity the app asked for, as Android would; null when none was asked for.
     */
    public static Activity startNextActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : start(activityClass(intent), intent);
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The text a screen's TextView shows.
     */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The texts of a list's rows, each row's texts joined by " | ".
     */
    public static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /**
     * Taps the first row of a list that shows the text, as a user would.
     */
    public static void tapRow(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    texts.add(text);
                }
            }
        }
        return String.join(" | ", texts);
    }
}
