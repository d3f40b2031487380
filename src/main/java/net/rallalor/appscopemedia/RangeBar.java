/*
 * Draws a horizontal track with two draggable thumbs that select a sub-range of integer values
 * between minValue and maxValue. Each Thumb stores only its left edge in pixels, and normalize
 * turns pixel distances into value units whenever a value is read or reported. onSizeChanged has
 * to run before touches are handled, since it gives both thumbs their pixel limits and puts them
 * at the two ends. onTouchEvent then picks a thumb on down and moves it on each move that keeps
 * minRange, reporting to the Callback once the value has changed by at least minStep.
 */
package net.rallalor.appscopemedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class RangeBar extends ImageView {

    private int thumbWidthPx;
    private int thumbHeightPx;
    private int lineHeightPx;
    private final int thumbWidthDp = 36;
    private final int thumbHeightDp = 36;
    private final int lineHeightDp = 4;
    private Bitmap thumbBitmap;
    private Rect lineRect;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Thumb leftThumb;
    private Thumb rightThumb;
    private Thumb currentThumb;
    private int minValue = 0;
    private int maxValue = 100;
    private int minRange = 1;
    /**
     * Smallest change in value, measured against normalizedPrevious, that a drag must make before
     * the Callback is called; 0 reports every accepted move.
     */
    private int minStep = 0;
    /**
     * Last value reported to the Callback, or on touch down the value under the finger, so the
     * first report needs minStep of travel from where the touch began.
     */
    private int normalizedPrevious;
    private Callback callback = null;

    public interface Callback {
        public void leftChanged(int left, int right);
        public void rightChanged(int left, int right);
    }

    public RangeBar(Context context) {
        super(context);
        initialize(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Only stores the limits: the thumbs keep their pixel positions and nothing is redrawn, so
     * values read afterwards map the same positions onto the new span.
     */
    public void setRanges(int minLimit, int maxLimit, int minRange, int minStep) {
        this.minValue = minLimit;
        this.maxValue = maxLimit;
        this.minRange = minRange;
        this.minStep = minStep;
    }

    /**
     * Before layout (width 0) this returns the limit itself, which is where onSizeChanged will
     * place the thumb.
     */
    public int getLeftValue() {
        return getWidth() == 0 ? minValue : minValue + (int)normalize(leftThumb.getPos());
    }

    public int getRightValue() {
        return getWidth() == 0 ? maxValue : minValue + (int)normalize(rightThumb.getPos());
    }
    /**
     * Width of the selection in value units, so no minValue is added. With a 400 px track, limits
     * 0 to 100 and thumbs at 100 and 300 px, this gives 50.
     */
    public int getDiffValue() {
        return getWidth() == 0 ? maxValue - minValue : (int)normalize(rightThumb.getPos() - leftThumb.getPos());
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean ok = false;

        if (isEnabled()) {
            switch (MotionEventCompat.getActionMasked(e)) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    currentThumb = null;
                    break;
                case MotionEvent.ACTION_DOWN:
                    // A thumb is hit when the touch x lies within its bitmap width from its left
                    // edge, both ends included; y is not checked.
                    boolean okLeft = leftThumb.isInRange((int)e.getX());
                    boolean okRight = rightThumb.isInRange((int)e.getX());
                    if (okLeft && okRight) {
                        // When both thumbs are hit, the one with more room toward its own end
                        // wins. With a 400 px track and both at 350 px, the left thumb has 350 px
                        // from its minimum against 50 px to the right thumb's maximum, so the left
                        // one moves. At 200 px each, the tie goes to the right thumb.
                        if (leftThumb.getFromMin() > rightThumb.getFromMax()) {
                            currentThumb = leftThumb;
                        }
                        else {
                            currentThumb = rightThumb;
                        }
                    }
                    else if (okLeft) {
                        currentThumb = leftThumb;
                    }
                    else if (okRight) {
                        currentThumb = rightThumb;
                    }
                    // Taken from the raw touch x, not from the thumb's stored position, so the
                    // offset between the finger and the thumb edge counts toward the first minStep
                    // check.
                    normalizedPrevious = minValue + (int)normalize(e.getX());
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (currentThumb != null) {
                        // Check if minRange is exceeded
                        boolean keepsMinRange;
                        // The gap is measured from the raw x in value units. For the left thumb,
                        // with the right one at 300 px, minRange 10, a 400 px track and limits 0
                        // to 100, x may go up to 260 px.
                        if (currentThumb.isOnLeft()) {
                            keepsMinRange = normalize(rightThumb.getPos() - e.getX()) >= minRange;
                        }
                        else {
                            keepsMinRange = normalize(e.getX() - leftThumb.getPos()) >= minRange;
                        }
                        if (keepsMinRange) {
                            // setPos ignores an x outside the thumb's pixel range, so past an end
                            // the thumb stays at its last in-range position instead of snapping to
                            // the limit.
                            currentThumb.setPos((int)e.getX());
                            invalidate();
                            // This value comes from the stored thumb position, which stays put
                            // while the finger is past the end of the track.
                            int normalized = minValue + (int) normalize(currentThumb.getPos());
                            // Check minimum step
                            if ((Math.abs(normalizedPrevious - normalized)) >= minStep) {
                                normalizedPrevious = normalized;
                                if (callback != null) {
                                    if (currentThumb.isOnLeft()) {
                                        callback.leftChanged(normalized, getRightValue());
                                    } else {
                                        callback.rightChanged(getLeftValue(), normalized);
                                    }
                                }
                            }
                        }
                    }
                    break;
            }

            // Returning true while a thumb is held keeps later move events coming to this view; up
            // and cancel clear the thumb and so return false.
            if (currentThumb != null) ok = true;
        }
        return ok;
    }

    /**
     * Maps a pixel distance onto 0..maxValue-minValue across the usable track (width minus one
     * thumb); a position's value adds minValue. For example, width 436 px with a 36 px thumb gives
     * a 400 px track, so 200 px with limits 0 and 100 yields 50. It returns 0 when the track width
     * is 0, which avoids a division by zero.
     */
    private float normalize(float value) {
        float normalized = 0;

        if (getWidth() != thumbWidthPx) {
            normalized = (maxValue - minValue) * value / (getWidth() - thumbWidthPx);
        }

        return normalized;
    }

    /**
     * Called by every constructor before any size is known, so the thumbs start at 0 with no range
     * until onSizeChanged sets it.
     */
    private void initialize(Context context, AttributeSet attrs) {
        lineRect = new Rect();

        // Allocate device independent resources - dimensions
        thumbWidthPx = Utils.dpToPx(context, thumbWidthDp);
        thumbHeightPx = Utils.dpToPx(context, thumbHeightDp);
        lineHeightPx = Utils.dpToPx(context, lineHeightDp);

        // Allocate device independent resources - bitmap
        thumbBitmap = Bitmap.createBitmap(thumbWidthPx, thumbHeightPx, Bitmap.Config.ARGB_8888);
        // The drawable is scaled once into the thumb-sized bitmap, and both thumbs share that one
        // bitmap.
        Drawable d = getResources().getDrawable(R.drawable.ic_thumb_48px, null);
        if (d != null) {
            Canvas c = new Canvas(thumbBitmap);
            d.setBounds(0, 0, c.getWidth(), c.getHeight());
            d.draw(c);
        }

        // Create the thumbs
        leftThumb = new Thumb(thumbBitmap, 0, true);
        rightThumb = new Thumb(thumbBitmap, 0, false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Set lineRect top and bottom
        lineRect.top = getHeight() / 2 - lineHeightPx / 2;
        lineRect.bottom = getHeight() / 2 + lineHeightPx / 2;
        // Set leftThumb range and position
        leftThumb.setRange(0, getWidth() - thumbWidthPx);
        leftThumb.setPos(0);
        leftThumb.setTop(getHeight() / 2 - thumbHeightPx / 2);
        // Set rightThumb range and position
        rightThumb.setRange(0, getWidth() - thumbWidthPx);
        rightThumb.setPos(getWidth() - thumbWidthPx);
        rightThumb.setTop(getHeight() / 2 - thumbHeightPx / 2);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        if (thumbBitmap != null) {
            // Draw grey background line
            lineRect.left = thumbWidthPx / 2;
            lineRect.right = getWidth() - thumbWidthPx / 2;
            paint.setColor(Color.GRAY);
            canvas.drawRect(lineRect, paint);
            // Draw white selection line
            lineRect.left = leftThumb.getPos() + thumbWidthPx / 2;
            lineRect.right = rightThumb.getPos() + thumbWidthPx / 2;
            paint.setColor(Color.WHITE);
            canvas.drawRect(lineRect, paint);
            // Draw thumbs
            leftThumb.draw(canvas, paint);
            rightThumb.draw(canvas, paint);
        }
    }

    private class Thumb {

        private Bitmap bitmap = null;
        private int top = 0;
        private int left = 0;
        private int min = 0;
        private int max = 0;
        private boolean onLeft = false;

        public Thumb(Bitmap bitmap, int top, boolean onLeft) {
            this.bitmap = bitmap;
            this.top = top;
            this.onLeft = onLeft;
        }

        public void setRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public boolean isInRange(int pos) {
            return (pos >= left && pos <= left + bitmap.getWidth());
        }

        public boolean isOnLeft() { return onLeft; }

        public void setPos(int left) {
            if (left >= min && left <= max) {
                this.left = left;
            }
        }

        public void setTop(int top) {
            this.top = top;
        }

        public int getPos() {
            return left;
        }

        public int getFromMin() {
            return left - min;
        }

        public int getFromMax() {
            return max - left;
        }

        public void draw(Canvas canvas, Paint paint) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, left, top, paint);
            }
        }
    }
}
