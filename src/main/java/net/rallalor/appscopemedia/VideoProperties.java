package net.rallalor.appscopemedia;

/**
 * Plain value holder. Every field is 0 until assigned.
 */
public class VideoProperties
{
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
}
