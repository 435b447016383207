/*
 * Reads an entire input stream into one string, line by line, using the platform default charset.
 */
package com.zalmelix.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringUtil {

    /**
     * Closes is before returning. Every line gains a \n, so a last line without one gets one and
     * \r\n endings become \n; after a read error the text read so far is returned.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(Tag.TAG, e.toString());
            }
        }
        return sb.toString();
    }

}
