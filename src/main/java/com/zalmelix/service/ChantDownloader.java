/*
 * Downloads chant MP3 files one at a time into the app's external files directory and tells an
 * optional callback how each download ended. downloadChant appends to a FIFO queue and starts a
 * download only when none is running. Each DownloadChantTask's onPostExecute runs the callback,
 * clears the busy flag and starts the next entry, so the queue drains itself. A file saved as slug
 * + ".mp3" is what counts as downloaded for hasDownloaded, removeChant and reconcileDownloads.
 */
package com.zalmelix.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zalmelix.config.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ChantDownloader {

    // Variables
    private Context mContext;
    /**
     * True from nextDownload until the running task's onPostExecute, which keeps downloadChant
     * from starting a second task in parallel.
     */
    private boolean mIsDownloading = false;
    /**
     * Holds only pending downloads; the one in progress has already been removed, so it is not
     * part of the duplicate check.
     */
    private ArrayList<Download> mQueue;
    private DownloadChantTask mDownloadTask;


    // Singleton instance
    private static ChantDownloader _instance;

    // Private Constructor
    private ChantDownloader(Context context) {
        mContext = context;
        mQueue = new ArrayList<Download>();
    }

    // Fetch an instance of this class
    public static ChantDownloader getInstance(Context context) {
        // Only the first caller's context is kept; contexts passed on later calls are ignored.
        if (_instance == null) {
            _instance = new ChantDownloader(context);
        }
        return _instance;
    }

    public void downloadChant(String slug, Callback callback) {
        // Check it's not already in the queue
        for (Download d : mQueue) {
            // Only queued slugs are compared, so a slug that is downloading right now or is
            // already on disk can still be added.
            if (d.slug.equals(slug)) {
                Log.w("FAN", "Attempted to add duplicate slug to downloads, aborting.");
                return;
            }
        }

        // Add to queue
        mQueue.add(new Download(slug, callback));

        // If not downloading, start next download
        if (!mIsDownloading) {
            nextDownload();
        }
    }

    private void nextDownload() {
        mIsDownloading = true;

        // Cancel any previous task before starting the next one
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
        }

        // Get next download
        Download download = mQueue.remove(0);

        // Download the chant
        mDownloadTask = new DownloadChantTask();
        mDownloadTask.execute(download);
    }

    private class DownloadChantTask extends AsyncTask<Download, Void, Download> {

        @Override
        protected Download doInBackground(Download... downloads) {
            // Exactly one Download is passed to execute().
            Download d = downloads[0];
            Log.i("FAN", "Downloading chant to media dir");
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                OkHttpClient client = new OkHttpClient();
                // For slug "abc" this fetches MEDIA_BASE_URL +
                // "/media/chants/full/download/abc-zalmelix-free.mp3" and saves it locally as
                // abc.mp3.
                String url = Config.MEDIA_BASE_URL + "/media/chants/full/download/" + d.slug + "-zalmelix-free.mp3";
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                Log.i("FAN", "Downloading " + url);
                Response response = client.newCall(request).execute();
                // An error answer (such as 404 for an unknown slug) is a failed download, not an MP3.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                is = response.body().byteStream();

                // getDownloadPath throws when external storage is unavailable; fos is still null
                // then, so the catch below deletes nothing.
                File f = new File(getDownloadPath(d.slug));
                Log.i("FAN", "Downloading to: " + f.getAbsolutePath());
                fos = new FileOutputStream(f);

                int length;
                byte[] buffer = new byte[1024];
                // read() returns -1 at end of stream; the body is copied through in chunks of up
                // to 1024 bytes.
                while ((length = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
            } catch (IOException e) {
                Log.e("FAN", "Unable to download " + d.slug);
                // A download cut off midway leaves no partial file, which would pass for a
                // downloaded chant.
                if (fos != null) {
                    removeChant(d.slug);
                }
                d.success = false;
                // The finally block still runs before this return, so both streams are closed on
                // failure too.
                return d;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    // Closing the body also releases the connection.
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.i("FAN", "Download complete: " + d.slug);
            // success is written on the background thread and read in onPostExecute on the main
            // thread.
            d.success = true;
            return d;
        }

        @Override
        protected void onPostExecute(Download d) {
            // Execute download's callback
            d.downloadComplete();

            // Continue with queue if required
            mIsDownloading = false;
            // The flag is cleared first, so downloads added later start at once instead of waiting
            // forever.
            if (mQueue.size() > 0) {
                nextDownload();
            }
        }
    }


    public boolean hasDownloaded(String slug) throws IOException {
        File f = new File(getDownloadPath(slug));
        // Only existence is checked, so a file that a running task is still writing also counts as
        // downloaded.
        return f.exists();
    }

    public boolean removeChant(String slug) {
        try {
            File f = new File(getDownloadPath(slug));
            if (f.exists()) {
                f.delete();
                // true means the file existed when checked; false means it was absent or the path
                // could not be built.
                return true;
            }
        } catch (Exception e) {
            Log.w("FAN", e.toString());

        }
        return false;
    }

    public String getDownloadPath(String slug) throws IOException {
        String filename = slug + ".mp3";
        // getExternalFilesDir(null) returns null when shared storage is not available, which is
        // turned into an IOException.
        File mediaDir = mContext.getExternalFilesDir(null);
        if (mediaDir == null) {
            throw new IOException("externalFilesDir not accessable");
        }
        return mediaDir.getAbsolutePath() + File.separator + filename;
    }

    public void reconcileDownloads(List<String> slugs) throws IOException {
        // Check that all chants are downloaded
        for (String slug : slugs) {
            // If storage is unavailable, hasDownloaded throws, the loop stops and the exception
            // reaches the caller.
            if (!hasDownloaded(slug)) {
                // Queued without a callback, so nobody is told when these downloads finish.
                downloadChant(slug, null);
            }
        }
    }


    public class Download {
        public String slug;
        public Callback callback;
        /**
         * Set by DownloadChantTask before downloadComplete() reads it.
         */
        boolean success;

        public Download(String slug, Callback callback) {
            this.slug = slug;
            this.callback = callback;
        }

        public void downloadComplete() {
            if (callback != null) {
                callback.downloadComplete(success);
                // Clearing the callback means a second downloadComplete() call reports nothing.
                callback = null;
            }
        }
    }

    public interface Callback {
        void downloadComplete(boolean success);
    }
}
