/*
 * Shows one chant of one team and lets the user play it, step to the team's other chants, add it
 * to favourites and set it as the phone ringtone. A background task loads the chant row, the team
 * row and the team's ordered chant ids into fields, then populateUI builds mChant from the cursors
 * and wires the buttons, so every click handler runs only after a first load. The media player
 * lives only between onResume and onPause, and mWasPlaying carries the playing state across chant
 * switches so the next chant restarts by itself. Unless the app is ad-free, ads are loaded,
 * favourites sit behind a rewarded-video prompt and ringtones need a purchase.
 */
package com.zalmelix.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.zalmelix.ZalmeLixApp;
import com.zalmelix.R;
import com.zalmelix.billing.ZalmeLixBilling;
import com.zalmelix.data.Chant;
import com.zalmelix.data.ChantType;
import com.zalmelix.data.ChantTypes;
import com.zalmelix.data.DatabaseHelper;
import com.zalmelix.data.DatabaseHelper.ChantsTable;
import com.zalmelix.data.DatabaseHelper.TeamColorsTable;
import com.zalmelix.data.DatabaseHelper.TeamsTable;
import com.zalmelix.data.Prefs;
import com.zalmelix.service.ChantDownloader;
import com.zalmelix.util.FlurryLogger;
import com.zalmelix.util.Util;
import com.zalmelix.util.ZalmelixAnalytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * Callbacks for purchases, clicks and the media player all land on this activity; the annotation
 * lets the permissions library route downloadAndSetRingtone through a storage-write permission
 * check.
 */
@RuntimePermissions
public class ChantDetailsActivity extends ZalmelixActivityBase
        implements ZalmeLixBilling.PurchaseCallback, View.OnClickListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Prefix plus the simple class name gives the log tag "ZalmelixChantDetailsActivity".
     */
    private static final String TAG = "Zalmelix" + ChantDetailsActivity.class.getSimpleName();

    private TextView mAddToFavsTextView;
    private ImageButton mPlayPauseButton;
    private ProgressBar mBufferingBar;
    private Button mSetAsRingtoneButton;

    /**
     * Read once from the intent; it never changes, unlike mChantId, which prev/next move through
     * mChantIds.
     */
    private long mTeamId;
    private long mChantId;
    /**
     * Null until the first populateUI; it is rebuilt from the cursors on every load.
     */
    private Chant mChant;

    /**
     * Owned by this activity: GetDataTask closes and replaces both on each load, and onDestroy
     * closes the last pair.
     */
    private Cursor mTeamCursor;
    private Cursor mChantCursor;

    /**
     * Exists only between onResume and onPause; onPause releases it and sets it to null.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Set true only when playback actually starts in onPrepared and cleared by stopChant;
     * prev/next save and restore it around stopChant so populateUI can restart playback for the
     * new chant.
     */
    private boolean mWasPlaying;
    private ChantDownloader mDownloader;
    private DatabaseHelper mDBHelper;

    private ProgressDialog mProgressDialog;
    /**
     * The team's chant ids in list order; prev/next find the current chant by its index in this
     * list.
     */
    private ArrayList<Long> mChantIds;
    /**
     * At most one load counts at a time: queryDatabase cancels the previous task and onPause
     * cancels the current one.
     */
    private GetDataTask mGetDataTask;
    /**
     * Both ad fields stay null when the app is ad-free.
     */
    private InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardedVideoAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chant_details_activity);

        // Volume keys adjust the music stream, the one the chant plays on, while this screen is
        // shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get Objects
        mDBHelper = DatabaseHelper.getInstance(this);
        mDownloader = ChantDownloader.getInstance(this);

        // Check Bundles
        Bundle extras = getIntent().getExtras();
        // Both ids are required; if either is missing the activity ends before any view or ad is
        // set up.
        if (!extras.containsKey("com.zalmelix.extra.CHANT_ID") ||
                !extras.containsKey("com.zalmelix.extra.TEAM_ID")) {
            Toast.makeText(this, getString(R.string.chant_not_found), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Get Data
        mChantId = getIntent().getExtras().getLong("com.zalmelix.extra.CHANT_ID");
        mTeamId = getIntent().getExtras().getLong("com.zalmelix.extra.TEAM_ID");

        // Find views
        mPlayPauseButton = findViewById(R.id.play_pause_button);
        mBufferingBar = findViewById(R.id.buffering_progress_bar);
        mAddToFavsTextView = findViewById(R.id.add_to_favs_textview);
        mSetAsRingtoneButton = findViewById(R.id.set_as_ringtone_button);

        // Ads are requested at creation so they may be loaded by the time the user asks for a
        // favourite or leaves the screen.
        if (!Prefs.getIsAdFree()) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.ad_interstitial));
            mInterstitialAd.loadAd(new AdRequest.Builder().build());

            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            // Only onRewarded acts; every other callback of this listener is empty.
            mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {

                }

                @Override
                public void onRewardedVideoAdOpened() {

                }

                @Override
                public void onRewardedVideoStarted() {

                }

                @Override
                public void onRewardedVideoAdClosed() {

                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    // The favourite is added from the reward callback alone, so a video closed
                    // before the reward is granted adds nothing.
                    addToFavs();
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {

                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {

                }

                @Override
                public void onRewardedVideoCompleted() {

                }
            });
            mRewardedVideoAd.loadAd(getString(R.string.ad_rewarded),
                    new AdRequest.Builder().build());
        }

        Log.i(TAG, "Displaying chant " + mChantId);
    }

    @Override
    protected void onResume() {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.resume(this);
        }

        super.onResume();

        // A fresh player is needed on each resume because onPause releases the previous one;
        // looping makes the chant repeat until stopped.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setLooping(true);
        mMediaPlayer.setScreenOnWhilePlaying(true);

        // Reloads on every resume; onPause has already cleared mWasPlaying through stopChant, so
        // the rebuilt screen does not restart playback.
        queryDatabase();
    }

    @Override
    protected void onPause() {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.pause(this);
        }

        super.onPause();

        // Cancelling the pending load keeps its onPostExecute from filling views after the screen
        // is paused.
        if (mGetDataTask != null) {
            mGetDataTask.cancel(true);
            mGetDataTask = null;
        }

        // stopChant must run before release, since it still calls methods on the player.
        stopChant();
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    @Override
    protected void onDestroy() {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(this);
        }

        super.onDestroy();

        if (mChantCursor != null) {
            mChantCursor.close();
            mChantCursor = null;
        }
        if (mTeamCursor != null) {
            mTeamCursor.close();
            mTeamCursor = null;
        }

        mDBHelper = null;
        mDownloader = null;
    }

    /**
     * The new task captures the current mChantId and mTeamId; cancelling the old one makes sure a
     * slower earlier load cannot overwrite the chant the user just moved to.
     */
    private void queryDatabase() {
        if (mGetDataTask != null) {
            mGetDataTask.cancel(true);
        }

        mGetDataTask = new GetDataTask();
        mGetDataTask.execute(mChantId, mTeamId);
    }

    /**
     * Requires both cursors to be loaded and to hold at least one row, since it reads the first
     * row of each without checking.
     */
    private void populateUI() {
        String teamSlug;

        mChantCursor.moveToFirst();
        mTeamCursor.moveToFirst();

        mChant = new Chant();
        mChant.id = mChantCursor.getLong(mChantCursor.getColumnIndex(ChantsTable.ID_COLUMN));
        mChant.name = mChantCursor.getString(mChantCursor.getColumnIndex(ChantsTable.NAME_COLUMN));
        mChant.blurb = mChantCursor.getString(mChantCursor.getColumnIndex(ChantsTable.BLURB_COLUMN));
        mChant.slug = mChantCursor.getString(mChantCursor.getColumnIndex(ChantsTable.SLUG_COLUMN));
        // The column holds a type id that is looked up in ChantTypes; any failure in the lookup or
        // read leaves type_name empty, which shows the "classic" label below.
        try {
            int typeId = mChantCursor.getInt(mChantCursor.getColumnIndex(ChantsTable.TYPE_NAME_COLUMN));
            ChantType chantType = ChantTypes.findById(typeId);
            mChant.type_name = chantType.name;
        } catch (Exception e) {
            mChant.type_name = "";
        }

        mChant.lyrics = mChantCursor.getString(mChantCursor.getColumnIndex(ChantsTable.LYRICS_COLUMN));
        mChant.has_audio = true;

        // The team cursor carries both team and team-colour columns, so the slug and icon colours
        // come from the same row as the name.
        teamSlug = mTeamCursor.getString(mTeamCursor.getColumnIndex(TeamColorsTable.SLUG_COLUMN));

        ((TextView) findViewById(R.id.name_textview)).setText(mChant.name);
        ((TextView) findViewById(R.id.blurb_textview)).setText(mChant.blurb);
        // A null or empty type name falls back to the "classic" label.
        String type = getString(R.string.classic);
        if (mChant.type_name != null && mChant.type_name.length() > 0) {
            type = mChant.type_name;
        }
        ((TextView) findViewById(R.id.chant_type_textview)).setText(type);

        ((TextView) findViewById(R.id.lyrics_textview)).setText(mChant.lyrics);
        ((TextView) findViewById(R.id.team_name_textview)).setText(mTeamCursor.getString(mTeamCursor.getColumnIndex(TeamsTable.NAME_COLUMN)));

        View teamIcon = findViewById(R.id.team_holder);
        String colors = mTeamCursor.getString(mTeamCursor.getColumnIndex(TeamColorsTable.ICON_COLORS_COLUMN));
        Util.colorizeIcon(teamIcon, colors);

        ImageView scarfImageView = findViewById(R.id.scarf_imageview);

        // The scarf image is an asset named after the team slug, e.g. slug "blue-army" opens
        // "scarves/blue-army.png"; a missing asset throws IOException and the question-mark scarf
        // is shown instead. The stream is closed by try-with-resources.
        try (InputStream scarf = getAssets().open("scarves/" + teamSlug + ".png")) {
            Bitmap scarfBitmap = BitmapFactory.decodeStream(scarf);
            scarfImageView.setImageBitmap(scarfBitmap);
        } catch (IOException e) {
            scarfImageView.setImageResource(R.drawable.scarf_question);
            Log.w(TAG, "Unable to find correct scarf " + teamSlug);
        }

        // The favourite button is disabled once the chant is in the list, so it cannot be added
        // again from this screen.
        if (Prefs.getFavourites().contains(mChantId)) {
            mAddToFavsTextView.setEnabled(false);
            mAddToFavsTextView.setText(getString(R.string.added_to_favs));
        } else {
            mAddToFavsTextView.setEnabled(true);
            mAddToFavsTextView.setText(getString(R.string.add_to_favs));
        }

        if (mChant.has_audio) {
            mPlayPauseButton.setImageResource(R.drawable.play_button);
            mSetAsRingtoneButton.setVisibility(View.VISIBLE);
        } else {
            mPlayPauseButton.setImageResource(R.drawable.lyrics_only);
            mSetAsRingtoneButton.setVisibility(View.GONE);
        }

        // Listeners are attached only here, after mChant and mChantIds exist, which is what lets
        // onClick and prev/next use them without null checks.
        mPlayPauseButton.setOnClickListener(this);
        mAddToFavsTextView.setOnClickListener(this);
        mSetAsRingtoneButton.setOnClickListener(this);

        findViewById(R.id.prev_button).setOnClickListener(this);
        findViewById(R.id.next_button).setOnClickListener(this);

        // After prev/next on a playing chant, the newly loaded chant starts playing as well.
        if (mWasPlaying) {
            playChant();
        }
    }

    // Listeners
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.play_pause_button) {
            // While a chant is buffering the play button is hidden, so this toggle only sees a
            // stopped or playing player.
            if (mChant.has_audio && mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    stopChant();
                } else {
                    playChant();
                }
            } else {
                showLyricsOnlyAlert();
            }
        } else if (v.getId() == R.id.prev_button) {
            prevChant();
        } else if (v.getId() == R.id.next_button) {
            nextChant();
        } else if (v.getId() == R.id.add_to_favs_textview) {
            // Users without ad-free get the video prompt first; ad-free users add the favourite at
            // once.
            if (!Prefs.getIsAdFree()) {
                addToFavsAfterVideo();
            } else {
                addToFavs();
            }
        } else if (v.getId() == R.id.set_as_ringtone_button) {
            requestSetAsRingtone();
        }
    }

    /**
     * The rewarded video adds the favourite when it rewards the user. The interstitial has no
     * reward, so the favourite is added as it shows, as it is when no ad is loaded.
     */
    private void addToFavsAfterVideo() {
        DialogInterface.OnClickListener alertClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both dialog buttons share this listener; the cancel button falls through and
                // adds nothing.
                if (which == DialogInterface.BUTTON_POSITIVE) {

                    // The rewarded video is tried first, then the interstitial, and with neither
                    // loaded the favourite is added directly.
                    if (mRewardedVideoAd.isLoaded()) {
                        mRewardedVideoAd.show();
                    } else if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        addToFavs();
                    } else {
                        addToFavs();
                    }

                }
            }
        };

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.playreward_title)
                .setMessage(R.string.playreward_description)
                .setPositiveButton(R.string.playreward_play, alertClick)
                .setNegativeButton(R.string.playreward_cancel, alertClick);

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    private void showLyricsOnlyAlert() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.lyrics_only_alert_message)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    // Media Player
    private String getChantStreamUrl() {
        // The slug sits between the fixed path and the "-zalmelix-free.mp3" suffix. Slug
        // "blue-army" streams "blue-army-zalmelix-free.mp3".
        return "https://media.audio-host.example/media/chants/short/stream/" + mChant.slug + "-zalmelix-free.mp3";
    }

    /**
     * A downloaded copy is played in place of the stream whenever the downloader has one for this
     * slug.
     */
    private void playChant() {
        String chantUri = getChantStreamUrl();
        try {
            if (mDownloader.hasDownloaded(mChant.slug)) {
                chantUri = mDownloader.getDownloadPath(mChant.slug);
                Log.i(TAG, "Playing downloaded version...");
            }

            mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            // reset returns the player to its idle state, which setDataSource needs when a
            // previous chant was set or played.
            mMediaPlayer.reset();
            try {
                mMediaPlayer.setDataSource(chantUri);
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                // prepareAsync returns at once; playback starts in onPrepared, or onError reports
                // the failure.
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.w(TAG, "Failed to play chant: " + e.toString());
                if (mDownloader.hasDownloaded(mChant.slug)) {
                    mDownloader.removeChant(mChant.slug);
                }
                return;
            }

            // The play button stays hidden behind the buffering bar until onPrepared or onError
            // shows it again.
            mPlayPauseButton.setVisibility(View.GONE);
            mBufferingBar.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            errorAlert(e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mMediaPlayer.start();
        mPlayPauseButton.setImageResource(R.drawable.pause_button);
        mPlayPauseButton.setVisibility(View.VISIBLE);
        mBufferingBar.setVisibility(View.GONE);
        mWasPlaying = true;

        // The team is logged as "Team " plus its id, e.g. team 12 gives "Team 12".
        FlurryLogger.logChantPlay("Team " + mTeamId, mChant.name);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mPlayPauseButton.setImageResource(R.drawable.play_button);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Builds a log line such as "Media Player Error: MEDIA_ERROR_UNKNOWN (1) -1004" from the
        // error kind, its code and the extra value.
        StringBuilder sb = new StringBuilder();
        sb.append("Media Player Error: ");
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                sb.append("MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                sb.append("MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                sb.append("MEDIA_ERROR_UNKNOWN");
                break;
            default:
                sb.append("[Unknown]");
        }
        sb.append(" (" + what + ") ");
        sb.append(extra);

        Log.e(TAG, sb.toString());
        Log.e(TAG, "while playing " + getChantStreamUrl());

        Toast.makeText(this, getString(R.string.problem_playing_chant), Toast.LENGTH_SHORT).show();
        stopChant();
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Called from onPause, onError, prev/next and the play toggle, so it guards against a released
     * player and a chant not yet loaded.
     */
    private void stopChant() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        } else if (mMediaPlayer != null) {
            // Drops a preparation still under way, so it can't start playing later.
            mMediaPlayer.reset();
        }

        // The play icon is only restored for chants with audio, leaving the lyrics-only icon in
        // place otherwise.
        if (mChant != null && mChant.has_audio) {
            mPlayPauseButton.setImageResource(R.drawable.play_button);
        }
        mPlayPauseButton.setVisibility(View.VISIBLE);
        mBufferingBar.setVisibility(View.GONE);
        // Always clears the playing flag; callers that need to keep it save and restore it around
        // this call.
        mWasPlaying = false;
    }

    // Prev / Next
    private void nextChant() {
        // stopChant clears mWasPlaying, so the value is saved and put back to let populateUI
        // restart playback on the next chant.
        boolean wasPlaying = mWasPlaying;
        stopChant();
        mWasPlaying = wasPlaying;

        // For ids [4, 7, 9] with current 7, the index is 1 and chant 9 is loaded; at index 2
        // nothing is reloaded and the chant stays stopped. An id missing from the list gives -1,
        // which moves to the first chant.
        int currentPosition = mChantIds.indexOf(mChantId);
        if (currentPosition < mChantIds.size() - 1) {
            mChantId = mChantIds.get(currentPosition + 1);

            queryDatabase();
        }
    }

    private void prevChant() {
        boolean wasPlaying = mWasPlaying;
        stopChant();
        mWasPlaying = wasPlaying;

        // Only an index above zero moves back; the first chant, or an id missing from the list,
        // gives no reload.
        int currentPosition = mChantIds.indexOf(mChantId);
        if (currentPosition > 0) {
            mChantId = mChantIds.get(currentPosition - 1);

            queryDatabase();
        }
    }

    // Favorites
    private void addToFavs() {
        // The updated list is written back as a whole to the preferences.
        List<Long> favs = Prefs.getFavourites();
        favs.add(mChantId);
        Prefs.setFavourites(favs);

        FlurryLogger.logAddToFaves();
        // The event value is the new number of favourites, e.g. 3 after adding a third chant.
        ZalmeLixApp.getAnalytics().trackEvent(null, ZalmelixAnalytics.ACTION_SET_FAVORITE, null, Long.valueOf(favs.size()));

        // The favourite is downloaded with no callback, so later plays use the local copy that
        // playChant prefers.
        mDownloader.downloadChant(mChant.slug, null);

        mAddToFavsTextView.setEnabled(false);
        mAddToFavsTextView.setText(getString(R.string.added_to_favs));
    }

    // Ringtone
    private void requestSetAsRingtone() {
        ZalmeLixApp.getAnalytics().trackEvent(null, ZalmelixAnalytics.ACTION_SET_RINGTONE_CLICK, null);

        ArrayList<Long> ringtones = Prefs.getRingtones();
        // Purchased ringtones are kept in the preferences as chant ids and compared with this
        // chant's id.
        for (Long r : ringtones) {
            if (r.equals(mChant.id)) {
                Log.i(TAG, "Ringtone already purchased");
                ChantDetailsActivityPermissionsDispatcher.downloadAndSetRingtoneWithPermissionCheck(this);
                FlurryLogger.logSetRingtone(true, "Ringtone was purchased");
                return;
            }
        }

        if (Prefs.getIsAdFree()) {
            Log.i(TAG, "App is unlocked, downloading ringtone");
            new AlertDialog.Builder(this)
                    .setTitle(R.string.set_as_ringtone)
                    .setMessage(R.string.set_as_ringtone_question)
                    .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ChantDetailsActivityPermissionsDispatcher.downloadAndSetRingtoneWithPermissionCheck(ChantDetailsActivity.this);
                            FlurryLogger.logSetRingtone(true, "App was unlocked");
                        }
                    })
                    .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Also closes a download progress dialog if one is still open.
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                            FlurryLogger.logSetRingtone(true, "Canceled");
                        }
                    })
                    .show();
        } else {
            if (BillingProcessor.isIabServiceAvailable(this)) {
                // billingProcessor is not declared in this class, so it comes from the base
                // activity; the product id is "zalmelix_ringtone".
                billingProcessor.purchase(this, "zalmelix_ringtone");
            } else {
                Toast.makeText(this, "Billing not available", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs only once the storage-write permission is granted, through the dispatcher calls in this
     * class.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    protected void downloadAndSetRingtone() {
        // From Android M on, changing the default ringtone also needs the write-settings
        // permission; without it the settings screen opens and the user has to tap the button
        // again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                startActivity(intent);
                return;
            }
        }

        try {
            if (mDownloader.hasDownloaded(mChant.slug)) {
                setRingtone();
            } else {
                // The button stays disabled while downloading; the dismiss listener below enables
                // it again whether the download succeeds or fails.
                mSetAsRingtoneButton.setEnabled(false);

                // Any earlier progress dialog is closed first so only one is ever shown.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = ProgressDialog.show(this, null, getString(R.string.downloading_ringtone));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mSetAsRingtoneButton.setEnabled(true);
                    }
                });

                mDownloader.downloadChant(mChant.slug, new ChantDownloader.Callback() {
                    @Override
                    public void downloadComplete(boolean success) {
                        // Dismissing here triggers the listener that enables the ringtone button
                        // again.
                        mProgressDialog.dismiss();

                        // Any exception from setting the ringtone, not only IOException, is shown
                        // as an alert.
                        try {
                            if (success) {
                                setRingtone();
                            } else {
                                Toast.makeText(ChantDetailsActivity.this, R.string.unable_to_download_ringtone_at_this_time, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            errorAlert(e);
                        }
                    }
                });
            }
        } catch (IOException e) {
            errorAlert(e);
        }
    }

    /**
     * Requires the chant to be downloaded already, since the media-store row points at the
     * downloaded file.
     */
    private void setRingtone() throws IOException {
        File file = new File(mDownloader.getDownloadPath(mChant.slug));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, getString(R.string.zalmelix) + " " + mChant.name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        // The artist value marks rows this app created; the query below uses it to find them.
        values.put(MediaStore.Audio.Media.ARTIST, "ZalmeLix");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

        // Remove old ringtones
        Cursor oldRings = resolver.query(uri, new String[]{
                        MediaStore.Audio.Media.ARTIST,
                        BaseColumns._ID,
                },
                MediaStore.Audio.Media.ARTIST + " = 'ZalmeLix'", null, null);
        oldRings.moveToFirst();
        while (!oldRings.isAfterLast()) {
            // Each delete uri is the table uri with the row id appended, e.g. row 42 becomes the
            // table uri plus "/42".
            Uri deleteUri = uri.buildUpon().appendPath(String.valueOf(oldRings.getLong(oldRings.getColumnIndex(BaseColumns._ID)))).build();
            resolver.delete(deleteUri, null, null);
            oldRings.moveToNext();
        }
        oldRings.close();

        Uri newUri = resolver.insert(uri, values);

        // Making the new row the default ringtone relies on the write-settings check done in
        // downloadAndSetRingtone.
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);

        new AlertDialog.Builder(this)
                .setTitle(R.string.ringtone_set_title)
                .setMessage(R.string.ringtone_set_message)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    // Helpers
    private void errorAlert(Exception e) {
        Log.e(TAG, e.toString());
        showAlert(e.getMessage());
    }

    private void showInterstitialAdIfLoaded() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Skips the dialog when the activity is finishing, since it would have no window to attach to.
     */
    private void showAlert(String message) {
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setPositiveButton(getString(android.R.string.ok), null);
        alert.create().show();
    }

    // In App Billing
    @Override
    public void onRingtonePurchased() {
        // Re-enabled on both purchase outcomes so the user can try again.
        mSetAsRingtoneButton.setEnabled(true);

        // Add ringtone to purchased
        ArrayList<Long> ringtones = Prefs.getRingtones();
        ringtones.add(mChant.id);
        Prefs.setRingtones(ringtones);

        ChantDetailsActivityPermissionsDispatcher.downloadAndSetRingtoneWithPermissionCheck(this);
        FlurryLogger.logSetRingtone(false, "Purchase Complete");
    }

    @Override
    public void onPurchaseFailed() {
        mSetAsRingtoneButton.setEnabled(true);

        showAlert(getString(R.string.purchase_failed_alert));
        FlurryLogger.logSetRingtone(false, "Purchase Failed");
    }

    /**
     * Check for interstitial
     */
    @Override
    public void finish() {
        // The activity finishes first and the interstitial, if loaded, is shown as the screen
        // closes; with ad-free the ad field is null and nothing shows.
        super.finish();

        showInterstitialAdIfLoaded();
    }

    /**
     * Permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets the dispatcher run downloadAndSetRingtone once the storage
        // permission is granted.
        ChantDetailsActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    // Async Tasks
    private class GetDataTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            // Parameters come in the order queryDatabase passes them: chant id first, then team
            // id.
            long chantId = params[0];
            long teamId = params[1];

            // Close out anything currently open
            if (mChantCursor != null) {
                mChantCursor.close();
            }
            if (mTeamCursor != null) {
                mTeamCursor.close();
            }

            // The id list is refreshed with every load and holds the order prev/next follow.
            mChantIds = mDBHelper.getChantIds(teamId);
            mChantCursor = mDBHelper.getChant(chantId);
            mTeamCursor = mDBHelper.getTeam(teamId);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // A task replaced by queryDatabase or stopped by onPause does not fill the views.
            if (!isCancelled()) {
                populateUI();
            }
        }
    }
}
