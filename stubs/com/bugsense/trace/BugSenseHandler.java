/*
 * Stand-in for the BugSense crash reporting library, which can't be had here: it only logs the
 * session start and end through android.util.Log and reports nothing anywhere.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

    private static final String TAG = "BugSense stand-in";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started for " + context.getClass().getSimpleName());
    }

    public static void closeSession(Context context) {
        Log.i(TAG, "session closed for " + context.getClass().getSimpleName());
    }
}
