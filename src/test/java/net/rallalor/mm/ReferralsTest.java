package net.rallalor.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import net.rallalor.dashcam.example.Host;
import net.rallalor.gcm.GcmListener;
import net.rallalor.gcm.InstanceIDListener;
import net.rallalor.util.Props;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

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

    @Test
    public void branchErrorAtSessionInitIsLoggedAndStartsNoRenewal() {
        host.launch();

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DashcamActivity")) {
            logged |= item.type == Log.ERROR && item.msg.contains("branch_key");
        }
        assertTrue(logged);
        assertNull(host.service(ReferralsService.class));
    }

    @Test
    public void idRenewalFetchesTokenForManifestSenderAndStoresNothingOnBranchError() {
        host.app.startService(new Intent("com.google.android.gms.iid.InstanceID", null, host.app, InstanceIDListener.class));
        host.runUntil(() -> host.service(ReferralsService.class) != null
                && shadowOf(host.service(ReferralsService.class)).isStoppedBySelf(), 10000);

        assertTrue(instanceIdPreferences().contains("token|dashcam-sender|GCM"));
        assertFalse(Props.getPreferences(host.app).contains(Props.REFERRAL_LINK));
    }

    @Test
    public void pushMessageSendsCreditsRenewalWhichIsIgnored() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "dashcam-sender").putExtra("message", "credits");
        Robolectric.buildService(GcmListener.class, push).create().startCommand(0, 1);

        Intent renewal = shadowOf(host.app).peekNextStartedService();
        assertEquals(ReferralsService.REFERRAL_CREDITS_RENEWAL, renewal.getAction());
        host.runUntil(() -> host.service(ReferralsService.class) != null
                && shadowOf(host.service(ReferralsService.class)).getStopSelfId() > 0, 10000);

        assertTrue(instanceIdPreferences().getAll().isEmpty());
    }
}
