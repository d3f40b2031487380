/*
 * Passes encoder output to a native recorder library loaded when the class initialises, and
 * exposes that library's export to MP4, playback, app monitor and duration queries. initialize
 * must succeed first: apart from formatChanged and isPaused, every other method checks
 * isInitialized and otherwise does nothing or returns 0. write drops chunks while paused. When
 * blanks are not allowed, pause and resume build a running timestamp correction that is sent to
 * the native side. reset clears native state and the pause bookkeeping, and freeResources releases
 * the native side so initialize can run again.
 */
package net.rallalor.appscopemedia;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import net.rallalor.util.Trace;

/**
 * Data sink that passes encoded video to the native recorder library.
 */
public class EncoderNativeSink implements VideoEncoder.DataSink {
    private static final String TAG = "EncoderNativeSink";


    private static final String LIBRARY_NAME = "apprecorder";

    /**
     * Guards every native call except nSetFormat. Only a successful nInitialize sets it, and
     * freeResources clears it.
     */
    private boolean isInitialized = false;

    private ExportCallback exportCallback = null;

    /**
     * Stored by configurePlayback as well as being passed to the native side.
     */
    private PlaybackCallback playbackCallback = null;

    /**
     * Total milliseconds of paused time since initialize or reset, sent to the native side on each
     * resume when blanks are not allowed.
     */
    private long ptsCorrectionMs;
    /**
     * System.nanoTime reading at the start of the current pause, or 0 when no pause is pending.
     */
    private long pauseTimestampNs;
    private boolean isPaused;
    private boolean allowBlanks;

    static {
        // Loaded before LIBRARY_NAME, so its symbols are present when the recorder library loads.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary(LIBRARY_NAME);
    }

    /**
     * Supplied to initialize and handed to every nStartExportToMp4 call.
     */
    public interface ExportCallback {
        public void onStart();
        public void onError();
        public void onProgress(int percentageComplete);
        public void onStop(String path, String fileName);
    }

    public interface PlaybackCallback {
        public void onStart();
        public void onPause();
        public void onStop();
        public void onProgress(int currentPositionMs);
        public void onVideoSizeUpdate(int width, int height);
    }

    public interface AppMonitorCallback {
        public void onForeground(String foregroundAppName);
        public void onBackground(String foregroundAppName);
    }

    private class VideoSize {
        public int width;
        public int height;
    }

    /**
     * Creates the sink.

     * @param allowBlanks
     *            if false, paused periods are removed from the timestamps
     */
    public EncoderNativeSink(boolean allowBlanks) {
        this.allowBlanks = allowBlanks;
    }

    public boolean initialize(int bufferSizeBytes, ExportCallback exportCallback) {
        boolean result = false;
        // A second call while initialized, or a null callback, changes nothing and returns false.
        // The callback and pause fields are set even if nInitialize fails, and isInitialized then
        // stays false.
        if (!isInitialized && (exportCallback != null)) {
            this.isInitialized = nInitialize(bufferSizeBytes);
            this.exportCallback = exportCallback;
            result = isInitialized;
            this.isPaused = false;
            this.pauseTimestampNs = 0;
            this.ptsCorrectionMs = 0;
        }
        return result;
    }

    public void freeResources() {
        if (isInitialized) {
            nFreeResources();
            isInitialized = false;
        }
    }

    public void reset() {
        if (isInitialized) {
            nReset();
            this.pauseTimestampNs = 0;
            this.ptsCorrectionMs = 0;
            this.isPaused = false;
        }
    }

    /**
     * The parameter order differs from the native call, which takes workingDir and uuid first,
     * then the time range, rotation and includeBlank.
     */
    public void startExportToMp4File(int startMs, int endMs, int degrees, String workingDir, String uuid, boolean includeBlank) {
        if (isInitialized) {
            Trace.d(TAG, "Start export to dir: " + workingDir + ", file prefix: " + uuid);
            nStartExportToMp4(workingDir, uuid, startMs, endMs, degrees, includeBlank, exportCallback);
        }
    }

    public void stopExportToMp4File() {
        if (isInitialized) {
            Trace.d(TAG, "Stop export to file");
            nStopExportToMp4();
        }
    }

    public void startAppMonitor(String appIdList[], AppMonitorCallback appMonitorCallback) {
        if (isInitialized) {
            Trace.d(TAG, "Start monitor");
            nStartAppMonitor(appIdList, appMonitorCallback);
        }
    }

    public void stopAppMonitor() {
        if (isInitialized) {
            Trace.d(TAG, "Stop monitor");
            nStopAppMonitor();
        }
    }

    public void configurePlayback(Surface surface, PlaybackCallback playbackCallback) {
        if (isInitialized) {
            Trace.d(TAG, "Configure playback");
            this.playbackCallback = playbackCallback;
            nConfigurePlayback(surface, playbackCallback);
        }
    }

    public void startPlayback(int startTimeMs, int endTimeMs) {
        if (isInitialized) {
            Trace.d(TAG, "Start playback from " + startTimeMs + " to " + endTimeMs + " ms");
            nStartPlayback(startTimeMs, endTimeMs);
        }
    }

    /**
     * This single-argument form starts at startTimeMs with no end time, through
     * nStartPlaybackFrom.
     */
    public void startPlayback(int startTimeMs) {
        if (isInitialized) {
            Trace.d(TAG, "Start playback from " + startTimeMs);
            nStartPlaybackFrom(startTimeMs);
        }
    }

    public void renderFramePlayback(int positionMs) {
        if (isInitialized) {
            Trace.d(TAG, "Render frame playback at " + positionMs + " ms");
            nRenderFramePlayback(positionMs);
        }
    }

    public void seekPlayback(int seekPositionMs) {
        if (isInitialized) {
            Trace.d(TAG, "Seek playback to " + seekPositionMs + " ms");
            nSeekPlayback(seekPositionMs);
        }
    }

    public void pausePlayback() {
        if (isInitialized) {
            Trace.d(TAG, "Pause playback");
            nPausePlayback();
        }
    }

    public void stopPlayback() {
        if (isInitialized) {
            Trace.d(TAG, "Stop playback");
            nStopPlayback();
        }
    }

    /**
     * nGetStatePlayback returns void, so this method hands no state back to its caller.
     */
    public void getStatePlayback() {
        if (isInitialized) {
            Trace.d(TAG, "Get state playback");
            nGetStatePlayback();
        }
    }

    @Override
    public int write(ByteBuffer outputBuffer,
                     MediaCodec.BufferInfo bufferInfo) {


        int chunkSize = 0;
        // Returns the native byte count, or 0 when not initialized or when paused; in those cases
        // the encoded chunk is discarded.
        if (isInitialized && !isPaused) {
            chunkSize = nWriteVideoChunk(outputBuffer, bufferInfo);
        }

        return chunkSize;
    }

    /**
     * pauseTimestampNs holds a System.nanoTime() reading, and the difference is divided by
     * 1,000,000 to get milliseconds. A 2.5 s pause adds 2,500,000,000 / 1,000,000 = 2500 ms to the
     * correction. The running total is handed to the native side on resume, and the pause counts
     * once, however many resumes follow it.
     */
    public void pause(boolean pause) {

        if (isInitialized) {
            // isPaused follows the argument even when blanks are allowed; timestamps are then left
            // unchanged, so the pause remains a gap.
            isPaused = pause;

            if (!allowBlanks) {
                if (pause) {
                    // A second pause(true) without a resume overwrites the start time, so only the
                    // time since the latest pause call is counted.
                    pauseTimestampNs = System.nanoTime();
                } else if (pauseTimestampNs != 0) {
                    ptsCorrectionMs += (System.nanoTime() - pauseTimestampNs) / 1000000;
                    pauseTimestampNs = 0;
                    nSetPtsCorrection(ptsCorrectionMs);
                }
            }
        }

    }

    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Returns 0 before initialize or after freeResources instead of calling the native side;
     * getStartTimeEpochMs does the same.
     */
    public int getDurationMs() {
        int durationMs = 0;
        if (isInitialized) {
            durationMs = nGetDurationMs();
        }

        return durationMs;
    }

    public long getStartTimeEpochMs() {
        long startTimeMs = 0;
        if (isInitialized) {
            startTimeMs = nGetStartTimeEpochMs();
        }

        return startTimeMs;
    }

    @Override
    public void formatChanged(MediaCodec encoder, MediaFormat inputFormat, MediaFormat outputFormat) {
        // Forwarded without the isInitialized check, so it reaches the native side even before
        // initialize.
        nSetFormat(encoder, inputFormat, outputFormat);
    }

    /**
     * The natives are static and take no per-object handle, so every EncoderNativeSink drives the
     * same native state.
     */
    public static native boolean nInitialize(int bufferSizeBytes);
    public static native boolean nReset();
    public static native void nFreeResources();
    public static native int nWriteVideoChunk(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo);
    public static native void nSetPtsCorrection(long ptsCorrectionMs);
    public static native boolean nGetVideoSize(VideoSize videoSize, int srcVideoFormat);
    public static native boolean nSetFormat(MediaCodec encoder,
                                             MediaFormat inputFormat,
                                             MediaFormat outputFormat);
    public static native boolean nStartExportToMp4(String workingDir, String uuid, int startMs, int endMs, int videoRotationDegrees, boolean includeBlank, ExportCallback callback);
    public static native boolean nStopExportToMp4();
    public static native boolean nStartAppMonitor(String appIdList[], AppMonitorCallback callback);
    public static native boolean nStopAppMonitor();
    public static native boolean nConfigurePlayback(Surface surface, PlaybackCallback callback);
    public static native boolean nStartPlayback(int startTimeMs, int endTimeMs);
    public static native boolean nStartPlaybackFrom(int startTimeMs);
    public static native boolean nRenderFramePlayback(int positionMs);
    public static native boolean nSeekPlayback(int seekPositionMs);
    public static native boolean nPausePlayback();
    public static native boolean nStopPlayback();
    public static native void nGetStatePlayback();
    public static native int nGetDurationMs();
    public static native long nGetStartTimeEpochMs();
}
