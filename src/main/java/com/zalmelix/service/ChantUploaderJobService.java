/*
 * Uploads a recorded chant and its metadata to the server as a Firebase JobDispatcher job that
 * needs a network connection. The static starter serializes the metadata to JSON in the job's
 * extras. onStartJob rebuilds it, sends it asynchronously through RestClient and shows an
 * indeterminate progress notification. The Retrofit callbacks then cancel that notification, show
 * a toast, log an analytics event and call jobFinished. Only failures that got no HTTP answer are
 * rescheduled.
 */
package com.zalmelix.service;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalmelix.ZalmeLixApp;
import com.zalmelix.R;
import com.zalmelix.activity.RecordChantActivity;
import com.zalmelix.api.zalmelix.RestClient;
import com.zalmelix.api.zalmelix.model.Chant;
import com.zalmelix.config.Config;
import com.zalmelix.data.Prefs;
import com.zalmelix.util.ZalmelixAnalytics;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import timber.log.Timber;

public class ChantUploaderJobService extends JobService implements Callback<Chant> {
    private static final String TEST_PREFIX = "[TEST-TEAM-APP]";
    private static final String JOB_TAG = ChantUploaderJobService.class.getSimpleName();
    /**
     * The same id is used to post the progress notification and to cancel it in both callbacks.
     */
    private static final int NOTIFICATION_ID = 0;
    public static final String KEY_RECORDING_METADATA = "recording_metadata";
    public static final String KEY_OUTPUT_AUDIO_FILE_PATH = "output_audio_fule_path";

    private String audioFilePath;
    /**
     * This field and the notification fields are set in onStartJob and read by the callbacks,
     * which can only run after it.
     */
    private JobParameters job;

    RecordChantActivity.RecordingMetadata recordingMetadata;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManager;

    public static void startChantUploadService(
            Context context,
            RecordChantActivity.RecordingMetadata recordingMetadata,
            String outputAudioFilePath) {

        FirebaseJobDispatcher firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Bundle myExtrasBundle = new Bundle();
        // The metadata travels as a JSON string and is rebuilt with Gson in onStartJob.
        myExtrasBundle.putString(KEY_RECORDING_METADATA, new Gson().toJson(recordingMetadata));
        myExtrasBundle.putString(KEY_OUTPUT_AUDIO_FILE_PATH, outputAudioFilePath);

        // With the fixed tag and setReplaceCurrent(true), scheduling a new upload replaces one
        // that is still pending. FOREVER keeps the job across reboots.
        Job myJob = firebaseJobDispatcher.newJobBuilder()
                .setService(ChantUploaderJobService.class) // the JobService that will be called
                .setTag(JOB_TAG)        // uniquely identifies the job
                .setLifetime(Lifetime.FOREVER)
                .setExtras(myExtrasBundle)
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .build();

        firebaseJobDispatcher.schedule(myJob);
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        this.job = job;
        recordingMetadata = new Gson().fromJson(job.getExtras().getString(KEY_RECORDING_METADATA), RecordChantActivity.RecordingMetadata.class);
        audioFilePath = job.getExtras().getString(KEY_OUTPUT_AUDIO_FILE_PATH);

        Timber.v("uploading chant title %s file path %s", recordingMetadata.getTitle(), audioFilePath);

        RestClient restClient =
                new RestClient(Config.API_BASE_URL, Prefs.getDeviceId());
        // Concatenating with "" turns a null title into the text "null"; the other fields are
        // passed on as they are.
        restClient.postChant(
                recordingMetadata.getTeamId(),
                recordingMetadata.getChantType(),
                "" + recordingMetadata.getTitle(),
                recordingMetadata.getTr_title(),
                recordingMetadata.getDescription(),
                recordingMetadata.getTr_description(),
                recordingMetadata.getLyrics(),
                recordingMetadata.getTr_lyrics(),
                recordingMetadata.getTr_language(),
                "",
                audioFilePath
        ).enqueue(this);

        notificationManager = NotificationManagerCompat.from(this);
        notificationBuilder = new NotificationCompat.Builder(this);
        // Max 0 with indeterminate true shows a moving bar with no percentage.
        notificationBuilder.setProgress(0, 0, true);
        notificationBuilder
                .setContentTitle(getString(R.string.uploading_chant))
                .setContentText(recordingMetadata.getTitle())
                .setSmallIcon(R.drawable.ic_launcher);

        // Posting after enqueue is still in time, because the callbacks run on the main thread
        // only after onStartJob returns.
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

        // true tells the dispatcher the work goes on after this returns; the job stays open until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // true asks the dispatcher to reschedule the job if the system stops it early.
        return true;
    }

    @Override
    public void onResponse(Call<Chant> call, Response<Chant> response) {
        // An error answer is the server turning the chant down, not an upload.
        if (!response.isSuccessful()) {
            // Sending a non-2xx answer through onFailure as an HttpException means it is reported
            // as a failure and not retried.
            onFailure(call, new HttpException(response));
            return;
        }
        Timber.v("Chant upload success");

        notificationManager.cancel(NOTIFICATION_ID);

        Toast.makeText(ChantUploaderJobService.this, R.string.chant_uploaded, Toast.LENGTH_SHORT).show();

        ZalmeLixApp.getAnalytics().trackEvent(null, ZalmelixAnalytics.ACTION_CHANT_SUBMISSION_RESULT, "success", null);

        // false: the upload succeeded, so no reschedule is requested.
        jobFinished(job, false);
    }

    @Override
    public void onFailure(Call<Chant> call, Throwable t) {
        Timber.w("Chant upload failed: %s", t.getMessage());

        notificationManager.cancel(NOTIFICATION_ID);

        // The toast shows the raw throwable message, such as the HTTP status text for a rejected
        // upload or the network error text.
        Toast.makeText(ChantUploaderJobService.this, t.getMessage(), Toast.LENGTH_SHORT).show();

        ZalmeLixApp.getAnalytics().trackEvent(null, ZalmelixAnalytics.ACTION_CHANT_SUBMISSION_RESULT, "failure", null);

        // An upload that got no answer is tried again; one the server turned down would be
        // turned down again.
        jobFinished(job, !(t instanceof HttpException));
    }
}
