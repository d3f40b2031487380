package net.rallalor.gcm;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import net.rallalor.mm.ReferralsService;
import net.rallalor.util.Trace;

/**
 * Listen for push messages via GCM interface and process accordingly.
 */
public class GcmListener extends GcmListenerService {

    private static final String TAG = "GcmListener";

    /**
     * Called when message is received.
     *
     * @param from   SenderID of the sender.
     * @param bundle Data bundle containing message data as key/value pairs.
     *               For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        Trace.d(TAG, "onMessageReceived from=" + from + ", data=" + bundle);

        // Any push, whatever its data, only sends a credits renewal request. ReferralsService
        // ignores that action, so the bundle is only logged.
        startService(new Intent(ReferralsService.REFERRAL_CREDITS_RENEWAL, null, this, ReferralsService.class));
    }
}
