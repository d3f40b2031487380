/*
 * Unit tests for RangeBar touch handling on a bar 436 px wide, whose 400 px track maps x linearly
 * onto the value range. For setRanges(0, 1000, …), x = 40 gives 100. As the tests assert, the
 * third argument is the least gap the thumbs keep and the fourth the least change before a
 * callback fires. changes records each callback in order.
 */
package net.rallalor.appscopemedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RangeBarTest {
    private RangeBar rangeBar;
    private final List<String> changes = new ArrayList<>();

    @Before
    public void setUp() {
        rangeBar = new RangeBar(RuntimeEnvironment.getApplication());
        rangeBar.setCallback(new RangeBar.Callback() {
            @Override
            public void leftChanged(int left, int right) {
                changes.add("left " + left);
            }

            @Override
            public void rightChanged(int left, int right) {
                changes.add("right " + right);
            }
        });
        // a 36 px thumb leaves a 400 px track
        rangeBar.layout(0, 0, 436, 48);
    }

    /**
     * Builds a single-pointer event at height 24, the middle of the 48 px bar, and recycles it
     * once the bar has handled it. The return value tells whether the bar claimed the touch.
     */
    private boolean touch(int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 24, 0);
        boolean claimed = rangeBar.onTouchEvent(event);
        event.recycle();
        return claimed;
    }

    @Test
    public void thumbsStayMinimumRangeApart() {
        rangeBar.setRanges(0, 1000, 100, 0);

        touch(MotionEvent.ACTION_DOWN, 5);
        // x = 380 maps to 950, which would leave less than the 100 gap before 1000, so the move is
        // ignored rather than clamped.
        touch(MotionEvent.ACTION_MOVE, 380);
        assertEquals(0, rangeBar.getLeftValue());
        touch(MotionEvent.ACTION_MOVE, 200);
        assertEquals(500, rangeBar.getLeftValue());
        assertEquals(500, rangeBar.getDiffValue());
    }

    @Test
    public void callbackWaitsForMinimumStep() {
        rangeBar.setRanges(0, 1000, 100, 50);

        touch(MotionEvent.ACTION_DOWN, 5);
        // x = 10 maps to 25, below the 50 step, so no callback fires; x = 40 reaches 100 and
        // reports it.
        touch(MotionEvent.ACTION_MOVE, 10);
        assertEquals(new ArrayList<String>(), changes);
        touch(MotionEvent.ACTION_MOVE, 40);
        assertEquals(List.of("left 100"), changes);
    }

    @Test
    public void overlappingThumbsGrabTheOneWithRoomBehind() {
        rangeBar.setRanges(0, 1000, 0, 0);
        touch(MotionEvent.ACTION_DOWN, 5);
        // With no minimum gap, the left thumb is pushed all the way onto the right one at 1000.
        touch(MotionEvent.ACTION_MOVE, 400);
        touch(MotionEvent.ACTION_UP, 400);

        touch(MotionEvent.ACTION_DOWN, 410);
        // Both thumbs sit at the end, so the press grabs the left thumb, the one that can move
        // back; x = 300 puts it at 750.
        touch(MotionEvent.ACTION_MOVE, 300);
        assertEquals(750, rangeBar.getLeftValue());
        assertEquals(1000, rangeBar.getRightValue());
    }

    @Test
    public void valuesRunFromMinimumToMaximumLimitAsTheThumbsStand() {
        rangeBar.setRanges(1000, 5000, 100, 0);
        assertEquals(1000, rangeBar.getLeftValue());
        assertEquals(4000, rangeBar.getDiffValue());

        touch(MotionEvent.ACTION_DOWN, 5);
        // With the range 1000..5000, x = 200 maps to 1000 + 200 / 400 × 4000 = 3000.
        touch(MotionEvent.ACTION_MOVE, 200);
        touch(MotionEvent.ACTION_UP, 200);
        // past the end of the track the thumb stays at its end
        touch(MotionEvent.ACTION_DOWN, 410);
        touch(MotionEvent.ACTION_MOVE, 430);
        assertEquals(List.of("left 3000", "right 5000"), changes);
        assertEquals(3000, rangeBar.getLeftValue());
        assertEquals(5000, rangeBar.getRightValue());
    }

    @Test
    public void cancelledDragLetsGoOfItsThumb() {
        rangeBar.setRanges(0, 1000, 100, 0);
        touch(MotionEvent.ACTION_DOWN, 5);
        touch(MotionEvent.ACTION_CANCEL, 5);

        // After the cancel, a press at 200 is on neither thumb, so it is not claimed and the
        // following move changes nothing.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 200));
        touch(MotionEvent.ACTION_MOVE, 300);
        assertEquals(0, rangeBar.getLeftValue());
        assertEquals(new ArrayList<String>(), changes);
    }
}
