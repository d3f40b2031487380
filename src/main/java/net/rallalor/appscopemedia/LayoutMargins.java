/*
 * Measures how far the window's visible display frame falls short of the full physical screen and
 * returns the right and bottom gaps, which are used as overlay margins.
 */
package net.rallalor.appscopemedia;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

public class LayoutMargins {
    public int right;
    public int bottom;

    public LayoutMargins() {
        right = 0;
        bottom = 0;
    }

    public static LayoutMargins getLayoutMargins (Context context, Window window) {
        LayoutMargins margins = new LayoutMargins();
        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);

        // For example, a 1080x1920 screen with a visible frame of 1080x1776 gives right 0 and
        // bottom 144.
        margins.right = metrics.widthPixels - rect.width();
        margins.bottom = metrics.heightPixels - rect.height();

        return margins;
    }
}
