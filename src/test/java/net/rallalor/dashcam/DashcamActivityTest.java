/*
 * Robolectric tests of DashcamActivity's shortcut row. One checks that the row is visible once the
 * activity is set up. The other taps the Apps, Map and Phone entries in turn and expects a home
 * intent, a maps.google.com view intent and a dial intent, in that order. Each test works through
 * its own Host, which tearDown closes.
 */
package net.rallalor.dashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.rallalor.dashcam.example.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashcamActivityTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void startShowsShortcuts() {
        host.controller = Robolectric.buildActivity(DashcamActivity.class).setup();
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.shortcuts_view).getVisibility());
    }

    private void tap(DashcamActivity activity, String text) {
        ViewGroup shortcuts = (ViewGroup) activity.findViewById(R.id.shortcuts_view);
        for (int i = 0; i < shortcuts.getChildCount(); i++) {
            // Every child is cast to TextView, so a child of another type throws. Every child
            // whose label matches is clicked. If none matches, nothing is clicked and only
            // host.run() follows.
            if (((TextView) shortcuts.getChildAt(i)).getText().toString().equals(text)) {
                shortcuts.getChildAt(i).performClick();
            }
        }
        host.run();
    }

    @Test
    public void shortcutsOpenHomeMapsAndDialer() {
        DashcamActivity activity = host.launch();

        tap(activity, "Apps");
        tap(activity, "Map");
        tap(activity, "Phone");

        // The indices follow the order of the taps: Apps gives 0, Map gives 1 and Phone gives 2. A
        // tap that starts nothing would shift the later ones.
        Intent home = host.otherActivities.get(0);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.ACTION_VIEW, host.otherActivities.get(1).getAction());
        assertEquals("maps.google.com", host.otherActivities.get(1).getData().getHost());
        assertEquals(Intent.ACTION_DIAL, host.otherActivities.get(2).getAction());
    }
}
