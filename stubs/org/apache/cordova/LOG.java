// Stand-in for org.apache.cordova.LOG (Cordova's log wrapper): android.util.Log calls filtered by
// the level that config.xml's "loglevel" preference sets.
package org.apache.cordova;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class LOG {

    private static final List<String> LEVELS = Arrays.asList("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR");
    private static int logLevel = Log.ERROR;

    /**
     * Takes one of VERBOSE, DEBUG, INFO, WARN, ERROR; any other name leaves the level unchanged.
     */
    public static void setLogLevel(String logLevel) {
        int index = LEVELS.indexOf(logLevel);
        if (index >= 0) {
            LOG.logLevel = Log.VERBOSE + index;
        }
    }

    static void d(String tag, String message) {
        if (logLevel <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
