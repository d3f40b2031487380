/*
 * Holds one process-wide, mutable set of recording and screen options in public fields, reached
 * through getInstance. Each field starts at a default constant, and callers change the fields
 * directly.
 */
package net.rallalor.appscopemedia;

/**
 * Holds media settings and makes them available for all app fragments
 */
public class MediaSettings {
    /**
     * 4*1024*1024 = 4,194,304 bits per second.
     */
    static private final int DEFAULT_MEDIA_FORMAT_BITRATE_BITPS = 4*1024*1024;
    /**
     * 100*1024*1024 = 104,857,600 bytes.
     */
    static private final int DEFAULT_RING_BUFFER_SIZE_BYTES = 100*1024*1024;
    static private final int DEFAULT_MEDIA_FORMAT_FRAMERATE = 24;
    static private final int DEFAULT_MEDIA_FORMAT_IFRAME_INTERVAL_SEC = 1;

    /**
     * All four flags start false, so by default CameraPreviewFragment enables no screen-on
     * behaviour.
     */
    static private final boolean DEFAULT_ALLOW_VIDEO_BLANKS = false;
    static private final boolean DEFAULT_KEEP_DEVICE_AWAKE = false;
    static private final boolean DEFAULT_KEEP_SCREEN_ON = false;
    static private final boolean DEFAULT_KEEP_SCREEN_ON_CHARGING = false;

    /**
     * Created at class load. The public constructor still allows separate instances, which
     * getInstance never returns.
     */
    private static MediaSettings instance = new MediaSettings();

    public MediaSettings() {
        mediaFormatBitrateBitps = DEFAULT_MEDIA_FORMAT_BITRATE_BITPS;
        mediaFormatFramerate = DEFAULT_MEDIA_FORMAT_FRAMERATE;
        mediaFormatIframeIntervalSec = DEFAULT_MEDIA_FORMAT_IFRAME_INTERVAL_SEC;
        ringBufferSizeBytes = DEFAULT_RING_BUFFER_SIZE_BYTES;
        allowVideoBlanks = DEFAULT_ALLOW_VIDEO_BLANKS;
        keepDeviceAwake = DEFAULT_KEEP_DEVICE_AWAKE;
        keepScreenOn = DEFAULT_KEEP_SCREEN_ON;
        keepScreenOnCharging = DEFAULT_KEEP_SCREEN_ON_CHARGING;
    }

    public static MediaSettings getInstance() {
        return instance;
    }

    public int mediaFormatBitrateBitps;
    public int mediaFormatFramerate;
    public int mediaFormatIframeIntervalSec;
    public int ringBufferSizeBytes;
    public boolean allowVideoBlanks;
    public boolean keepDeviceAwake;
    public boolean keepScreenOn;
    public boolean keepScreenOnCharging;
}
