/*
 * Hosts the dashcam screen. It binds to RecordService and swaps the camera preview, playback and
 * export fragments in one container, showing or hiding the shortcut, back and save-segment buttons
 * to match. The fragments are shared single instances, so onCreate wires their callbacks once, and
 * those callbacks lead back into closeExportFragment and the button toggles. The static
 * startCameraFragment decides which fragment the service connection shows first, and savingSegment
 * decides where the export panel returns to. The playback arguments read the duration from the
 * bound service, so playback can only be shown after the connection is made.
 */
package net.rallalor.dashcam;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import net.rallalor.appscopemedia.CameraPreviewFragment;
import net.rallalor.appscopemedia.LayoutMargins;
import net.rallalor.appscopemedia.PlaybackFragment;
import net.rallalor.appscopemedia.RecordService;
import net.rallalor.appscopemedia.VideoExportFragment;
import net.rallalor.mm.ReferralsService;
import net.rallalor.util.Trace;

import org.json.JSONObject;

public class DashcamActivity extends AppCompatActivity
{
    private static final String TAG = "DashcamActivity";

    private RecordService recordService;
    private boolean savingSegment;
    private static boolean startCameraFragment = true;

    /**
     * Does nothing if the fragment is already visible, so its current arguments are kept. The
     * commit allows state loss, so the swap still goes ahead after the activity's state has been
     * saved.
     */
    private void switchToFragment(Fragment fragment, Bundle args)
    {
        if (!fragment.isVisible())
        {
            if (args!=null)
            {
                fragment.setArguments(args);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commitAllowingStateLoss();
        }
    }


    /**
     * Called through the export fragment's onClose. A segment export returns to playback with its
     * buttons; a save-all export returns to the camera preview and shortcuts.
     */
    private void closeExportFragment()
    {
        if (savingSegment)
        {
            findViewById(R.id.shortcuts_view).setVisibility(View.GONE);
            switchToFragment(PlaybackFragment.getInstance(), createPlaybackFragmentArgs());
            findViewById(R.id.back_button).setVisibility(View.VISIBLE);
            findViewById(R.id.save_segment_button).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.back_button).setVisibility(View.GONE);
            findViewById(R.id.save_segment_button).setVisibility(View.GONE);
            switchToFragment(CameraPreviewFragment.getInstance(), createCameraPreviewFragmentArgs());
            findViewById(R.id.shortcuts_view).setVisibility(View.VISIBLE);
        }
    }

    
    /**
     * Opens the preview with ARG_RESET_BUFFER set to false and ARG_RECORD_BACKGROUND set to true.
     */
    private Bundle createCameraPreviewFragmentArgs()
    {
        Bundle args = new Bundle();
        args.putBoolean(CameraPreviewFragment.ARG_RESET_BUFFER, false);
        args.putBoolean(CameraPreviewFragment.ARG_RECORD_BACKGROUND, true);
        return args;
    }


    private Bundle createPlaybackFragmentArgs()
    {
        Bundle args = new Bundle();
        // Requires recordService to be non-null, so this must run only after onServiceConnected.
        args.putInt(PlaybackFragment.ARG_DURATION_MS, recordService.getDurationMs());
        // This key equals VideoExportFragment.ARG_EXPORT_DIR_NAME, so these args can feed
        // an export.
        args.putString(PlaybackFragment.ARG_EXPORT_DIR_NAME, getResources().getText(R.string.app_name).toString());
        return args;
    }


    public void onPlayClick(View v)
    {
        // Records that playback was chosen, so a later service connection shows playback instead
        // of the camera.
        startCameraFragment = false;

        findViewById(R.id.shortcuts_view).setVisibility(View.GONE);

        switchToFragment(PlaybackFragment.getInstance(), createPlaybackFragmentArgs());
        findViewById(R.id.back_button).setVisibility(View.VISIBLE);
        findViewById(R.id.save_segment_button).setVisibility(View.VISIBLE);
    }


    public void onBackClick(View v)
    {
        startCameraFragment = true;
        findViewById(R.id.back_button).setVisibility(View.GONE);
        findViewById(R.id.save_segment_button).setVisibility(View.GONE);
        switchToFragment(CameraPreviewFragment.getInstance(), createCameraPreviewFragmentArgs());
        findViewById(R.id.shortcuts_view).setVisibility(View.VISIBLE);
    }


    public void onSaveAllClick(View v)
    {
        findViewById(R.id.shortcuts_view).setVisibility(View.GONE);
        savingSegment = false;
        Bundle args = new Bundle();
        args.putString(VideoExportFragment.ARG_EXPORT_DIR_NAME, getResources().getText(R.string.app_name).toString());
        // No offsets are passed, so the export fragment takes its whole-buffer branch, with
        // rotation taken from the camera preview.
        args.putInt(VideoExportFragment.ARG_VIDEO_ROTATION_DEGREES, CameraPreviewFragment.getInstance().getRotationDegrees());
        switchToFragment(VideoExportFragment.getInstance(), args);
    }


    public void onSaveSegmentClick(View v)
    {
        findViewById(R.id.shortcuts_view).setVisibility(View.GONE);
        findViewById(R.id.save_segment_button).setVisibility(View.GONE);
        // Set so that closing the export goes back to playback. The offsets are the range selected
        // in playback, which selects the start and stop export branch.
        savingSegment = true;
        Bundle args = new Bundle();
        args.putString(VideoExportFragment.ARG_EXPORT_DIR_NAME, getResources().getText(R.string.app_name).toString());
        args.putInt(VideoExportFragment.ARG_START_OFFSET_MS, PlaybackFragment.getInstance().getSelectedStartOffsetMs());
        args.putInt(VideoExportFragment.ARG_STOP_OFFSET_MS, PlaybackFragment.getInstance().getSelectedStopOffsetMs());
        args.putInt(VideoExportFragment.ARG_VIDEO_ROTATION_DEGREES, PlaybackFragment.getInstance().getRotationDegrees());
        switchToFragment(VideoExportFragment.getInstance(), args);
    }


    @SuppressWarnings("UnusedParameters")
    public void onAppsClick(View view)
    {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        // A main intent with the home category opens the launcher and leaves this activity running
        // behind it.
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    @SuppressWarnings("UnusedParameters")
    public void onMapClick(View view)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps"));
        startActivity(intent);
    }

    @SuppressWarnings("UnusedParameters")
    public void onPhoneClick(View view)
    {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        startActivity(intent);
    }
    
    
    @SuppressWarnings("UnusedParameters")
    public void onCloseClick(View view)
    {
        // Tells the recorder to exit before the activity closes.
        RecordService.exitRecorder(this);
        finish();
    }


    @Override
    public void onBackPressed()
    {
        // Back from playback returns to the camera preview; on any other screen the normal back
        // behaviour applies.
        if (PlaybackFragment.getInstance().isVisible())
        {
            onBackClick(null);
        }
        else
        {
            super.onBackPressed();
        }
    }


    /**
     * No fragment is shown until the service connects. On connection, the camera preview is added
     * unless playback was last chosen, in which case the start and save buttons are hidden and
     * playback is shown.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            recordService = ((RecordService.RecordServiceBinder)service).getService();
            if (recordService != null)
            {
                if (startCameraFragment)
                {
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, CameraPreviewFragment.getInstance()).commit();
                }
                else
                {
                    findViewById(R.id.start_playback_button).setVisibility(View.GONE);
                    findViewById(R.id.save_button).setVisibility(View.GONE);
                    switchToFragment(PlaybackFragment.getInstance(), createPlaybackFragmentArgs());
                    findViewById(R.id.back_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.save_segment_button).setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            recordService = null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Trace.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.main_view);

        //
        // set navigation bar position...
        //
        LayoutMargins layoutMargins = LayoutMargins.getLayoutMargins(this, getWindow());
        LinearLayout osdLayout = (LinearLayout) findViewById(R.id.shortcuts_view);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) osdLayout.getLayoutParams();
        lp.setMargins(0, 0, layoutMargins.right, layoutMargins.bottom);
        osdLayout.setLayoutParams(lp);

        //
        // create service...
        //
        Intent intent = new Intent(this, RecordService.class);
        // Passes this class's name under PARAM_NOTIFICATION_ACTIVITY_CLASS.
        intent.putExtra(RecordService.PARAM_NOTIFICATION_ACTIVITY_CLASS, getClass().getName());
        // BIND_AUTO_CREATE creates the service if it is not running; the first fragment appears
        // from onServiceConnected, not here.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);


        //
        // tell branch to refresh session...
        //
        Branch branch = Branch.getInstance();
        // Starts a referral session using this intent's data. On success it starts
        // ReferralsService with the renewal action; an error is only logged.
        branch.initSession(new Branch.BranchReferralInitListener()
        {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error)
            {
                if (error == null)
                {
                    startService(new Intent(ReferralsService.REFERRAL_SESSION_RENEWAL, null, DashcamActivity.this, ReferralsService.class));
                }
                else
                {
                    Trace.e(TAG, error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);


        // The callbacks are set on shared instances, so each new activity replaces the previous
        // one's callbacks with its own.
        if (findViewById(R.id.fragment_container) != null)
        {
            CameraPreviewFragment.getInstance().setArguments(createCameraPreviewFragmentArgs());

            VideoExportFragment.getInstance().setStateCallback(new VideoExportFragment.StateCallback()
            {
                @Override
                public void onClose()
                {
                    closeExportFragment();
                }
            });

            PlaybackFragment.getInstance().setStateCallback(new PlaybackFragment.StateCallback()
            {
                @Override
                public void onFullScreen(boolean fullscreen)
                {
                    // Full screen hides the back and save-segment buttons, and leaving it shows
                    // them again.
                    if (fullscreen)
                    {
                        findViewById(R.id.back_button).setVisibility(View.GONE);
                        findViewById(R.id.save_segment_button).setVisibility(View.GONE);
                    }
                    else
                    {
                        findViewById(R.id.back_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.save_segment_button).setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
    }


    @Override
    protected void onDestroy()
    {
        Trace.d(TAG, "onDestroy");
        super.onDestroy();

        // Resets the flag before unbinding, so the next activity created in this process starts on
        // the camera preview.
        startCameraFragment = true;

        unbindService(serviceConnection);
    }


    @Override
    public void onStart()
    {
        super.onStart();
    }


    @Override
    public void onNewIntent(Intent intent)
    {
        // Only replaces the stored intent; the referral session reads the intent data in onCreate
        // alone.
        this.setIntent(intent);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            // Reapplied each time focus returns, because the system can show the bars again while
            // the window is unfocused.
            final int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }
}
