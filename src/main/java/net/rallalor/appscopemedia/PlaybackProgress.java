/*
 * Carries the playback position and clip length as extras on a local broadcast.
 * broadcastProgressUpdate packs both values with attach and sends them under FILTER. Receivers
 * rebuild an instance with detach, which reads a missing extra as 0.
 */
package net.rallalor.appscopemedia;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class PlaybackProgress {
  public static final String FILTER = "PlaybackProgress.FILTER";
  private static final String DURATION_MS = "PlaybackProgress.DURATION_MS";
  private static final String POSITION_MS = "PlaybackProgress.POSITION_MS";

  /**
   * Both fields are public and mutable; PlaybackFragment writes offsetMs directly while seeking.
   */
  public int offsetMs;
  public int durationMs;

  public PlaybackProgress(int offsetMs, int durationMs) {
    this.offsetMs = offsetMs;
    this.durationMs = durationMs;
  }

  public int getPercentage() {
    // Integer percent of the whole duration, for example 1500*100/6000 = 25, counted in long so
    // that offsets past about six hours do not overflow. A zero duration gives 0.
    return durationMs != 0 ? (int) (offsetMs * 100L / durationMs) : 0;
  }

  /**
   * Returns the intent it was given, so a call can be chained with sending it.
   */
  public static Intent attach(Intent intent, int offsetMs, int durationMs) {
    intent.putExtra(PlaybackProgress.DURATION_MS, durationMs);
    intent.putExtra(PlaybackProgress.POSITION_MS, offsetMs);
    return intent;
  }

  /**
   * Missing extras default to 0, so an intent without them yields a zero duration, and
   * getPercentage then returns 0.
   */
  public static PlaybackProgress detach(Intent intent) {
    int offsetMs = intent.getIntExtra(PlaybackProgress.POSITION_MS, 0);
    int durationMs = intent.getIntExtra(PlaybackProgress.DURATION_MS, 0);
    return new PlaybackProgress(offsetMs, durationMs);
  }

  public static void broadcastProgressUpdate(Context context, int offsetMs, int durationMs) {
    Intent intent = attach(new Intent(PlaybackProgress.FILTER), offsetMs, durationMs);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
}
