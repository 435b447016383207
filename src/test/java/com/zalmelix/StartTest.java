/*
 * Checks what a fresh install leaves behind and how the database helper copes with old or broken
 * files. The first test looks at the state after the app's start: device id, queued sync service,
 * database schema and first screens. The other tests build database files by hand through
 * reopenAt, then reopen them through the DatabaseHelper singleton. columns lists a table's columns
 * so schemas can be compared.
 */
package com.zalmelix;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.view.ViewGroup;

import com.zalmelix.activity.MyTeamActivity;
import com.zalmelix.activity.UpgradeActivity;
import com.zalmelix.activity.WhoAreYaActivity;
import com.zalmelix.data.DatabaseHelper;
import com.zalmelix.data.Prefs;
import com.zalmelix.service.DataJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static java.util.Arrays.asList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Every check here runs on the state the app's own start produced, with nothing set up first.
     */
    @Test
    public void startsFromCleanInstallAndLeadsNewUserToWhoAreYa() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ZalmeLixApp);
        assertNotNull(Prefs.getDeviceId());
        // peekNextStartedService leaves the intent queued, so the app's start must have asked for
        // the sync service.
        assertEquals(DataJobService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());

        // Opens the file read-only and apart from the helper, so the checks see what is on disk.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(DatabaseHelper.NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // A stored version equal to VERSION means creation or upgrade ran to the end.
        assertEquals(DatabaseHelper.VERSION, db.getVersion());
        // containsAll allows extra columns, so only the listed ones are required.
        assertTrue(columns(db, "countries").containsAll(asList("_id", "code", "name", "region", "flag_code")));
        assertTrue(columns(db, "leagues").containsAll(asList("_id", "name", "slug", "sort", "country_id")));
        assertTrue(columns(db, "teams").containsAll(asList("_id", "league_id", "name", "nick", "slug", "abbrev", "teamcolor_id")));
        assertTrue(columns(db, "chants").containsAll(asList("_id", "team_id", "type__name", "chant_index", "release_date", "app_freeplay", "mp3", "name_tr")));
        assertTrue(columns(db, "staff_picks").containsAll(asList("_id", "description", "issue_date")));
        assertTrue(columns(db, "last_update").containsAll(asList("last_update", "last_update_chants")));
        assertTrue(columns(db, "team_colors").containsAll(asList("_id", "slug", "icon_colors", "main_colors")));
        db.close();

        MyTeamActivity launcher = Host.start(MyTeamActivity.class, null);
        // On a clean install the launcher finishes at once and hands over to WhoAreYaActivity.
        assertTrue(launcher.isFinishing());
        assertTrue(Host.startNextActivity() instanceof WhoAreYaActivity);

        UpgradeActivity upgrade = Host.start(UpgradeActivity.class, null);
        // One child under the content frame shows the screen set its layout.
        assertEquals(1, ((ViewGroup) upgrade.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void databaseMadeWithoutThePreloadedCopyHasItsTables() {
        Application app = RuntimeEnvironment.getApplication();
        // A database made with a null path lives only in memory.
        SQLiteDatabase made = SQLiteDatabase.create(null);
        DatabaseHelper.getInstance(app).onCreate(made);
        SQLiteDatabase shipped = DatabaseHelper.getInstance(app).getReadableDatabase();
        for (String table : TABLES) {
            // Sets ignore column order, so only the column names must match.
            assertEquals(new HashSet<>(columns(shipped, table)), new HashSet<>(columns(made, table)));
        }
    }

    @Test
    public void databaseFromVersion6IsUpgradedToTheCurrentTables() {
        // At version 6 these arguments stand in for the defaults, so chants has none of the newer
        // columns and team_colors is missing.
        SQLiteDatabase upgraded = reopenAt(6, "CREATE TABLE countries (_id INTEGER PRIMARY KEY AUTOINCREMENT, code VARCHAR(4), name VARCHAR(64))",
                "CREATE TABLE chants (_id INTEGER UNIQUE, name VARCHAR(128), team_id INTEGER, type__name VARCHAR(64), slug VARCHAR(64), submitter VARCHAR(64), "
                        + "blurb TEXT, description TEXT, lyrics TEXT, index__listen_count INTEGER, has_audio INTEGER, active INTEGER, updated DATE, created DATE)");
        assertEquals(DatabaseHelper.VERSION, upgraded.getVersion());
        assertTrue(columns(upgraded, "chants").containsAll(asList("release_date", "chant_index", "listen_count", "app_freeplay", "mp3")));
    }

    @Test(expected = SQLiteException.class)
    public void failedUpgradeStepIsNotHidden() {
        // The test passes only if the open inside reopenAt lets SQLiteException out.
        reopenAt(8, "CREATE TABLE team_colors (_id INTEGER PRIMARY KEY, name TEXT, slug TEXT)");
    }

    private static final List<String> TABLES = asList("countries", "leagues", "teams", "chants", "staff_picks", "last_update", "team_colors");

    /**
     * Replaces the app's database with one at an old version, made of the given tables and, for
     * the others, version 8's (with fewer columns), and opens it as the app does at its start.
     */
    private static SQLiteDatabase reopenAt(int version, String... tables) {
        Application app = RuntimeEnvironment.getApplication();
        // The open helper is closed before its file is deleted.
        DatabaseHelper.getInstance(app).close();
        app.deleteDatabase(DatabaseHelper.NAME);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DatabaseHelper.NAME), null);
        // Tables from the arguments go first, so the IF NOT EXISTS form below skips their
        // defaults.
        for (String sql : tables) {
            old.execSQL(sql);
        }
        for (String sql : asList("CREATE TABLE countries (_id INTEGER PRIMARY KEY AUTOINCREMENT, code VARCHAR(4) UNIQUE, name VARCHAR(64))",
                "CREATE TABLE leagues (_id INTEGER PRIMARY KEY, name VARCHAR(64), slug VARCHAR(64), country_id INTEGER)",
                "CREATE TABLE teams (_id INTEGER PRIMARY KEY, league_id INTEGER, name VARCHAR(64), nick VARCHAR(64), slug VARCHAR(64), blurb TEXT, scarf_slug TEXT, ground_name VARCHAR(64))",
                "CREATE TABLE chants (_id INTEGER UNIQUE, name VARCHAR(128), team_id INTEGER, chant_index INTEGER DEFAULT 0, listen_count INTEGER DEFAULT 0, release_date DATE)",
                "CREATE TABLE staff_picks (_id INTEGER UNIQUE PRIMARY KEY, issue_date VARCHAR(64))", "CREATE TABLE last_update (last_update DATE)")) {
            old.execSQL(sql.replace("CREATE TABLE", "CREATE TABLE IF NOT EXISTS"));
        }
        // An old version makes the helper run its upgrade on the next open.
        old.setVersion(version);
        old.close();
        // Clearing the singleton makes getInstance build a new helper that reads the rewritten
        // file.
        TestApp.clear(DatabaseHelper.class, "_instance");
        return DatabaseHelper.getInstance(app).getReadableDatabase();
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        // table_info returns one row per column; a missing table returns no rows and an empty
        // list.
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        return names;
    }
}
