/*
 * Checks that a long-press drag on the player moves the progress bar during the first playback,
 * before the player has drawn any frame. Unlike PlaybackTest's play helper, drawPlayer is never
 * called here.
 */
package net.rallalor.appscopemedia;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import net.rallalor.dashcam.example.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The first playback of a process, before its player has drawn or reported any progress. The
 * playback fragment is one for the whole process, so this needs a class, and a JVM, of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackSeekTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void seekDragBeforeAnyProgressMovesTheProgressBar() throws Exception {
        host.startRecording();
        host.encode(3);
        host.click(R.id.start_playback_button);
        View player = host.playerView();
        int width = host.activity().getResources().getDisplayMetrics().widthPixels;

        host.touch(player, MotionEvent.ACTION_DOWN, 0);
        // The 400 ms hold makes the press a long press. The 5 px move starts the drag, and moving
        // to half the screen width must put the bar at 50.
        Thread.sleep(400);
        host.touch(player, MotionEvent.ACTION_MOVE, 5);
        host.touch(player, MotionEvent.ACTION_MOVE, width / 2);

        assertEquals(50, ((ProgressBar) host.activity().findViewById(R.id.playback_progress)).getProgress());
    }
}
