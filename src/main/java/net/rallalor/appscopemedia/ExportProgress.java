/*
 * Packs an export percentage into an Intent extra and reads it back, and sends it as a local
 * broadcast on the FILTER action for receivers registered with that action.
 */
package net.rallalor.appscopemedia;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Attaches/retrieves export progress status from an intent
 */
public class ExportProgress {
    public static final String FILTER = "ExportProgress.FILTER";
    private static final String PERCENTAGE_COMPLETE = "ExportProgress.PERCENTAGE_COMPLETE";

    public int percentageComplete;
    public ExportProgress(int progress) {
        this.percentageComplete = progress;
    }

    public static Intent attach(Intent intent, int percentageComplete) {
        return intent.putExtra(PERCENTAGE_COMPLETE, percentageComplete);
    }

    public static ExportProgress detach(Intent intent) {
        // A missing extra reads as 0 percent.
        return new ExportProgress(intent.getIntExtra(PERCENTAGE_COMPLETE, 0));
    }

    public static void broadcastProgressUpdate(Context context, int percentageComplete) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(ExportProgress.attach(new Intent(ExportProgress.FILTER), percentageComplete));
    }
}
