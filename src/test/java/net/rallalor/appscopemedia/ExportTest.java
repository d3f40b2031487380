/*
 * Checks that exporting the recorded buffer writes exactly one video file, with the right rotation
 * and frame times, and leaves the screen in the right fragment. setUp records four seconds and
 * collects every export progress broadcast into percentages. Each test then starts an export,
 * either from a button or by calling RecordService.startExport directly. It waits until
 * EXPORT_READY appears among the broadcast states and reads the file back with read. read is also
 * used by PlaybackTest to check the rotation of a segment export.
 */
package net.rallalor.appscopemedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.rallalor.appscopemedia.RecordState.StateType;
import net.rallalor.dashcam.example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private final Host host = new Host();
    /**
     * Filled by the ExportProgress listener in arrival order; a complete export must end with 100
     * as its last entry.
     */
    private final List<Integer> percentages = new ArrayList<>();

    /** What the recorder stand-in writes: the rotation and each chunk's time. */
    static final class Video {
        int degrees;
        final List<Long> times = new ArrayList<>();
    }

    /**
     * The file is laid out as an int rotation, then an int length and that many header bytes, then
     * records until the stream reports nothing available. Each record is a long time, a boolean
     * and an int-length payload. Only the times are kept; the header, flags and payloads are
     * skipped.
     */
    static Video read(File file) throws IOException {
        Video video = new Video();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            video.degrees = in.readInt();
            in.skipBytes(in.readInt());
            while (in.available() > 0) {
                video.times.add(in.readLong());
                in.readBoolean();
                in.skipBytes(in.readInt());
            }
        }
        return video;
    }

    @Before
    public void setUp() {
        host.startRecording();
        // Frames for four seconds are fed before any test runs, so every export has a buffer to
        // cut from.
        host.encode(4);
        // Registered after recording has started, so the list holds only export progress.
        host.listen(ExportProgress.FILTER, intent -> percentages.add(ExportProgress.detach(intent).percentageComplete));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Fails the test if the export directory holds anything but the single exported file, such as
     * a second export.
     */
    private File exportedVideo() {
        File[] files = new File(Utils.getExportDirectoryName("Dashcam")).listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    private void waitForExport() {
        // Waits on the whole state history rather than the last state, because the service moves
        // on after EXPORT_READY; the failed-export test sees RECORDING_PAUSED afterwards.
        host.runUntil(() -> host.states.contains(StateType.EXPORT_READY), 5000);
    }

    @Test
    public void saveSegmentExportsSelectedRangeAndReturnsToPlayback() throws Exception {
        host.click(R.id.start_playback_button);
        host.drawPlayer(1280, 720);
        host.runUntil(() -> host.lastState() == StateType.PLAYBACK_STOPPED, 8000);
        RangeBar rangeBar = (RangeBar) host.activity().findViewById(R.id.range_bar);
        // The drag track is the bar's width less the 36 dp thumb. A press at 2 grabs the left
        // thumb and a press at track + 2 grabs the right one; with a 400 px track they are dragged
        // to 150 and 250.
        int track = rangeBar.getWidth() - Utils.dpToPx(host.app, 36);
        host.touch(rangeBar, MotionEvent.ACTION_DOWN, 2);
        host.touch(rangeBar, MotionEvent.ACTION_MOVE, track * 3 / 8);
        host.touch(rangeBar, MotionEvent.ACTION_UP, track * 3 / 8);
        host.touch(rangeBar, MotionEvent.ACTION_DOWN, track + 2);
        host.touch(rangeBar, MotionEvent.ACTION_MOVE, track * 5 / 8);
        host.touch(rangeBar, MotionEvent.ACTION_UP, track * 5 / 8);
        // The selected values are read back rather than computed from pixels, since the
        // pixel-to-millisecond mapping depends on the buffer duration.
        int start = rangeBar.getLeftValue();
        int stop = rangeBar.getRightValue();

        host.click(R.id.save_segment_button);
        // Saving asks for storage permission first; granting it is what lets the export start.
        host.answerPermissions(host.activity(), true);
        waitForExport();

        File file = exportedVideo();
        assertTrue(file.getName().endsWith("_video.mp4"));
        Video video = read(file);
        assertEquals(0, video.degrees);
        // from the key frame at or before the start, each second's first frame
        assertEquals(start / 1000 * 1000, video.times.get(0), 1);
        // The last written frame must be at or before stop and no more than 50 ms below it.
        assertTrue(video.times.get(video.times.size() - 1) <= stop);
        assertTrue(video.times.get(video.times.size() - 1) > stop - 50);
        assertEquals(100, (int) percentages.get(percentages.size() - 1));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(file.getName()));
        assertTrue(PlaybackFragment.getInstance().isVisible());
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.back_button).getVisibility());
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.save_segment_button).getVisibility());
    }

    @Test
    public void saveAllExportsWholeBufferAndReturnsToPreview() throws Exception {
        // Read before the export starts, so it is the length of the buffer that gets saved.
        int duration = host.recordService.getDurationMs();

        host.click(R.id.save_button);
        host.answerPermissions(host.activity(), true);
        waitForExport();

        Video video = read(exportedVideo());
        // the sensor's 90 degrees less the display's 0
        assertEquals(90, video.degrees);
        // Saving everything starts at the buffer's time 0 and ends at its last frame, which equals
        // getDurationMs.
        assertEquals(0, (long) video.times.get(0));
        assertEquals(duration, (long) video.times.get(video.times.size() - 1));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(exportedVideo().getName()));
        assertTrue(CameraPreviewFragment.getInstance().isVisible());
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.shortcuts_view).getVisibility());
    }

    @Test
    public void deniedStoragePermissionClosesExport() {
        host.click(R.id.save_button);
        host.answerPermissions(host.activity(), false);

        assertFalse(host.states.contains(StateType.EXPORTING));
        assertTrue(CameraPreviewFragment.getInstance().isVisible());
    }

    @Test
    public void exportOfLastMillisecondsStartsThatFarFromTheEnd() throws Exception {
        int duration = host.recordService.getDurationMs();

        // The final argument asks for only the last 1500 ms; with a duration of 3958 the cut
        // starts at 2458, whose key frame is at 2000.
        RecordService.startExport(host.app, 0, Utils.getExportDirectoryName("Dashcam"), "last", 1500);
        waitForExport();

        // the key frame at or before duration - 1500
        assertEquals((duration - 1500) / 1000 * 1000, read(exportedVideo()).times.get(0), 1);
    }

    @Test
    public void failedExportReportsReadyWithoutFileAndPausesRecording() {
        // This folder is never created, so writing the export into it fails.
        File folder = new File(host.app.getCacheDir(), "missing");

        RecordService.startExport(host.app, 0, folder.getPath(), "failed");
        waitForExport();

        // A failed export still ends in EXPORT_READY but leaves recording paused, writes no file
        // and hands nothing to the media scanner.
        assertEquals(StateType.RECORDING_PAUSED, host.recordService.getRecordState().stateType);
        assertFalse(new File(folder, "failed.mp4").exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }
}
