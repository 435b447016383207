/*
 * Robolectric tests of the chant-recording wizard, whose ViewFlipper moves from recording (step 0)
 * to texts (step 1) and, for a non-English chant, to English texts (step 2). Setup seeds the audio
 * bytes and opens the wizard; tests write those bytes to the recording file while recording runs,
 * so the upload can be compared byte for byte after download. Clicks and spinner choices go
 * through helpers that idle Host. An upload only asks for ChantUploaderJobService; uploaded runs
 * it and reads the newest chant back from the inherited server, while two tests replace the server
 * with a socket that never answers or one that answers 400.
 */
package com.zalmelix;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalmelix.activity.RecordChantActivity;
import com.sun.net.httpserver.HttpServer;
import com.zalmelix.config.Config;
import com.zalmelix.service.ChantUploaderJobService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import okio.Okio;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordChantTest extends SyncedAppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The wizard records to this file in the app's external files dir, which is why tests write
     * their audio there.
     */
    private final File recording = new File(app.getExternalFilesDir(null), "recording.mp4");
    /**
     * 12 KiB, that is 12288 bytes, of seeded random data.
     */
    private final byte[] audio = new byte[12 * 1024];
    private RecordChantActivity activity;
    private ViewFlipper steps;

    @Before
    public void syncAndOpenTheWizard() throws Exception {
        // Seed 7 gives the same bytes on every run.
        new Random(7).nextBytes(audio);
        activity = Host.start(RecordChantActivity.class, null);
        steps = activity.findViewById(R.id.viewflipper);
    }

    @Test
    public void userRecordsAChantAndUploadsIt() throws Exception {
        Spinner countries = activity.findViewById(R.id.country_spinner);
        Spinner leagues = activity.findViewById(R.id.league_spinner);
        assertEquals(asList("England", "Scotland", "Spain"), Host.rows(countries));
        assertEquals(asList("Premier League", "Championship"), Host.rows(leagues));
        // Position 2 is Spain, whose leagues replace England's; league position 1, Segunda
        // División, then leaves one team.
        countries.setSelection(2);
        Host.idle();
        assertEquals(asList("La Liga", "Segunda Divisi\u00f3n"), Host.rows(leagues));
        leagues.setSelection(1);
        Host.idle();
        assertEquals(asList("CD R\u00edo Verde"), Host.rows((Spinner) activity.findViewById(R.id.team_spinner)));

        click(R.id.record_button);
        // The first record click only asks for RECORD_AUDIO; the test grants it and feeds the
        // result back, which starts the recording.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(asList(Manifest.permission.RECORD_AUDIO), asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Files.write(recording.toPath(), audio);
        assertEquals(app.getString(R.string.tap_to_stop), text(R.id.instructions_textview));
        // Both the real clock and the looper clock move past one second, so the duration reads
        // 00:01 whichever one the timer uses.
        Thread.sleep(1100);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", text(R.id.duration_textview));
        click(R.id.next_button0);
        // Moving on while recording is refused with a toast.
        assertEquals(app.getString(R.string.please_stop_recording_before_moving_on), ShadowToast.getTextOfLatestToast());
        click(R.id.record_button);
        assertEquals(app.getString(R.string.tap_to_rerecord), text(R.id.instructions_textview));
        assertTrue(activity.findViewById(R.id.play_button).isShown());

        // Registers a 3000 ms clip with no prepare delay for the file path so the player accepts
        // it; the listener keeps the created player's shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        click(R.id.play_button);
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        click(R.id.play_button);
        // A second tap on play stops playback.
        assertFalse(player[0].isReallyPlaying());

        click(R.id.next_button0);
        ((Spinner) activity.findViewById(R.id.type_spinner)).setSelection(1);
        // Language position 1 uploads as "es", so step 1 shows next instead of upload and the
        // English texts come in step 2.
        chooseLanguage(1);
        fill(R.id.title_edittext, "Vamos Verdes", R.id.description_edittext, "Cantado", R.id.lyrics_edittext, "vamos");
        click(R.id.next_button1);
        fill(R.id.title_edittext_en, "Come On Greens", R.id.description_edittext_en, "Sung", R.id.lyrics_edittext_en, "come on");
        click(R.id.upload_button2);
        assertTrue(activity.isFinishing());

        JsonObject chant = uploaded(6);
        // For a non-English chant the English texts fill name, blurb and lyrics while the typed
        // originals go to the Tr fields; each lyrics line is capitalised and ends in a newline, so
        // "vamos" becomes "Vamos\n".
        assertEquals("2 | Come On Greens | Sung | Come on\n | Vamos Verdes | Cantado | Vamos\n | es", texts(chant));
        // The audio is served at a path built from the English title, and must match the written
        // bytes exactly.
        assertArrayEquals(audio, get("/media/chants/full/download/come-on-greens-zalmelix-free.mp3"));
    }

    @Test
    public void eachStepSaysWhatIsMissingAndBackLeavesOnlyFromStepOne() throws Exception {
        // Step 0 requires a recording before moving on.
        click(R.id.next_button0);
        assertEquals(app.getString(R.string.please_record_a_chant), ShadowToast.getTextOfLatestToast());
        toStepTwo();
        click(R.id.upload_button1);
        assertEquals(app.getString(R.string.please_enter_name), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.title_edittext)).setText("Redport");
        click(R.id.upload_button1);
        assertEquals(app.getString(R.string.please_enter_description), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.description_edittext)).setText("Loud");
        click(R.id.upload_button1);
        assertEquals(app.getString(R.string.please_enter_lyrics), ShadowToast.getTextOfLatestToast());
        assertEquals(1, steps.getDisplayedChild());

        // Back from step 1 goes to step 0 and keeps the wizard open; back from step 0 finishes it.
        activity.onBackPressed();
        assertEquals(0, steps.getDisplayedChild());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void englishTextsUploadFromStepTwoWithEachLyricsLineCapitalised() throws Exception {
        toStepTwo();
        // The type spinner lists four types, so its positions 0 to 3 send types 1 to 4.
        assertEquals(asList("Chant", "Song", "Anthem", "Player chant"), Host.rows((Spinner) activity.findViewById(R.id.type_spinner)));
        assertEquals(asList(app.getResources().getStringArray(R.array.language_names)), Host.rows((Spinner) activity.findViewById(R.id.lang_spinner)));
        // The default language is English, so step 1 uploads directly and its next button is
        // hidden.
        assertTrue(activity.findViewById(R.id.upload_button1).isShown());
        assertFalse(activity.findViewById(R.id.next_button1).isShown());

        fill(R.id.title_edittext, "Red Army", R.id.description_edittext, "Loud", R.id.lyrics_edittext, "red army\nred army");
        // The lyrics field rewrites what is typed: "red army\nred army" becomes "Red army\nRed
        // army\n".
        assertEquals("Red army\nRed army\n", text(R.id.lyrics_edittext));
        click(R.id.upload_button1);

        // Default type position 0 sends type 1, and with English texts the Tr fields repeat the
        // same texts.
        assertEquals("1 | Red Army | Loud | Red army\nRed army\n | Red Army | Loud | Red army\nRed army\n | en", texts(uploaded(1)));
    }

    @Test
    public void backToStepTwoAndOnWithoutAnEnglishTitleKeepsTheTextsOfStepTwo() throws Exception {
        toStepTwo();
        // Position 2 uploads as "fr", which hides step 1's upload button.
        chooseLanguage(2);
        assertFalse(activity.findViewById(R.id.upload_button1).isShown());
        fill(R.id.title_edittext, "Allez", R.id.description_edittext, "Fort", R.id.lyrics_edittext, "allez");
        click(R.id.next_button1);
        assertEquals(2, steps.getDisplayedChild());

        activity.onBackPressed();
        assertEquals(1, steps.getDisplayedChild());
        // Choosing the same language again must not clear what step 1 holds.
        chooseLanguage(2);
        click(R.id.next_button1);
        assertEquals(2, steps.getDisplayedChild());
        click(R.id.upload_button2);

        // With step 2's English fields left empty, the step 1 texts fill both sets of fields.
        assertEquals("1 | Allez | Fort | Allez\n | Allez | Fort | Allez\n | fr", texts(uploaded(1)));
    }

    @Test
    public void uploadNotifiesWhileRunningAndShowsTheFailureWhenTheServerIsDown() throws Exception {
        uploadWithTheServerStopped();

        // A port that takes the connection but never answers keeps the upload running; closing it
        // takes the server down.
        Service upload;
        // A socket on the API port with a backlog of 1 accepts the connection but never answers,
        // so the upload is still running and its notification is up when checked.
        try (ServerSocket silent = new ServerSocket(URI.create(Config.API_BASE_URL).getPort(), 1, InetAddress.getByName("127.0.0.1"))) {
            upload = Host.runNextService();
            Notification uploading = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals(app.getString(R.string.uploading_chant), shadowOf(uploading).getContentTitle());
        }
        // After the socket closes, the upload fails, removes its notification, shows a toast that
        // is not the success message, stops itself and asks for ChantUploaderJobService again.
        assertTrue(Host.await(() -> shadowOf(notifications).getAllNotifications().isEmpty()));
        String failure = ShadowToast.getTextOfLatestToast();
        assertFalse(failure.isEmpty() || failure.equals(app.getString(R.string.chant_uploaded)));
        assertTrue(shadowOf(upload).isStoppedBySelf());
        assertEquals(ChantUploaderJobService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void uploadTheServerTurnsDownIsAFailureAndNotTriedAgain() throws Exception {
        uploadWithTheServerStopped();

        // A server on the same address and port that answers every request with 400 and no body
        // (length -1).
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), URI.create(Config.API_BASE_URL).getPort()), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        });
        refusing.start();
        try {
            Host.runNextService();
            assertTrue(Host.await(() -> shadowOf(notifications).getAllNotifications().isEmpty()));
        } finally {
            refusing.stop(0);
        }
        // A 400 reply surfaces as its status line, and no service is asked for afterwards, so the
        // upload is not tried again.
        assertEquals("HTTP 400 Bad Request", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    private void toStepTwo() throws Exception {
        // Granting first means the record click starts recording without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.record_button);
        // The bytes are written between the start and stop clicks, while recording is running.
        Files.write(recording.toPath(), audio);
        click(R.id.record_button);
        click(R.id.next_button0);
        assertEquals(1, steps.getDisplayedChild());
    }

    /**
     * Asks for an upload through the wizard and stops the API stand-in before the upload runs.
     */
    private void uploadWithTheServerStopped() throws Exception {
        toStepTwo();
        fill(R.id.title_edittext, "Red Army", R.id.description_edittext, "Loud", R.id.lyrics_edittext, "red");
        click(R.id.upload_button1);
        // Clicking upload only asks for the job, so stopping the server here means it is down when
        // the job runs.
        server.stop();
    }

    private void chooseLanguage(int position) {
        ((Spinner) activity.findViewById(R.id.lang_spinner)).setSelection(position);
        Host.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    private String text(int id) {
        return Host.text(activity, id);
    }

    /**
     * Fills a step's three text fields; step 1 and step 2 pass their own field ids.
     */
    private void fill(int titleId, String title, int descriptionId, String description, int lyricsId, String lyrics) {
        ((EditText) activity.findViewById(titleId)).setText(title);
        ((EditText) activity.findViewById(descriptionId)).setText(description);
        ((EditText) activity.findViewById(lyricsId)).setText(lyrics);
    }

    /**
     * Runs the upload the wizard asked for and returns the newest chant the stand-in holds for the team.
     */
    private JsonObject uploaded(int teamId) throws Exception {
        // Runs the requested job, then waits for the success toast, with no notification left and
        // the service stopped by itself.
        Service upload = Host.runNextService();
        assertTrue(Host.await(() -> app.getString(R.string.chant_uploaded).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(shadowOf(upload).isStoppedBySelf());
        JsonArray chants = new JsonParser().parse(new String(get("/api/chants?team=" + teamId), "UTF-8")).getAsJsonArray();
        // The team's chant list ends with the newest chant, so its last element is the upload.
        return chants.get(chants.size() - 1).getAsJsonObject();
    }

    /**
     * Joins type, the three texts, their three Tr counterparts and the language with " | ", type
     * first.
     */
    private static String texts(JsonObject chant) {
        String s = chant.get("type").getAsString();
        for (String field : asList("name", "blurb", "lyrics", "nameTr", "blurbTr", "lyricsTr", "language")) {
            s += " | " + chant.get(field).getAsString();
        }
        return s;
    }

    private byte[] get(String path) throws Exception {
        // Requests a path on the server; getInputStream throws IOException on an error status, so
        // a missing file fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return Okio.buffer(Okio.source(in)).readByteArray();
        }
    }
}
