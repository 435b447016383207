/*
 * Robolectric tests of the my-team screen and of push messages: listing the chosen team's newest
 * chants, choosing how often alerts come, keeping a push registration, and the notification a
 * message posts. Preferences such as the team id and update frequency are set in Prefs before a
 * screen starts, since the screens read them. The push helper delivers each message intent by
 * starting C2DMReceiverService directly and then idling Host, so toasts, notifications and
 * requested services exist when asserted. Syncs are run explicitly with Host.runNextService, and
 * the inherited server field is checked for what the app sent.
 */
package com.zalmelix;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.c2dm.C2DMessaging;
import com.zalmelix.activity.ChantDetailsActivity;
import com.zalmelix.activity.MyTeamActivity;
import com.zalmelix.api.zalmelix.RestClient;
import com.zalmelix.config.Config;
import com.zalmelix.data.Prefs;
import com.zalmelix.service.C2DMReceiverService;
import com.zalmelix.service.DataJobService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyTeamTest extends SyncedAppTest {

    /**
     * The application gives string resources and the notification manager, and is where started
     * services are recorded.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void myTeamListsItsNewestChantsAndOpensOne() throws Exception {
        Prefs.setMyTeamId(1);
        // The list query runs at once, as a background thread free to run first may on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MyTeamActivity myTeam = Host.start(MyTeamActivity.class, null);

        ListView chants = myTeam.findViewById(R.id.listview);
        // Chants are ordered newest first, and each row joins title and blurb.
        assertEquals(asList("Captain Morgan | A tribute to the club captain.", "Sail Away Mariners | Sung as the team walks out.",
                "Redport Till I Die | The oldest song on the North Stand."), Host.rows(chants));
        // Inflates a fresh view for the first row to check the team colours drawn on it.
        View row = chants.getAdapter().getView(0, null, chants);
        assertEquals(Color.parseColor("#C8102E"), ((ColorDrawable) row.findViewById(R.id.icon_stripe1).getBackground()).getColor());
        assertEquals(Color.parseColor("#F6EB61"), ((ColorDrawable) row.findViewById(R.id.icon_stripe4).getBackground()).getColor());
        assertEquals(R.drawable.scarf_question, shadowOf(((ImageView) row.findViewById(R.id.scarf_imageview)).getDrawable()).getCreatedFromResId());

        Host.tapRow(chants, "Sail Away Mariners");
        Intent details = shadowOf(myTeam).getNextStartedActivity();
        assertEquals(ChantDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getLongExtra("com.zalmelix.extra.TEAM_ID", -1));
        assertEquals(2, details.getLongExtra("com.zalmelix.extra.CHANT_ID", -1));
    }

    @Test
    public void newChantsStillLoadingWhenTheScreenPausesLoadOnResume() {
        Prefs.setMyTeamId(1);
        // The blocker holds the only background thread, so the chant load stays pending across the
        // pause and resume and must load once released.
        CountDownLatch busy = Host.holdBackgroundWork();
        ActivityController<MyTeamActivity> myTeam = Robolectric.buildActivity(MyTeamActivity.class).setup();
        myTeam.pause().resume();
        busy.countDown();
        Host.idle();
        assertEquals(3, ((ListView) myTeam.get().findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void pickingAnAlertFrequencyStoresItAndSyncs() throws Exception {
        Prefs.setMyTeamId(1);
        // A stored frequency of 2 preselects the third of the dialog's three choices.
        Prefs.setUpdateFrequency(2);
        MyTeamActivity myTeam = Host.start(MyTeamActivity.class, null);
        // Runs the syncs the screen asked for, so that the one checked below comes from choosing
        // the frequency.
        Host.runServices();

        myTeam.findViewById(R.id.setup_alerts_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.update_alert_frequency), shadowOf(dialog).getTitle().toString());
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals(2, dialog.getListView().getCheckedItemPosition());

        // Choosing item 1 stores 1, confirms with a toast and asks for a DataJobService sync.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(1, Prefs.getUpdateFrequency());
        assertEquals(app.getString(R.string.alert_settings_updated), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.runNextService() instanceof DataJobService);
    }

    @Test
    public void registrationIsKeptAndSentWithTheNextPullAndErrorsShowToasts() throws Exception {
        // The registration id is kept by C2DMessaging, and the sync it triggers sends it to the
        // server for this device.
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));

        assertEquals("reg-42", C2DMessaging.getRegistrationId(app));
        assertTrue(Host.runNextService() instanceof DataJobService);
        assertEquals("reg-42", server.registrationId(Prefs.getDeviceId()));

        // ACCOUNT_MISSING is turned into a readable message, while other error codes such as
        // SERVICE_NOT_AVAILABLE are shown as they come.
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "ACCOUNT_MISSING"));
        assertEquals("Push notification error: No Google account found", ShadowToast.getTextOfLatestToast());
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals("Messaging registration error: SERVICE_NOT_AVAILABLE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messagePostsNotificationOpeningMyTeamWithTheNewChants() throws Exception {
        Prefs.setMyTeamId(1);
        File audio = File.createTempFile("chant", ".m4a");
        // Posts a chant for the user's team straight to the server, so only a sync started after
        // the message can show it.
        new RestClient(Config.API_BASE_URL, "fan").postChant(1, 1, "Fresh Tide", null, "Brand new.", null, "", null, "en", "fan", audio.getPath()).execute();
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(Config.C2DM_MESSAGE_EXTRA, "3 new chants"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted is the new-chants one, and its pending intent holds the
        // intent that opens MyTeamActivity.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.new_chants), shadowOf(notification).getContentTitle().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        MyTeamActivity myTeam = (MyTeamActivity) Host.start(Host.activityClass(opens), opens);
        // Runs the sync the opened screen asked for, after which the new chant heads the list.
        Host.runNextService();
        assertEquals("Fresh Tide | Brand new.", Host.rows((ListView) myTeam.findViewById(R.id.listview)).get(0));
    }

    private static void push(Intent intent) {
        // startCommand(0, 1) passes no flags and start id 1; idling afterwards lets the service's
        // background work and posted toasts finish.
        Robolectric.buildService(C2DMReceiverService.class, intent).create().startCommand(0, 1);
        Host.idle();
    }
}
