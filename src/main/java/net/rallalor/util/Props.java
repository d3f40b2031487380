/*
 * Reads the app's default shared preferences and its manifest meta-data values, logging through
 * Trace when a meta-data key is absent or the lookup fails; also defines the preference keys used
 * elsewhere.
 */
package net.rallalor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Get Android resources from application context
 */
public class Props {

    private static final String TAG = "Props";

    public static final String META_GCM_SENDER_ID = "net.rallalor.gcm.SENDER_ID";

    public static final String DEFAULT_PREFERENCES = "prefs.default";
    public static final String FIRSTRUN = "FIRST_RUN";
    public static final String REFERRAL_LINK = "REFERRAL_LINK";

    public static SharedPreferences getPreferences (Context context) {

        return context.getSharedPreferences(DEFAULT_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the package info lookup fails, when the manifest has no meta-data bundle,
     * or when the key is absent; each case is logged as an error, so callers need only a null
     * check.
     */
    public static Object getMeta(Context context, final String meta) {

        ApplicationInfo ai;
        Object value = null;

        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            value = ai.metaData != null ? ai.metaData.get(meta) : null;

            if (value == null) {
                Trace.e(TAG, "Required meta-info key missing:" + meta);
            } else {
                Trace.d(TAG, meta + "=" + value);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Trace.e(TAG, "Can't get meta-info ", e);
        }

        return value;
    }
}
