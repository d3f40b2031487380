package net.rallalor.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import net.rallalor.dashcam.example.Host;
import net.rallalor.mm.ReferralsService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GcmListenerTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void pushMessageSendsCreditsRenewalWhichIsIgnored() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "dashcam-sender").putExtra("message", "credits");
        // The stub GcmListenerService takes the "from" extra out as the sender. It hands the rest,
        // here only message=credits, to GcmListener's onMessageReceived.
        Robolectric.buildService(GcmListener.class, push).create().startCommand(0, 1);

        Intent renewal = shadowOf(host.app).peekNextStartedService();
        assertEquals(ReferralsService.REFERRAL_CREDITS_RENEWAL, renewal.getAction());
        // The wait ends once the service exists and has called stopSelf with a positive start id,
        // that is, once it has handled the renewal start.
        host.runUntil(() -> host.service(ReferralsService.class) != null
                && shadowOf(host.service(ReferralsService.class)).getStopSelfId() > 0, 10000);

        // The InstanceID stub writes its id and each token into these preferences on its first
        // getToken. So empty preferences show that no token was asked for.
        assertTrue(host.app.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
