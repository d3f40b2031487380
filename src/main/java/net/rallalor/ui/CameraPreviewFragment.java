package net.rallalor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.rallalor.appscopemedia.LayoutMargins;
import net.rallalor.appscopemedia.R;
import net.rallalor.appscopemedia.RecordProgress;
import net.rallalor.appscopemedia.RecordService;
import net.rallalor.appscopemedia.RecordState;
import net.rallalor.util.Trace;

/**
 * Starts and stops camera preview
 */
public class CameraPreviewFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "CameraPreviewFragment";

    public static final String ARG_RESET_BUFFER = "ARG_RESET_BUFFER";

    private RecordState.StateType recordStateType;

    /**
     * Set only by an EXITING broadcast and cleared in onCreateView.
     */
    private boolean recordServiceExiting;

    /**
     * Static, so it is shared by every instance. The surface created most recently by any fragment
     * wins, and a surface destroyed later from an older fragment no longer matches.
     */
    private static int currentSurfaceId;

    private RecordProgress recordProgress;

    private TextView durationTextView;

    /**
     * Handles updates from the recorder service.
     */
    private final BroadcastReceiver stateUpdateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intentMsg) {
            handleMessage(intentMsg);
        }
    };

    private void handleMessage(Intent intentMsg) {

        // Every state broadcast overwrites the stored state, not only EXITING.
        recordStateType = RecordState.detach(intentMsg);

        Trace.d(TAG, "state updated to " + recordStateType);

        if (recordStateType == RecordState.StateType.EXITING) {

            // mark exiting, so that the destroyed surface does not restart recording
            recordServiceExiting = true;

            getActivity().finish();
        }
    }

    public RecordProgress getRecordProgress() {
        return recordProgress;
    }


    /*
     * Start recording preview when surface is created by the fragment.
     */
    private final SurfaceHolder.Callback previewSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            Trace.d(TAG, "surfaceChanged/" + holder.getSurface().hashCode());
            // nothing to do
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            
            Trace.d(TAG, "surfaceCreated/" + holder.getSurface().hashCode());

            // remember surfaceId, to match it with the destroyed surface
            currentSurfaceId = holder.getSurface().hashCode();

            // start recording; a fragment without arguments, as newInstance makes it, keeps the buffer
            RecordService.startRecording(getActivity(), holder.getSurface(), getArguments() != null && getArguments().getBoolean(ARG_RESET_BUFFER));
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            Trace.d(TAG, "surfaceDestroyed/" + holder.getSurface().hashCode());

            // Only the latest created surface counts. On its destruction, recording is restarted
            // without a surface and without a buffer reset, unless the service is exiting.
            if (currentSurfaceId == holder.getSurface().hashCode()
                    && !recordServiceExiting) {

                RecordService.startRecording(getActivity(), false);
            }
        }
    };

    @Override
    public void onDestroy() {
        Trace.d(TAG, "onDestroy");
        super.onDestroy();
        // The receivers are registered in onCreateView but released only here, so they stay live
        // until the fragment itself is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(recordProgressUpdateReceiver);
    }

    public void onCloseClick(View v) {

        RecordService.exitRecorder(getActivity());
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.close_button:
                onCloseClick(v);
                break;
        }
    }

    public static CameraPreviewFragment newInstance() {
        CameraPreviewFragment fragment = new CameraPreviewFragment();
        return fragment;
    }

    private final BroadcastReceiver recordProgressUpdateReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intentMsg) {

            recordProgress = RecordProgress.detach(intentMsg);

            // getResources throws once the fragment is detached. The catch keeps a late progress
            // broadcast from crashing.
            try {

                String durationUpdate;
                // Whole minutes are truncated. For example, 150000 ms gives 150000/60000 = 2,
                // shown as "~ 2" and the minutes text. Anything below 60000 shows "< 1".
                if (recordProgress.durationMs < 60000) {

                    durationUpdate = "< 1" + getResources().getText(R.string.text_minutes).toString();
                } else {
                    durationUpdate = "~ " + Integer.toString(recordProgress.durationMs/60000) + getResources().getText(R.string.text_minutes).toString();
                }

                durationTextView.setText(durationUpdate);

            } catch (Exception e) {

                // the duration display is best effort only
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Getting state type from intent bundle. This is needed if we have ended up to the
        // CameraPreviewFragment e.g. by clicking a notification, but do not know what were
        // the previous events.
        Bundle bundle = getActivity().getIntent().getExtras();
        // Without extras, recordStateType keeps its previous value, which is null on first
        // creation.
        if (bundle != null) {
            if (bundle.containsKey(RecordState.STATE_TYPE)) {
                recordStateType = RecordState.fromValue(bundle.getInt(RecordState.STATE_TYPE));
            } else {
                recordStateType = RecordState.StateType.UNDEFINED;
            }
        }
        Trace.d(TAG, "onCreate, initialized with state " + recordStateType);

        // Reset on every view creation so the new surface can restart recording when it is
        // destroyed.
        recordServiceExiting = false;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_camera_view, container, false);

        // register a callback for surface holder, to manage the recording state
        Trace.d(TAG, "Adding surface callback");

        SurfaceView previewSurfaceView = (SurfaceView) view.findViewById(R.id.camera_preview_surface);
        SurfaceHolder previewSurfaceHolder = previewSurfaceView.getHolder();

        previewSurfaceHolder.addCallback(previewSurfaceHolderCallback);

        /* setup layout
         *
         * Keep the OSD clear of the system bar margins
         */
        LayoutMargins layoutMargins = LayoutMargins.getLayoutMargins(getActivity(), getActivity().getWindow());
        RelativeLayout osdLayout = (RelativeLayout) view.findViewById(R.id.camera_osd_view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) osdLayout.getLayoutParams();

        params.setMargins(0, 0, layoutMargins.right, layoutMargins.bottom);
        osdLayout.setLayoutParams(params);


        // init button bar-listeners
        durationTextView = (TextView)view.findViewById(R.id.record_duration);

        view.findViewById(R.id.close_button).setOnClickListener(this);

        view.findViewById(R.id.save_button).setOnClickListener(this);

        // Registered after durationTextView is assigned, so progress updates always find the view.
        // A view made again for the same fragment replaces its earlier registrations.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(recordProgressUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateUpdateReceiver,
                new IntentFilter(RecordState.FILTER));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(recordProgressUpdateReceiver,
                new IntentFilter(RecordProgress.FILTER));

        return view;
    }
}
