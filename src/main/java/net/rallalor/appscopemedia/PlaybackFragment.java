/*
 * Shows the playback screen for a recorded clip, with a video surface, progress bar, range bar and
 * play, screenshot and rotate buttons over it. Commands go out as static RecordService calls.
 * State and progress come back as local broadcasts, which two receivers turn into UI changes; both
 * are registered in onCreateView and unregistered in onDestroy. The touch listener, range bar
 * callback and progress receiver share newPlayerOffsetMs and canShowPlayIcon, which track where
 * playback should resume and whether the controls may reappear. Screenshots need the write-storage
 * permission; the surface view's surfaceExported callback then scans the saved file and shows a
 * toast.
 */
package net.rallalor.appscopemedia;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MotionEventCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import net.rallalor.util.Trace;

public class PlaybackFragment extends Fragment implements View.OnClickListener {
  /**
   * onCreateView passes this value to the range bar as its upper end, so the arguments bundle must
   * contain it before the view is created.
   */
  public static final String ARG_DURATION_MS = "ARG_DURATION_MS";
  /**
   * Read in onCreate; the value sets both the screenshot target directory and the text of the
   * saved-file toast.
   */
  public static final String ARG_EXPORT_DIR_NAME = "EXPORT_DIR_NAME";

  private static final String IMAGE_MIME_TYPE = "image/jpeg";
  private static final String BITMAP_SUFFIX = "screenshot";
  private static final String BITMAP_EXTENSION = ".jpg";
  private static final Bitmap.CompressFormat BITMAP_FORMAT = Bitmap.CompressFormat.JPEG;
  /**
   * Bitmap compression quality runs from 0 to 100, so 100 asks for the highest JPEG quality.
   */
  private static final int BITMAP_QUALITY = 100;
  private static final String TAG = "PlaybackFragment";

  /**
   * A touch is PAUSING from its down event until a move arrives after startGestureTimeMarginMs; it
   * then becomes SEEKING, where the finger's x position sets the playback offset.
   */
  private enum TouchListenerStateType {
    PAUSING,
    SEEKING
  }

  /**
   * Returned by getInstance and created when the class loads, apart from any instance the fragment
   * manager builds through the empty constructor.
   */
  private static PlaybackFragment instance = new PlaybackFragment();

  /**
   * Set first from the activity intent extras in onCreateView, then from each state broadcast; it
   * decides whether a tap pauses or starts playback and whether onDestroy stops it.
   */
  private RecordState.StateType recordStateType;

  private ProgressBar progressBar;
  /**
   * Starts at zero so the seek code has an object to write into before the first progress
   * broadcast arrives.
   */
  private PlaybackProgress playbackProgress = new PlaybackProgress(0, 0);

  /**
   * Filled in onCreateView; its width converts a seek gesture's raw x coordinate into a time
   * offset.
   */
  private DisplayMetrics metrics;

  /**
   * Passed to the range bar as its minimum selection width of one second.
   */
  private final int minExportRangeMs = 1000;
  /**
   * A seek must move at least 100 ms before a new frame is requested; the same value is also
   * passed to setRanges.
   */
  private final int seekOffsetMarginMs = 100;

  /**
   * Offset where playback should resume. Range bar moves and seek gestures set it, and progress
   * broadcasts update it while canShowPlayIcon is true.
   */
  private int newPlayerOffsetMs;

  /**
   * False from a touch down until the finger lifts or playback reports the chosen offset. While it
   * is false, pause and stop broadcasts leave the controls hidden.
   */
  private boolean canShowPlayIcon;

  private SurfaceView surfaceView;
  private String exportDirName;

  /**
   * The ordinal, 0, serves as the permission request code and is compared again in
   * onRequestPermissionsResult.
   */
  private enum PermissionType {
    EXPORT_PHOTO
  }

  private StateCallback stateCallback = null;

  /**
   * Called with true when the controls hide and false when they return, so the host can switch
   * full screen on or off.
   */
  public interface StateCallback {
    void onFullScreen(boolean enabled);
  }

  private ViewLayout viewLayout;

  /**
   * Holds the video orientation: it starts from the display rotation, and the rotate button
   * toggles flipped.
   */
  private class ViewLayout {
    public boolean flipped;
    public boolean rotated90;

    public ViewLayout() {
      setDefaultLayout();
    }

    /**
     * Gives 90 normally and 270 once flipped, which is a half turn apart.
     */
    public int getRotationDegrees() {
      return flipped? 270 : 90;
    }

    /**
     * ROTATION_0 and any unlisted value, such as ROTATION_180, set rotated90; ROTATION_270 sets
     * flipped; ROTATION_90 clears both. This needs an attached activity.
     */
    public void setDefaultLayout() {
      switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_0:
        default:
          flipped = false;
          rotated90 = true;
          break;
        case Surface.ROTATION_270:
          flipped = true;
          rotated90 = false;
          break;
        case Surface.ROTATION_90:
          flipped = false;
          rotated90 = false;
          break;
      }
    }
  }

  private final BroadcastReceiver stateUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intentMsg) {
      handleMessage(intentMsg);
    }
  };

  private final BroadcastReceiver playbackProgressUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intentMsg) {
      playbackProgress = PlaybackProgress.detach(intentMsg);

      View rootView = getView();
      if (rootView != null) {
        RangeBar rangeBar = (RangeBar) rootView.findViewById(R.id.range_bar);
        if (rangeBar != null && rangeBar.getDiffValue() != 0) {
          // The percentage is of the selected range, not of the whole clip: for a range of 2000 to
          // 6000 and an offset of 3000, (3000-2000)*100/4000 = 25. The diff check above prevents
          // division by zero.
          int percentage = (int) ((playbackProgress.offsetMs - rangeBar.getLeftValue()) * 100L / rangeBar.getDiffValue());
          progressBar.setProgress(percentage);
        }
      }

      // After a seek, the play icon is held back until playback reports the offset the user
      // picked. From then on, each reported position is copied so that a later play resumes there.
      if (!canShowPlayIcon) {
        canShowPlayIcon = newPlayerOffsetMs == playbackProgress.offsetMs;
      }
      if (canShowPlayIcon) {
        newPlayerOffsetMs = playbackProgress.offsetMs;
      }
    }
  };

  /**
   * Each handle move stores the left end as the resume offset and renders the frame at the handle
   * that moved, so either boundary can be previewed.
   */
  private final RangeBar.Callback rangeBarCallback = new RangeBar.Callback() {
    @Override
    public void leftChanged(int left, int right) {
      newPlayerOffsetMs = left;
      RecordService.renderFramePlayback(getActivity(), left);
    }

    @Override
    public void rightChanged(int left, int right) {
      newPlayerOffsetMs = left;
      RecordService.renderFramePlayback(getActivity(), right);
    }
  };

  /**
   * A down event pauses running playback, and a short press that lifts shows the controls. Holding
   * past the margin hides the controls and turns moves into seeking. Lifting after a seek restarts
   * playback if it was running, or shows the controls otherwise.
   */
  private final View.OnTouchListener surfaceOnTouchListener = new View.OnTouchListener() {
    private TouchListenerStateType touchListenerStateType;
    private long startTimeMs;
    private final float startGestureTimeMarginMs = 350;
    private final int startSelectionMarginDp = 100;
    // Records whether playback was running at touch down, so that lifting after a seek can restart
    // it.
    private boolean startPlaybackEventually;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
      View rootView = getView();
      if (rootView == null) {
        return false;
      }

      switch (MotionEventCompat.getActionMasked(event)) {
        case MotionEvent.ACTION_DOWN:
          startTimeMs = System.currentTimeMillis();
          // Stops the pause broadcast caused below from bringing the controls back in the middle
          // of the gesture.
          canShowPlayIcon = false;
          startPlaybackEventually = recordStateType == RecordState.StateType.PLAYING;
          if (startPlaybackEventually) {
            RecordService.pausePlayback(getActivity());
          }
          touchListenerStateType = TouchListenerStateType.PAUSING;
          break;
        case MotionEvent.ACTION_UP:
          switch (touchListenerStateType) {
            case PAUSING:
              canShowPlayIcon = true;
              rootView.findViewById(R.id.play_button).setVisibility(View.VISIBLE);
              rootView.findViewById(R.id.range_bar).setVisibility(View.VISIBLE);
              rootView.findViewById(R.id.screenshot_button).setVisibility(View.VISIBLE);
              rootView.findViewById(R.id.rotate_button).setVisibility(View.VISIBLE);
              if (stateCallback != null) {
                stateCallback.onFullScreen(false);
              }
              break;
            case SEEKING:
              if (startPlaybackEventually) {
                RangeBar rangeBar = (RangeBar) rootView.findViewById(R.id.range_bar);
                // Resumes from the chosen offset up to the right end of the selected range.
                RecordService.startPlayback(getActivity(), newPlayerOffsetMs, rangeBar.getRightValue());
              } else {
                rootView.findViewById(R.id.play_button).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.range_bar).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.screenshot_button).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.rotate_button).setVisibility(View.VISIBLE);
                if (stateCallback != null) {
                  stateCallback.onFullScreen(false);
                }
              }
              break;
          }
          break;
        case MotionEvent.ACTION_MOVE:
          switch (touchListenerStateType) {
            case PAUSING:
              long timeMs = System.currentTimeMillis();
              // A move becomes a seek only once it arrives after the time margin; a quick tap
              // never reaches this point and stays PAUSING.
              if (timeMs - startTimeMs >= startGestureTimeMarginMs) {
                rootView.findViewById(R.id.play_button).setVisibility(View.GONE);
                rootView.findViewById(R.id.range_bar).setVisibility(View.GONE);
                rootView.findViewById(R.id.screenshot_button).setVisibility(View.GONE);
                rootView.findViewById(R.id.rotate_button).setVisibility(View.GONE);
                if (stateCallback != null) {
                  stateCallback.onFullScreen(true);
                }
                touchListenerStateType = TouchListenerStateType.SEEKING;
              }
              break;
            case SEEKING:
              // Prevents a division by zero if the metrics were not filled.
              if (metrics.widthPixels == 0) {
                break;
              }
              RangeBar rangeBar = (RangeBar) rootView.findViewById(R.id.range_bar);
              if (rangeBar == null) {
                break;
              }
              // The full screen width maps onto the selected range: with a range of 1000 to 5000
              // on a 1000-pixel-wide screen, x=250 gives 250*4000/1000+1000 = 2000 ms.
              float newOffset = (event.getRawX() * rangeBar.getDiffValue()) / metrics.widthPixels + rangeBar.getLeftValue();
              // Moves of less than 100 ms are ignored, which limits frame render requests.
              if (Math.abs(newOffset - newPlayerOffsetMs) >= seekOffsetMarginMs) {
                newPlayerOffsetMs = (int) newOffset;
                long currStartTimeMs = System.currentTimeMillis();
                if (currStartTimeMs - startTimeMs >= startGestureTimeMarginMs) {
                  startTimeMs = currStartTimeMs;
                }
                // Updates the progress bar right away instead of waiting for the next progress
                // broadcast.
                playbackProgress.offsetMs = newPlayerOffsetMs;
                int percentage = (int) ((playbackProgress.offsetMs - rangeBar.getLeftValue()) * 100L / rangeBar.getDiffValue());
                progressBar.setProgress(percentage);
                RecordService.renderFramePlayback(getActivity(), newPlayerOffsetMs);
              }
              break;
          }
          break;
      }
      // Returning true on the down event is what keeps the later move and up events of the gesture
      // coming to this listener.
      return true;
    }
  };

  /**
   * Playback starts as soon as the surface exists: the service is configured with the surface,
   * then plays from 0 to the right end of the range.
   */
  private final SurfaceView.Callback surfaceViewCallback = new SurfaceView.Callback() {
    @Override
    public void surfaceCreated(Surface surface) {
      Trace.d(TAG, "surfaceCreated/callback=" + hashCode());
      RecordService.configurePlayback(getActivity(), surface);
      RangeBar rangeBar = (RangeBar) getView().findViewById(R.id.range_bar);
      RecordService.startPlayback(getActivity(), 0, rangeBar.getRightValue());
    }

    @Override
    public void surfaceChanged(int width, int height) {
      Trace.d(TAG, "surfaceChanged");
    }

    // Receives the location of a saved screenshot and passes it on to shareFile.
    @Override
    public void surfaceExported(String dirName, String fileName) {
      shareFile(dirName, fileName, IMAGE_MIME_TYPE);
    }
  };

  private final View.OnClickListener onPlayClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // In the PLAYING or PLAYBACK_PAUSED state a tap goes to pausePlayback. Otherwise, playback
      // restarts from the left end if the resume offset equals the right end, and resumes from
      // newPlayerOffsetMs if not.
      if (recordStateType == RecordState.StateType.PLAYING ||
              recordStateType == RecordState.StateType.PLAYBACK_PAUSED) {
        RecordService.pausePlayback(getActivity());
      } else {
        View rootView = getView();
        if (rootView != null) {
          RangeBar rangeBar = (RangeBar) rootView.findViewById(R.id.range_bar);
          if (rangeBar != null) {
            if (newPlayerOffsetMs == rangeBar.getRightValue()) {
              RecordService.startPlayback(getActivity(), rangeBar.getLeftValue(), rangeBar.getRightValue());
            } else {
              RecordService.startPlayback(getActivity(), newPlayerOffsetMs, rangeBar.getRightValue());
            }
          }
        }
      }
    }
  };

  private final View.OnClickListener onScreenshotClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Without the write permission, the request is made and the export continues in
      // onRequestPermissionsResult once the permission is granted.
      if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionType.EXPORT_PHOTO.ordinal());
      } else {
        doScreenshotExport();
      }
    }
  };

  private final View.OnClickListener onRotateClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (surfaceView != null) {
        // Only flipped changes here; rotated90 keeps the value from setDefaultLayout.
        viewLayout.flipped = !viewLayout.flipped;
        surfaceView.flip();
      }
    }
  };

  /**
   * Follows the current flip state, so the result changes with each rotate tap.
   */
  public int getRotationDegrees() {
    return viewLayout.getRotationDegrees();
  }

  /**
   * Both getters read the range bar and need the view to exist.
   */
  public int getSelectedStartOffsetMs() {
    RangeBar rangeBar = (RangeBar) getView().findViewById(R.id.range_bar);
    return rangeBar.getLeftValue();
  }

  public int getSelectedStopOffsetMs() {
    RangeBar rangeBar = (RangeBar) getView().findViewById(R.id.range_bar);
    return rangeBar.getRightValue();
  }

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public PlaybackFragment() {
  }

  public void setStateCallback(StateCallback cb) {
    stateCallback = cb;
  }

  @Override
  public void onRequestPermissionsResult(
          final int requestCode, final String permissions[], final int[] grantResults) {
    // The export runs only on a single granted result for the export request code; a denial does
    // nothing.
    if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      if (requestCode == PermissionType.EXPORT_PHOTO.ordinal()) {
        doScreenshotExport();
      }
    }
  }

  /**
   * Has the media scanner index the new file, then posts the toast through a handler on the main
   * looper.
   */
  private void shareFile(String dirName, String fileName, String mimeType) {
    final String[] paths = new String[] { dirName + "/" + fileName };
    MediaScannerConnection.scanFile(getActivity(), paths, new String[] { mimeType }, null);
    Handler handler = new Handler(getActivity().getMainLooper());
    handler.post(new Runnable() {
      public void run() {
        Toast.makeText(getActivity(), getString(R.string.information_file_saved)+exportDirName+ "\n" +fileName,
                Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * EXITING finishes the activity. PLAYING hides the controls, enters full screen and keeps the
   * screen on. PLAYBACK_STOPPED or PLAYBACK_PAUSED clears keep-screen-on and shows the controls
   * only when canShowPlayIcon allows it.
   */
  private void handleMessage(Intent intent) {
    recordStateType = RecordState.detach(intent);
    Trace.d(TAG, "state updated to " + recordStateType);
    if (recordStateType == RecordState.StateType.EXITING) {
      getActivity().finish();
    } else if (recordStateType == RecordState.StateType.PLAYING) {
      View rootView = getView();
      if (rootView != null) {
        rootView.findViewById(R.id.play_button).setVisibility(View.GONE);
        rootView.findViewById(R.id.range_bar).setVisibility(View.GONE);
        rootView.findViewById(R.id.screenshot_button).setVisibility(View.GONE);
        rootView.findViewById(R.id.rotate_button).setVisibility(View.GONE);
        if (stateCallback != null) {
          stateCallback.onFullScreen(true);
        }
      }
      getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else if (recordStateType == RecordState.StateType.PLAYBACK_STOPPED ||
            recordStateType == RecordState.StateType.PLAYBACK_PAUSED) {
      if (canShowPlayIcon) {
        View rootView = getView();
        if (rootView != null) {
          rootView.findViewById(R.id.play_button).setVisibility(View.VISIBLE);
          rootView.findViewById(R.id.range_bar).setVisibility(View.VISIBLE);
          rootView.findViewById(R.id.screenshot_button).setVisibility(View.VISIBLE);
          rootView.findViewById(R.id.rotate_button).setVisibility(View.VISIBLE);
          if (stateCallback != null) {
            stateCallback.onFullScreen(false);
          }
        }
      }
      getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /**
   * Fills the export settings with the directory from Utils and JPEG at quality 100, then passes
   * them to the surface view's saveView.
   */
  private void saveScreenshot(SurfaceView view, String fileName) {
    BitmapProperties exportProperties = new BitmapProperties();
    exportProperties.directory = Utils.getExportDirectoryName(exportDirName);
    exportProperties.filename = fileName;
    exportProperties.format = BITMAP_FORMAT;
    exportProperties.quality = BITMAP_QUALITY;

    view.saveView(exportProperties);
  }

  private void doScreenshotExport() {
    final String fileName = Utils.createExportFileName(BITMAP_SUFFIX) + BITMAP_EXTENSION;
    saveScreenshot(surfaceView, fileName);
  }

  public static PlaybackFragment getInstance() {
    return instance;
  }

  @Override
  public void onClick(View v) {
  }

  @Override
  public void onPause() {
    super.onPause();
    // Leaving the screen pauses running playback instead of stopping it.
    if (recordStateType == RecordState.StateType.PLAYING) {
      RecordService.pausePlayback(getActivity());
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if(getArguments() != null ) {
      exportDirName = getArguments().getString(ARG_EXPORT_DIR_NAME);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Without intent extras, recordStateType stays unset until the first state broadcast arrives.
    Bundle bundle = getActivity().getIntent().getExtras();
    if (bundle != null) {
      if (bundle.containsKey(RecordState.STATE_TYPE)) {
        recordStateType = RecordState.fromValue(bundle.getInt(RecordState.STATE_TYPE));
      } else {
        recordStateType = RecordState.StateType.UNDEFINED;
      }
    }
    Trace.d(TAG, "onCreate, initialized with state "+recordStateType);
    // Lets the first pause or stop broadcast bring the controls back.
    canShowPlayIcon = true;

    View rootView = inflater.inflate(R.layout.fragment_playback_view, container, false);
    progressBar = (ProgressBar) rootView.findViewById(R.id.playback_progress);

    RangeBar rangeBar = (RangeBar) rootView.findViewById(R.id.range_bar);
    if (rangeBar != null) {
      rangeBar.setCallback(rangeBarCallback);
      // The range starts as the whole clip, from 0 to the duration argument.
      rangeBar.setRanges(0, getArguments().getInt(ARG_DURATION_MS), minExportRangeMs, seekOffsetMarginMs);
    }

    RelativeLayout playerLayout = (RelativeLayout) rootView.findViewById(R.id.player_surface_layout);
    // Built here because setDefaultLayout needs the attached activity.
    viewLayout = new ViewLayout();

    surfaceView = new SurfaceView(getActivity());
    surfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    surfaceView.setCallback(surfaceViewCallback);
    surfaceView.setOnTouchListener(surfaceOnTouchListener);
    // The surface starts in the orientation derived from the display rotation.
    surfaceView.init(viewLayout.flipped, viewLayout.rotated90);
    playerLayout.addView(surfaceView);

    rootView.findViewById(R.id.play_button).setOnClickListener(onPlayClickListener);
    rootView.findViewById(R.id.screenshot_button).setOnClickListener(onScreenshotClickListener);
    rootView.findViewById(R.id.rotate_button).setOnClickListener(onRotateClickListener);

    Display display = getActivity().getWindowManager().getDefaultDisplay();
    metrics = new DisplayMetrics();
    // getRealMetrics covers the full display, which matches the raw screen coordinates used when
    // seeking.
    display.getRealMetrics(metrics);

    LayoutMargins m = LayoutMargins.getLayoutMargins(getActivity(), getActivity().getWindow());
    RelativeLayout osdView = (RelativeLayout) rootView.findViewById(R.id.playback_osd_view);
    RelativeLayout.LayoutParams relMargins = (RelativeLayout.LayoutParams) osdView.getLayoutParams();
    // Keeps the on-screen controls clear of the right and bottom margins that LayoutMargins
    // returns.
    relMargins.setMargins(0, 0, m.right, m.bottom);
    osdView.setLayoutParams(relMargins);

    // These receivers are released in onDestroy, not when the view is torn down.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playbackProgressUpdateReceiver,
            new IntentFilter(PlaybackProgress.FILTER));

    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateUpdateReceiver,
            new IntentFilter(RecordState.FILTER));

    return rootView;
  }

  @Override
  public void onDestroy() {
    Trace.d(TAG, "onDestroy");
    super.onDestroy();

    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateUpdateReceiver);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playbackProgressUpdateReceiver);
    // When the service has announced EXITING, playback is not stopped again; in any other state
    // the bar is reset and playback is stopped.
    if (recordStateType != RecordState.StateType.EXITING) {
      progressBar.setProgress(0);
      RecordService.stopPlayback(getActivity());
    }
    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
