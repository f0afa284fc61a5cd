// Stand-in for the app runtime's logger, which cannot be had here: levels 0 debug, 1 info, 2 error go to android.util.Log.
package com.solvavo.android;

import android.util.Log;

public final class KonyLogger {
    private static final int[] PRIORITIES = {Log.DEBUG, Log.INFO, Log.ERROR};

    public void c(int level, String tag, String message) {
        Log.println(PRIORITIES[Math.min(Math.max(level, 0), 2)], tag, String.valueOf(message));
    }
}
