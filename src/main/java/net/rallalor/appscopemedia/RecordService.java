/*
 * Runs a started and bound Android service that records camera video into a native ring buffer,
 * plays parts of that buffer back, and exports them to MP4 files. The static helpers wrap each
 * command in an Intent, and onHandleIntent handles it on the service's command path. Camera,
 * playback and export callbacks post their events back the same way, so recordStateType changes
 * only in onCreate and onHandleIntent. Commands that need the camera off set a pending state and
 * stop it; the camera's STOPPED event then finishes the command. Each state change is broadcast
 * through RecordState.
 */
package net.rallalor.appscopemedia;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.rallalor.util.Trace;

/**
 * The service is used both ways: every command arrives as a started-service Intent, and bound
 * clients get the instance through RecordServiceBinder for direct reads such as getRecordState.
 * Binding is also the only place the notification activity class is supplied.
 */
public class RecordService extends Service {
    /**
     * Extra key on the bind intent that holds the fully qualified name of the activity a
     * notification tap opens; onBind resolves it with Class.forName.
     */
    public static final String PARAM_NOTIFICATION_ACTIVITY_CLASS = "PARAM_NOTIFICATION_ACTIVITY_CLASS";
    /**
     * Extension added to the export prefix when building the file path given to the media scanner
     * after an export completes.
     */
    public static final String VIDEO_FILE_EXTENSION = "mp4";

    /**
     * Extra keys for command intents. Some are shared: PARAM_START_POSITION carries the playback
     * start, the single frame to render, the export range start and the video-properties position.
     */
    private static final String PARAM_SURFACE = "PARAM_SURFACE";
    private static final String PARAM_STATE_TYPE = "PARAM_STATE_TYPE";
    private static final String PARAM_VIDEO_DIRECTORY_PATH = "PARAM_VIDEO_DIRECTORY_PATH";
    private static final String PARAM_VIDEO_FILE_PREFIX = "PARAM_VIDEO_FILE_PREFIX";
    /**
     * Length in milliseconds of the newest part of the buffer to export; it is used only when it
     * is positive and shorter than the buffered duration.
     */
    private static final String PARAM_DURATION = "PARAM_DURATION";
    private static final String PARAM_START_POSITION = "PARAM_START_POSITION";
    private static final String PARAM_STOP_POSITION = "PARAM_STOP_POSITION";
    private static final String PARAM_PLAY_POSITION = "PARAM_PLAY_POSITION";
    /**
     * Degrees subtracted from the camera sensor orientation when the export rotation is computed
     * in the camera STOPPED handler.
     */
    private static final String PARAM_COMPENSATE_FOR_ORIENTATION = "PARAM_COMPENSATE_FOR_ORIENTATION";
    private static final String PARAM_GRANT_RESULTS = "PARAM_GRANT_RESULTS";
    private static final String PARAM_PERMISSIONS = "PARAM_PERMISSIONS";
    /**
     * Asks for the native ring buffer to be cleared before recording starts or restarts; stored in
     * the resetBuffer field so the restart path can read it later.
     */
    private static final String PARAM_RESET_BUFFER = "PARAM_RESET_BUFFER";

    /**
     * Actions sent by the public static helpers; each maps to one case in onHandleIntent.
     */
    private static final String ACTION_RECORD_STATE = "ACTION_RECORD_STATE";
    private static final String ACTION_START_RECORD = "ACTION_START_RECORD";
    private static final String ACTION_STOP_RECORD = "ACTION_STOP_RECORD";
    private static final String ACTION_EXIT_RECORDER = "ACTION_EXIT_RECORDER";

    private static final String ACTION_START_EXPORT = "ACTION_START_EXPORT";
    private static final String ACTION_STOP_EXPORT = "ACTION_STOP_EXPORT";

    private static final String ACTION_CONFIGURE_PLAYBACK = "ACTION_CONFIGURE_PLAYBACK";
    private static final String ACTION_START_PLAYBACK = "ACTION_START_PLAYBACK";
    private static final String ACTION_STOP_PLAYBACK = "ACTION_STOP_PLAYBACK";
    private static final String ACTION_RENDER_FRAME_PLAYBACK = "ACTION_RENDER_FRAME_PLAYBACK";
    private static final String ACTION_SEEK_PLAYBACK = "ACTION_SEEK_PLAYBACK";
    private static final String ACTION_PAUSE_PLAYBACK = "ACTION_PAUSE_PLAYBACK";

    /**
     * Internal actions that callbacks and the screen-off receiver send to the service itself, so
     * their effects run inside onHandleIntent.
     */
    private static final String ACTION_ON_CAMERA_STATE_UPDATE = "ACTION_ON_CAMERA_STATE_UPDATE";
    private static final String ACTION_ON_NATIVE_STATE_UPDATE = "ACTION_ON_NATIVE_STATE_UPDATE";
    private static final String ACTION_ON_SCREEN_OFF = "ACTION_ON_SCREEN_OFF";
    private static final String ACTION_GET_VIDEO_PROPERTIES = "ACTION_GET_VIDEO_PROPERTIES";
    private static final String TAG = "RecordService";
    /**
     * A single id for every notification, so each startForeground call replaces the notification
     * already shown instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The camera frames are encoded as AVC (H.264), and exports are written as MP4 files with the
     * video/mp4 MIME type used for the media scan.
     */
    private static final String MEDIA_FORMAT_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String VIDEO_MIME_TYPE = "video/mp4";
    /**
     * While recording, RecordDurationPollingTask broadcasts the buffered duration once every 10
     * seconds, starting immediately.
     */
    private static final int RECORD_PROGRESS_POLLING_PERIOD_MS = 10000;

    /**
     * Activity opened from the notification; while it is null, createNotification is never called,
     * so the service never enters the foreground.
     */
    private Class<?> notificationActivityClass;
    /**
     * Created in onCreate only when MediaSettings asks to keep the device awake; acquired when the
     * camera reports STARTED and released on STOPPED.
     */
    private PowerManager.WakeLock wakeLock;
    private final RecordServiceBinder recordServiceBinder = new RecordServiceBinder();
    private VideoEncoder videoEncoder;
    private CameraController cameraController;
    private EncoderNativeSink nativeSink;
    /**
     * Current state of the service. Many commands are accepted only in certain states, and camera
     * STOPPED events are interpreted by the state set before the camera was stopped.
     */
    private RecordState.StateType recordStateType;
    /**
     * Size of the output chosen by startCamera; it stays 0 until a camera has been started and is
     * reported in recording state and video properties.
     */
    private int widthPixels;
    private int heightPixels;
    private String exportFileDir;
    private String exportFileNamePrefix;
    private PlaybackCallback playbackCallback;
    /**
     * Last playback offset reported by the native sink, kept for getRecordState's PlayingState.
     */
    private int playbackCurrentOffsetMs;
    /**
     * Last export progress reported by the native sink, kept for getRecordState's ExportingState.
     */
    private int exportPercentageComplete;
    private Timer recordProgressTimer;
    /**
     * Preview surface from the latest start-record request; the restart path in the camera STOPPED
     * handler passes it to startCamera.
     */
    private Surface surface;
    /**
     * Value from the latest ACTION_START_RECORD; it is read again when a pending restart runs
     * after the camera stops.
     */
    private boolean resetBuffer;
    private int videoId;
    /**
     * Orientation of the camera last started, used in the export rotation: (sensorOrientation +
     * 360 - compensate) % 360.
     */
    private int sensorOrientation;
    /**
     * Saved ACTION_START_EXPORT intent; its extras are read only after the camera reports STOPPED
     * in the EXPORTING state.
     */
    private Intent exportIntent;
    /**
     * Saved ACTION_START_PLAYBACK intent for the case where recording must stop first; it is
     * replayed when the camera reports STOPPED in PLAYBACK_STARTING.
     */
    private Intent playIntent;

    /**
     * Asks the service to re-broadcast its current state without changing it.
     */
    public static void recordState(Context context) {
        context.startService(new Intent(context, RecordService.class).setAction(ACTION_RECORD_STATE));
    }

    /**
     * Starts or restarts recording with a preview surface in addition to the encoder input; the
     * surface travels as a Parcelable extra.
     */
    public static void startRecording(Context context, Surface surface, boolean resetBuffer) {
        Intent intent = new Intent(context, RecordService.class).setAction(ACTION_START_RECORD);
        intent.putExtra(PARAM_SURFACE, surface);
        intent.putExtra(PARAM_RESET_BUFFER, resetBuffer);
        context.startService(intent);
    }

    /**
     * Records without a preview: the surface extra is absent, so getParcelableExtra returns null
     * and startCamera targets only the encoder input surface.
     */
    public static void startRecording(Context context, boolean resetBuffer) {
        Intent intent = new Intent(context, RecordService.class).setAction(ACTION_START_RECORD);
        intent.putExtra(PARAM_RESET_BUFFER, resetBuffer);
        context.startService(intent);
    }

    /**
     * Stops the camera; the service finishes in RECORDING_PAUSED once the camera reports STOPPED.
     */
    public static void stopRecording(Context context) {
        context.startService(new Intent(context, RecordService.class).setAction(ACTION_STOP_RECORD));
    }

    /**
     * Frees native resources and stops the camera; the STOPPED event then calls stopSelf.
     */
    public static void exitRecorder(Context context) {
        context.startService(new Intent(context, RecordService.class).setAction(ACTION_EXIT_RECORDER));
    }

    /**
     * Exports the whole buffer: with no start or stop extras, the range becomes 0 to the buffered
     * duration.
     */
    public static void startExport(Context context, int compensateForAngles, String videoFileDirectory, String videoFileNamePrefix) {
        Intent intent = new Intent(context, RecordService.class).setAction(ACTION_START_EXPORT);
        intent.putExtra(PARAM_VIDEO_DIRECTORY_PATH, videoFileDirectory);
        intent.putExtra(PARAM_VIDEO_FILE_PREFIX, videoFileNamePrefix);
        intent.putExtra(PARAM_COMPENSATE_FOR_ORIENTATION, compensateForAngles);
        context.startService(intent);
    }

    /**
     * Exports the newest durationLastMs. With 60000 ms buffered and durationLastMs 15000, the
     * export runs from 45000 to 60000 ms.
     */
    public static void startExport(Context context, int compensateForAngles, String videoFileDirectory, String videoFileNamePrefix, int durationLastMs) {
        Intent intent = new Intent(context, RecordService.class).setAction(ACTION_START_EXPORT);
        intent.putExtra(PARAM_VIDEO_DIRECTORY_PATH, videoFileDirectory);
        intent.putExtra(PARAM_VIDEO_FILE_PREFIX, videoFileNamePrefix);
        intent.putExtra(PARAM_DURATION, durationLastMs);
        intent.putExtra(PARAM_COMPENSATE_FOR_ORIENTATION, compensateForAngles);
        context.startService(intent);
    }

    /**
     * Exports an explicit range in milliseconds of buffer time.
     */
    public static void startExport(Context context, int compensateForAngles, String videoFileDirectory, String videoFileNamePrefix, int startPositionMs, int stopPositionMs) {
        Intent intent = new Intent(context, RecordService.class).setAction(ACTION_START_EXPORT);
        intent.putExtra(PARAM_VIDEO_DIRECTORY_PATH, videoFileDirectory);
        intent.putExtra(PARAM_VIDEO_FILE_PREFIX, videoFileNamePrefix);
        intent.putExtra(PARAM_START_POSITION, startPositionMs);
        intent.putExtra(PARAM_STOP_POSITION, stopPositionMs);
        intent.putExtra(PARAM_COMPENSATE_FOR_ORIENTATION, compensateForAngles);
        context.startService(intent);
    }

    /**
     * Stops an export in progress; the service ignores it unless it is EXPORTING.
     */
    public static void stopExport(Context context) {
        Intent intent = new Intent(context, RecordService.class).setAction(ACTION_STOP_EXPORT);
        context.startService(intent);
    }

    /**
     * Hands the playback surface to the native sink along with playbackCallback, and does so in
     * any state.
     */
    public static void configurePlayback(Context context, Surface surface) {
        Intent intent = new Intent(context, RecordService.class).setAction(ACTION_CONFIGURE_PLAYBACK);
        intent.putExtra(PARAM_SURFACE, surface);
        context.startService(intent);
    }

    /**
     * Plays from startPosition to stopPosition. If recording is active, the camera is stopped
     * first and playback begins on the STOPPED event.
     */
    public static void startPlayback(Context context, int startPosition, int stopPosition) {
        Intent intent = new Intent(context, RecordService.class).setAction(ACTION_START_PLAYBACK);
        intent.putExtra(PARAM_START_POSITION, startPosition);
        intent.putExtra(PARAM_STOP_POSITION, stopPosition);
        context.startService(intent);
    }

    /**
     * Without a stop extra, playback runs from playPosition to the buffered duration read when
     * playback actually starts.
     */
    public static void startPlayback(Context context, int playPosition) {
        Intent intent = new Intent(context, RecordService.class).setAction(ACTION_START_PLAYBACK);
        intent.putExtra(PARAM_START_POSITION, playPosition);
        context.startService(intent);
    }

    public static void stopPlayback(Context context) {
        context.startService(new Intent(context, RecordService.class).setAction(ACTION_STOP_PLAYBACK));
    }

    /**
     * Renders one frame at positionMs, sent under the start-position key; it is honoured only in
     * PLAYING, PLAYBACK_PAUSED or PLAYBACK_STOPPED.
     */
    public static void renderFramePlayback(Context context, int positionMs) {
        Intent intent = new Intent(context, RecordService.class).setAction(ACTION_RENDER_FRAME_PLAYBACK);
        intent.putExtra(PARAM_START_POSITION, positionMs);
        context.startService(intent);
    }

    /**
     * Seeks playback to positionMs; it is honoured in the same three playback states as frame
     * rendering.
     */
    public static void seekPlayback(Context context, int positionMs) {
        Intent intent = new Intent(context, RecordService.class).setAction(ACTION_SEEK_PLAYBACK);
        intent.putExtra(PARAM_PLAY_POSITION, positionMs);
        context.startService(intent);
    }

    /**
     * Forwards a pause to the native sink when the service is PLAYING or PLAYBACK_PAUSED.
     */
    public static void pausePlayback(Context context) {
        context.startService(new Intent(context, RecordService.class).setAction(ACTION_PAUSE_PLAYBACK));
    }

    /**
     * Requests a VideoProperties broadcast with the current size, buffered duration and buffer
     * start time.
     */
    public static void getVideoProperties(Context context, int startPosition) {
        Intent intent = new Intent(context, RecordService.class).setAction(ACTION_GET_VIDEO_PROPERTIES);
        intent.putExtra(PARAM_START_POSITION, startPosition);
        context.startService(intent);
    }

    /**
     * Called by the screen-off receiver; going through startService moves the handling into
     * onHandleIntent.
     */
    private static void onScreenOff(Context context) {
        context.startService(new Intent(context, RecordService.class).setAction(ACTION_ON_SCREEN_OFF));
    }

    /**
     * The intent already carries ACTION_ON_NATIVE_STATE_UPDATE and a state extra, so this only
     * delivers it to the service.
     */
    private static void onNativeStateUpdate(Context context, Intent intent) {
        context.startService(intent);
    }

    /**
     * Delivers a prepared camera-state intent back to the service in the same way.
     */
    private static void onCameraStateUpdate(Context context, Intent intent) {
        context.startService(intent);
    }

    /**
     * Direct call for bound clients that stops playback in the sink without the state checks the
     * intent path applies.
     */
    public void stopPlayback() {
        nativeSink.stopPlayback();
    }

    /**
     * Direct call for bound clients that stops an export; unlike ACTION_STOP_EXPORT, it does not
     * check for EXPORTING.
     */
    public void stopExport() {
        nativeSink.stopExportToMp4File();
    }

    /**
     * Resolves the notification activity from the bind intent. A missing extra gives null from
     * getStringExtra, and the exception from isEmpty falls into the catch. An unknown class name
     * does the same; both clear the field. An empty string leaves the previous value in place.
     */
    @Override
    public IBinder onBind(Intent intent) {
        try {
            String className = intent.getStringExtra(PARAM_NOTIFICATION_ACTIVITY_CLASS);

            if (!className.isEmpty()) {
                notificationActivityClass = Class.forName(className);
            }
        } catch (Exception e) {
            notificationActivityClass = null;
        }

        return recordServiceBinder;
    }

    /**
     * Builds the long-lived collaborators once: the native sink with ring buffer size and
     * ExportCallback, the encoder, and the camera controller reporting to CameraCallback. Then it
     * enters RESET and broadcasts it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Trace.d(TAG, "onCreate");
        playbackCallback = new PlaybackCallback();
        // The sink is initialized before any command can arrive, because every later path,
        // including getRecordState, reads from it.
        nativeSink = new EncoderNativeSink(MediaSettings.getInstance().allowVideoBlanks);
        nativeSink.initialize(MediaSettings.getInstance().ringBufferSizeBytes, new ExportCallback());

        videoEncoder = new VideoEncoder();
        cameraController = new CameraController(this, new CameraCallback(), null);
        widthPixels = 0;
        heightPixels = 0;
        videoId = 0;

        notificationActivityClass = null;

        // The wake lock exists only when the setting asks for it. That also decides whether
        // createRequiredPermissions checks WAKE_LOCK.
        if (MediaSettings.getInstance().keepDeviceAwake) {
            PowerManager powerManager = (PowerManager)getSystemService(Service.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        } else {
            wakeLock = null;
        }

        // Screen-off events start the notification refresh for an ongoing recording; the receiver
        // stays registered until onDestroy.
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        recordStateType = RecordState.StateType.RESET;
        RecordState.broadcastStateUpdate(this, recordStateType);
    }

    /**
     * Only the screen-off receiver is released here; the sink, encoder and camera are released by
     * the exit command path.
     */
    @Override
    public void onDestroy() {
        Trace.d(TAG, "onDestroy");
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Every command and callback event passes through here. Any Throwable from onHandleIntent is
     * logged rather than crashing the service.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            Trace.d(TAG, "onStartCommand " + ((intent != null) ? intent.getAction() : null));
            onHandleIntent(intent);
        } catch (Throwable t) {
            Trace.e(TAG, "Failed onHandleIntent", t);
        }

        // START_STICKY lets the system recreate the service; such a restart can deliver a null
        // intent, which onHandleIntent ignores.
        return Service.START_STICKY;
    }

    /**
     * Shows the notification and puts the service in the foreground. A tap fires pendingIntent,
     * and the Quit action sends ACTION_EXIT_RECORDER back to the service.
     */
    private void createNotification(PendingIntent pendingIntent, String text, LED led) {
        Intent stopRecordingServiceIntent = new Intent(this, RecordService.class).setAction(ACTION_EXIT_RECORDER);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one exit PendingIntent across the
        // repeated notification updates.
        PendingIntent stopRecordingPendingIntent = PendingIntent.getService(this, 0, stopRecordingServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final Notification notification;
        Notification.Builder notificationBuilder = new Notification.Builder(this);

        // Only the recording notifications pass an LED, red and blinking for 1 s on and 1 s off;
        // the others leave the lights unset.
        if (led != null) {
            notificationBuilder.setLights(led.argb, led.onMs, led.offMs);
        }

        notification = notificationBuilder
                .setContentTitle(getResources().getText(R.string.app_name))
                .setContentText(text)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.replay_black)
                .setContentIntent(pendingIntent)
                .setColor(getResources().getColor(R.color.colorAccent))
                .addAction(R.drawable.ic_close_white_24dp, getResources().getText(R.string.notification_quit), stopRecordingPendingIntent)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Central state machine. Each case either acts at once or stores a pending state and stops the
     * camera, leaving the rest to the camera STOPPED handler below.
     */
    private void onHandleIntent(Intent intent) {
        // Null intents from a sticky restart and intents without an action are dropped.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_RECORD_STATE:
                    RecordState.broadcastStateUpdate(this, recordStateType);
                    break;
                case ACTION_START_RECORD:
                    // Stored before the state test because the restart path reads resetBuffer only
                    // after the camera reports STOPPED. In any state not listed below, the request
                    // does nothing beyond this.
                    resetBuffer = intent.getBooleanExtra(PARAM_RESET_BUFFER, false);

                    // If recording is already running or starting, the new surface is kept and the
                    // camera stopped; on STOPPED, the RECORDING_RESTARTING branch restarts with
                    // it.
                    if (recordStateType == RecordState.StateType.RECORDING || recordStateType == RecordState.StateType.RECORDING_STARTING) {
                        surface = intent.getParcelableExtra(PARAM_SURFACE);
                        cameraController.stopCamera();
                        recordStateType = RecordState.StateType.RECORDING_RESTARTING;
                        RecordState.broadcastStateUpdate(this, recordStateType);
                    } else if (recordStateType == RecordState.StateType.RECORDING_RESTARTING) {
                        // If a restart is already pending, only the surface is replaced, so the
                        // latest request's surface is the one used.
                        surface = intent.getParcelableExtra(PARAM_SURFACE);
                    } else if (recordStateType == RecordState.StateType.RESET
                            || recordStateType == RecordState.StateType.NO_PERMISSION
                            || recordStateType == RecordState.StateType.RECORDING_PAUSED
                            || recordStateType == RecordState.StateType.PLAYBACK_STOPPED
                            || recordStateType == RecordState.StateType.PLAYBACK_PAUSED
                            || recordStateType == RecordState.StateType.PLAYING
                            || recordStateType == RecordState.StateType.EXPORT_READY) {
                        // Playback and recording share the sink, so any playback is stopped before
                        // the camera and encoder are set up again.
                        nativeSink.stopPlayback();

                        final ArrayList<String> requiredPermissions = createRequiredPermissions();

                        // With all permissions granted, recording starts at once. If startCamera
                        // fails, the state is left unchanged and nothing is broadcast.
                        if (requiredPermissions.isEmpty()) {
                            videoEncoder.reset();

                            if (resetBuffer) {
                                nativeSink.reset();
                            }

                            surface = intent.getParcelableExtra(PARAM_SURFACE);

                            if (startCamera(surface)) {
                                recordStateType = RecordState.StateType.RECORDING_STARTING;
                                RecordState.broadcastStateUpdate(this, recordStateType);
                            }
                        } else {
                            // When permissions are missing, RequestPermissionActivity is started
                            // as a new task with the permission list, and the state is left
                            // unchanged.
                            final Intent requestPermissionIntent = new Intent(this, RequestPermissionActivity.class);
                            requestPermissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            requestPermissionIntent.putExtra(RequestPermissionActivity.PARAM_PERMISSION_LIST, requiredPermissions.toArray(new String[requiredPermissions.size()]));
                            // The original start-record intent goes along as EXTRA_INTENT, so the
                            // activity has the full request, including the surface and reset flag.
                            requestPermissionIntent.putExtra(Intent.EXTRA_INTENT, intent);
                            startActivity(requestPermissionIntent);
                        }
                    }
                    break;
                case ACTION_STOP_RECORD:
                    // The camera is stopped without a state check. RECORDING_PAUSING tells the
                    // STOPPED handler to settle in RECORDING_PAUSED.
                    cameraController.stopCamera();
                    recordStateType = RecordState.StateType.RECORDING_PAUSING;
                    RecordState.broadcastStateUpdate(this, recordStateType);
                    break;
                case ACTION_EXIT_RECORDER:
                    // Native resources are freed before the camera stops; the EXITING state makes
                    // the STOPPED handler call stopSelf.
                    nativeSink.freeResources();
                    cameraController.stopCamera();
                    recordStateType = RecordState.StateType.EXITING;
                    RecordState.broadcastStateUpdate(this, recordStateType);
                    break;
                case ACTION_START_EXPORT:
                    // Recording must halt before exporting. The intent is kept, and the export
                    // starts in the STOPPED handler once the buffered duration is final.
                    cameraController.stopCamera();
                    exportIntent = intent;
                    recordStateType = RecordState.StateType.EXPORTING;
                    RecordState.broadcastStateUpdate(this, recordStateType);
                    break;
                case ACTION_STOP_EXPORT:
                    // A stop outside EXPORTING is only logged, since no export runs in the sink
                    // then.
                    if (recordStateType == RecordState.StateType.EXPORTING) {
                        nativeSink.stopExportToMp4File();
                    } else {
                        Trace.e(TAG, "Unexpected state when ACTION_STOP_EXPORT: " + recordStateType);
                    }
                    break;
                case ACTION_CONFIGURE_PLAYBACK:
                    nativeSink.configurePlayback(intent.getParcelableExtra(PARAM_SURFACE), playbackCallback);
                    break;
                case ACTION_STOP_PLAYBACK:
                    nativeSink.stopPlayback();
                    break;
                case ACTION_START_PLAYBACK:
                    // From a paused or stopped state, playback starts right away. The state stays
                    // unchanged until the sink's onStart reports PLAYING through the native-state
                    // path.
                    if (recordStateType == RecordState.StateType.PLAYBACK_STOPPED
                            || recordStateType == RecordState.StateType.PLAYBACK_PAUSED
                            || recordStateType == RecordState.StateType.RECORDING_PAUSED) {
                        // If the stop extra is absent, playback runs to the current buffered
                        // duration; the start defaults to 0.
                        if (intent.hasExtra(PARAM_STOP_POSITION)) {
                            nativeSink.startPlayback(intent.getIntExtra(PARAM_START_POSITION, 0), intent.getIntExtra(PARAM_STOP_POSITION, 0));
                        } else {
                            nativeSink.startPlayback(intent.getIntExtra(PARAM_START_POSITION, 0), nativeSink.getDurationMs());
                        }
                    } else if (recordStateType == RecordState.StateType.RECORDING_PAUSING
                            || recordStateType == RecordState.StateType.RECORDING
                            || recordStateType == RecordState.StateType.RECORDING_RESTARTING) {
                        // While recording, the camera is stopped first and the intent is stashed.
                        // The PLAYBACK_STARTING branch of the STOPPED handler then replays it.
                        cameraController.stopCamera();
                        playIntent = intent;
                        recordStateType = RecordState.StateType.PLAYBACK_STARTING;
                        RecordState.broadcastStateUpdate(this, recordStateType);
                    }
                    break;
                case ACTION_PAUSE_PLAYBACK:
                    // Accepted in PLAYBACK_PAUSED as well as PLAYING; the state changes only when
                    // the sink's onPause or onStart comes back.
                    if (recordStateType == RecordState.StateType.PLAYING
                            || recordStateType == RecordState.StateType.PLAYBACK_PAUSED) {
                        nativeSink.pausePlayback();
                    }
                    break;
                case ACTION_RENDER_FRAME_PLAYBACK:
                    if (recordStateType == RecordState.StateType.PLAYING
                            || recordStateType == RecordState.StateType.PLAYBACK_PAUSED
                            || recordStateType == RecordState.StateType.PLAYBACK_STOPPED) {
                        nativeSink.renderFramePlayback(intent.getIntExtra(PARAM_START_POSITION, 0));
                    }
                    break;
                case ACTION_SEEK_PLAYBACK:
                    if (recordStateType == RecordState.StateType.PLAYING
                            || recordStateType == RecordState.StateType.PLAYBACK_PAUSED
                            || recordStateType == RecordState.StateType.PLAYBACK_STOPPED) {
                        nativeSink.seekPlayback(intent.getIntExtra(PARAM_PLAY_POSITION, 0));
                    }
                    break;
                case ACTION_ON_NATIVE_STATE_UPDATE:
                    // Playback and export events from the sink, posted by PlaybackCallback and
                    // ExportCallback, are applied here. Each case changes state only from the
                    // states it lists.
                    switch ((RecordState.StateType)intent.getSerializableExtra(PARAM_STATE_TYPE)) {
                        case PLAYING:
                            // PLAYING is taken from paused, stopped, export-ready or
                            // recording-paused states. It is ignored in PLAYING, the state the
                            // delayed-start path sets directly.
                            if (recordStateType == RecordState.StateType.PLAYBACK_PAUSED
                                    || recordStateType == RecordState.StateType.PLAYBACK_STOPPED
                                    || recordStateType == RecordState.StateType.EXPORT_READY
                                    || recordStateType == RecordState.StateType.RECORDING_PAUSED) {
                                recordStateType = RecordState.StateType.PLAYING;
                                RecordState.broadcastStateUpdate(this, recordStateType);
                            }
                            break;
                        case PLAYBACK_STOPPED:
                            // A stop event matters only while playback is active or paused; in any
                            // other state it is ignored.
                            if (recordStateType == RecordState.StateType.PLAYBACK_PAUSED
                                    || recordStateType == RecordState.StateType.PLAYING) {
                                recordStateType = RecordState.StateType.PLAYBACK_STOPPED;
                                RecordState.broadcastStateUpdate(this, recordStateType);
                            }
                            break;
                        case PLAYBACK_PAUSED:
                            // A pause event is applied only while playing, so a repeated pause
                            // report does nothing.
                            if (recordStateType == RecordState.StateType.PLAYING) {
                                recordStateType = RecordState.StateType.PLAYBACK_PAUSED;
                                RecordState.broadcastStateUpdate(this, recordStateType);
                            }
                            break;
                        case EXPORT_READY:
                            // On the export error path these extras are absent, so both fields
                            // become null and no file is scanned.
                            exportFileDir = intent.getStringExtra(PARAM_VIDEO_DIRECTORY_PATH);
                            exportFileNamePrefix = intent.getStringExtra(PARAM_VIDEO_FILE_PREFIX);

                            // This pending intent carries the ordinal of the state in force before
                            // the change below.
                            if (notificationActivityClass != null) {
                                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, notificationActivityClass)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        .putExtra(RecordState.STATE_TYPE, recordStateType.ordinal()),
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                createNotification(pendingIntent, getResources().getText(R.string.notification_not_recording_show_preview).toString(), null);
                            }

                            // Listeners receive EXPORT_READY once, while the service itself moves
                            // to RECORDING_PAUSED. Later commands are therefore handled as if
                            // recording were paused, for example a start-playback request.
                            RecordState.broadcastStateUpdate(this, RecordState.StateType.EXPORT_READY);
                            recordStateType = RecordState.StateType.RECORDING_PAUSED;

                            // Inform the media scanner so it appears immediately in the gallery;
                            // a failed export wrote no file to show.
                            if (exportFileDir != null) {
                                // The path is built as dir/prefix.mp4; for example, "out" and
                                // "clip" give "out/clip.mp4".
                                String[] paths = { exportFileDir + "/" + exportFileNamePrefix + "." + VIDEO_FILE_EXTENSION};
                                String[] mimeTypes = { VIDEO_MIME_TYPE };
                                MediaScannerConnection.scanFile(this, paths, mimeTypes, null);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case ACTION_ON_CAMERA_STATE_UPDATE:
                    // Camera events from CameraCallback. STARTED completes a start, and STOPPED
                    // completes whichever command stopped the camera, chosen by the state it left
                    // behind.
                    switch ((CameraStateType)intent.getSerializableExtra(PARAM_STATE_TYPE)) {
                        case STARTED:
                            // STARTED counts only while a start is pending. The notification is
                            // shown with the LED, the wake lock is taken, and duration polling
                            // begins before the state becomes RECORDING.
                            if (recordStateType == RecordState.StateType.RECORDING_STARTING) {
                                if (notificationActivityClass != null) {
                                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, notificationActivityClass)
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                            .putExtra(RecordState.STATE_TYPE, recordStateType.ordinal()),
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                                    createNotification(pendingIntent, getResources().getText(R.string.notification_recording_show_preview).toString(), new LED());
                                }

                                if (wakeLock != null) {
                                    wakeLock.acquire();
                                    Trace.d(TAG, "wake lock acquire");
                                }

                                // A fresh Timer is created for each recording start. Its first run
                                // has zero delay, so listeners get a duration at once and then
                                // every 10 s.
                                recordProgressTimer = new Timer();
                                recordProgressTimer.scheduleAtFixedRate(new RecordDurationPollingTask(), 0, RECORD_PROGRESS_POLLING_PERIOD_MS);
                                recordStateType = RecordState.StateType.RECORDING;
                                RecordState.broadcastStateUpdate(this, recordStateType);
                            }
                            break;
                        case STOPPED:
                            // Every stop tears recording down in the same way: the encoder resets,
                            // the sink pauses, polling ends, and a held wake lock is released.
                            // Only then is the pending command chosen.
                            videoEncoder.reset();
                            nativeSink.pause(true);

                            if (recordProgressTimer != null) {
                                recordProgressTimer.cancel();
                                recordProgressTimer.purge();
                            }

                            if (wakeLock != null && wakeLock.isHeld()) {
                                wakeLock.release();
                                Trace.d(TAG, "wake lock release");
                            }

                            // A plain stop request ends here, with a non-recording notification
                            // and the paused state.
                            if (recordStateType == RecordState.StateType.RECORDING_PAUSING) {
                                if (notificationActivityClass != null) {
                                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, notificationActivityClass)
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                            .putExtra(RecordState.STATE_TYPE, recordStateType.ordinal()),
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                                    createNotification(pendingIntent, getResources().getText(R.string.notification_not_recording_show_preview).toString(), null);
                                }

                                recordStateType = RecordState.StateType.RECORDING_PAUSED;
                                RecordState.broadcastStateUpdate(this, recordStateType);
                            } else if (recordStateType == RecordState.StateType.RECORDING_RESTARTING) {
                                // The restart uses the surface and reset flag saved by the latest
                                // start request. On failure, the service falls back to the paused
                                // state instead of staying in RECORDING_RESTARTING.
                                if (resetBuffer) {
                                    nativeSink.reset();
                                }
                                if (startCamera(surface)) {
                                    recordStateType = RecordState.StateType.RECORDING_STARTING;
                                    RecordState.broadcastStateUpdate(this, recordStateType);
                                } else {
                                    if (notificationActivityClass != null) {
                                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, notificationActivityClass)
                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                                .putExtra(RecordState.STATE_TYPE, recordStateType.ordinal()),
                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                        createNotification(pendingIntent, getResources().getText(R.string.notification_not_recording_show_preview).toString(), null);
                                    }

                                    recordStateType = RecordState.StateType.RECORDING_PAUSED;
                                    RecordState.broadcastStateUpdate(this, recordStateType);
                                }
                            } else if (recordStateType == RecordState.StateType.EXPORTING) {
                                if (notificationActivityClass != null) {
                                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, notificationActivityClass)
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                            .putExtra(RecordState.STATE_TYPE, recordStateType.ordinal()),
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                                    createNotification(pendingIntent, getResources().getText(R.string.notification_not_recording_show_preview).toString(), null);
                                }

                                // The export range is resolved from the saved intent against the
                                // buffered duration as it stands after the stop.
                                int durationMs = nativeSink.getDurationMs();
                                int startPositionMs;
                                int durationLastMs = exportIntent.getIntExtra(PARAM_DURATION, 0);

                                // With 60000 ms buffered and durationLastMs 15000, the start is
                                // 45000. With durationLastMs 0 or 70000, the start comes from the
                                // start-position extra, which defaults to 0.
                                if (durationLastMs > 0 && durationLastMs < durationMs) {
                                    startPositionMs = durationMs - durationLastMs;
                                } else {
                                    startPositionMs = exportIntent.getIntExtra(PARAM_START_POSITION, 0);
                                }

                                // If no stop extra was sent, the export runs to the end of the
                                // buffer.
                                int stopPositionMs = exportIntent.getIntExtra(PARAM_STOP_POSITION, durationMs);
                                String videoFilePath = exportIntent.getStringExtra(PARAM_VIDEO_DIRECTORY_PATH);
                                String videoFilePrefix = exportIntent.getStringExtra(PARAM_VIDEO_FILE_PREFIX);
                                // -1 is the default for a missing compensation extra; the assert
                                // only checks it when Java assertions are enabled.
                                int compensateDegrees = exportIntent.getIntExtra(PARAM_COMPENSATE_FOR_ORIENTATION, -1);
                                assert (compensateDegrees != -1);
                                // With a sensor orientation of 90 and compensation of 270, the
                                // rotation is (90 + 360 - 270) % 360 = 180. With a compensation of
                                // 0, it is 450 % 360 = 90.
                                int videoRotation = (sensorOrientation + 360 - compensateDegrees) % 360;
                                nativeSink.startExportToMp4File(startPositionMs, stopPositionMs, videoRotation, videoFilePath, videoFilePrefix, false);
                            } else if (recordStateType == RecordState.StateType.RECORDING) {
                                // Here the camera stopped while the state still read RECORDING,
                                // with no stop request pending. The service tries to start it
                                // again and falls back to RECORDING_PAUSED if that fails.
                                if (resetBuffer) {
                                    nativeSink.reset();
                                }
                                if (startCamera(surface)) {
                                    recordStateType = RecordState.StateType.RECORDING_STARTING;
                                    RecordState.broadcastStateUpdate(this, recordStateType);
                                } else {
                                    if (notificationActivityClass != null) {
                                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, notificationActivityClass)
                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                                .putExtra(RecordState.STATE_TYPE, recordStateType.ordinal()),
                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                        createNotification(pendingIntent, getResources().getText(R.string.notification_not_recording_show_preview).toString(), null);
                                    }

                                    recordStateType = RecordState.StateType.RECORDING_PAUSED;
                                    RecordState.broadcastStateUpdate(this, recordStateType);
                                }
                            } else if (recordStateType == RecordState.StateType.RECORDING_STARTING) {
                                // The camera stopped before reporting STARTED, so the start is
                                // abandoned and the service settles in the paused state.
                                if (notificationActivityClass != null) {
                                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, notificationActivityClass)
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                            .putExtra(RecordState.STATE_TYPE, recordStateType.ordinal()),
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                                    createNotification(pendingIntent, getResources().getText(R.string.notification_not_recording_show_preview).toString(), null);
                                }

                                recordStateType = RecordState.StateType.RECORDING_PAUSED;
                                RecordState.broadcastStateUpdate(this, recordStateType);
                            } else if (recordStateType == RecordState.StateType.PLAYBACK_STARTING) {
                                if (notificationActivityClass != null) {
                                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, notificationActivityClass)
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                            .putExtra(RecordState.STATE_TYPE, recordStateType.ordinal()),
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                                    createNotification(pendingIntent, getResources().getText(R.string.notification_not_recording_show_preview).toString(), null);
                                }

                                // The stashed playback request runs now that the camera is off. It
                                // uses the same default as the direct path: the buffered duration
                                // when no stop extra is present.
                                if (playIntent.hasExtra(PARAM_STOP_POSITION)) {
                                    nativeSink.startPlayback(playIntent.getIntExtra(PARAM_START_POSITION, 0), playIntent.getIntExtra(PARAM_STOP_POSITION, 0));
                                } else {
                                    nativeSink.startPlayback(playIntent.getIntExtra(PARAM_START_POSITION, 0), nativeSink.getDurationMs());
                                }

                                // The state is set to PLAYING here, without waiting for the sink's
                                // onStart, whose later PLAYING event is then ignored.
                                recordStateType = RecordState.StateType.PLAYING;
                                RecordState.broadcastStateUpdate(this, recordStateType);
                            } else if (recordStateType == RecordState.StateType.EXITING) {
                                if (notificationActivityClass != null) {
                                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, notificationActivityClass)
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                            .putExtra(RecordState.STATE_TYPE, recordStateType.ordinal()),
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                                    createNotification(pendingIntent, getResources().getText(R.string.notification_not_recording_show_preview).toString(), null);
                                }

                                // Exit completes only after the camera stops, since the exit
                                // command stops the camera and stopSelf is called only from this
                                // branch.
                                Trace.d(TAG, "Stopping self");
                                stopSelf();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case ACTION_ON_SCREEN_OFF:
                    // Turning the screen off only re-posts the recording notification with its
                    // LED, and only while recording; other states ignore it.
                    if (recordStateType == RecordState.StateType.RECORDING) {
                        if (notificationActivityClass != null) {
                            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, notificationActivityClass)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .putExtra(RecordState.STATE_TYPE, recordStateType.ordinal()),
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            createNotification(pendingIntent, getResources().getText(R.string.notification_recording_show_preview).toString(), new LED());
                        }
                    }
                    break;
                case ACTION_GET_VIDEO_PROPERTIES:
                    // The width and height are those of the last camera start, both 0 before any
                    // start; the duration and start time are read from the sink now.
                    VideoProperties videoProperties = new VideoProperties();
                    videoProperties.w = widthPixels;
                    videoProperties.h = heightPixels;
                    videoProperties.durationMs = nativeSink.getDurationMs();
                    videoProperties.startTimeEpochMs = nativeSink.getStartTimeEpochMs();
                    VideoProperties.broadcastVideoProperties(this, videoProperties);
                    break;
                default:
                    Trace.d(TAG, "Unhandled action: " + intent.getAction());
                    break;
            }
        }
    }

    /**
     * Builds a snapshot for bound clients. It returns null for any state not listed, such as the
     * starting, restarting, pausing or exiting states. Recording values come from the sink at the
     * time of the call.
     */
    public RecordState getRecordState() {
        return (recordStateType == RecordState.StateType.RESET) ? new RecordState(new RecordState.ResetState())
                : (recordStateType == RecordState.StateType.EXPORT_READY) ? new RecordState(new RecordState.ExportReadyState(exportFileDir))
                : (recordStateType == RecordState.StateType.EXPORTING) ? new RecordState(new RecordState.ExportingState(exportPercentageComplete))
                : (recordStateType == RecordState.StateType.PLAYBACK_PAUSED) ? new RecordState(new RecordState.PausedState())
                : (recordStateType == RecordState.StateType.PLAYING) ? new RecordState(new RecordState.PlayingState(playbackCurrentOffsetMs))
                : (recordStateType == RecordState.StateType.RECORDING) ? new RecordState(new RecordState.RecordingState(nativeSink.getDurationMs(), getEstimatedDurationMs(), widthPixels, heightPixels))
                : (recordStateType == RecordState.StateType.RECORDING_PAUSED) ? new RecordState(new RecordState.RecordingPausedState(nativeSink.getDurationMs()))
                : (recordStateType == RecordState.StateType.PLAYBACK_STOPPED) ? new RecordState(new RecordState.StoppedState())
                : null;
    }

    /**
     * The buffered duration as the sink reports it now, logged before it is returned.
     */
    public int getDurationMs() {
        Trace.d(TAG, "getDurationMs");
        int durationMs = nativeSink.getDurationMs();
        Trace.d(TAG, "duration: " + durationMs + " ms");
        return durationMs;
    }

    /**
     * The camera is always checked. WAKE_LOCK is checked only when a wake lock was created, so an
     * empty list means recording can start.
     */
    private ArrayList<String> createRequiredPermissions() {
        final ArrayList<String> requiredPermissionList = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissionList.add(Manifest.permission.CAMERA);
        }

        if (wakeLock != null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
                requiredPermissionList.add(Manifest.permission.WAKE_LOCK);
            }
        }

        return requiredPermissionList;
    }

    /**
     * Sets up the encoder and starts the camera. It returns false without touching the camera when
     * no back camera, no output size, or a failed encoder init or start stops it. The width and
     * height may already have been updated by then.
     */
    private boolean startCamera(Surface previewSurface) {
        boolean success = false;

        Trace.d(TAG, "start");

        ArrayList<CameraController.CameraProperties> cameraList = cameraController.enumerate();
        CameraController.CameraProperties selectedCamera = null;

        // Select the first back facing camera
        for (int i = 0; i < cameraList.size() && selectedCamera == null; i++) {
            if (!cameraList.get(i).facingFront) {
                selectedCamera = cameraList.get(i);
            }
        }

        if (selectedCamera != null) {
            // The largest output size of the chosen camera becomes the encoded video size, stored
            // in widthPixels and heightPixels.
            Size maximumSize = selectedCamera.getHighestOutputSize();

            if (maximumSize != null) {
                widthPixels = maximumSize.getWidth();
                heightPixels = maximumSize.getHeight();
                Trace.d(TAG, "selected size: " + widthPixels + " x " + heightPixels);

                // The bit rate, frame rate and I-frame interval come from MediaSettings, so a
                // setting change takes effect at the next camera start.
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(MEDIA_FORMAT_MIME, widthPixels, heightPixels);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, MediaSettings.getInstance().mediaFormatBitrateBitps);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, MediaSettings.getInstance().mediaFormatFramerate);
                // COLOR_FormatSurface makes the encoder take frames through its input surface,
                // which the camera then renders into directly.
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, MediaSettings.getInstance().mediaFormatIframeIntervalSec);

                // The sink is given to the encoder as its output, so encoded frames flow into the
                // native ring buffer.
                if (videoEncoder.initialize(mediaFormat, nativeSink)) {
                    Trace.d(TAG, "videoEncoder initialized");

                    if (videoEncoder.start()) {
                        Trace.d(TAG, "videoEncoder started");

                        // The sink is unpaused only after the encoder has started and before the
                        // camera begins producing frames; the STOPPED handler pauses it again.
                        nativeSink.pause(false);

                        ArrayList<Surface> surfaceList = new ArrayList<>();

                        // A null preview surface is skipped, so the camera then renders only into
                        // the encoder input surface.
                        if (previewSurface != null) {
                            surfaceList.add(previewSurface);
                        }

                        surfaceList.add(videoEncoder.getInputSurface());

                        cameraController.startCamera(selectedCamera.cameraId, surfaceList);
                        // The orientation is stored only on success, for the rotation of a later
                        // export.
                        sensorOrientation = selectedCamera.sensorOrientation;
                        success = true;
                    }
                }
            }
        }

        return success;
    }

    /**
     * Converts the buffer size in bytes to bits, divides by the bit rate, and scales to ms.
     * Integer division happens first, so the result is whole seconds times 1000. For example,
     * 10,000,000 bytes at 8,000,000 bit/s gives 10 × 1000 = 10000 ms.
     */
    private int getEstimatedDurationMs() {
        return (MediaSettings.getInstance().ringBufferSizeBytes * 8) / MediaSettings.getInstance().mediaFormatBitrateBitps * 1000;
    }

    /**
     * Forwards screen-off broadcasts as a service command instead of acting in onReceive.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                RecordService.onScreenOff(RecordService.this);
            }
        }
    };

    /**
     * Turns native playback events into ACTION_ON_NATIVE_STATE_UPDATE intents, so the state checks
     * in onHandleIntent decide whether they apply.
     */
    private final class PlaybackCallback implements EncoderNativeSink.PlaybackCallback {

        /**
         * Video size reports from playback are ignored; the stored width and height come only from
         * startCamera.
         */
        @Override
        public void onVideoSizeUpdate(int w, int h) {
        }

        @Override
        public void onStop() {
            Trace.d(TAG, "onStop playback");
            Intent sendIntent = new Intent(RecordService.this, RecordService.class);
            sendIntent.setAction(ACTION_ON_NATIVE_STATE_UPDATE);
            sendIntent.putExtra(PARAM_STATE_TYPE, RecordState.StateType.PLAYBACK_STOPPED);
            onNativeStateUpdate(RecordService.this, sendIntent);
        }

        @Override
        public void onStart() {
            Trace.d(TAG, "onStart playback");
            Intent sendIntent = new Intent(RecordService.this, RecordService.class);
            sendIntent.setAction(ACTION_ON_NATIVE_STATE_UPDATE);
            sendIntent.putExtra(PARAM_STATE_TYPE, RecordState.StateType.PLAYING);
            onNativeStateUpdate(RecordService.this, sendIntent);
        }

        @Override
        public void onPause() {
            Trace.d(TAG, "onPause playback");
            Intent sendIntent = new Intent(RecordService.this, RecordService.class);
            sendIntent.setAction(ACTION_ON_NATIVE_STATE_UPDATE);
            sendIntent.putExtra(PARAM_STATE_TYPE, RecordState.StateType.PLAYBACK_PAUSED);
            onNativeStateUpdate(RecordService.this, sendIntent);
        }

        /**
         * Progress bypasses the state machine: the offset is stored for getRecordState and
         * broadcast with the current buffered duration.
         */
        @Override
        public void onProgress(int offsetMs) {
            playbackCurrentOffsetMs = offsetMs;
            PlaybackProgress.broadcastProgressUpdate(RecordService.this, playbackCurrentOffsetMs, nativeSink.getDurationMs());
        }
    }

    /**
     * Reports export completion and errors to the service as an EXPORT_READY event, and broadcasts
     * progress directly.
     */
    private final class ExportCallback implements EncoderNativeSink.ExportCallback {

        /**
         * Completion carries the output directory and prefix, from which the EXPORT_READY case
         * builds the path for the media scan.
         */
        @Override
        public void onStop(String fileDir, String fileNamePrefix) {
            Trace.d(TAG, "onStop export");
            Intent sendIntent = new Intent(RecordService.this, RecordService.class);
            sendIntent.setAction(ACTION_ON_NATIVE_STATE_UPDATE);
            sendIntent.putExtra(PARAM_STATE_TYPE, RecordState.StateType.EXPORT_READY);
            sendIntent.putExtra(PARAM_VIDEO_DIRECTORY_PATH, fileDir);
            sendIntent.putExtra(PARAM_VIDEO_FILE_PREFIX, fileNamePrefix);
            onNativeStateUpdate(RecordService.this, sendIntent);
        }

        /**
         * The start of an export is only logged; the EXPORTING state was already set when the
         * export was requested.
         */
        @Override
        public void onStart() {
            Trace.d(TAG, "onStart export");
        }

        /**
         * An error is reported as EXPORT_READY without directory or prefix extras, so the service
         * still leaves EXPORTING for RECORDING_PAUSED, and no file goes to the media scanner.
         */
        @Override
        public void onError() {
            Trace.d(TAG, "onError export");
            Intent sendIntent = new Intent(RecordService.this, RecordService.class);
            sendIntent.setAction(ACTION_ON_NATIVE_STATE_UPDATE);
            sendIntent.putExtra(PARAM_STATE_TYPE, RecordState.StateType.EXPORT_READY);
            onNativeStateUpdate(RecordService.this, sendIntent);
        }

        /**
         * The percentage is kept for ExportingState in getRecordState and broadcast as it arrives.
         */
        @Override
        public void onProgress(int percentageComplete) {
            exportPercentageComplete = percentageComplete;
            ExportProgress.broadcastProgressUpdate(RecordService.this, exportPercentageComplete);
        }
    }

    /**
     * Turns camera start and stop reports into ACTION_ON_CAMERA_STATE_UPDATE intents, which carry
     * every recording transition that waits on the camera.
     */
    private final class CameraCallback implements CameraController.Callback {
        @Override
        public void cameraStarted() {
            Trace.d(TAG, "cameraStarted");
            sendUpdate(CameraStateType.STARTED);
        }

        @Override
        public void cameraStopped() {
            Trace.d(TAG, "cameraStopped");
            sendUpdate(CameraStateType.STOPPED);
        }

        /**
         * CameraStateType is an enum, so it travels as a Serializable extra and is cast back in
         * onHandleIntent.
         */
        private void sendUpdate(CameraStateType state) {
            Intent sendIntent = new Intent(RecordService.this, RecordService.class);
            sendIntent.setAction(RecordService.ACTION_ON_CAMERA_STATE_UPDATE);
            sendIntent.putExtra(RecordService.PARAM_STATE_TYPE, state);
            onCameraStateUpdate(RecordService.this, sendIntent);
        }
    }

    /**
     * Runs on the Timer's thread and only reads the sink's duration to broadcast it. The STOPPED
     * handler cancels the Timer.
     */
    private final class RecordDurationPollingTask extends TimerTask {
        @Override
        public void run() {
            RecordProgress.broadcastProgressUpdate(RecordService.this, nativeSink.getDurationMs());
        }
    }

    /**
     * The two camera events carried between CameraCallback and onHandleIntent.
     */
    private enum CameraStateType {STARTED, STOPPED };

    /**
     * Light pattern for recording notifications: red, 1000 ms on and 1000 ms off, as passed to
     * setLights.
     */
    private final class LED {
        public int argb = Color.RED;
        public int onMs = 1000;
        public int offMs = 1000;
    }

    /**
     * Hands bound clients the service instance itself, so they can call getRecordState,
     * getDurationMs, stopPlayback and stopExport directly.
     */
    public class RecordServiceBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }
}
