/*
 * Robolectric test of how Props.REFERRAL_LINK is kept. Launching the app leads to a GCM token for
 * dashcam-sender and a stored https link. A later session renewal leaves a stored link as it is,
 * while an instance ID refresh through InstanceIDListener replaces it.
 */
package net.rallalor.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import net.rallalor.dashcam.example.Host;
import net.rallalor.gcm.InstanceIDListener;
import net.rallalor.util.Props;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferralsTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    private SharedPreferences instanceIdPreferences() {
        return host.app.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    private String storedLink() {
        return Props.getPreferences(host.app).getString(Props.REFERRAL_LINK, null);
    }

    @Test
    public void sessionRenewalAtStartStoresLinkWhichOnlyIdRenewalReplaces() {
        host.launch();
        host.runUntil(() -> storedLink() != null, 10000);
        // The key is the InstanceID stub's "token|" + sender + "|" + scope, with scope "GCM". So
        // it proves that getToken was called for dashcam-sender.
        assertTrue(instanceIdPreferences().contains("token|dashcam-sender|GCM"));
        assertTrue(storedLink().startsWith("https://"));

        // A marker value makes any replacement visible. commit writes it synchronously, before the
        // service is started again.
        Props.getPreferences(host.app).edit().putString(Props.REFERRAL_LINK, "https://bnc.lt/old").commit();
        // Each handled start stops with a new start id. Waiting for the id to change ends the wait
        // only after this renewal start has run.
        int stopped = shadowOf(host.service(ReferralsService.class)).getStopSelfId();
        host.app.startService(new Intent(ReferralsService.REFERRAL_SESSION_RENEWAL, null, host.app, ReferralsService.class));
        host.runUntil(() -> shadowOf(host.service(ReferralsService.class)).getStopSelfId() != stopped, 10000);
        assertEquals("https://bnc.lt/old", storedLink());

        // The stub InstanceIDListenerService calls onTokenRefresh for any non-null intent, so this
        // start alone triggers the refresh.
        host.app.startService(new Intent("com.google.android.gms.iid.InstanceID", null, host.app, InstanceIDListener.class));
        host.runUntil(() -> !"https://bnc.lt/old".equals(storedLink()), 10000);
        assertTrue(storedLink().startsWith("https://"));
    }
}
