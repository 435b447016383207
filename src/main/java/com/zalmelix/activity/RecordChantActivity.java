/*
 * Runs a three-step wizard that records a chant and sends it for upload. Step one chains
 * background database loads (countries, then leagues for the selected country, then teams for the
 * selected league) into spinners, and records audio through MediaRecorder into one fixed file.
 * Step two gathers a title, description, lyrics, language and chant type, and step three gathers
 * optional English text when the language is not "en". The ViewFlipper's displayed child decides
 * which step a click means, and nextStepSelected must run after every page change because it
 * rebinds the shared button, spinner and text fields to that page's views. The filled
 * RecordingMetadata and the file path go to ChantUploaderJobService, and the activity then
 * finishes.
 */
package com.zalmelix.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zalmelix.ZalmeLixApp;
import com.zalmelix.R;
import com.zalmelix.data.ChantType;
import com.zalmelix.data.ChantTypes;
import com.zalmelix.data.DatabaseHelper;
import com.zalmelix.service.ChantUploaderJobService;
import com.zalmelix.util.ZalmelixAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;
import timber.log.Timber;

/**
 * The PermissionsDispatcher annotation processor generates
 * RecordChantActivityPermissionsDispatcher, which runs startRecording only once RECORD_AUDIO is
 * granted.
 */
@RuntimePermissions
public class RecordChantActivity extends ZalmelixActivityBase implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Indices of the ViewFlipper children. onBackPressed subtracts one to go back a step, so these
     * values must follow the layout's child order.
     */
    private static final int CHILD_0_TEAM_SELECTION = 0;
    private static final int CHILD_1_TRANSLATION_FIELDS = 1;
    private static final int CHILD_2_ENGLISH = 2;

    /**
     * Both buttons are rebound by nextStepSelected to the buttons on the current page, and either
     * one is null when that page lacks the id.
     */
    Button mUploadButton, mNextButton;
    Spinner mCountrySpinner;
    Spinner mLeagueSpinner;
    Spinner mTeamSpinner;
    Spinner mLanguagesSpinner;
    Spinner mTypeSpinner;
    DatabaseHelper mDBHelper;
    ProgressDialog mProgressDialog;
    /**
     * Wall-clock milliseconds when the current recording started, read by mUpdateTimeRunnable.
     */
    Long mStartTime;
    /**
     * Stays null until the first recording attempt, and isValidStep1 refuses to advance until a
     * file exists at this path.
     */
    String mOutputFilePath;
    /**
     * These point to the step-two fields on child 1 and to the "_en" fields on the other pages, as
     * set by nextStepSelected.
     */
    EditText mTitleText, mLyricsText, mDescriptionText;
    ViewFlipper mViewFlipper;
    MediaRecorder mRecorder;
    TextView mTimeTextView;
    TextView mInstructionsTextView;
    ImageButton mRecordButton, mPlayButton;
    MediaPlayer mMediaPlayer;
    /**
     * The three loader tasks are kept so that a new load can cancel the previous one before it
     * delivers a stale cursor.
     */
    GetCountriesTask mGetCountriesTask;
    GetLeaguesTask mGetLeaguesTask;
    GetTeamsTask mGetTeamsTask;
    /**
     * Becomes true only after MediaRecorder.start succeeds, and is cleared in stopRecording.
     */
    boolean mIsRecording = false;
    boolean mIsPlayingRecording;
    /**
     * This Handler is created with the activity on the main thread, so the timer and drawable
     * runnables posted to it touch views on the UI thread.
     */
    Handler mHandler = new Handler();
    /**
     * Created when step one passes validation and filled in as the wizard advances.
     */
    RecordingMetadata mRecording;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The hardware volume keys adjust the music stream, which playback of the recording uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.record_chant_activity);

        mDBHelper = DatabaseHelper.getInstance(this);

        mRecordButton = findViewById(R.id.record_button);
        mRecordButton.setOnClickListener(this);

        mPlayButton = findViewById(R.id.play_button);
        mPlayButton.setOnClickListener(this);
        // Stays hidden until stopRecording reveals it, because there is nothing to play before
        // then.
        mPlayButton.setVisibility(View.GONE);

        mTimeTextView = findViewById(R.id.duration_textview);
        mInstructionsTextView = findViewById(R.id.instructions_textview);

        mViewFlipper = findViewById(R.id.viewflipper);
        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

        mCountrySpinner = findViewById(R.id.country_spinner);
        mCountrySpinner.setOnItemSelectedListener(this);
        mLeagueSpinner = findViewById(R.id.league_spinner);
        mLeagueSpinner.setOnItemSelectedListener(this);
        mTeamSpinner = findViewById(R.id.team_spinner);
        mTeamSpinner.setOnItemSelectedListener(this);

        // Binds the fields for child 0 and starts the countries, leagues, teams loading chain.
        nextStepSelected();
        loadCountries();
    }

    @Override protected void onPause() {
        super.onPause();
        // Leaving the screen always ends any recording in progress and releases the recorder and
        // the player.
        stopRecording();
    }

    @Override
    public void onBackPressed() {

        // On a later page, goes back one child and rebinds the fields to that page. Only on the
        // first page does back leave the activity.
        if (mViewFlipper.getDisplayedChild() != CHILD_0_TEAM_SELECTION) {
            mViewFlipper.setDisplayedChild(mViewFlipper.getDisplayedChild() - 1);
            nextStepSelected();
        } else {
            super.onBackPressed();
        }
    }

    @Override public void onClick(View v) {

        // The four advance buttons share one path. The displayed child, not which button was
        // pressed, decides which step is validated.
        if (v.getId() == R.id.next_button0 || v.getId() == R.id.upload_button1 ||
                v.getId() == R.id.next_button1 || v.getId() == R.id.upload_button2) {

            // Navigation is blocked while recording so that the file is complete before it is
            // validated or uploaded.
            if (mIsRecording) {

                Toast.makeText(this, R.string.please_stop_recording_before_moving_on, Toast.LENGTH_SHORT).show();
                return;
            }

            if (mViewFlipper.getDisplayedChild() == CHILD_0_TEAM_SELECTION && isValidStep1()) {

                mRecording = new RecordingMetadata();
                // For a CursorAdapter the selected item id is the row's _id value, so this is the
                // team row id.
                mRecording.teamId = mTeamSpinner.getSelectedItemId();
                mViewFlipper.setDisplayedChild(CHILD_1_TRANSLATION_FIELDS);
                nextStepSelected();

            } else if (mViewFlipper.getDisplayedChild() == CHILD_1_TRANSLATION_FIELDS && isValidStep2()) {

                mRecording.tr_description = mDescriptionText.getText().toString();
                mRecording.tr_title = mTitleText.getText().toString();
                mRecording.tr_lyrics = mLyricsText.getText().toString();
                mRecording.tr_language = (String) mLanguagesSpinner.getSelectedItem();
                // A null language becomes "" so that the equals check below cannot fail on null.
                if (mRecording.tr_language != null) {

                    mRecording.tr_language = mRecording.tr_language.toLowerCase();
                } else {

                    mRecording.tr_language = "";
                }
                mRecording.chantType = mTypeSpinner.getSelectedItemId();

                // The English fields default to the entered text. When the language is "en" the
                // upload goes straight out with both sets identical.
                mRecording.description = mRecording.tr_description;
                mRecording.title = mRecording.tr_title;
                mRecording.lyrics = mRecording.tr_lyrics;

                // Example: a language code of "en" uploads from step two, while "es" moves on to
                // the English page.
                if (mRecording.tr_language.toLowerCase().equals("en")) {
                    uploadRecording();

                } else {
                    mViewFlipper.setDisplayedChild(CHILD_2_ENGLISH);
                    nextStepSelected();
                }

            } else if (mViewFlipper.getDisplayedChild() == CHILD_2_ENGLISH && isValidStep3()) {

                // The English text replaces the defaults only when an English title was typed.
                // Otherwise the step-two copies are uploaded as the English text.
                if (mTitleText.getText().length() > 0) {

                    mRecording.description = mDescriptionText.getText().toString();
                    mRecording.title = mTitleText.getText().toString();
                    mRecording.lyrics = mLyricsText.getText().toString();
                }

                uploadRecording();
            }

        } else if (v.getId() == R.id.record_button) {

            if (mIsRecording) {

                stopRecording();
            } else {

                // The generated dispatcher requests RECORD_AUDIO if needed and calls
                // startRecording once it is granted.
                RecordChantActivityPermissionsDispatcher.startRecordingWithPermissionCheck(this);
            }

        } else if (v.getId() == R.id.play_button) {

            if (mIsPlayingRecording) {

                stopPlayingRecording();
            } else {

                playRecording();
            }
        }
    }


    /**
     * Rebinds every per-page field to views inside the current child. Child 1 uses next_button1
     * and the other children use next_button0, while child 2 uses upload_button2 and the others
     * use upload_button1. findViewById returns null for ids not on the page, which is why each
     * binding below is null-checked.
     */
    private  void nextStepSelected() {

        View currentView = mViewFlipper.getCurrentView();

        if (mViewFlipper.getDisplayedChild() == CHILD_1_TRANSLATION_FIELDS) {

            mNextButton = currentView.findViewById(R.id.next_button1);
        } else {

            mNextButton = currentView.findViewById(R.id.next_button0);
        }

        if (mViewFlipper.getDisplayedChild() == CHILD_2_ENGLISH) {

            mUploadButton = currentView.findViewById(R.id.upload_button2);
        } else {

            mUploadButton = currentView.findViewById(R.id.upload_button1);
        }

        // Only pages that contain these spinners give non-null values here.
        mTypeSpinner = currentView.findViewById(R.id.type_spinner);
        mLanguagesSpinner = currentView.findViewById(R.id.lang_spinner);
        if (mLanguagesSpinner != null) {

            mLanguagesSpinner.setOnItemSelectedListener(this);
        }

        if (mViewFlipper.getDisplayedChild() == CHILD_1_TRANSLATION_FIELDS) {

            // Fresh adapters are set each time child 1 is shown, including after going back from
            // child 2, so the type and language selections reset to the first entry.
            mTypeSpinner.setAdapter(new ChantTypesAdapter(this));
            mLanguagesSpinner.setAdapter(new LanguagesAdapter(this));
            mTitleText = currentView.findViewById(R.id.title_edittext);
            mDescriptionText = currentView.findViewById(R.id.description_edittext);
            mLyricsText = currentView.findViewById(R.id.lyrics_edittext);
            } else {

            mTitleText = currentView.findViewById(R.id.title_edittext_en);
            mDescriptionText = currentView.findViewById(R.id.description_edittext_en);
            mLyricsText = currentView.findViewById(R.id.lyrics_edittext_en);
        }

        if (mUploadButton != null) {

            mUploadButton.setOnClickListener(this);
        }

        if (mNextButton != null) {

            mNextButton.setOnClickListener(this);
        }

        if (mLyricsText != null) {

            // Removing before adding keeps a single watcher on the field when the same page is
            // bound again.
            mLyricsText.removeTextChangedListener(mLyricsTextWatcher);
            mLyricsText.addTextChangedListener(mLyricsTextWatcher);
        }
    }

    /**
     * Rewrites the lyrics on every change so that each line starts with an upper-case letter.
     */
    private TextWatcher mLyricsTextWatcher = new TextWatcher() {

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Capitalize the first letter of each line
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Detaching first stops the setText below from calling onTextChanged again and
            // recursing.
            mLyricsText.removeTextChangedListener(this);

            // The caret position is saved because setText moves the caret. It is restored below,
            // clamped to the new length.
            int position = mLyricsText.getSelectionEnd();

            final StringBuilder result = new StringBuilder(s.toString().length());
            // split drops trailing empty strings, and the loop appends a newline after every kept
            // line. For example, "hi\nyo" becomes "Hi\nYo\n" and empty text becomes "\n".
            final String lines[] = String.valueOf(s).split("\\n");
            for (final String line : lines) {

                if (line.length() > 0) {
                    result.append(Character.toUpperCase(line.charAt(0)));
                    result.append(line.substring(1));
                }
                result.append("\n");
            }

            mLyricsText.setText(result);

            if (mLyricsText.getText().length() < position){

                mLyricsText.setSelection(mLyricsText.getText().length());
            } else {

                mLyricsText.setSelection(position);
            }

            mLyricsText.addTextChangedListener(this);
        }

        @Override public void afterTextChanged(Editable s) {

        }
    };

    /**
     * A country choice reloads the leagues and a league choice reloads the teams, which cascades
     * down the chain. A team choice enables Next, and a language choice on child 1 swaps between
     * Upload and Next.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if (parent.getId() == R.id.country_spinner) {

            loadLeagues();
        } else if (parent.getId() == R.id.league_spinner) {

            loadTeams();
        } else if (parent.getId() == R.id.team_spinner) {

            if (mNextButton != null) {

                mNextButton.setEnabled(true);
            }
        } else if (parent.getId() == R.id.lang_spinner && mViewFlipper.getDisplayedChild() == CHILD_1_TRANSLATION_FIELDS) {

            // Example: the code "en" shows Upload and hides Next, because English text needs no
            // third step.
            boolean isEnglish = ((String)mLanguagesSpinner.getSelectedItem()).toLowerCase().equals("en");

            mUploadButton.setVisibility(isEnglish ? View.VISIBLE : View.GONE);
            mNextButton.setVisibility(isEnglish ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The checks run in order and only the first failure is shown as a centred toast. The method
     * returns true only when all three spinners have a selection and the recording file exists.
     */
    private boolean isValidStep1() {

        File f = null;
        if (mOutputFilePath != null) {

            f = new File(mOutputFilePath);
        }

        boolean isValid = false;

        // check that a country was selected:
        if (mCountrySpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {

            Toast toast =  Toast.makeText(this, getString(R.string.please_select_a_country), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        } else if (mLeagueSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {

            Toast toast =  Toast.makeText(this, getString(R.string.please_select_a_league), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        } else if (mTeamSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {

            Toast toast =  Toast.makeText(this, getString(R.string.please_select_a_team), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // Check that file exists
        } else if (f == null || f.exists() == false) {

            Toast toast =  Toast.makeText(this, getString(R.string.please_record_a_chant), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTeamSpinner.getWindowToken(), 0);
        } else {

            isValid = true;
        }

        return isValid;
    }

    /**
     * Requires a non-empty title, description and lyrics, and reports only the first empty field.
     */
    private boolean isValidStep2() {

        boolean isValid = false;

        if (mTitleText.getText().toString().length() == 0) {

            Toast toast =  Toast.makeText(this, getString(R.string.please_enter_name), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
           } else if (mDescriptionText.getText().toString().length() == 0) {

            Toast toast =  Toast.makeText(this, getString(R.string.please_enter_description), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

          } else if (mLyricsText.getText().toString().length() == 0) {

            Toast toast =  Toast.makeText(this, getString(R.string.please_enter_lyrics), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
         } else {

            isValid = true;
        }

        // hide keyboard:
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(mTitleText.getWindowToken(), 0);
        return isValid;
    }

    /**
     * The English fields are optional, so this step always passes and only hides the keyboard.
     */
    private boolean isValidStep3() {

	    // hide keyboard:
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(mTitleText.getWindowToken(), 0);
        return true;
    }

    private void loadCountries() {

        // Cancelling the earlier task makes its onPostExecute return early, so an older cursor
        // cannot replace a newer one.
        if (mGetCountriesTask != null) {

            mGetCountriesTask.cancel(true);
        }

        mGetCountriesTask = new GetCountriesTask();
        mGetCountriesTask.execute();
    }

    private void loadLeagues() {

        if (mGetLeaguesTask != null) {

            mGetLeaguesTask.cancel(true);
        }

        // The selected row's tag holds the country code that CountryListAdapter.bindView set. With
        // no selected view the method returns, but it has already cancelled any running league
        // load.
        View v = mCountrySpinner.getSelectedView();
        if (v == null) {

            return;
        }

        String countryCode = (String) v.getTag();

        mGetLeaguesTask = new GetLeaguesTask();
        mGetLeaguesTask.execute(countryCode);
    }

    private void loadTeams() {

        if (mGetTeamsTask != null) {

            mGetTeamsTask.cancel(true);
        }

        View v = mLeagueSpinner.getSelectedView();
        if (v == null) {

            return;
        }

        // The tag is the boxed long league id that LeaguesListAdapter.bindView set.
        Long leagueId = (Long) v.getTag();

        mGetTeamsTask = new GetTeamsTask();
        mGetTeamsTask.execute(leagueId);
    }

    /*
     *  RECORDING AND PLAYING BACK
     */

    @NeedsPermission(Manifest.permission.RECORD_AUDIO)
     protected void startRecording() {

        // Reports the start-recording event to analytics before any checks run.
        ZalmeLixApp.getAnalytics().trackEvent(null, ZalmelixAnalytics.ACTION_START_RECORDING, null);

        // Ends any recording already running before a new one is set up.
        if (mIsRecording) {

            stopRecording();
        }
	    File externalFilesDir = getExternalFilesDir(null);
	    if (externalFilesDir == null) {
            Timber.w("externalFilesDir not accessable");
            Toast.makeText(this, "externalFilesDir not accessable", Toast.LENGTH_SHORT).show();
		    return;
	    }

        // The file name is fixed, so each new recording overwrites the last one in the app's
        // external files directory.
        mOutputFilePath = externalFilesDir.getAbsolutePath() + File.separator + "recording.mp4";
        mStartTime = System.currentTimeMillis();

        mInstructionsTextView.setText(R.string.tap_to_stop);
        mPlayButton.setVisibility(View.GONE);

        // The record button gets a transition drawable, and the transition is started from a
        // posted runnable on a later pass of the main loop. The cast assumes this resource is a
        // TransitionDrawable.
        mRecordButton.setImageResource(R.drawable.ic_recording_anim);
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                ((TransitionDrawable) mRecordButton.getDrawable()).startTransition(500);
            }
        });

        // Setup media recorder
        if (mRecorder != null) {

            // A recorder left over from an earlier failed attempt is released through
            // stopRecording before a new one is built.
            stopRecording();
        }

        mRecorder = new MediaRecorder();

        // Above API 10 the recorder captures from the camcorder source as AAC in MPEG-4 at 96,000
        // bit/s. Otherwise it uses AMR-NB in 3GP at 12,200 bit/s.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {

            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setAudioEncodingBitRate(96000);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        } else {

            mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mRecorder.setAudioEncodingBitRate(12200);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }

        mRecorder.setOutputFile(mOutputFilePath);
        // Stereo is tried first, and the code below falls back to one channel if no stereo rate is
        // supported.
        mRecorder.setAudioChannels(2);

        // A result of -1 means none of the probed rates works for stereo. If mono also fails the
        // method returns without preparing, leaving mIsRecording false.
        int sampleRate = getHighestValidSampleRate(AudioFormat.CHANNEL_IN_STEREO);
        if (sampleRate != -1) {
            mRecorder.setAudioSamplingRate(sampleRate);
        }
        else {
            Log.e("FAN", "stereo failed, trying mono recording");
            mRecorder.setAudioChannels(1);
            sampleRate = getHighestValidSampleRate(AudioFormat.CHANNEL_IN_MONO);
            if (sampleRate == -1) {
                Toast.makeText(this, "Recording not supported on this device.", Toast.LENGTH_SHORT).show();
                return;
            }
            mRecorder.setAudioSamplingRate(sampleRate);
        }
        // 5 × 60 × 1000 = 300,000 ms, and MediaRecorder stops capturing once this limit is
        // reached.
        mRecorder.setMaxDuration(5*60*1000); // 5 minutes

        // prepare must succeed before start is tried. Each failure shows a toast, is logged and is
        // reported to Crashlytics, and mIsRecording is set only when both succeed.
        boolean success = true;
        try {
            mRecorder.prepare();
        } catch (Exception e) {
            success = false;
            Toast.makeText(this, getString(R.string.recording_failed), Toast.LENGTH_SHORT).show();
            Log.e("FAN", "prepare() failed: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (success) {

            try {
                mRecorder.start();
            } catch (Exception e) {
                success = false;
                Toast.makeText(this, getString(R.string.recording_failed), Toast.LENGTH_SHORT).show();
                Log.e("FAN", "start() failed: " + e.toString());
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // Clearing pending callbacks first ensures a single timer loop runs, and the first
            // tick comes 500 ms after start.
            mHandler.removeCallbacks(mUpdateTimeRunnable);
            if (success) {

                mHandler.postDelayed(mUpdateTimeRunnable, 500);
                mIsRecording = true;
            }
        }
    }

    /**
     * Returns the first rate, trying 48000, 44100 and 22050 in that order, for which AudioRecord
     * reports a positive minimum buffer size for 16-bit PCM and the given channel layout. Error
     * codes are negative, so they fail the positive check, and -1 means no rate passed.
     */
    private int getHighestValidSampleRate(int channelConfig) {
        int[] rates = {48000, 44100, 22050};
        for (int rate : rates) {
            int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

            if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                if (bufferSize > 0) {
                    return rate;
                }
            }
        }
        return -1;
    }

    /**
     * Shows the elapsed recording time and reposts itself every 500 ms until stopRecording or
     * startRecording removes it.
     */
    private Runnable mUpdateTimeRunnable = new Runnable() {

        @Override
        public void run() {

            // Example: 125,300 ms elapsed gives 125 s, which is 2 minutes and 5 seconds, shown as
            // "02:05".
            int seconds = (int) ((System.currentTimeMillis() - mStartTime) / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            mTimeTextView.setText(String.format("%02d:%02d",  minutes, seconds));

            mHandler.postDelayed(mUpdateTimeRunnable, 500);
        }
    };


    /**
     * Always runs its cleanup, even when nothing is recording, as happens in onPause. The steps
     * stop the timer, show the re-record prompt, reset the button animation, reveal Play, and
     * release the recorder and any player.
     */
    private void stopRecording() {

        if (mIsRecording) {
            try {
                // stop and reset are wrapped separately so that a failure in stop still lets reset
                // and release run.
                mRecorder.stop();
            } catch (Exception e) {
                Log.i("FAN", e.toString());
            }
            try {
                mRecorder.reset();   // set state to idle
            } catch (Exception e) {
                Toast.makeText(RecordChantActivity.this, "Problem recording : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                Log.i("FAN", e.toString());
            }

            mIsRecording = false;
        }

        mHandler.removeCallbacks(mUpdateTimeRunnable);

        mInstructionsTextView.setText(R.string.tap_to_rerecord);

        Drawable drawable = mRecordButton.getDrawable();
        // A drawable of any other type is reported to Crashlytics instead of being reset.
        if (drawable != null && drawable instanceof TransitionDrawable) {
            ((TransitionDrawable)drawable).resetTransition();
        } else {
            FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("drawable is instanceof " + drawable.getClass().toString()));
        }

        mPlayButton.setVisibility(View.VISIBLE);

        if (mRecorder != null) {
            // Setting the field to null makes startRecording build a new recorder next time
            // instead of reusing a released one.
            mRecorder.release();
	        mRecorder = null;
        }

        if (mMediaPlayer != null) {
            // The player is stopped before release so that the play button icon and flag return to
            // their idle state.
            stopPlayingRecording();
            mMediaPlayer.release();
	        mMediaPlayer = null;
        }

        if (mOutputFilePath != null) {
            File f = new File(mOutputFilePath);
            // Integer division means any file under 10,240 bytes triggers the warning. Example:
            // 9,000 bytes / 1024 = 8, which is below 10, while 10,240 bytes gives 10 and no
            // warning.
            if (f.exists() == false || (f.length() / 1024) < 10) {
                Toast.makeText(this, "Problem recording, device may not support high-quality AAC audio recording.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a new MediaPlayer on each play, with MediaPlayerListener starting playback once
     * preparation finishes. The playing flag and pause icon are set immediately after prepareAsync
     * is requested, not when sound begins.
     */
    private void playRecording() {

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        MediaPlayerListener listener = new MediaPlayerListener();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(listener);
        mMediaPlayer.setOnErrorListener(listener);
        mMediaPlayer.setOnCompletionListener(listener);
        try {
            mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mMediaPlayer.setDataSource(mOutputFilePath);

            mMediaPlayer.prepareAsync(); // prepare async to not block main thread
        } catch (Exception e) {
            Toast.makeText(this, "Problem playing recording: " + e.toString(), Toast.LENGTH_SHORT).show();
            Log.w("FAN", "Failed to play recording: " + e.toString());
            // On setup failure the flag and icon stay in the stopped state.
            return;
        }

        mIsPlayingRecording = true;

        mPlayButton.setImageResource(R.drawable.pause_inverted);
    }

    /**
     * Calls stop only on a player that is actually playing, then resets the flag and icon in every
     * case.
     */
    private void stopPlayingRecording() {

        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        mIsPlayingRecording = false;

        mPlayButton.setImageResource(R.drawable.play_inverted);
    }

    private void uploadRecording() {
        // Hands the metadata and the fixed recording path to the upload service, then closes the
        // wizard.
        ChantUploaderJobService.startChantUploadService(this, mRecording, mOutputFilePath);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets the generated dispatcher call startRecording once the user
        // grants the permission.
        RecordChantActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /*
     *  ASYNC DATABASE LOADERS
     */

    private class GetCountriesTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {

            // getCountriesWithChants supplies the cursor, which is returned unconsumed and then
            // wrapped by CountryListAdapter.
            Cursor c = mDBHelper.getCountriesWithChants();
            c.getCount(); // runs the query off the UI thread
            return c;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {

            // A cancelled task's cursor is not attached to any spinner.
            if (isCancelled()) {

                return;
            }

            mCountrySpinner.setAdapter(new CountryListAdapter(RecordChantActivity.this, cursor));
            // The first country is selected and leagues are loaded directly. loadLeagues cancels
            // any league task still running, so a second trigger from onItemSelected replaces the
            // first rather than racing it.
            mCountrySpinner.setSelection(0);
            loadLeagues();
        }
    }

    private class GetLeaguesTask extends AsyncTask<String, Void, Cursor> {

        @Override
        protected Cursor doInBackground(String... params) {

            // The country code comes from the selected row's tag in loadLeagues.
            String countryCode = params[0];
            Cursor c = mDBHelper.getLeaguesForCountryCode(countryCode);
            c.getCount(); // runs the query off the UI thread
            return c;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {

            if (isCancelled()) {

                return;
            }

            mLeagueSpinner.setAdapter(new LeaguesListAdapter(RecordChantActivity.this, cursor));
            // Loading teams here continues the chain once the league list is filled.
            mLeagueSpinner.setSelection(0);
            loadTeams();
        }
    }

    private class GetTeamsTask extends AsyncTask<Long, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Long... params) {

            // The boxed Long passed from loadTeams is unboxed here.
            long leagueId = params[0];
            Cursor c = mDBHelper.getTeamsForLeague(leagueId);
            c.getCount(); // runs the query off the UI thread
            return c;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {

            if (isCancelled()) {

                return;
            }

            mTeamSpinner.setAdapter(new TeamListAdapter(RecordChantActivity.this, cursor));
            // Selecting the first team triggers onItemSelected, which enables the Next button.
            mTeamSpinner.setSelection(0);
        }
    }

    /*
     *  ADAPTERS
     */

    private class CountryListAdapter extends CursorAdapter implements SpinnerAdapter {

        /**
         * The column positions are looked up once in the constructor and reused for every row
         * bound.
         */
        private int codeColIndex;
        private int nameColIndex;

        public CountryListAdapter(Context context, Cursor cursor) {
            // Passing false turns off automatic requery, so the adapter shows the cursor exactly
            // as it was loaded.
            super(context, cursor, false);
            codeColIndex = cursor.getColumnIndex(DatabaseHelper.CountriesTable.CODE_COLUMN);
            nameColIndex = cursor.getColumnIndex(DatabaseHelper.CountriesTable.NAME_COLUMN);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            final String code = cursor.getString(codeColIndex);
            String name = cursor.getString(nameColIndex);
            ((TextView) view.findViewById(R.id.label_textview)).setText(name);
            ImageView flag = view.findViewById(R.id.flag_imageview);

            try {
                // The flag image is read from the assets path "flags/<code>.png". A missing asset
                // throws IOException and falls back to the question-mark flag.
                InputStream istr = getAssets().open("flags/" + code + ".png");
                Bitmap bitmap = BitmapFactory.decodeStream(istr);
                istr.close();
                flag.setImageBitmap(bitmap);
            } catch (IOException e) {
                // set default missing flag:
                flag.setImageResource(R.drawable.flag_question);
                Log.w("FAN", "Unable to find correct scarf " + name + " - " + code);
            }
            // loadLeagues reads this tag back from the selected view as the country code.
            view.setTag(code);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(context);
            // The row is inflated without a parent, so its layout params are set explicitly using
            // the dropdown item height.
            View v = inflater.inflate(R.layout.country_list_row_compact, null);
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.spinnerDropdownItemHeight)));
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            // CursorAdapter builds dropdown rows with newView by default, so the closed spinner
            // and its dropdown share this row layout.
            return super.getDropDownView(position, convertView, parent);
        }
    }

    private class LeaguesListAdapter extends CursorAdapter implements SpinnerAdapter {

        private int idColIndex;
        private int nameColIndex;

        public LeaguesListAdapter(Context context, Cursor cursor) {
            super(context, cursor, false);
            idColIndex = cursor.getColumnIndex(DatabaseHelper.LeaguesTable.ID_COLUMN);
            nameColIndex = cursor.getColumnIndex(DatabaseHelper.LeaguesTable.NAME_COLUMN);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // The id is stored below as a boxed Long because loadTeams casts the tag to Long.
            long leagueId = cursor.getLong(idColIndex);
            String name = cursor.getString(nameColIndex);
            ((TextView) view.findViewById(R.id.label_textview)).setText(name);
            view.setTag(leagueId);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.league_list_row_compact, null);
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.spinnerDropdownItemHeight)));
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            return super.getDropDownView(position, convertView, parent);
        }
    }

    private class TeamListAdapter extends CursorAdapter implements SpinnerAdapter {

        private int idColIndex;
        private int nameColIndex;

        public TeamListAdapter(Context context, Cursor cursor) {
            super(context, cursor, false);
            // The team id tag is set for each row, but onClick takes the team id from
            // getSelectedItemId instead.
            idColIndex = cursor.getColumnIndex(DatabaseHelper.TeamsTable.ID_COLUMN);
            nameColIndex = cursor.getColumnIndex(DatabaseHelper.TeamsTable.NAME_COLUMN);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            long teamId = cursor.getLong(idColIndex);
            String name = cursor.getString(nameColIndex);
            ((TextView) view.findViewById(R.id.label_textview)).setText(name);
            view.setTag(teamId);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.team_list_row_compact, null);
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.spinnerDropdownItemHeight)));
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            return super.getDropDownView(position, convertView, parent);
        }
    }

    private class ChantTypesAdapter extends BaseAdapter implements SpinnerAdapter {

        private Context mContext;

        public ChantTypesAdapter(Context context) {

            mContext = context;
        }

        @Override
        public int getCount() {
            // The chant types come from the static ChantTypes list, not from the database.
            return ChantTypes.chantTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return ChantTypes.chantTypes.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The type's own id becomes mRecording.chantType through getSelectedItemId.
            return ChantTypes.chantTypes.get(position).id;
        }

        /**
         * convertView is ignored, so a new row is inflated on every call, sized to the
         * closed-spinner item height.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ChantType ct = (ChantType) getItem(position);

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View v = inflater.inflate(R.layout.chant_type_list_row_compact, null);
            TextView textView = v.findViewById(R.id.label_textview);
            textView.setText(ct.name);
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.spinnerItemHeight)));
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            // BaseAdapter's default dropdown view calls getView, and the new row is then given the
            // taller dropdown item height.
            View dropdownItem = super.getDropDownView(position, convertView, parent);
            dropdownItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.spinnerDropdownItemHeight)));
            return dropdownItem;
        }
    }

    private class MediaPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

        @Override
        public void onCompletion(MediaPlayer mp) {

            Log.i("FAN", "MediaPlayer onCompletion.");
            // Returns the play button to its idle icon and flag when playback ends.
            mPlayButton.setImageResource(R.drawable.play_inverted);
            mIsPlayingRecording = false;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {

            Log.i("FAN", "MediaPlayer onPrepared.");
            // Called once prepareAsync finishes, and starts playback on the current player.
            mMediaPlayer.start();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            Log.e("FAN", "MediaPlayer onError: what, extra" + what + " , " + extra);
            Toast.makeText(RecordChantActivity.this, "Problem playing back recording (recording may be invalid).", Toast.LENGTH_SHORT).show();
            // Returning false makes MediaPlayer call onCompletion after an error, which resets the
            // play button as well.
            return false;
        }
    }

    private class LanguagesAdapter extends BaseAdapter implements SpinnerAdapter {

        private Context mContext;
        private String[] mLanguageNames;
        private String[] mLanguageCodes;

        public LanguagesAdapter(Context context) {

            mContext = context;
            // The names and codes arrays are used in parallel by position, so both resources must
            // have the same length and order.
            mLanguageNames = context.getResources().getStringArray(R.array.language_names);
            mLanguageCodes = context.getResources().getStringArray(R.array.language_codes);
        }

        @Override
        public int getCount() {
            return mLanguageCodes.length;
        }

        @Override
        public Object getItem(int position) {
            // The item is the language code, which onClick and onItemSelected read as the selected
            // language.
            return mLanguageCodes[position];
        }

        @Override
        public long getItemId(int position) {

            // Every language row has id 0, so callers use the selected item and not its id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            String langName = mLanguageNames[position];

            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Reuses the chant type row layout for language names.
            View v = inflater.inflate(R.layout.chant_type_list_row_compact, null);

            TextView textView = v.findViewById(R.id.label_textview);
            textView.setText(langName);
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.spinnerItemHeight)));
            return v;
        }

           @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            return super.getDropDownView(position, convertView, parent);
        }
    }

    /*
     *  DATA
     */

    public static class RecordingMetadata implements Parcelable {

        /**
         * The title, lyrics and description fields hold the English text, which copies the entered
         * text unless step three supplies English. The tr_ fields hold the text as entered in
         * tr_language.
         */
        String title;
        String lyrics;
        String description;
        String tr_title;
        String tr_lyrics;
        String tr_description;
        String tr_language;
        long chantType;
        long teamId;

        public String getTitle() {
            return title;
        }

        public String getLyrics() {
            return lyrics;
        }

        public String getDescription() {
            return description;
        }

        public String getTr_title() {
            return tr_title;
        }

        public String getTr_lyrics() {
            return tr_lyrics;
        }

        public String getTr_description() {
            return tr_description;
        }

        public String getTr_language() {
            return tr_language;
        }

        public long getChantType() {
            return chantType;
        }

        public long getTeamId() {
            return teamId;
        }



        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written in a fixed order that the Parcel constructor below must read back
            // in the same order, with strings first and then the two longs.
            dest.writeString(this.title);
            dest.writeString(this.lyrics);
            dest.writeString(this.description);
            dest.writeString(this.tr_title);
            dest.writeString(this.tr_lyrics);
            dest.writeString(this.tr_description);
            dest.writeString(this.tr_language);
            dest.writeLong(this.chantType);
            dest.writeLong(this.teamId);
        }

        /**
         * The no-argument constructor is used by onClick when step one passes.
         */
        public RecordingMetadata() {
        }

        protected RecordingMetadata(Parcel in) {
            this.title = in.readString();
            this.lyrics = in.readString();
            this.description = in.readString();
            this.tr_title = in.readString();
            this.tr_lyrics = in.readString();
            this.tr_description = in.readString();
            this.tr_language = in.readString();
            this.chantType = in.readLong();
            this.teamId = in.readLong();
        }

        /**
         * Android uses this CREATOR to rebuild the object from a Parcel, for example when the
         * upload service receives it.
         */
        public static final Parcelable.Creator<RecordingMetadata> CREATOR = new Parcelable.Creator<RecordingMetadata>() {
            @Override
            public RecordingMetadata createFromParcel(Parcel source) {
                return new RecordingMetadata(source);
            }

            @Override
            public RecordingMetadata[] newArray(int size) {
                return new RecordingMetadata[size];
            }
        };
    }
}
