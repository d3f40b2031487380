/*
 * Sends error and warning messages to Crashlytics logs; the three-argument error variant also
 * writes the throwable to the Android log and reports it to Crashlytics as an exception. Debug
 * messages are dropped.
 */
package net.rallalor.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Trace {

    private static final String MINUTES_ELAPSED = "MinutesElapsed";

    private static final long startTime = System.currentTimeMillis(); // time when trace module has been loaded

    private static int minutesElapsed() {

        return (int)((System.currentTimeMillis() - startTime)/60000);
    }

    public static void d(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
        Crashlytics.log(Log.ERROR, tag, msg);
    }

    public static void w(String tag, String msg) {
        Crashlytics.log(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Crashlytics.log(Log.ERROR, tag, msg);
        Log.w(tag, t);
        Crashlytics.logException(t);
    }
}
