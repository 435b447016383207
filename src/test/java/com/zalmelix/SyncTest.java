package com.zalmelix;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zalmelix.activity.BrowseCountryListActivity;
import com.zalmelix.data.DatabaseHelper;
import com.zalmelix.data.Prefs;
import com.zalmelix.service.DataJobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper helper = DatabaseHelper.getInstance(app);
    private final SQLiteDatabase db = helper.getReadableDatabase();
    /**
     * Formatted in the default time zone, the same way the helper's last-update dates are
     * compared.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startApiServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void syncScheduledAtStartFillsTheDatabase() throws Exception {
        // This runs the sync queued at the app's start, not one the test started.
        assertTrue(Host.runNextService() instanceof DataJobService);

        // These counts are the seed data's records.
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "countries"));
        assertEquals(5, DatabaseUtils.queryNumEntries(db, "leagues"));
        assertEquals(7, DatabaseUtils.queryNumEntries(db, "team_colors"));
        assertEquals(8, DatabaseUtils.queryNumEntries(db, "teams"));
        assertEquals(14, DatabaseUtils.queryNumEntries(db, "chants"));
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "staff_picks"));
        assertEquals(today, helper.getLastUpdated());
        assertTrue(broadcasts().contains(DataJobService.ACTION_DATABASE_UPDATED));
        // No team is chosen yet, so the sync asks for no team chants.
        assertEquals(0, requests("GET /api/chants").size());
        assertEquals(null, Host.runNextService());
    }

    @Test
    public void chosenTeamsChantsArePulledToo() throws Exception {
        // The team is set before the queued sync runs, so that run sees it.
        Prefs.setMyTeamId(4);
        Host.runNextService();

        List<String> chantRequests = requests("GET /api/chants");
        assertEquals(1, chantRequests.size());
        assertTrue(chantRequests.get(0).contains("team=4"));
        assertEquals(today, helper.getChantsLastUpdated());
    }

    @Test
    public void secondSyncAsksOnlyForWhatChangedSinceTheFirst() throws Exception {
        Host.runNextService();
        DataJobService.start(app, false);
        Host.runNextService();

        List<String> pulls = requests("GET /api/pull");
        assertEquals(2, pulls.size());
        // Local midnight of today in seconds, the value the second pull must send.
        long todaySeconds = new SimpleDateFormat("yyyy-MM-dd").parse(today).getTime() / 1000;
        assertTrue(since(pulls.get(0)) < 1580000000L);
        assertEquals(todaySeconds, since(pulls.get(1)));
        // The second pull adds no rows, so chants pulled twice are not stored twice.
        assertEquals(14, DatabaseUtils.queryNumEntries(db, "chants"));
    }

    @Test
    public void teamRefreshPullsThatTeamsChants() {
        DataJobService.start(app, false, 5L);
        Host.idle();

        // A team refresh asks from since=0, so it gets all of that team's chants.
        assertEquals(0, since(requests("GET /api/chants?").get(0)));
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "chants", "team_id = 5"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "chants", "team_id <> 5"));
        assertTrue(broadcasts().contains(DataJobService.ACTION_DATABASE_UPDATED));
    }

    @Test
    public void serverDownReportsFailureAndRetries() throws Exception {
        // Stopping the server first makes the queued sync fail.
        server.stop();
        Host.runNextService();

        assertTrue(broadcasts().contains(DataJobService.ACTION_DATA_DOWNLOAD_FAILED));
        // After a failure the last update keeps its starting value.
        assertEquals("1970-01-01", helper.getLastUpdated());
        // The failure leaves another sync run queued.
        assertTrue(Host.runNextService() instanceof DataJobService);

        Host.start(BrowseCountryListActivity.class, null);
        Host.runServices();
        // The failure toast appears once the activity's services have run.
        assertEquals(app.getString(R.string.update_download_failed), ShadowToast.getTextOfLatestToast());
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private List<String> requests(String prefix) {
        List<String> found = new ArrayList<>();
        for (String request : server.requests()) {
            if (request.startsWith(prefix)) {
                found.add(request);
            }
        }
        return found;
    }

    private static long since(String request) {
        Matcher m = Pattern.compile("since=(\\d+)").matcher(request);
        // A request with no since value fails the test here.
        assertTrue(m.find());
        return Long.parseLong(m.group(1));
    }
}
