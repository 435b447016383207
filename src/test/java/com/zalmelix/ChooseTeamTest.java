/*
 * Robolectric tests that walk the team-browsing screens end to end: the welcome screen leads to
 * the country, team and chant lists, a team is made the user's own, and the lists are filtered and
 * refreshed. Each screen is launched through Host, which builds the activity and then idles the
 * main looper until tracked AsyncTasks finish, so every assertion sees loaded rows. The inherited
 * server field supplies the data and records requests. The private cursor helper reads an
 * activity's cursor fields by reflection so tests can check that each query closes the cursor it
 * replaces, and that destroying the screen closes the rest.
 */
package com.zalmelix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalmelix.activity.BrowseCountryListActivity;
import com.zalmelix.activity.BrowseTeamChantListActivity;
import com.zalmelix.activity.BrowseTeamListActivity;
import com.zalmelix.activity.ChantDetailsActivity;
import com.zalmelix.activity.MyTeamActivity;
import com.zalmelix.activity.WhoAreYaActivity;
import com.zalmelix.api.zalmelix.RestClient;
import com.zalmelix.config.Config;
import com.zalmelix.data.Prefs;
import com.zalmelix.service.DataJobService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.zalmelix.Host.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChooseTeamTest extends SyncedAppTest {

    @Test
    public void userFindsTheirTeamAndMakesItTheirs() throws Exception {
        // Robolectric only records the intent a click starts, so Host.startNextActivity has to
        // launch the recorded country screen itself.
        Host.start(WhoAreYaActivity.class, null).findViewById(R.id.find_your_team_button).performClick();
        Activity countries = Host.startNextActivity();
        assertTrue(countries instanceof BrowseCountryListActivity);
        // Runs the sync the country screen asked for, and any job it asks for in turn (at most
        // five), so the country list has rows to show.
        Host.runServices();
        ListView countryList = countries.findViewById(R.id.listview);
        assertEquals(asList("England", "Scotland", "Spain"), Host.rows(countryList));

        Host.tapRow(countryList, "England");
        Activity teams = Host.startNextActivity();
        assertTrue(teams instanceof BrowseTeamListActivity);
        Host.tapRow((ListView) teams.findViewById(R.id.listview), "Redport United");

        Activity team = Host.startNextActivity();
        assertTrue(team instanceof BrowseTeamChantListActivity);
        // The header texts come from team 1's stored row, which the tapped list item passed on to
        // this screen.
        assertEquals("Redport United", text(team, R.id.team_name_textview));
        assertEquals("The Mariners", text(team, R.id.blurb_textview));
        assertEquals(Color.parseColor("#C8102E"), ((ColorDrawable) team.findViewById(R.id.icon_stripe1).getBackground()).getColor());
        // getCreatedFromResId shows the scarf was inflated from the scarf_question resource.
        assertEquals(R.drawable.scarf_question, shadowOf(((ImageView) team.findViewById(R.id.scarf_imageview)).getDrawable()).getCreatedFromResId());
        // The chant fetch is incremental: since=0 asks for everything for team 1, tagged with the
        // device id kept in Prefs.
        assertTrue(server.requests().contains("GET /api/chants?since=0&team=1&device_id=" + Prefs.getDeviceId()));
        ListView chants = team.findViewById(R.id.listview);
        assertEquals(3, chants.getAdapter().getCount());
        // The filter spinner puts "All" ahead of the chant types, so position 0 means no filter.
        assertEquals(asList("All", "Chant", "Song", "Anthem"), Host.rows((Spinner) team.findViewById(R.id.chant_type_spinner)));

        // Choosing the team stores id 1, hides the button, shows the alerts hint dialog and asks
        // for a DataJobService sync, which runNextService then starts.
        team.findViewById(R.id.make_this_my_team_button).performClick();
        assertEquals(1, Prefs.getMyTeamId());
        assertEquals(View.GONE, team.findViewById(R.id.make_this_my_team_button).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.team_selected_please_go_to_new_chants_to_set_up_alerts),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(Host.runNextService() instanceof DataJobService);

        Host.tapRow(chants, "Sail Away Mariners");
        // The chant screen is read from the team activity's record of started intents rather than
        // launched, so only its extras are checked: team 1, chant 2.
        Intent details = shadowOf(team).getNextStartedActivity();
        assertEquals(ChantDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getLongExtra("com.zalmelix.extra.TEAM_ID", -1));
        assertEquals(2, details.getLongExtra("com.zalmelix.extra.CHANT_ID", -1));

        // With a null intent the screen reads the team id from Prefs, so it lists the same three
        // chants as team 1's list.
        MyTeamActivity myTeam = Host.start(MyTeamActivity.class, null);
        assertEquals(3, ((ListView) myTeam.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void teamsAreGroupedUnderTheirLeaguesWithTheirOwnChantCounts() {
        Intent intent = new Intent().putExtra("com.zalmelix.extra.COUNTRY_CODE", "es");
        BrowseTeamListActivity spain = Host.start(BrowseTeamListActivity.class, intent);
        // League headers hold one text, while team rows join name and chant count with " | ";
        // teams follow the header of their own league.
        assertEquals(asList("La Liga", "Atl\u00e9tico Costa | 2 chants", "Real Monta\u00f1a | 2 chants",
                "Segunda Divisi\u00f3n", "CD R\u00edo Verde | 1 chants"), Host.rows((ListView) spain.findViewById(R.id.listview)));

        // The same intent is reused with its country code overwritten, and a team with zero chants
        // is still listed.
        intent.putExtra("com.zalmelix.extra.COUNTRY_CODE", "sc");
        BrowseTeamListActivity scotland = Host.start(BrowseTeamListActivity.class, intent);
        assertEquals(asList("Scottish Premiership", "Glenmuir Thistle | 2 chants", "Harbour Athletic | 0 chants"),
                Host.rows((ListView) scotland.findViewById(R.id.listview)));
    }

    @Test
    public void teamListShowsWhatTheNextSyncBringsAndClosesTheCursorItReplaces() throws Exception {
        Intent intent = new Intent().putExtra("com.zalmelix.extra.COUNTRY_CODE", "sc");
        BrowseTeamListActivity scotland = Host.start(BrowseTeamListActivity.class, intent);
        // Captured before the sync so it can be checked after the list moves to a new cursor.
        Cursor shown = cursor(scotland, "mTeamsCursor");

        File audio = File.createTempFile("chant", ".m4a");
        // Posts a chant straight to the server through the app's RestClient, using an empty temp
        // file as the audio, so only the next sync can bring it to the screen.
        new RestClient(Config.API_BASE_URL, "fan").postChant(8, 1, "Dockers Roar", null, "Loud.", null, "", null, "en", "fan", audio.getPath()).execute();
        DataJobService.start(RuntimeEnvironment.getApplication(), false);
        Host.runNextService();
        // The sync raises Harbour Athletic from 0 to 1 chant, which shows the open list requeried
        // without being restarted.
        assertEquals(asList("Scottish Premiership", "Glenmuir Thistle | 2 chants", "Harbour Athletic | 1 chants"),
                Host.rows((ListView) scotland.findViewById(R.id.listview)));
        assertTrue(shown.isClosed());
    }

    @Test
    public void countriesStillLoadingWhenTheScreenPausesLoadOnResume() {
        // The blocker takes the single background thread first, so the country load queues behind
        // it and is still pending across the pause and resume.
        CountDownLatch busy = Host.holdBackgroundWork();
        ActivityController<BrowseCountryListActivity> countries = Robolectric.buildActivity(BrowseCountryListActivity.class).setup();
        countries.pause().resume();
        busy.countDown();
        // idle waits for the pending count to reach zero and drains the main looper, so the
        // delayed load's result reaches the list.
        Host.idle();
        assertEquals(asList("England", "Scotland", "Spain"), Host.rows((ListView) countries.get().findViewById(R.id.listview)));
    }

    @Test
    public void typeFilterListsOnlyChantsOfTheChosenTypeAndEachQueryClosesTheCursorsItReplaces() throws Exception {
        Intent intent = new Intent().putExtra("com.zalmelix.extra.TEAM_ID", 1L);
        // Built through a controller, not Host.start, so the test can later pause, stop and
        // destroy it.
        ActivityController<BrowseTeamChantListActivity> controller = Robolectric.buildActivity(BrowseTeamChantListActivity.class, intent).setup();
        Host.idle();
        BrowseTeamChantListActivity team = controller.get();
        Spinner types = team.findViewById(R.id.chant_type_spinner);
        ListView chants = team.findViewById(R.id.listview);
        Cursor teamRow = cursor(team, "mTeamCursor");

        // Position 2 is "Song" in the spinner's All, Chant, Song, Anthem order, which leaves one
        // chant, shown as title and blurb.
        types.setSelection(2);
        Host.idle();
        assertEquals(asList("Sail Away Mariners | Sung as the team walks out."), Host.rows(chants));
        // The filter requery also replaced the team cursor taken before it, so that one must
        // already be closed.
        assertTrue(teamRow.isClosed());

        types.setSelection(0);
        Host.idle();
        assertEquals(3, chants.getAdapter().getCount());

        // Taken after the last query, so these are the live cursors that only destroy can close.
        List<Cursor> open = asList(cursor(team, "mTeamCursor"), cursor(team, "mChantTypesCursor"), cursor(team, "mChantsCursor"));
        controller.pause().stop().destroy();
        for (Cursor c : open) {
            assertTrue(c.isClosed());
        }
    }

    /**
     * getDeclaredField looks only at the activity's own class, so a field declared in a superclass
     * throws NoSuchFieldException; setAccessible lets it read private fields.
     */
    private static Cursor cursor(Activity activity, String field) throws ReflectiveOperationException {
        Field f = activity.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (Cursor) f.get(activity);
    }

    @Test
    public void unknownTeamGivesToastAndMyTeam() throws Exception {
        // No team has id 99, so the screen toasts, finishes itself and sends the user to
        // MyTeamActivity.
        Intent intent = new Intent().putExtra("com.zalmelix.extra.TEAM_ID", 99L);
        BrowseTeamChantListActivity team = Host.start(BrowseTeamChantListActivity.class, intent);

        assertEquals("Team 99 not found", ShadowToast.getTextOfLatestToast());
        assertTrue(team.isFinishing());
        assertEquals(MyTeamActivity.class.getName(), shadowOf(team).getNextStartedActivity().getComponent().getClassName());
    }
}
