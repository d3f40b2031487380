/*
 * Covers recording from launch to exit: starting the camera once the service is bound, asking for
 * permissions, and choosing the camera and size. It also covers the notification, wake lock and
 * keep-screen-on flag, restarts when the preview surface goes away, pausing, quitting, and the
 * ring buffer's duration. Most tests assert on host.states, the broadcast state history, and on
 * the service's state snapshot. Two tests drive EncoderNativeSink directly, to check how pauses
 * and ring buffer overflow affect getDurationMs.
 */
package net.rallalor.appscopemedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaCodec;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Size;
import android.view.WindowManager;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

import net.rallalor.appscopemedia.RecordState.StateType;
import net.rallalor.dashcam.DashcamActivity;
import net.rallalor.dashcam.example.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    private String durationText() {
        return ((TextView) host.activity().findViewById(R.id.record_duration)).getText().toString();
    }

    @Test
    public void startShowsCameraPreviewOnceServiceIsBound() {
        host.launch();
        assertTrue(CameraPreviewFragment.getInstance().isAdded());
        assertTrue(host.previewSurfaceView().isShown());
        // The default settings: a 100 MiB ring buffer, the device kept awake, and the screen kept
        // on while charging.
        assertEquals(100 * 1024 * 1024, MediaSettings.getInstance().ringBufferSizeBytes);
        assertTrue(MediaSettings.getInstance().keepDeviceAwake);
        assertTrue(MediaSettings.getInstance().keepScreenOnCharging);
    }

    @Test
    public void recordsBackCameraWithNotificationWakeLockAndDuration() {
        host.startRecording();

        assertEquals(Arrays.asList(StateType.RESET, StateType.RECORDING_STARTING, StateType.RECORDING), host.states);
        RecordState.RecordingState recording = host.recordService.getRecordState().recordingState;
        assertEquals(1920, recording.w);
        assertEquals(1080, recording.h);
        Notification notification = shadowOf(host.recordService).getLastForegroundNotification();
        assertEquals("Quit", notification.actions[0].title.toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The duration label shows "< 1 min" soon after start and "~ 2 min" once 150 s of frames
        // are buffered.
        host.runUntil(() -> durationText().equals("< 1 min"), 5000);

        host.encode(150);
        host.runUntil(() -> durationText().equals("~ 2 min"), 12000);
    }

    @Test
    public void missingPermissionIsAskedForThenRecordingStarts() {
        host.addBackCamera();
        host.launch();
        host.createSurface(host.previewSurfaceView());

        Intent request = host.permissionActivity.getIntent();
        // Without permissions, creating the surface opens the permission activity asking for the
        // camera and wake lock, and nothing starts until it is answered.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.WAKE_LOCK},
                request.getStringArrayExtra(RequestPermissionActivity.PARAM_PERMISSION_LIST));
        assertEquals(Arrays.asList(StateType.RESET), host.states);

        host.answerPermissions(host.permissionActivity, true);
        assertTrue(host.permissionActivity.isFinishing());
        assertEquals(StateType.RECORDING, host.states.get(host.states.size() - 1));
    }

    @Test
    public void permissionRequestRecreatedWhileAskingStillStartsRecording() {
        host.addBackCamera();
        host.launch();
        host.createSurface(host.previewSurfaceView());
        ShadowActivity.PermissionsRequest request = shadowOf(host.permissionActivity).getLastRequestedPermission();

        // as on a rotation: the dialog stays, and its answer goes to the new instance
        Activity recreated = Robolectric.buildActivity(RequestPermissionActivity.class, host.permissionActivity.getIntent())
                .setup(new Bundle()).get();
        assertFalse(recreated.isFinishing());
        host.answerPermissions(request, recreated, true);
        assertEquals(StateType.RECORDING, host.lastState());
    }

    @Test
    public void deniedPermissionStartsNothing() {
        host.addBackCamera();
        host.launch();
        host.createSurface(host.previewSurfaceView());

        host.answerPermissions(host.permissionActivity, false);
        assertTrue(host.permissionActivity.isFinishing());
        // A denial leaves only RESET in the history and never posts a foreground notification.
        assertEquals(Arrays.asList(StateType.RESET), host.states);
        assertNull(shadowOf(host.recordService).getLastForegroundNotification());
    }

    @Test
    public void recordingGoesOnInBackgroundAndScreenOffPostsNotificationAgain() {
        host.startRecording();
        // Losing the preview surface restarts recording rather than stopping it, adding
        // RESTARTING, STARTING and RECORDING to the history.
        host.destroySurface(host.previewSurfaceView());
        host.run();

        assertEquals(Arrays.asList(StateType.RESET, StateType.RECORDING_STARTING, StateType.RECORDING,
                StateType.RECORDING_RESTARTING, StateType.RECORDING_STARTING, StateType.RECORDING), host.states);
        assertTrue(host.encode(1) > 0);

        Notification before = shadowOf(host.recordService).getLastForegroundNotification();
        // Screen off posts a new notification object whose text offers to show the preview.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.run();
        Notification after = shadowOf(host.recordService).getLastForegroundNotification();
        assertNotSame(before, after);
        assertEquals(host.app.getString(R.string.notification_recording_show_preview),
                after.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void closeClickExitsRecorder() {
        DashcamActivity activity = host.startRecording();
        host.encode(2);

        // Closing moves the service to EXITING and finishes the activity. The service stops
        // itself, releases the wake lock and empties the buffer, so encoding then yields nothing.
        activity.onCloseClick(null);
        host.run();

        assertEquals(StateType.EXITING, host.states.get(host.states.size() - 1));
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(host.recordService).isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, host.recordService.getDurationMs());
        assertEquals(0, host.encode(1));
    }

    @Test
    public void notificationQuitExitsRecorder() {
        DashcamActivity activity = host.startRecording();
        Notification notification = shadowOf(host.recordService).getLastForegroundNotification();

        // Sends the Quit action's saved intent to the service directly, the way tapping the
        // notification action would.
        host.app.startService(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        host.run();

        assertEquals(StateType.EXITING, host.states.get(host.states.size() - 1));
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(host.recordService).isStoppedBySelf());
    }

    @Test
    public void screenKeptOnWhilePowerIsConnected() {
        DashcamActivity activity = host.startRecording();
        int flags = activity.getWindow().getAttributes().flags;
        // Without power connected at launch, the keep-screen-on flag is clear; it follows the
        // power connect and disconnect broadcasts.
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        host.run();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        host.run();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void screenKeptOnAtStartWhenAlreadyCharging() {
        // The sticky battery broadcast is sent before launch, so the activity sees USB charging
        // from its first start.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        DashcamActivity activity = host.launch();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void frontCameraAndSizesOutside720To1080AreLeftOut() {
        host.addCamera("0", true, 270, new Size(1920, 1080));
        // The front camera is skipped. Of the back camera's sizes, 3840x2160 and 640x480 fall
        // outside 720 to 1080, and the test expects 1440x1080 to be chosen.
        host.addCamera("1", false, 90, new Size(3840, 2160), new Size(1280, 720), new Size(1440, 1080), new Size(1920, 1080), new Size(640, 480));
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WAKE_LOCK);
        host.launch();
        host.createSurface(host.previewSurfaceView());

        RecordState.RecordingState recording = host.recordService.getRecordState().recordingState;
        assertEquals(1440, recording.w);
        assertEquals(1080, recording.h);
    }

    @Test
    public void cameraWithoutUsableSizeStartsNothing() {
        // Every size this camera offers falls outside the range, so recording never gets past
        // RESET.
        host.addCamera("0", false, 90, new Size(640, 480), new Size(3840, 2160));
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WAKE_LOCK);
        host.launch();
        host.createSurface(host.previewSurfaceView());

        assertEquals(Arrays.asList(StateType.RESET), host.states);
    }

    @Test
    public void pausedTimeLeavesTheTimestampsOnceWhateverTheResumes() {
        // Driven directly with a 1 MiB buffer and callbacks that do nothing, to time the pause
        // arithmetic without a camera.
        EncoderNativeSink sink = new EncoderNativeSink(false);
        sink.initialize(1024 * 1024, new EncoderNativeSink.ExportCallback() {
            @Override public void onStart() { }
            @Override public void onError() { }
            @Override public void onProgress(int percentageComplete) { }
            @Override public void onStop(String path, String fileName) { }
        });
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The frame's presentation time is in microseconds: the first key frame is at 0 and the
        // second at 1,000,000.
        info.set(0, 1, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        sink.write(ByteBuffer.allocate(1), info);

        sink.pause(true);
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        sink.pause(false);
        // The repeated resume must not take the 200 ms off a second time.
        sink.pause(false);
        info.set(0, 1, 1000000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        sink.write(ByteBuffer.allocate(1), info);

        // a second after the first frame, less the 200 ms pause
        assertEquals(800, sink.getDurationMs());
    }

    @Test
    public void ringBufferDropsOldestPastItsSize() {
        // Sized as 4 × Host.FRAME_RATE × 64 bytes, so three seconds still fit whole and ten
        // seconds force the oldest frames out.
        MediaSettings.getInstance().ringBufferSizeBytes = 4 * Host.FRAME_RATE * 64;
        host.startRecording();

        host.encode(3);
        assertEquals(2958, host.recordService.getDurationMs());
        host.encode(7);
        // the kept run starts at the key frame of second 6 and ends with the last frame, at 9.96 s
        assertEquals(3959, host.recordService.getDurationMs());
    }

    @Test
    public void stopRecordingPausesOnceCameraStopped() {
        host.startRecording();

        RecordService.stopRecording(host.app);
        host.run();

        // Index 3 skips RESET, RECORDING_STARTING and RECORDING from startRecording.
        assertEquals(Arrays.asList(StateType.RECORDING_PAUSING, StateType.RECORDING_PAUSED),
                host.states.subList(3, host.states.size()));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Once paused, the camera is stopped, so encoding yields no frames.
        assertEquals(0, host.encode(1));
    }
}
