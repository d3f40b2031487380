/*
 * Runs the app from launch to recording under Host and prints what a user would see at each step.
 * It adds a back camera, launches, shows the preview surface, grants any permission request, then
 * waits on real time for the recorder's state and the stored referral link.
 */
package net.rallalor.dashcam.example;

import java.io.File;

import android.widget.TextView;

import net.rallalor.appscopemedia.R;
import net.rallalor.appscopemedia.RecordState;
import net.rallalor.util.Props;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under its host: the launcher activity as Android starts it, a back camera, the
 * user's grant of the permissions that recording asks for, and the preview surface once shown.
 * Prints what the screen shows and each recorder state, writes a picture of the screen, and prints
 * the referral link once it is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class DashcamStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.addBackCamera();
        host.launch();
        System.out.println("screen: " + host.screen());

        host.createSurface(host.previewSurfaceView());
        System.out.println("permission request: " + (host.permissionActivity != null));
        // permissionActivity is set only when the app started RequestPermissionActivity, so with
        // nothing requested no answer is given.
        if (host.permissionActivity != null) {
            host.answerPermissions(host.permissionActivity, true);
        }
        // Waits up to five seconds for a RECORDING state broadcast and non-empty text in the
        // record_duration view; runUntil throws AssertionError on timeout.
        host.runUntil(() -> host.states.contains(RecordState.StateType.RECORDING)
                && ((TextView) host.activity().findViewById(R.id.record_duration)).length() > 0, 5000);

        System.out.println("recorder states: " + host.states);
        System.out.println("screen: " + host.screen());
        // The path is relative, so the picture lands under the working directory's target folder.
        File picture = host.writeScreen(new File("target/dashcam-screen.png"));
        System.out.println("picture of the screen: " + picture.getAbsolutePath());

        // Throws AssertionError if the preference holds no REFERRAL_LINK within ten seconds.
        host.runUntil(() -> Props.getPreferences(host.app).contains(Props.REFERRAL_LINK), 10000);
        System.out.println("referral link: " + Props.getPreferences(host.app).getString(Props.REFERRAL_LINK, null));
    }
}
