/*
 * Drives the app under Robolectric the way Android and the hardware would. It registers cameras
 * with the shadow CameraManager, starts the launcher activity, and in run() repeatedly idles the
 * main looper and hands each started service and activity to a component it builds or keeps. Tests
 * call the public methods in device order: addBackCamera before launch, launch before
 * createSurface or click, and a bound recordService before encode. The states list, recordService,
 * permissionActivity and otherActivities fill as side effects of run(). close() undoes the
 * recorder, the activity and the broadcast registrations.
 */
package net.rallalor.dashcam.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaCodec;
import android.opengl.GLSurfaceView;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.rallalor.appscopemedia.EncoderNativeSink;
import net.rallalor.appscopemedia.R;
import net.rallalor.appscopemedia.RecordService;
import net.rallalor.appscopemedia.RecordState;
import net.rallalor.appscopemedia.RequestPermissionActivity;
import net.rallalor.dashcam.DashcamActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The host's part of running the app under Robolectric, and no more: a back camera, the services
 * that the app starts, the activities that it opens, the preview and player surfaces, a user's
 * taps and answers, and the camera and encoder hardware that hands encoded frames to the
 * recorder.
 */
public class Host {
    /**
     * Frames per second for encode(): each frame's timestamp is 1000000 / 24 = 41666 µs after the
     * last (integer division), and every 24th frame of a call is a key frame.
     */
    public static final int FRAME_RATE = 24;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every state broadcast since construction, in the order received, appended by the listener
     * the constructor registers; lastState() reads the end.
     */
    public final List<RecordState.StateType> states = new ArrayList<>();
    /** Activities the app opened that belong to other apps (home, maps, dialer). */
    public final List<Intent> otherActivities = new ArrayList<>();
    /**
     * Set by launch(); activity(), screen(), click() and the other view helpers read it, so they
     * need launch() first.
     */
    public ActivityController<? extends Activity> controller;
    /**
     * Set by the binding in bindRecordService() once the binder connects; close() only exits the
     * recorder when it is non-null.
     */
    public RecordService recordService;
    /**
     * The RequestPermissionActivity built by deliverActivity, the most recent one; stays null when
     * the app never asked.
     */
    public Activity permissionActivity;

    /**
     * One instance per service class other than RecordService, made on first start and reused for
     * later start intents.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Holder made for each surface by createSurface, keyed by the Surface stored as the view's
     * tag, so destroySurface can find it and call surfaceDestroyed once.
     */
    private final Map<Surface, SurfaceHolder> holders = new HashMap<>();
    /**
     * Start ids for onStartCommand, shared across all services; pre-incremented, so the first id
     * is 1.
     */
    private int startId;
    /**
     * Presentation time of the next encoded frame in microseconds; kept across encode() calls so
     * timestamps keep rising.
     */
    private long nextFrameUs;

    /**
     * Receivers registered by listen(), kept so close() can unregister them.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    public Host() {
        // Android grants a normal permission that the manifest declares at install.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        // Registered in the constructor, so the states list misses no broadcast sent after the
        // Host exists.
        listen(RecordState.FILTER, intent -> states.add(RecordState.detach(intent)));
    }

    /** Hands each local broadcast of that action, from now on, to the listener. */
    public void listen(String action, java.util.function.Consumer<Intent> listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.accept(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
    }

    /** The user leaves: the recorder exits and the activity goes, as at the end of a session. */
    public void close() {
        // The recorder is told to exit before the activity goes, and run() delivers whatever that
        // starts.
        if (recordService != null) {
            RecordService.exitRecorder(app);
            run();
        }
        // Skips the teardown when the activity is already destroyed, so close() can follow a test
        // that finished it.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Lets the work posted by destroy() run while receivers are still registered, so final
        // states reach the list.
        run();
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }

    /** A camera as the device reports it, with YUV_420_888 output in the given sizes. */
    public void addCamera(String id, boolean front, int sensorOrientation, Size... sizes) {
        // Only YUV_420_888 sizes are listed; a camera added with no sizes reports an empty map.
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.LENS_FACING, front ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        // Registers the characteristics under id with the shadow CameraManager, so the app finds
        // the camera through CAMERA_SERVICE.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    public void addBackCamera() {
        // Id "0", facing back, sensor turned 90 degrees, with four sizes from 640x480 up to
        // 3840x2160.
        addCamera("0", false, 90, new Size(640, 480), new Size(1280, 720), new Size(1920, 1080), new Size(3840, 2160));
    }

    /** Starts the launcher activity as Android does, and runs until the app is waiting. */
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> activityController = Robolectric.buildActivity(activityClass, intent);
        controller = activityController;
        // setup() takes the activity through create, start, resume and visible, as a launch does.
        activityController.setup();
        // Delivers any service or activity the activity started while coming up, such as the
        // permission request.
        run();
        return activityController.get();
    }

    public DashcamActivity launch() {
        return launch(DashcamActivity.class, null);
    }

    /** A back camera, its permissions granted, and the app launched with its preview shown. */
    public DashcamActivity startRecording() {
        addBackCamera();
        // Granted before launch, so permission checks made during startup already see them held.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WAKE_LOCK);
        DashcamActivity activity = launch();
        createSurface(previewSurfaceView());
        return activity;
    }

    public Activity activity() {
        return controller.get();
    }

    /**
     * Lets the main looper run and hands every service intent and activity that the app started
     * to its component, in order, until nothing is left.
     */
    public void run() {
        // A pass that delivered anything may have posted new looper work or started more
        // components, so the loop repeats until a pass delivers nothing.
        boolean busy = true;
        while (busy) {
            // Runs every task due now on the main looper; delayed tasks wait for runUntil to move
            // the clock.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            // Services go before activities in each pass; each delivered intent marks the pass
            // busy.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliverService(intent);
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                deliverActivity(intent);
                busy = true;
            }
        }
    }

    /**
     * Runs the app until the condition holds, for the work of the recorder's own threads. The main
     * looper's clock moves on with the real time that passes, as a device's does.
     */
    public void runUntil(BooleanSupplier condition, long timeoutMs) {
        // The timeout counts wall-clock time, not looper time.
        long last = System.currentTimeMillis();
        long end = last + timeoutMs;
        // A condition that already holds after the first run() returns without sleeping.
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Short sleeps give the recorder's threads real time to post their results to the
                // main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            long now = System.currentTimeMillis();
            // Moves the looper clock by the real milliseconds slept, so delayed tasks fire as on a
            // device; a task posted 500 ms ahead runs after about fifty 10 ms turns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            run();
        }
    }

    private void deliverService(Intent intent) {
        String className = intent.getComponent().getClassName();
        // RecordService is started on the instance the binding reached, so the started and the
        // bound service are one object.
        if (className.equals(RecordService.class.getName())) {
            bindRecordService().onStartCommand(intent, 0, ++startId);
            return;
        }
        try {
            // A class not on the classpath gives ClassNotFoundException, turned into
            // AssertionError; a class that is not a Service fails asSubclass with
            // ClassCastException.
            Class<? extends Service> serviceClass = Class.forName(className).asSubclass(Service.class);
            Service service = services.get(serviceClass);
            if (service == null) {
                // Built with the first intent and created once; later intents to the same class
                // only call onStartCommand.
                service = Robolectric.buildService(serviceClass, intent).create().get();
                services.put(serviceClass, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void deliverActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        // Only the permission activity is built and set up; an implicit intent has no component
        // and goes to otherActivities.
        if (component != null && component.getClassName().equals(RequestPermissionActivity.class.getName())) {
            permissionActivity = Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
        } else {
            // Recorded, not launched, so tests can check what the app asked to open.
            otherActivities.add(intent);
        }
    }

    /** The service that the activity bound, reached through a binding of the host's own. */
    public RecordService bindRecordService() {
        // Binds once; later calls return the stored instance.
        if (recordService == null) {
            app.bindService(new Intent(app, RecordService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    recordService = ((RecordService.RecordServiceBinder) binder).getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            // onServiceConnected arrives through the main looper, so recordService is null until
            // this idle, and stays null if the connection never arrives.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return recordService;
    }

    public Service service(Class<? extends Service> serviceClass) {
        return services.get(serviceClass);
    }

    /** The user's answer to the permission request that the activity shows. */
    public void answerPermissions(Activity activity, boolean grant) {
        // Answers the last request the shadow recorded for that activity.
        answerPermissions(shadowOf(activity).getLastRequestedPermission(), activity, grant);
    }

    /** The answer to that request, which Android hands to the given activity. */
    public void answerPermissions(org.robolectric.shadows.ShadowActivity.PermissionsRequest request, Activity activity, boolean grant) {
        // Every requested permission gets the same answer; two permissions with grant false give
        // {DENIED, DENIED}.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            // Granted in the shadow before the callback, so checks made inside
            // onRequestPermissionsResult already see them.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Delivers what the answer starts, such as the recorder service.
        run();
    }

    /** The window's surface for a SurfaceView, as Android creates it once the view is shown. */
    public void createSurface(SurfaceView view) {
        // Each call makes a new Surface, so a view whose surface was destroyed can get another.
        final Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new HostSurfaceHolder(surface);
        holders.put(surface, holder);
        // The callbacks are copied first because a callback may add or remove callbacks while it
        // is called.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
            // 1280x720 matches HostSurfaceHolder's frame; created is always followed by changed,
            // as Android does.
            callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBX_8888, 1280, 720);
        }
        // The tag is how destroySurface finds this view's holder.
        view.setTag(surface);
        // as Android does, the surface goes when its view leaves the window
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Removed first, so a later detach does not reach destroySurface again.
                v.removeOnAttachStateChangeListener(this);
                destroySurface((SurfaceView) v);
            }
        });
        // Lets the app act on the new surface before returning.
        run();
    }

    public void destroySurface(SurfaceView view) {
        // Removing the holder makes a second call do nothing; a view that never got a surface has
        // no holder, and no callback is called.
        SurfaceHolder holder = holders.remove((Surface) view.getTag());
        if (holder != null) {
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    public SurfaceView previewSurfaceView() {
        return (SurfaceView) activity().findViewById(R.id.camera_preview_surface);
    }

    /**
     * The GL thread's part for the player's GLSurfaceView, which never gets a window surface
     * here: the renderer is created, sized and asked to draw a frame.
     */
    public void drawPlayer(int width, int height) {
        GLSurfaceView.Renderer renderer = renderer();
        // GL10 and EGLConfig are passed as null, so only a renderer that ignores them can be
        // driven this way; SurfaceRenderer does.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        drawPlayerFrame();
    }

    public void drawPlayerFrame() {
        renderer().onDrawFrame(null);
        // Delivers any work the draw queued on the main looper.
        run();
    }

    private GLSurfaceView.Renderer renderer() {
        return (GLSurfaceView.Renderer) privateField(net.rallalor.appscopemedia.SurfaceView.class, "renderer", playerView());
    }

    /** What the hardware reaches that no public member hands out. */
    private static Object privateField(Class<?> owner, String name, Object instance) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // Any reflective failure, such as a missing field, becomes AssertionError, so the test
            // fails at once.
            return field.get(instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public net.rallalor.appscopemedia.SurfaceView playerView() {
        ViewGroup layout = (ViewGroup) activity().findViewById(R.id.player_surface_layout);
        // Takes the layout's first child as the player view; any other view there gives
        // ClassCastException.
        return (net.rallalor.appscopemedia.SurfaceView) layout.getChildAt(0);
    }

    /**
     * The encoder's part: frames of the given length at FRAME_RATE, a key frame every second,
     * handed to the recorder's sink as the codec's output callback would.
     */
    public int encode(int seconds) {
        // Needs recordService set, as after the app started RecordService; the sink is read again
        // on every call.
        EncoderNativeSink sink = (EncoderNativeSink) privateField(RecordService.class, "nativeSink", recordService);
        int written = 0;
        // seconds = 2 writes 48 frames of 64 bytes each.
        for (int i = 0; i < seconds * FRAME_RATE; i++) {
            ByteBuffer buffer = ByteBuffer.allocate(64);
            for (int j = 0; j < 64; j++) {
                // Bytes follow frame index and position, (i + j) truncated to a byte, so
                // consecutive frames differ.
                buffer.put((byte) (i + j));
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Key frame at i = 0, 24, 48 and so on, one per second of frames; i starts at 0 each
            // call, so every call begins with a key frame.
            info.set(0, 64, nextFrameUs, i % FRAME_RATE == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            nextFrameUs += 1000000 / FRAME_RATE;
            // Sums what the sink reports for each write.
            written += sink.write(buffer, info);
        }
        return written;
    }

    public RecordState.StateType lastState() {
        // Throws IndexOutOfBoundsException while no state has arrived.
        return states.get(states.size() - 1);
    }

    /** The user taps the view with that id. */
    public void click(int id) {
        // Searches from the decor view, so only views in the activity's window are found.
        View view = shown(activity().getWindow().getDecorView(), id);
        if (view == null) {
            // The message names the id by its resource entry name.
            throw new AssertionError("not on the screen: " + activity().getResources().getResourceEntryName(id));
        }
        view.performClick();
        run();
    }

    private static View shown(View view, int id) {
        // An INVISIBLE or GONE view hides its whole subtree, so nothing beneath it can be clicked.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        // Depth first in child order; when ids repeat, the first visible match wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The user's finger on a view, at x in the view and its middle in height. */
    public void touch(View view, int action, float x) {
        long now = android.os.SystemClock.uptimeMillis();
        // Down time and event time are both now; y is half the height, so a view not yet laid out
        // gets y = 0.
        android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // Returned to the pool after dispatch; the view must not keep the event.
        event.recycle();
        run();
    }

    /** What the screen shows: each visible control's text, the others by their id. */
    public List<String> screen() {
        List<String> shown = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), shown);
        return shown;
    }

    private void collect(View view, List<String> shown) {
        // Hidden subtrees add nothing, as in shown().
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text is listed by that text; one with empty text and an id falls through
        // and is listed by its id, as TextView is not a ViewGroup.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.add(((TextView) view).getText().toString());
        } else if (view.getId() != View.NO_ID && view.getId() > 0 && !(view instanceof ViewGroup)) {
            shown.add(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

    /** A picture of the screen as a PNG file. */
    public File writeScreen(File file) throws IOException {
        View root = activity().getWindow().getDecorView();
        // At least 1x1, since Bitmap.createBitmap rejects a zero size; before layout the picture
        // is 1x1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path must have a parent folder, which is made when missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Holder given to the view's callbacks for a surface that createSurface made; it reports a
     * fixed 1280x720 frame.
     */
    private static final class HostSurfaceHolder implements SurfaceHolder {
        private final Surface surface;

        HostSurfaceHolder(Surface surface) {
            this.surface = surface;
        }

        @Override public Surface getSurface() { return surface; }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, 1280, 720); }
        @Override public boolean isCreating() { return false; }
        /**
         * Adding and removing callbacks does nothing, because createSurface and destroySurface
         * call the view's own callbacks directly.
         */
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        /**
         * No software canvas: code that draws through lockCanvas gets null.
         */
        @Override public Canvas lockCanvas() { return null; }
        @Override public Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
    }
}
