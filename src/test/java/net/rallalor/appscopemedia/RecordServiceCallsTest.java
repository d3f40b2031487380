/*
 * Exercises RecordService through its static intent calls and its binder, the way callers other
 * than the activity use it. setUp grants the camera and wake lock permissions and launches the
 * app. Both VideoProperties and PlaybackProgress broadcasts are collected into received. snapshot
 * reads the service's state directly, while host.states holds the states that were broadcast. The
 * export-stop test writes into a named pipe so that the export blocks while it is still running.
 */
package net.rallalor.appscopemedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.rallalor.appscopemedia.RecordState.StateType;
import net.rallalor.dashcam.example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RecordService's static calls and binder, as other callers use them. */
@RunWith(RobolectricTestRunner.class)
public class RecordServiceCallsTest {
    private final Host host = new Host();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        host.addBackCamera();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WAKE_LOCK);
        host.launch();
        host.listen(VideoProperties.FILTER, received::add);
        host.listen(PlaybackProgress.FILTER, received::add);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private StateType snapshot() {
        return host.recordService.getRecordState().stateType;
    }

    @Test
    public void recordStateRebroadcastsAndSnapshotsFollowState() {
        // Before any preview surface exists, the bound service reports RESET.
        assertEquals(StateType.RESET, host.bindRecordService().getRecordState().stateType);
        host.createSurface(host.previewSurfaceView());
        host.encode(2);

        int broadcasts = host.states.size();
        // Asking for the record state only rebroadcasts it, so exactly one broadcast is added and
        // the state does not change.
        RecordService.recordState(host.app);
        host.run();
        assertEquals(broadcasts + 1, host.states.size());
        assertEquals(StateType.RECORDING, host.lastState());
        RecordState.RecordingState recording = host.recordService.getRecordState().recordingState;
        assertEquals(host.recordService.getDurationMs(), recording.currentDurationMs);
        // 100 MiB at 4 Mibit/s
        assertEquals(200000, recording.estimatedDurationMs);

        RecordService.stopRecording(host.app);
        host.run();
        // After two seconds of frames, the paused state keeps the duration up to the last recorded
        // frame.
        assertEquals(1958, host.recordService.getRecordState().recordingPausedState.currentDurationMs);

        // The playback surface is set before playback starts, so that frames have somewhere to go.
        RecordService.configurePlayback(host.app, new Surface(new SurfaceTexture(0)));
        RecordService.startPlayback(host.app, 0);
        host.runUntil(() -> snapshot() == StateType.PLAYING, 2000);
        RecordService.seekPlayback(host.app, 500);
        // No video properties are requested here, so every received intent is a PlaybackProgress;
        // the wait ends once one reports at least the 500 ms seek.
        host.runUntil(() -> !received.isEmpty() && PlaybackProgress.detach(received.get(received.size() - 1)).offsetMs >= 500, 2000);
        RecordService.pausePlayback(host.app);
        host.runUntil(() -> snapshot() == StateType.PLAYBACK_PAUSED, 2000);
        host.recordService.stopPlayback();
        host.runUntil(() -> snapshot() == StateType.PLAYBACK_STOPPED, 2000);
    }

    @Test
    public void restartWithBufferResetKeepsOnlyWhatFollowsAndRecordsOn() {
        host.createSurface(host.previewSurfaceView());
        host.encode(2);

        // Passing true throws away the buffer recorded so far, so the duration drops to 0 while
        // recording goes on.
        RecordService.startRecording(host.app, true);
        host.run();
        assertEquals(StateType.RECORDING, host.lastState());
        assertEquals(0, host.recordService.getDurationMs());

        assertTrue(host.encode(1) > 0);
        assertEquals(959, host.recordService.getDurationMs());
    }

    @Test
    public void videoPropertiesAreDelivered() {
        host.createSurface(host.previewSurfaceView());
        long before = System.currentTimeMillis();
        host.encode(2);

        RecordService.getVideoProperties(host.app, 0);
        host.run();

        // No playback has run, so the first received intent is the VideoProperties answer.
        VideoProperties properties = VideoProperties.detach(received.get(0));
        assertEquals(1920, properties.w);
        assertEquals(1080, properties.h);
        assertEquals(host.recordService.getDurationMs(), properties.durationMs);
        // The recording start time must fall between the moment before encoding and now.
        assertTrue(properties.startTimeEpochMs >= before && properties.startTimeEpochMs <= System.currentTimeMillis());
    }

    @Test
    public void stopExportEndsRunningExport() throws Exception {
        host.createSurface(host.previewSurfaceView());
        host.encode(60);
        File folder = new File(host.app.getCacheDir(), "exports");
        folder.mkdirs();
        File video = new File(folder, "stopped.mp4");
        // Makes the export target a named pipe, so that writes stall until the reader below takes
        // data.
        new ProcessBuilder("mkfifo", video.getPath()).start().waitFor();
        // a slow reader: the export waits on it until it is stopped
        CountDownLatch stopping = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (FileInputStream in = new FileInputStream(video)) {
                // Taking the first 1 KiB lets the export open the pipe and start writing. The
                // reader then holds off until the test is about to stop the export.
                in.read(new byte[1024]);
                stopping.await();
                // The 200 ms pause lets the stop request reach the export while it is blocked.
                // Draining to end of file then lets the export's writes finish and close the pipe.
                Thread.sleep(200);
                while (in.read(new byte[65536]) >= 0) {
                    // drained
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        reader.start();

        RecordService.startExport(host.app, 0, folder.getPath(), "stopped");
        host.run();
        assertEquals(StateType.EXPORTING, snapshot());
        stopping.countDown();
        RecordService.stopExport(host.app);
        host.runUntil(() -> host.states.contains(StateType.EXPORT_READY), 5000);

        // A stopped export removes its partly written file and leaves recording paused.
        assertFalse(video.exists());
        assertEquals(StateType.RECORDING_PAUSED, snapshot());
        reader.join();
    }
}
