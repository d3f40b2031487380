/*
 * Plain mutable holder for a bitmap's directory, file name, compress format and quality.
 */
package net.rallalor.appscopemedia;

import android.graphics.Bitmap;

public class BitmapProperties
{
    public BitmapProperties()
    {
    }

    public String directory;
    public String filename;
    public Bitmap.CompressFormat format;
    public int quality;
}
