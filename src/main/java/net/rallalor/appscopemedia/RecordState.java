/*
 * Defines the recorder's state names and sends one of them over a local broadcast with action
 * FILTER, stored as the enum ordinal under the enum's class name. broadcastStateUpdate sends only
 * the StateType. detach and getStateType turn a received Intent back into a StateType, giving
 * UNDEFINED when the extra is absent. A RecordState object is a separate holder that pairs a
 * StateType with one payload object, chosen by the constructor that built it; the other payload
 * fields stay null.
 */
package net.rallalor.appscopemedia;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class RecordState {
    public static final String FILTER                   = "RecordState.FILTER";
    public static final String STATE_TYPE               = "RecordState.STATE_TYPE";
    public static final String VIDEO_ORIENTATION        = "RecordState.VIDEO_ORIENTATION";
    public static final String APP_ID                   = "RecordState.APP_ID";
    public static final String APP_NAME                 = "RecordState.APP_NAME";
    public static final String VIDEO_ID                 = "RecordState.VIDEO_ID";

    /**
     * Values travel by ordinal, so sender and receiver depend on this order: inserting or
     * reordering constants changes what a stored number means.
     */
    public enum StateType {
        UNDEFINED,
        EXITING,
        RESET,
        NO_PERMISSION,
        RECORDING,
        RECORDING_PAUSED,
        RECORDING_PAUSING,
        RECORDING_STARTING,
        RECORDING_RESTARTING,
        RECORDING_ORIENTATION_CHANGED,
        PLAYING,
        PLAYBACK_STARTING,
        PLAYBACK_PAUSED,
        PLAYBACK_STOPPED,
        EXPORTING,
        EXPORT_READY,
    }

    /**
     * Writes into the given Intent and returns that same Intent, so calls can be chained as
     * broadcastStateUpdate does.
     */
    public static Intent attach(StateType stateType, Intent intent) {
        intent.putExtra(StateType.class.getName(), stateType.ordinal());
        return intent;
    }

    public static StateType detach(Intent intent) {
        StateType ret = StateType.UNDEFINED;
        if (intent.hasExtra(StateType.class.getName())) {
            ret = StateType.values()[intent.getIntExtra(StateType.class.getName(), -1)];
        }
        return ret;
    }

    /**
     * There is no range check, so an int outside 0..15, the indices of the 16 constants, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static StateType fromValue(int stateVal) {
        return StateType.values()[stateVal];
    }

    public static void broadcastStateUpdate(Context context, StateType stateType) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(RecordState.attach(stateType, new Intent(FILTER)));
    }

    public static StateType getStateType(Intent intentMsg) {
        return RecordState.detach(intentMsg);
    }

    public StateType stateType;

    /**
     * Leaves stateType and every payload null.
     */
    public RecordState() {}

    public static class ResetState {}

    public RecordState(ResetState obj) {
        stateType = StateType.RESET;
        resetState = obj;
    }

    public ResetState resetState;

    /**
     * Payload for RECORDING; both durations are in milliseconds.
     */
    public static class RecordingState {
        public int currentDurationMs;
        public int estimatedDurationMs;
        public int w;
        public int h;

        public RecordingState(int currentDurationMs, int estimatedDurationMs, int w, int h) {
            this.currentDurationMs = currentDurationMs;
            this.estimatedDurationMs = estimatedDurationMs;
            this.w = w;
            this.h = h;
        }
    }
    public RecordingState recordingState;
    public RecordState(RecordingState obj) {
        stateType = StateType.RECORDING;
        recordingState = obj;
    }

    public static class RecordingPausedState {
        public int currentDurationMs;

        public RecordingPausedState(int currentDurationMs) {
            this.currentDurationMs = currentDurationMs;
        }
    }
    public RecordingPausedState recordingPausedState;
    public RecordState(RecordingPausedState obj) {
        stateType = StateType.RECORDING_PAUSED;
        recordingPausedState = obj;
    }

    /**
     * Payload for EXPORTING; the percentage is stored as given, with no clamping.
     */
    public static class ExportingState {
        public int percentageComplete;

        public ExportingState(int percentageComplete) {
            this.percentageComplete = percentageComplete;
        }
    }
    public ExportingState exportingState;
    public RecordState(ExportingState obj) {
        stateType = StateType.EXPORTING;
        exportingState = obj;
    }

    public static class ExportReadyState {
        public String videoFilePath;

        public ExportReadyState(String videoFilePath) {
            this.videoFilePath = videoFilePath;
        }
    }
    public ExportReadyState exportReadyState;
    public RecordState(ExportReadyState obj) {
        stateType = StateType.EXPORT_READY;
        exportReadyState = obj;
    }

    public static class PlayingState {
        public int durationMs;
        public int startPositionMs;
        public int stopPositionMs;
        public int currentPositionMs;

        /**
         * Only the current position is set; the duration and the start and stop positions stay 0
         * until assigned directly.
         */
        public PlayingState(int currentPositionMs) {
            this.currentPositionMs = currentPositionMs;
        }
    }
    public PlayingState playingState;
    public RecordState(PlayingState obj) {
        stateType = StateType.PLAYING;
        playingState = obj;
    }

    /**
     * StoppedState and PausedState take no constructor arguments; callers fill in the public
     * fields after creating them.
     */
    public static class StoppedState {
        public int durationMs;
        public int startPositionMs;
        public int stopPositionMs;
        public int currentPositionMs;
    }
    public StoppedState stoppedState;
    public RecordState(StoppedState obj) {
        stateType = StateType.PLAYBACK_STOPPED;
        stoppedState = obj;
    }

    public static class PausedState {
        public int durationMs;
        public int startPositionMs;
        public int stopPositionMs;
        public int currentPositionMs;
    }
    public PausedState pausedState;
    public RecordState(PausedState obj) {
        stateType = StateType.PLAYBACK_PAUSED;
        pausedState = obj;
    }
}
