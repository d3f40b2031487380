/*
 * Robolectric tests of CameraPreviewFragment inside a plain FragmentActivity. Creating its preview
 * surface drives the recorder through RESET, RECORDING_STARTING and RECORDING. Destroying the
 * surface restarts recording without one. A missing argument bundle still records. The close
 * button exits the recorder, finishes the activity and makes the record service stop itself. An
 * intent carrying a state ordinal opens without a crash. setUp gives Host a back camera and grants
 * CAMERA and WAKE_LOCK before any launch.
 */
package net.rallalor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import java.util.Arrays;

import net.rallalor.appscopemedia.R;
import net.rallalor.appscopemedia.RecordState;
import net.rallalor.appscopemedia.RecordState.StateType;
import net.rallalor.dashcam.example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewFragmentTest {
    private final Host host = new Host();

    /** An activity of another app's that shows the recorder's preview. */
    public static class PreviewActivity extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // The id set here must be the one passed to add below, or the transaction finds no
            // container view for the fragment.
            container.setId(android.R.id.custom);
            setContentView(container);
            CameraPreviewFragment fragment = CameraPreviewFragment.newInstance();
            // The arguments come from an overridable method so that a subclass can change them.
            // They are set before the fragment is added, so it has them from its first callback.
            fragment.setArguments(arguments());
            getSupportFragmentManager().beginTransaction().add(android.R.id.custom, fragment).commit();
        }

        protected Bundle arguments() {
            Bundle args = new Bundle();
            args.putBoolean(CameraPreviewFragment.ARG_RESET_BUFFER, false);
            return args;
        }
    }

    /** The same for an app that hands the fragment no arguments. */
    public static class PreviewWithoutArgumentsActivity extends PreviewActivity {
        @Override
        protected Bundle arguments() {
            // This makes setArguments(null), so the fragment sees no bundle at all.
            // previewWithoutArgumentsRecords covers that case.
            return null;
        }
    }

    @Before
    public void setUp() {
        host.addBackCamera();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WAKE_LOCK);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void previewSurfaceRecordsAndItsDestructionRecordsWithoutSurface() {
        host.launch(PreviewActivity.class, null);
        host.createSurface(host.previewSurfaceView());
        assertEquals(Arrays.asList(StateType.RESET, StateType.RECORDING_STARTING, StateType.RECORDING), host.states);

        host.destroySurface(host.previewSurfaceView());
        // The state changes that follow the surface's destruction are only checked after
        // host.run().
        host.run();
        // subList(3, ...) skips exactly the three states checked above: RESET, RECORDING_STARTING
        // and RECORDING. It then expects the restart sequence that follows them.
        assertEquals(Arrays.asList(StateType.RECORDING_RESTARTING, StateType.RECORDING_STARTING, StateType.RECORDING),
                host.states.subList(3, host.states.size()));
        assertTrue(host.encode(1) > 0);
    }

    @Test
    public void previewWithoutArgumentsRecords() {
        host.launch(PreviewWithoutArgumentsActivity.class, null);
        host.createSurface(host.previewSurfaceView());
        assertEquals(StateType.RECORDING, host.lastState());
    }

    @Test
    public void closeButtonExitsRecorderAndFinishes() {
        host.launch(PreviewActivity.class, null);
        host.createSurface(host.previewSurfaceView());

        host.click(R.id.close_button);

        assertEquals(StateType.EXITING, host.lastState());
        assertTrue(host.activity().isFinishing());
        // Robolectric's isStoppedBySelf is true only when the service called stopSelf itself, not
        // when it was stopped from outside.
        assertTrue(shadowOf(host.recordService).isStoppedBySelf());
    }

    @Test
    public void openedFromNotificationReadsStateWithoutCrash() {
        // The state travels as the enum's ordinal under RecordState.STATE_TYPE, not as the enum.
        // The test only requires the preview to be shown, that is, that reading it does not crash.
        Intent intent = new Intent().putExtra(RecordState.STATE_TYPE, StateType.RECORDING.ordinal());

        host.launch(PreviewActivity.class, intent);

        assertTrue(host.previewSurfaceView().isShown());
    }
}
