/*
 * Checks how CameraController answers start and stop calls made before the camera's asynchronous
 * callbacks arrive, with host.run() delivering those callbacks. Each test records cameraStarted
 * and cameraStopped in order and compares the whole list.
 */
package net.rallalor.appscopemedia;

import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.rallalor.dashcam.example.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CameraController's start and stop commands against the camera's own callbacks. */
@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    /**
     * Used only for its camera and main looper; the app is never launched.
     */
    private final Host host = new Host();
    private final List<String> events = new ArrayList<>();
    /**
     * One surface on a new SurfaceTexture, passed to every start.
     */
    private final List<Surface> surfaces = Arrays.asList(new Surface(new SurfaceTexture(0)));
    private CameraController controller;

    @Before
    public void setUp() {
        host.addBackCamera();
        controller = new CameraController(host.app, new CameraController.Callback() {
            @Override
            public void cameraStarted() {
                events.add("started");
            }

            @Override
            public void cameraStopped() {
                events.add("stopped");
            }
        }, null);
    }

    @Test
    public void startAndStopWhileOpeningActOnTheOpenedCamera() {
        controller.startCamera("0", surfaces);
        // The second start comes before run() delivers the open and gives no second started.
        controller.startCamera("0", surfaces);
        host.run();
        assertEquals(Arrays.asList("started"), events);

        controller.stopCamera();
        host.run();
        // Start then stop with no run between still gives a stopped, listed after the first.
        controller.startCamera("0", surfaces);
        controller.stopCamera();
        host.run();
        assertEquals(Arrays.asList("started", "stopped", "stopped"), events);
    }

    @Test
    public void startBetweenSessionAndDeviceCloseIsNotAnswered() {
        controller.startCamera("0", surfaces);
        host.run();
        controller.stopCamera();
        // Stop then start with no run between: the start is never answered, and only stopped
        // follows.
        controller.startCamera("0", surfaces);
        host.run();
        assertEquals(Arrays.asList("started", "stopped"), events);
    }
}
