/*
 * Shared log tag constant, used by StringUtil when closing a stream fails.
 */
package com.zalmelix.util;

public class Tag {

    public static final String TAG = "FAN";

}
