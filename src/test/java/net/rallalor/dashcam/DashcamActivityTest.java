package net.rallalor.dashcam;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashcamActivityTest {

    @Test
    public void startShowsShortcuts() {
        DashcamActivity activity = Robolectric.buildActivity(DashcamActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shortcuts_view).getVisibility());
    }
}
