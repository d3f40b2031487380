/*
 * Plain holder for where and how a bitmap is compressed and saved.
 */
package net.rallalor.ui;

import android.graphics.Bitmap;

/**
 * Bitmap format data.
 */
public class BitmapProperties {
    public String filename;
    public String directory;
    public Bitmap.CompressFormat format;
    public int quality;
}
