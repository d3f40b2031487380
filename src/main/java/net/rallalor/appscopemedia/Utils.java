/*
 * Static helpers for pixel sizes, the export folder's path and timestamped export file names.
 */
package net.rallalor.appscopemedia;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the views and the export screens.
 */
public class Utils {

    public static int dpToPx(Context context, int dp) {
        // Rounds to nearest: density 1.5 turns 10 dp into 15 px and 3 dp into 5 px, as 4.5 rounds
        // up.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The public folder named exportDirName, made when missing. Videos and screenshots both go
     * there.
     */
    public static String getExportDirectoryName(String exportDirName) {
        File directory = new File(Environment.getExternalStorageDirectory(), exportDirName);
        if (!directory.exists()) {
            // mkdirs also makes any missing parent folders.
            directory.mkdirs();
        }
        return directory.getAbsolutePath();
    }

    /**
     * A file name without extension from the current date and time, for example
     * 20161216_083000_video for the suffix "video".
     */
    public static String createExportFileName(String suffix) {
        // Locale.US keeps the digits ASCII on any device; two calls with the same suffix in the
        // same second give the same name.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_" + suffix;
    }
}
