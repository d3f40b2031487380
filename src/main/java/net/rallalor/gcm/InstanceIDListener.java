package net.rallalor.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import net.rallalor.mm.ReferralsService;

public class InstanceIDListener extends InstanceIDListenerService {

    private static final String TAG = "InstanceIDLS";

    /**
     * Called if InstanceID token is updated. Asks the referrals service to renew
     * its data with the new token.
     */
    @Override
    public void onTokenRefresh() {
        // ID_SERVICE_RENEWAL makes ReferralsService build a new referral link even when one is
        // already stored.
        startService(new Intent(ReferralsService.ID_SERVICE_RENEWAL, null, this, ReferralsService.class));
    }
}
