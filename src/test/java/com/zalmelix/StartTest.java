package com.zalmelix;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import java.util.List;

import static java.util.Arrays.asList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsFromCleanInstallAndLeadsNewUserToWhoAreYa() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ZalmeLixApp);
        assertNotNull(Prefs.getDeviceId());
        assertEquals(DataJobService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());

        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(DatabaseHelper.NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(DatabaseHelper.VERSION, db.getVersion());
        assertTrue(columns(db, "countries").containsAll(asList("_id", "code", "name", "region", "flag_code")));
        assertTrue(columns(db, "leagues").containsAll(asList("_id", "name", "slug", "sort", "country_id")));
        assertTrue(columns(db, "teams").containsAll(asList("_id", "league_id", "name", "nick", "slug", "abbrev", "teamcolor_id")));
        assertTrue(columns(db, "chants").containsAll(asList("_id", "team_id", "type__name", "chant_index", "release_date", "app_freeplay", "mp3", "name_tr")));
        assertTrue(columns(db, "staff_picks").containsAll(asList("_id", "description", "issue_date")));
        assertTrue(columns(db, "last_update").containsAll(asList("last_update", "last_update_chants")));
        assertTrue(columns(db, "team_colors").containsAll(asList("_id", "slug", "icon_colors", "main_colors")));
        db.close();

        MyTeamActivity launcher = Host.start(MyTeamActivity.class, null);
        assertTrue(launcher.isFinishing());
        assertTrue(Host.startNextActivity() instanceof WhoAreYaActivity);

        UpgradeActivity upgrade = Host.start(UpgradeActivity.class, null);
        assertEquals(1, ((ViewGroup) upgrade.findViewById(android.R.id.content)).getChildCount());
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        return names;
    }
}
