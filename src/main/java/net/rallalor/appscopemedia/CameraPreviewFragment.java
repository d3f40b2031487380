/*
 * Shows the camera preview and ties recording to the life of its surface: creating the surface
 * starts RecordService recording into it, and destroying the current surface either keeps
 * recording without a preview or stops it, depending on the fragment arguments. Local broadcasts
 * carry recording state, which closes the activity when the service reports EXITING, and progress,
 * which updates the on-screen duration label. Screen-on behaviour follows MediaSettings: either
 * always on, or only while external power is connected, through an inner power receiver. Receivers
 * registered in onCreateView are released in onDestroy.
 */
package net.rallalor.appscopemedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.rallalor.util.Trace;

/**
 * Fragment for camera preview screen
 */
public class CameraPreviewFragment extends Fragment {
    /**
     * Argument key read when the surface is created and passed to RecordService.startRecording as
     * its reset flag.
     */
    public static final String ARG_RESET_BUFFER = "ARG_RESET_BUFFER";
    /**
     * Argument key that decides, when the current surface is destroyed, whether recording goes on
     * through startRecording(activity, false) or stops.
     */
    public static final String ARG_RECORD_BACKGROUND = "ARG_RECORD_BACKGROUND";

    private static final String TAG = "CameraPreviewFragment";
    /**
     * A single shared fragment created at class load; getInstance always returns this same object,
     * so its arguments and fields persist between uses.
     */
    private static CameraPreviewFragment instance = new CameraPreviewFragment();
    /**
     * Hash code of the most recently created preview surface. It is static, so every instance
     * shares it, and surfaceDestroyed compares against it to ignore an older surface destroyed
     * after a newer one was created.
     */
    private static int currentSurfaceId = 0;

    /**
     * Registered only in the keepScreenOnCharging case; its own registered flag makes the
     * unregister call in onDestroy do nothing otherwise.
     */
    private PowerStateReceiver powerStateReceiver = new PowerStateReceiver();

    public static CameraPreviewFragment getInstance() {
        return instance;
    }

    private String exportDirName;
    private RecordProgress recordProgress;
    private TextView durationTextView;
    /**
     * Receives RecordState broadcasts and forwards each one to handleMessage.
     */
    private final BroadcastReceiver stateUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intentMsg) {
            handleMessage(intentMsg);
        }
    };
    /**
     * Set when the service reports EXITING, so the surface teardown that follows finishing the
     * activity neither restarts nor stops recording; cleared again in onCreateView.
     */
    private boolean recordServiceExiting;

    /**
     * Maps the display's Surface rotation constant to degrees, so ROTATION_90 gives 90. An
     * unrecognised value is logged and yields 0.
     */
    public int getRotationDegrees() {
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int rotationDegrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: rotationDegrees = 0; break;
            case Surface.ROTATION_90: rotationDegrees = 90; break;
            case Surface.ROTATION_180: rotationDegrees = 180; break;
            case Surface.ROTATION_270: rotationDegrees = 270; break;
            default: Trace.e(TAG, "getActivityRotationDegrees unknown=" + rotation);
        }
        return rotationDegrees;
    }



    /**
     * Drives recording from the preview surface lifecycle; surfaceChanged only logs.
     */
    private final SurfaceHolder.Callback previewSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Trace.d(TAG, "surfaceCreated/" + surfaceHolder.getSurface().hashCode());
            currentSurfaceId = surfaceHolder.getSurface().hashCode();

            // Hands the new surface to the service with the reset flag from ARG_RESET_BUFFER, so
            // the fragment must have arguments set by this point.
            RecordService.startRecording(getActivity(), surfaceHolder.getSurface(), getArguments().getBoolean(ARG_RESET_BUFFER));
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            Trace.d(TAG, "surfaceChanged/" + surfaceHolder.getSurface().hashCode());
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Trace.d(TAG, "surfaceDestroyed/" + surfaceHolder.getSurface().hashCode());

            //only react to the destruction of the current surface, and not while the service is exiting
            if (currentSurfaceId != surfaceHolder.getSurface().hashCode() || recordServiceExiting)
                return;


            // Background recording calls the service again without a surface and with a false
            // reset flag.
            if (getArguments().getBoolean(ARG_RECORD_BACKGROUND))
                RecordService.startRecording(getActivity(), false);
            else {
                RecordService.stopRecording(getActivity());
            }
        }
    };

    private final BroadcastReceiver recordProgressUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intentMsg) {
            // The text is rounded down to whole minutes: 59,999 ms shows "< 1" plus the minutes
            // label, and 150,000 ms shows "~ 2", since the integer division 150000 / 60000 gives
            // 2.
            recordProgress = RecordProgress.detach(intentMsg);
            try {
                String string;
                if (recordProgress.durationMs < 60000) {
                    string = "< 1" + getResources().getText(R.string.text_minutes).toString();
                } else {
                    string = "~ " + Integer.toString(recordProgress.durationMs / 60000) + getResources().getText(R.string.text_minutes).toString();
                }

                // Any exception from building or setting the text is swallowed, and the label
                // keeps its previous value.
                durationTextView.setText(string);
            }
            catch (Exception e) {
                //just ignore it
            }
        }
    };

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Trace.d(TAG, "onCreate");
        // Cleared for each new view, so the surface callbacks act again after an earlier EXITING.
        recordServiceExiting = false;
        View root = inflater.inflate(R.layout.fragment_camera_view, container, false);

        Trace.d(TAG, "Adding surface callback");
        SurfaceView previewSurface = (SurfaceView) root.findViewById(R.id.camera_preview_surface);
        SurfaceHolder previewSurfaceHolder = previewSurface.getHolder();
        // The callback is added before the view is attached, so surfaceCreated fires when the
        // surface first appears and starts recording.
        previewSurfaceHolder.addCallback(previewSurfaceHolderCallback);

        LayoutMargins margins = LayoutMargins.getLayoutMargins(getActivity(), getActivity().getWindow());
        RelativeLayout overlay = (RelativeLayout) root.findViewById(R.id.camera_osd_view);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)overlay.getLayoutParams();
        // The right and bottom margins equal the screen area outside the visible frame, as
        // measured by LayoutMargins, which keeps the overlay inside the visible region.
        lp.setMargins(0, 0, margins.right, margins.bottom);
        overlay.setLayoutParams(lp);

        durationTextView = (TextView) root.findViewById(R.id.record_duration);

        //register to receive recording state and progress updates
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateUpdateReceiver, new IntentFilter(RecordState.FILTER));
        // Both receivers are registered against the activity's LocalBroadcastManager, so they only
        // see broadcasts sent inside this app process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(recordProgressUpdateReceiver, new IntentFilter(RecordProgress.FILTER));


        //keep the screen on if configured
        if (MediaSettings.getInstance().keepScreenOn) {
            // keepScreenOn takes precedence over keepScreenOnCharging: the power receiver is
            // registered only when the first is false and the second true.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else if (MediaSettings.getInstance().keepScreenOnCharging) {
            powerStateReceiver.register(getActivity());
        }

        return root;
    }

    @Override
    public void onDestroy() {
        Trace.d(TAG, "onDestroy");
        super.onDestroy();
        // Unregisters both local receivers and the power receiver; the power receiver's unregister
        // does nothing if register was never called.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(recordProgressUpdateReceiver);
        powerStateReceiver.unregister(getActivity());
    }

    private void handleMessage(Intent intentMsg) {
        RecordState.StateType state = RecordState.detach(intentMsg);
        Trace.d(TAG, "state updated to " + state);

        // Only EXITING is acted on. The flag is set before finish so that the surfaceDestroyed
        // triggered by teardown returns early.
        if (state == RecordState.StateType.EXITING) {
            recordServiceExiting = true;
            getActivity().finish();
        }
    }

    /**
     * Turns FLAG_KEEP_SCREEN_ON on and off with power connect and disconnect broadcasts. The
     * registered flag lets register and unregister each be called repeatedly without a double
     * registration.
     */
    private final class PowerStateReceiver extends BroadcastReceiver {
        private boolean registered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Trace.d(TAG, "ACTION_POWER_CONNECTED");
            } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Trace.d(TAG, "ACTION_POWER_DISCONNECTED");
            }
        }

        public void register(Context context) {
            if (!registered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_POWER_CONNECTED);
                filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                context.registerReceiver(this, filter);
                // Connect broadcasts only report changes, so the current plug state is checked
                // once at registration, which sets the flag if the device is already charging.
                if (isConnected(context)) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Trace.d(TAG, "ACTION_POWER_CONNECTED");
                }
                registered = true;
            }
        }

        public void unregister(Context context) {
            if (registered) {
                context.unregisterReceiver(this);
                registered = false;
            }
        }

        public boolean isConnected(Context context) {
            boolean connected = false;
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last
            // battery intent without keeping a registration.
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) {
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // AC, USB and wireless count as connected, as each sends a connect broadcast. Any
                // other plug value, or -1 when the extra is missing, counts as not connected.
                connected = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
                        || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
            }
            return connected;
        }
    }


}
