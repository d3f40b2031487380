/*
 * Drives playback of the recorded buffer through the UI. The play helper records, subscribes
 * offsets to PlaybackProgress broadcasts, presses Play and gives the player a 1280x720 frame.
 * Tests then tap, drag range bar thumbs, long-press seek, rotate, take a screenshot or go back.
 * They wait either on the last broadcast state or on offsets reaching a value. offsets is shared
 * between the listener and the tests, and is cleared whenever only broadcasts after a step should
 * count.
 */
package net.rallalor.appscopemedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.rallalor.appscopemedia.RecordState.StateType;
import net.rallalor.dashcam.example.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Host host = new Host();
    /**
     * Playback offsets in milliseconds from every PlaybackProgress broadcast, in arrival order.
     */
    private final List<Integer> offsets = new ArrayList<>();

    @After
    public void tearDown() {
        host.close();
    }

    /** Records for the given time, then plays the buffer from the Play button. */
    private void play(int seconds) {
        host.startRecording();
        host.encode(seconds);
        // Subscribed before Play is pressed, so the first offsets of the playback are captured.
        host.listen(PlaybackProgress.FILTER, intent -> offsets.add(PlaybackProgress.detach(intent).offsetMs));

        host.click(R.id.start_playback_button);
        host.drawPlayer(1280, 720);
    }

    private View view(int id) {
        return host.activity().findViewById(id);
    }

    private RangeBar rangeBar() {
        return (RangeBar) view(R.id.range_bar);
    }

    private void waitForState(StateType state) {
        // Compares only the most recent state, so a state seen earlier in the history does not
        // satisfy the wait.
        host.runUntil(() -> host.lastState() == state, 8000);
    }

    @Test
    public void playShowsBufferFullScreenWithProgress() {
        play(2);

        assertTrue(PlaybackFragment.getInstance().isVisible());
        // When playback starts, the whole buffer is selected, so the right thumb sits at the
        // buffer duration.
        assertEquals(host.recordService.getDurationMs(), rangeBar().getRightValue());
        assertEquals(Arrays.asList(StateType.PLAYBACK_STARTING, StateType.PLAYING), host.states.subList(host.states.size() - 2, host.states.size()));
        assertEquals(View.GONE, view(R.id.play_button).getVisibility());
        assertEquals(View.GONE, view(R.id.back_button).getVisibility());
        assertEquals(View.GONE, view(R.id.save_segment_button).getVisibility());

        waitForState(StateType.PLAYBACK_STOPPED);
        assertEquals(100, ((ProgressBar) view(R.id.playback_progress)).getProgress());
        assertEquals(View.VISIBLE, view(R.id.play_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.save_segment_button).getVisibility());
    }

    @Test
    public void tapPausesAndPlayButtonResumes() {
        play(3);
        View player = host.playerView();
        host.runUntil(() -> !offsets.isEmpty(), 2000);

        // A press and release at the same spot with no delay counts as a tap, which pauses
        // playback and shows the Play and Back buttons.
        host.touch(player, MotionEvent.ACTION_DOWN, 10);
        host.touch(player, MotionEvent.ACTION_UP, 10);
        waitForState(StateType.PLAYBACK_PAUSED);
        assertEquals(View.VISIBLE, view(R.id.play_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.back_button).getVisibility());
        int pausedAt = offsets.get(offsets.size() - 1);

        host.click(R.id.play_button);
        waitForState(StateType.PLAYING);
        // Resuming must carry playback past the offset where it paused.
        host.runUntil(() -> offsets.get(offsets.size() - 1) > pausedAt, 2000);
    }

    @Test
    public void playAtRangeEndRestartsFromLeftEnd() {
        play(1);
        waitForState(StateType.PLAYBACK_STOPPED);
        // Playback that runs to its end reports the right thumb's value as its final offset.
        assertEquals(rangeBar().getRightValue(), (int) offsets.get(offsets.size() - 1));

        offsets.clear();
        host.click(R.id.play_button);
        host.runUntil(() -> !offsets.isEmpty(), 2000);
        // Pressing Play at the range end restarts from the left end, which is 0 here, so the first
        // offset is under 100 ms.
        assertTrue(offsets.get(0) < 100);
    }

    @Test
    public void movingThumbsRendersFramesAndPlaysOverSelectedRange() {
        play(2);
        waitForState(StateType.PLAYBACK_STOPPED);
        RangeBar rangeBar = rangeBar();
        // The same track width as in ExportTest; presses at 2 and at track + 2 grab the left and
        // right thumbs where they start.
        int track = rangeBar.getWidth() - Utils.dpToPx(host.app, 36);

        host.touch(rangeBar, MotionEvent.ACTION_DOWN, 2);
        host.touch(rangeBar, MotionEvent.ACTION_MOVE, track / 4);
        host.touch(rangeBar, MotionEvent.ACTION_UP, track / 4);
        int left = rangeBar.getLeftValue();
        // Releasing a thumb renders the frame at its value, which shows up as a broadcast offset
        // equal to that value.
        host.runUntil(() -> offsets.contains(left), 2000);

        host.touch(rangeBar, MotionEvent.ACTION_DOWN, track + 2);
        host.touch(rangeBar, MotionEvent.ACTION_MOVE, track * 3 / 4);
        host.touch(rangeBar, MotionEvent.ACTION_UP, track * 3 / 4);
        int right = rangeBar.getRightValue();
        host.runUntil(() -> offsets.contains(right), 2000);

        offsets.clear();
        int before = host.states.size();
        host.click(R.id.play_button);
        // Only states after the click count, because an earlier PLAYBACK_STOPPED is already in the
        // history.
        host.runUntil(() -> host.states.subList(before, host.states.size()).contains(StateType.PLAYBACK_STOPPED), 4000);
        for (int offset : offsets) {
            // Playback of a selection must stay within the two thumb values.
            assertTrue(offset >= left && offset <= right);
        }
        assertEquals(right, (int) offsets.get(offsets.size() - 1));
        assertEquals(100, ((ProgressBar) view(R.id.playback_progress)).getProgress());
    }

    @Test
    public void longPressAndDragSeeks() throws Exception {
        play(3);
        View player = host.playerView();
        int width = host.activity().getResources().getDisplayMetrics().widthPixels;

        host.touch(player, MotionEvent.ACTION_DOWN, 0);
        // Holding 400 ms makes a long press; once the drag starts, the range bar is hidden.
        Thread.sleep(400);
        host.touch(player, MotionEvent.ACTION_MOVE, 5);
        assertEquals(View.GONE, view(R.id.range_bar).getVisibility());
        host.touch(player, MotionEvent.ACTION_MOVE, width / 2);
        // Half the screen width seeks to half the selected span, measured from a left end of 0; a
        // span of 2958 gives 1479.
        int seekedTo = rangeBar().getDiffValue() / 2;
        host.runUntil(() -> offsets.contains(seekedTo), 2000);

        offsets.clear();
        host.touch(player, MotionEvent.ACTION_UP, width / 2);
        host.runUntil(() -> !offsets.isEmpty(), 2000);
        // After release, playback resumes from the seek point, so the first new offset falls just
        // past it, within 100 ms.
        assertTrue(offsets.get(0) > seekedTo && offsets.get(0) < seekedTo + 100);
    }

    @Test
    public void rotateFlipsViewAndSegmentExportRotation() throws Exception {
        play(1);
        waitForState(StateType.PLAYBACK_STOPPED);
        // The view starts at 90 degrees, and one press of rotate turns it by 180 to 270.
        assertEquals(90, PlaybackFragment.getInstance().getRotationDegrees());

        host.click(R.id.rotate_button);
        assertEquals(270, PlaybackFragment.getInstance().getRotationDegrees());

        // Granted directly, so saving the segment needs no permission dialog.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.click(R.id.save_segment_button);
        host.runUntil(() -> host.states.contains(StateType.EXPORT_READY), 5000);
        File[] videos = new File(Utils.getExportDirectoryName("Dashcam")).listFiles();
        // the sensor's 90 degrees less the view's 270
        assertEquals(180, ExportTest.read(videos[0]).degrees);
    }

    @Test
    public void screenshotAsksPermissionAndWritesJpeg() throws Exception {
        play(1);
        waitForState(StateType.PLAYBACK_STOPPED);

        host.click(R.id.screenshot_button);
        host.answerPermissions(host.activity(), true);
        // The screenshot is taken from the next frame the player draws. The JPEG start-of-image
        // marker 0xFF 0xD8 must begin the file.
        host.drawPlayerFrame();

        File[] files = new File(Utils.getExportDirectoryName("Dashcam")).listFiles();
        assertEquals(1, files.length);
        String name = files[0].getName();
        assertTrue(name, name.endsWith("_screenshot.jpg"));
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(name));
    }

    @Test
    public void backButtonReturnsToRecording() {
        play(1);
        waitForState(StateType.PLAYBACK_STOPPED);

        host.click(R.id.back_button);
        // Recording only resumes once the preview has a new surface to draw on.
        host.createSurface(host.previewSurfaceView());

        assertEquals(StateType.RECORDING, host.lastState());
        assertEquals(View.VISIBLE, view(R.id.shortcuts_view).getVisibility());
        assertEquals(View.GONE, view(R.id.back_button).getVisibility());
        // A positive count shows frames are being encoded again after returning from playback.
        assertTrue(host.encode(1) > 0);
    }

    @Test
    public void backKeyInPlaybackReturnsToRecording() {
        play(1);

        host.activity().onBackPressed();
        // Runs the work queued by the back press before the preview surface is created.
        host.run();
        host.createSurface(host.previewSurfaceView());

        assertTrue(CameraPreviewFragment.getInstance().isVisible());
        assertEquals(StateType.RECORDING, host.lastState());
    }
}
