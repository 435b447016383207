/*
 * Tests the chant details screen under Robolectric. The tests rely on team 1 having chants 1, 2
 * and 3 in the order Redport Till I Die, Sail Away Mariners and Captain Morgan. They also rely on
 * a server field from the parent class that serves media and records request lines. Playback goes
 * through Robolectric's shadow player, which must be given the duration and preparation delay of
 * each exact source before the screen plays it. Purchases are simulated by calling the screen's
 * billing callbacks directly, and permissions and app-ops are set on the shadow application.
 */
package com.zalmelix;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmelix.activity.ChantDetailsActivity;
import com.zalmelix.config.Config;
import com.zalmelix.data.DatabaseHelper;
import com.zalmelix.data.Prefs;
import com.zalmelix.service.ChantDownloader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.zalmelix.Host.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChantDetailsTest extends SyncedAppTest {

    /**
     * Prefix of each chant's stream URL; the tests append a slug and a fixed suffix to name the
     * source the screen is expected to play.
     */
    private static final String STREAM = "https://media.audio-host.example/media/chants/short/stream/";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the screen for a team and a chant through the two extras the activity reads.
     */
    private ChantDetailsActivity open(long teamId, long chantId) {
        Intent intent = new Intent().putExtra("com.zalmelix.extra.TEAM_ID", teamId).putExtra("com.zalmelix.extra.CHANT_ID", chantId);
        return Host.start(ChantDetailsActivity.class, intent);
    }

    /**
     * Checks every text field, the first colour stripe and the scarf image for chant 2 of team 1;
     * Song is the name ChantTypes gives to id 2.
     */
    @Test
    public void showsTheChantAndLeaves() {
        ChantDetailsActivity screen = open(1, 2);
        assertEquals("Sail Away Mariners", text(screen, R.id.name_textview));
        assertEquals("Sung as the team walks out.", text(screen, R.id.blurb_textview));
        assertEquals("Song", text(screen, R.id.chant_type_textview));
        assertEquals("Redport United", text(screen, R.id.team_name_textview));
        assertTrue(text(screen, R.id.lyrics_textview).startsWith("Sail away, sail away\n"));
        assertEquals(Color.parseColor("#C8102E"), ((ColorDrawable) screen.findViewById(R.id.icon_stripe1).getBackground()).getColor());
        assertEquals(R.drawable.scarf_question, shadowOf(((ImageView) screen.findViewById(R.id.scarf_imageview)).getDrawable()).getCreatedFromResId());

        // Finishing must put the screen into its finishing state.
        screen.finish();
        assertTrue(screen.isFinishing());

        // Clearing chant 3's type name through the app's shared DatabaseHelper makes the next
        // screen fall back to the classic string.
        DatabaseHelper.getInstance(app).getWritableDatabase().execSQL("UPDATE chants SET type__name = NULL WHERE _id = ?", new Object[]{3});
        assertEquals(app.getString(R.string.classic), text(open(1, 3), R.id.chant_type_textview));
    }

    @Test
    public void playStreamsUntilPaused() {
        // MediaInfo(5000, 100) describes a 5000 ms track that takes 100 ms to prepare, which
        // leaves a window in which the buffering spinner shows.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM + "sail-away-mariners-zalmelix-free.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 100));
        ChantDetailsActivity screen = open(1, 2);
        ImageButton play = screen.findViewById(R.id.play_pause_button);
        ProgressBar buffering = screen.findViewById(R.id.buffering_progress_bar);

        play.performClick();
        // While the track prepares, the spinner takes the place of the play button.
        assertEquals(View.VISIBLE, buffering.getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        // 200 ms of main-looper time passes the 100 ms preparation, so playback starts and the
        // button shows pause.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, buffering.getVisibility());
        assertEquals(R.drawable.pause_button, shadowOf(play.getDrawable()).getCreatedFromResId());

        // A second click pauses playback and restores the play icon.
        play.performClick();
        assertEquals(R.drawable.play_button, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void playerErrorGivesToast() {
        // No preparation delay, and a server-died error is scheduled 1000 ms into playback; idling
        // for 2 seconds passes that point, so the screen's error toast shows.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM + "sail-away-mariners-zalmelix-free.mp3"), info);
        ChantDetailsActivity screen = open(1, 2);

        screen.findViewById(R.id.play_pause_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.problem_playing_chant), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prevAndNextMoveThroughTheTeamsChantsAndStopAtTheEnds() {
        // All three slugs are registered because the screen keeps playing as it moves from chant
        // to chant.
        for (String slug : new String[]{"redport-till-i-die", "sail-away-mariners", "captain-morgan"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM + slug + "-zalmelix-free.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        ChantDetailsActivity screen = open(1, 1);
        // Prev on the first chant leaves that chant showing.
        screen.findViewById(R.id.prev_button).performClick();
        Host.idle();
        assertEquals("Redport Till I Die", text(screen, R.id.name_textview));

        screen.findViewById(R.id.play_pause_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Next while playing moves to chant 2 and keeps the pause icon, so playback carries over
        // to the new chant.
        screen.findViewById(R.id.next_button).performClick();
        Host.idle();
        assertEquals("Sail Away Mariners", text(screen, R.id.name_textview));
        ImageButton play = screen.findViewById(R.id.play_pause_button);
        assertEquals(R.drawable.pause_button, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Two presses from chant 2 end on chant 3: the second press, made at the end of the list,
        // changes nothing.
        screen.findViewById(R.id.next_button).performClick();
        Host.idle();
        screen.findViewById(R.id.next_button).performClick();
        Host.idle();
        assertEquals("Captain Morgan", text(screen, R.id.name_textview));
    }

    @Test
    public void nextWhileTheChantIsStillBufferingDropsIt() {
        for (String slug : new String[]{"sail-away-mariners", "captain-morgan"}) {
            // A 100 ms preparation delay keeps the first chant buffering when next is pressed.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM + slug + "-zalmelix-free.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        // A one-element array lets the lambda store the most recently created shadow player.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        ChantDetailsActivity screen = open(1, 2);
        ImageButton play = screen.findViewById(R.id.play_pause_button);

        play.performClick();
        screen.findViewById(R.id.next_button).performClick();
        Host.idle();
        // Once the delay has passed, the dropped player has not started and the button is back to
        // play.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals("Captain Morgan", text(screen, R.id.name_textview));
        assertFalse(player[0].isReallyPlaying());
        assertEquals(R.drawable.play_button, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    /**
     * Without ad-free, adding a favourite first shows a dialog; confirming it stores the id,
     * disables the control and downloads the chant's audio.
     */
    @Test
    public void favouriteAfterTheVideoQuestionIsKeptAndDownloaded() throws Exception {
        ChantDetailsActivity screen = open(1, 2);
        TextView favs = screen.findViewById(R.id.add_to_favs_textview);
        favs.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the download finish before its file is compared.
        Host.idle();

        assertEquals(app.getString(R.string.added_to_favs), favs.getText().toString());
        assertFalse(favs.isEnabled());
        assertTrue(Prefs.getFavourites().contains(2L));
        File mp3 = new File(ChantDownloader.getInstance(app).getDownloadPath("sail-away-mariners"));
        // The saved file must match, byte for byte, the audio file that the test server sends.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/server/audio/drum.mp3")), Files.readAllBytes(mp3.toPath())));

        // Only the local path is registered, so the pause icon on the reopened screen shows it
        // played the downloaded file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ChantDetailsActivity again = open(1, 2);
        // A reopened screen keeps the favourite control disabled.
        assertFalse(((TextView) again.findViewById(R.id.add_to_favs_textview)).isEnabled());
        again.findViewById(R.id.play_pause_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ImageButton play = again.findViewById(R.id.play_pause_button);
        assertEquals(R.drawable.pause_button, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void adFreeAddsTheFavouriteDirectly() {
        // With ad-free set, no dialog appears and the id is stored at once.
        setAdFree();
        ChantDetailsActivity screen = open(1, 2);
        screen.findViewById(R.id.add_to_favs_textview).performClick();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Prefs.getFavourites().contains(2L));
    }

    @Test
    public void ringtoneNotBoughtAsksBillingWhichIsNotAvailable() {
        // The ringtone button goes through billing first; with billing reported as unavailable, a
        // toast appears, nothing is recorded and no activity starts.
        ChantDetailsActivity screen = open(1, 2);
        screen.findViewById(R.id.set_as_ringtone_button).performClick();
        assertEquals("Billing not available", ShadowToast.getTextOfLatestToast());
        assertTrue(Prefs.getRingtones().isEmpty());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void boughtRingtoneIsDownloadedAndSet() throws Exception {
        // Registers MediaStoreProvider under the media authority so that the ringtone's row can be
        // inserted and queried.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ChantDetailsActivity screen = open(1, 2);
        // Calls the purchase callback directly, as ZalmelixActivityBase does for the ringtone
        // product.
        screen.onRingtonePurchased();
        assertEquals(asList(2L), Prefs.getRingtones());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Grants storage and simulates the permission result so that the download and the setting
        // of the ringtone go on.
        screen.onRequestPermissionsResult(0, new String[0], new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.idle();

        assertEquals(app.getString(R.string.ringtone_set_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone must point at a row that matches the artist filter.
        Cursor row = app.getContentResolver().query(ringtone, null, "artist = 'ZalmeLix'", null, null);
        assertEquals(1, row.getCount());

        // Setting the same chant again must not add a second row behind the ringtone URI.
        screen.findViewById(R.id.set_as_ringtone_button).performClick();
        Host.idle();
        Cursor rows = app.getContentResolver().query(ringtone, null, null, null, null);
        assertEquals(1, rows.getCount());
    }

    @Test
    public void withoutWriteSettingsGrantTheSettingsScreenOpens() {
        // Denies the write-settings app-op; ad-free skips billing, so the button goes straight to
        // a dialog whose confirm button opens the system screen.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        setAdFree();
        ChantDetailsActivity screen = open(1, 2);
        screen.findViewById(R.id.set_as_ringtone_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        // Confirming opens the system write-settings screen; no ringtone is set, and no media was
        // requested from the server.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("GET /media")));
    }

    @Test
    public void failedRingtoneDownloadGivesToast() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ChantDetailsActivity screen = open(1, 2);
        // Stopping the server before the purchase makes the ringtone download fail.
        server.stop();
        screen.onRingtonePurchased();
        Host.idle();
        assertEquals(app.getString(R.string.unable_to_download_ringtone_at_this_time), ShadowToast.getTextOfLatestToast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingChantIdGivesToastAndCloses() {
        // Only the team id is given; buildActivity is used because open always adds a chant id,
        // and create alone is enough for the screen to show a toast and finish.
        Intent intent = new Intent().putExtra("com.zalmelix.extra.TEAM_ID", 1L);
        ChantDetailsActivity screen = Robolectric.buildActivity(ChantDetailsActivity.class, intent).create().get();
        assertEquals(app.getString(R.string.chant_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /**
     * Queues a slug the server has, a slug it lacks, and the missing slug again, all before any
     * download runs.
     */
    @Test
    public void downloaderQueuesEachSlugOnceAndReportsEachOutcomeOnce() throws Exception {
        ChantDownloader downloader = ChantDownloader.getInstance(app);
        List<String> outcomes = new ArrayList<>();
        downloader.downloadChant("captain-morgan", success -> outcomes.add("captain-morgan " + success));
        downloader.downloadChant("no-such-chant", success -> outcomes.add("no-such-chant " + success));
        downloader.downloadChant("no-such-chant", success -> outcomes.add("duplicate " + success));
        Host.idle();

        // Outcomes arrive in queue order, and the duplicate's callback never runs.
        assertEquals(asList("captain-morgan true", "no-such-chant false"), outcomes);
        // Only the slug that downloaded successfully counts as downloaded.
        assertTrue(downloader.hasDownloaded("captain-morgan"));
        assertFalse(downloader.hasDownloaded("no-such-chant"));
    }

    @Test
    public void downloadCutOffMidwayLeavesNoFile() throws Exception {
        // The test server is stopped to free the media port for a raw socket.
        server.stop();
        try (ServerSocket host = new ServerSocket(URI.create(Config.MEDIA_BASE_URL).getPort(), 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = host.accept()) {
                    // Reads the request once, then promises 100000 bytes, sends only 5000 and
                    // closes the socket, so the body ends early.
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
                    s.getOutputStream().write(new byte[5000]);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            List<Boolean> outcomes = new ArrayList<>();
            ChantDownloader downloader = ChantDownloader.getInstance(app);
            downloader.downloadChant("captain-morgan", outcomes::add);
            Host.idle();

            // The cut-off download reports a single failure and leaves captain-morgan not
            // downloaded.
            assertEquals(asList(false), outcomes);
            assertFalse(downloader.hasDownloaded("captain-morgan"));
        }
    }

    /**
     * Calls the billing failure callback directly and expects the alert to carry its message.
     */
    @Test
    public void failedPurchaseShowsAlert() {
        ChantDetailsActivity screen = open(1, 2);
        screen.onPurchaseFailed();
        assertEquals(app.getString(R.string.purchase_failed_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Writes the ad-free flag straight into the zalmelix preferences file under the key that Prefs
     * reads; commit writes synchronously, so the flag is in place before the screen opens.
     */
    private void setAdFree() {
        app.getSharedPreferences("zalmelix", 0).edit().putBoolean("is_ad_free", true).commit();
    }
}
