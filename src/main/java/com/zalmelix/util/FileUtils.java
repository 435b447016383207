/*
 * Copies bytes from a file or from an app asset into a destination file, creating missing parent
 * directories first; both methods report success as a boolean instead of throwing.
 */
package com.zalmelix.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileUtils {

    /**
     * Any exception is logged under tag FAN and yields false, including a missing source or a dst
     * whose getParentFile returns null.
     */
    public static boolean copyFile(File src, File dst) {
        try (FileInputStream in = new FileInputStream(src)) {
            //if direstories does not exist
            dst.getParentFile().mkdirs();
            //if file does not exist
            dst.createNewFile();
            // Opening the stream truncates an existing dst, so the copy overwrites its contents
            // rather than appending.
            try (FileOutputStream out = new FileOutputStream(dst)) {

                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop; the 1024-byte buffer
                // keeps memory use fixed regardless of file size.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            return true;
        } catch (Exception e) {
            Log.d("FAN", e.getMessage());
            return false;
        }
    }

    public static boolean copyAssetToFile(Context context, String assetName, File dst) {
        AssetManager assetManager = context.getAssets();
        // assetName is a path inside the app's assets; try-with-resources closes the asset stream
        // even when writing fails.
        try (InputStream in = assetManager.open(assetName)) {
            //if direstories does not exist
            dst.getParentFile().mkdirs();
            //if file does not exist
            dst.createNewFile();
            try (FileOutputStream out = new FileOutputStream(dst)) {

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            return true;
        } catch (Exception e) {
            Log.d("FAN", "Unable to copy: " + e.getMessage());
            return false;
        }
    }

}
