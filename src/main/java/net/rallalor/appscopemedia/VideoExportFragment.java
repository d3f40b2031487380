/*
 * Runs a video export while showing a progress panel, and reports the result back to its host.
 * onCreate reads the export folder name from the arguments. onCreateView registers the state and
 * progress receivers, then either starts the export or first asks for storage write permission,
 * which onRequestPermissionsResult finishes. exportVideo picks a new file name and starts
 * RecordService with one of three argument sets. handleMessage then uses that name and the folder
 * name for the final toast. A single shared instance is reused, so the callback and arguments set
 * on it stay in place between uses.
 */
package net.rallalor.appscopemedia;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import net.rallalor.util.Trace;

public class VideoExportFragment extends Fragment
{
    private static final String TAG = "VideoExportFragment";
    public static final String ARG_VIDEO_ROTATION_DEGREES = "ARG_VIDEO_ROTATION_DEGREES";
    public static final String ARG_START_OFFSET_MS = "ARG_START_OFFSET_MS";
    public static final String ARG_STOP_OFFSET_MS = "ARG_STOP_OFFSET_MS";
    public static final String ARG_DURATION_LAST_MS = "ARG_DURATION_LAST_MS";
    public static final String ARG_EXPORT_DIR_NAME = "EXPORT_DIR_NAME";

    /**
     * Created when the class loads; getInstance always returns this same object, so the host sets
     * the callback once and new arguments replace the old ones on each use.
     */
    private static VideoExportFragment instance = new VideoExportFragment();

    /**
     * The ordinal serves as the permission request code, so EXPORT_VIDEO is sent and matched as 0.
     */
    private enum PermissionType
    {
        EXPORT_VIDEO
    }

    public static VideoExportFragment getInstance()
    {
        return instance;
    }

    @SuppressWarnings("EmptyMethod")
    public interface StateCallback
    {
        void onClose();
    }
    /**
     * Stays null until setStateCallback is called; every call site checks for null, so with no
     * callback, closing does nothing.
     */
    private StateCallback stateCallback = null;


    public void setStateCallback(StateCallback stateCallback)
    {
        this.stateCallback = stateCallback;
    }


    private RecordState.StateType recordStateType;
    private final BroadcastReceiver stateUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intentMsg)
        {
            handleMessage(intentMsg);
        }
    };

    /**
     * Only two states cause action. EXITING finishes the host activity. EXPORT_READY shows where
     * the file went and then asks the host to close this panel. Any other state is only stored and
     * logged.
     */
    private void handleMessage(Intent intentMsg)
    {
        recordStateType = RecordState.detach(intentMsg);
        Trace.d(TAG, "state updated to "+recordStateType);

        if (recordStateType == RecordState.StateType.EXITING)
        {
            getActivity().finish();
        }
        else if (recordStateType == RecordState.StateType.EXPORT_READY)
        {
            // The text is the saved-file message, the folder name, a line break, then the file
            // name with ".mp4" added; the name comes from the latest exportVideo call.
            Toast.makeText(getActivity(), getString(R.string.information_file_saved)+exportDirName+"\n"+exportedVideoFilename+".mp4", Toast.LENGTH_LONG).show();
            if (stateCallback!=null)
            {
                stateCallback.onClose();
            }
        }
    }


    private ProgressBar exportProgressBar;
    private final BroadcastReceiver exportProgressUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intentMsg)
        {
            ExportProgress exportProgress = ExportProgress.detach(intentMsg);
            // The percentage goes straight to the bar, so its range has to match the bar's
            // maximum.
            exportProgressBar.setProgress(exportProgress.percentageComplete);
        }
    };


    private String exportedVideoFilename;
    private String exportDirName;
    /**
     * Only a one-entry result is handled, so an empty result such as a cancelled request leaves
     * the panel open with no export. A grant starts the export only when the request code is
     * EXPORT_VIDEO's. A denial closes the panel whatever the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        if (grantResults.length == 1)
        {
            switch (grantResults[0])
            {
                case PackageManager.PERMISSION_GRANTED:
                    if (requestCode==PermissionType.EXPORT_VIDEO.ordinal())
                    {
                        exportVideo();
                    }
                    break;

                case PackageManager.PERMISSION_DENIED:
                    if (stateCallback!=null)
                    {
                        stateCallback.onClose();
                    }
                    break;
            }
        }
    }



    /**
     * Plays the default notification sound and then starts the export. The export still starts if
     * the sound fails, because any exception from the sound is caught and logged.
     */
    private void exportVideo()
    {
        // To play the sound, get a default Ringtone:
        try
        {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getActivity().getApplicationContext(), notification);
            r.play();
        }
        catch (Exception e)
        {
            Trace.e(TAG, "onSaveClick/Ringtone", e);
        }

        // A new name is made on every call, so repeated exports don't overwrite each other's file
        // name field before the toast reads it.
        exportedVideoFilename = Utils.createExportFileName(getString(R.string.video_file_suffix));

        // With no arguments, no export is started, although the file name has already been set.
        if (getArguments()!=null)
        {
            // A last-duration value wins over start and stop offsets if both are present. A
            // missing rotation reads as 0, since Bundle.getInt defaults to 0.
            if (getArguments().containsKey(ARG_DURATION_LAST_MS))
            {
                RecordService.startExport(
                        getActivity(),
                        getArguments().getInt(ARG_VIDEO_ROTATION_DEGREES),
                        Utils.getExportDirectoryName(exportDirName),
                        exportedVideoFilename,
                        getArguments().getInt(ARG_DURATION_LAST_MS));
            }
            else if (getArguments().containsKey(ARG_START_OFFSET_MS) && getArguments().containsKey(ARG_STOP_OFFSET_MS))
            {
                // Used only when both offsets are present. With only one of them, the export falls
                // through to the whole-buffer form below.
                RecordService.startExport(
                        getActivity(),
                        getArguments().getInt(ARG_VIDEO_ROTATION_DEGREES),
                        Utils.getExportDirectoryName(exportDirName),
                        exportedVideoFilename,
                        getArguments().getInt(ARG_START_OFFSET_MS),
                        getArguments().getInt(ARG_STOP_OFFSET_MS));
            }
            else
            {
                // The form with no time limits. For example, the save-all action in
                // DashcamActivity supplies only the folder name and rotation, so it lands here.
                RecordService.startExport(
                        getActivity(),
                        getArguments().getInt(ARG_VIDEO_ROTATION_DEGREES),
                        Utils.getExportDirectoryName(exportDirName),
                        exportedVideoFilename);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments()!=null)
        {
            // Stays null when the key is missing; the value is passed through
            // Utils.getExportDirectoryName before it is used.
            exportDirName = getArguments().getString(ARG_EXPORT_DIR_NAME);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_export_view, container, false);

        //
        // set export panel position...
        //
        LayoutMargins layoutMargins = LayoutMargins.getLayoutMargins(getActivity(), getActivity().getWindow());
        RelativeLayout osdLayout = (RelativeLayout) view.findViewById(R.id.export_osd_view);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) osdLayout.getLayoutParams();
        // Only the right and bottom margins come from LayoutMargins; the left and top margins are
        // set to zero.
        lp.setMargins(0, 0, layoutMargins.right, layoutMargins.bottom);
        osdLayout.setLayoutParams(lp);

        exportProgressBar = (ProgressBar)view.findViewById(R.id.export_progress);

        // Registered before exportVideo can run, so the first state and progress broadcasts are
        // not missed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateUpdateReceiver, new IntentFilter(RecordState.FILTER));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(exportProgressUpdateReceiver, new IntentFilter(ExportProgress.FILTER));

        // If the permission is missing, the request is sent with code 0, and the export then
        // starts from onRequestPermissionsResult rather than here.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // permission not granted YET, request it...
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PermissionType.EXPORT_VIDEO.ordinal());
        }
        else
        {
            // permission already granted...
            exportVideo();
        }

        return view;
    }


    @Override
    public void onDestroy()
    {
        Trace.d(TAG, "onDestroy");
        super.onDestroy();
        // Clears the bar so that the reused instance does not start its next use showing the old
        // percentage.
        exportProgressBar.setProgress(0);
        // Both receivers registered in onCreateView are removed here, so broadcasts stop reaching
        // this fragment once it is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(exportProgressUpdateReceiver);
    }

}
