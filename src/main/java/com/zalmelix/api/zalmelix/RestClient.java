/*
 * Wraps a Retrofit interface for the app's three API calls and appends the device id given at
 * construction to each one, so callers pass only the values of their own request. The constructor
 * builds Retrofit once with a Gson converter. Each public method only builds a Call, and nothing
 * is sent until the caller executes or enqueues it. pull and pullChants send their values as query
 * parameters, while postChant packs text fields and an audio file into one multipart body.
 */
package com.zalmelix.api.zalmelix;

import com.zalmelix.api.zalmelix.model.Chant;
import com.zalmelix.api.zalmelix.response.PullResponse;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * The app's web API. Every request carries the device id.
 */
public class RestClient {

    /**
     * Retrofit generates the implementation of this interface at runtime; the annotations give
     * each call's HTTP method, relative path and parameter names.
     */
    interface Api {
        @GET("api/pull")
        Call<PullResponse> pull(@Query("since") long since, @Query("registration_id") String registrationId,
                                @Query("device_id") String deviceId);

        @GET("api/chants")
        Call<List<Chant>> pullChants(@Query("since") long since, @Query("team") int teamId,
                                     @Query("device_id") String deviceId);

        /**
         * The server receives the part names here, not the Java parameter names: title goes as
         * name, and trLanguage goes as language.
         */
        @Multipart
        @POST("api/chants")
        Call<Chant> postChant(@Part("team") RequestBody teamId, @Part("type") RequestBody chantType,
                              @Part("name") RequestBody title, @Part("name_tr") RequestBody trTitle,
                              @Part("description") RequestBody description, @Part("description_tr") RequestBody trDescription,
                              @Part("lyrics") RequestBody lyrics, @Part("lyrics_tr") RequestBody trLyrics,
                              @Part("language") RequestBody trLanguage, @Part("submitter") RequestBody submitter,
                              @Part("device_id") RequestBody deviceId, @Part MultipartBody.Part audio);
    }

    private final Api api;
    /**
     * Sent with every call, so one RestClient serves one device.
     */
    private final String deviceId;

    public RestClient(String baseUrl, String deviceId) {
        this.deviceId = deviceId;
        // Retrofit rejects a base URL whose path does not end in a slash, hence the one appended
        // here; the relative paths above then resolve under it.
        api = new Retrofit.Builder()
                .baseUrl(baseUrl + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api.class);
    }

    /**
     * since is in seconds since the epoch.
     */
    public Call<PullResponse> pull(long since, String registrationId) {
        // Retrofit leaves a null registrationId out of the query string rather than sending it as
        // text.
        return api.pull(since, registrationId, deviceId);
    }

    public Call<List<Chant>> pullChants(long since, int teamId) {
        return api.pullChants(since, teamId, deviceId);
    }

    /**
     * Uploads a recorded chant: its texts, the English texts and the audio file.
     */
    public Call<Chant> postChant(long teamId, long chantType, String title, String trTitle,
                                 String description, String trDescription, String lyrics, String trLyrics,
                                 String trLanguage, String submitter, String audioFilePath) {
        File file = new File(audioFilePath);
        // The file is read when the call runs, so a missing or unreadable path makes the call fail
        // then, not here; the file's own name becomes the part's file name.
        MultipartBody.Part audio = MultipartBody.Part.createFormData("audio", file.getName(),
                RequestBody.create(MediaType.parse("audio/mp4"), file));
        // Numeric ids become decimal text; for example, a teamId of 12 is sent as the text part
        // 12.
        return api.postChant(text(String.valueOf(teamId)), text(String.valueOf(chantType)), text(title), text(trTitle),
                text(description), text(trDescription), text(lyrics), text(trLyrics), text(trLanguage), text(submitter),
                text(deviceId), audio);
    }

    /**
     * A plain text form field; a null value leaves the field out.
     */
    private static RequestBody text(String value) {
        return value == null ? null : RequestBody.create(MediaType.parse("text/plain"), value);
    }
}
