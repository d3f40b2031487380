/*
 * Carries a recording duration in milliseconds as an int extra on a local broadcast with action
 * FILTER. Senders call broadcastProgressUpdate, and receivers rebuild the value with detach.
 */
package net.rallalor.appscopemedia;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class RecordProgress
{
    public static final String FILTER = "RecordProgress.FILTER";
    private static final String DURATION_MS  = "RecordProgress.DURATION_MS";

    public int durationMs = 0;

    public RecordProgress(int durationMs) {
        this.durationMs = durationMs;
    }

    public static Intent attach(Intent intent, int durationMs) {
        intent.putExtra(DURATION_MS, durationMs);
        return intent;
    }

    public static RecordProgress detach(Intent intent) {
        // A missing extra reads as 0 ms.
        return new RecordProgress(intent.getIntExtra(DURATION_MS, 0));
    }

    public static void broadcastProgressUpdate(Context context, int durationMs) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(RecordProgress.attach(new Intent(FILTER), durationMs));
    }
}
