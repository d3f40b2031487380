/*
 * Moves a video's width, height, duration and start time through Intent extras. attach writes the
 * four fields as extras under private keys, and detach reads them back into a new object.
 * broadcastVideoProperties wraps attach in a local broadcast, so a receiver registered for FILTER
 * gets the values back by calling detach on the intent it receives.
 */
package net.rallalor.appscopemedia;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plain value holder. Every field is 0 until assigned. RecordService delivers it as a local
 * broadcast sent on FILTER.
 */
public class VideoProperties
{
    public static final String FILTER = "VideoProperties.FILTER";
    private static final String W = "VideoProperties.W";
    private static final String H = "VideoProperties.H";
    private static final String DURATION_MS = "VideoProperties.DURATION_MS";
    private static final String START_TIME_EPOCH_MS = "VideoProperties.START_TIME_EPOCH_MS";

    /**
     * width...
     */
    public int w = 0;

    /**
     * height...
     */
    public int h = 0;

    /**
     * duration...
     */
    public int durationMs = 0;

    /**
     * video start time in epoch time ms...
     */
    public long startTimeEpochMs = 0;

    /**
     * Writes all four fields onto the given intent and returns that same intent, so the call can
     * be chained into sendBroadcast.
     */
    public static Intent attach(Intent intent, VideoProperties videoProperties)
    {
        intent.putExtra(W, videoProperties.w);
        intent.putExtra(H, videoProperties.h);
        intent.putExtra(DURATION_MS, videoProperties.durationMs);
        intent.putExtra(START_TIME_EPOCH_MS, videoProperties.startTimeEpochMs);
        return intent;
    }

    /**
     * Any missing extra reads as 0, so an intent carrying none of them yields an object in which
     * every field is zero.
     */
    public static VideoProperties detach(Intent intent)
    {
        VideoProperties videoProperties = new VideoProperties();
        videoProperties.w = intent.getIntExtra(W, 0);
        videoProperties.h = intent.getIntExtra(H, 0);
        videoProperties.durationMs = intent.getIntExtra(DURATION_MS, 0);
        videoProperties.startTimeEpochMs = intent.getLongExtra(START_TIME_EPOCH_MS, 0);
        return videoProperties;
    }

    /**
     * The broadcast goes only to receivers registered with LocalBroadcastManager on FILTER, inside
     * this app's process.
     */
    public static void broadcastVideoProperties(Context context, VideoProperties videoProperties)
    {
        LocalBroadcastManager.getInstance(context).sendBroadcast(VideoProperties.attach(new Intent(FILTER), videoProperties));
    }
}
