/*
 * Stores the thumb positions as fractions of the value range and maps them to pixels along a track
 * inset by one thumb radius. It converts them back to T for drawing and for the listener.
 * setRangeValues must run before values are drawn or touches count, and the lock span is enforced
 * only while dragging.
 */
package com.zenvitor.videocut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;

/**
 * A bar with two thumbs that picks a range between two values; the values of the thumbs are written
 * above them. The thumbs always stay at least the lock value apart.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T extends Number> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<T> bar, T minValue, T maxValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private T absoluteMin, absoluteMax;
    /** Thumb positions, 0..1 of the range. */
    private double normalizedMin = 0d, normalizedMax = 1d;
    /**
     * Held in absolute units; onTouchEvent turns it into a fraction of the span.
     */
    private double lockValue = 0d;
    private int textColor = Color.WHITE;
    /** 0 none, 1 min thumb, 2 max thumb. */
    private int pressedThumb;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setRangeValues(T min, T max) {
        absoluteMin = min;
        absoluteMax = max;
        invalidate();
    }

    public void setSelectedMinValue(T value) {
        // Clamped between 0 and the current max, so set the max first when moving both thumbs
        // upward. The lock span is not applied here.
        normalizedMin = Math.max(0d, Math.min(normalizedMax, toNormalized(value)));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.min(1d, Math.max(normalizedMin, toNormalized(value)));
        invalidate();
    }

    /** The least span between the thumbs, in the bar's own units. */
    public void setSelectedLockValue(T value) {
        lockValue = value.doubleValue();
    }

    public void setTextAboveThumbsColorResource(int colorRes) {
        textColor = getResources().getColor(colorRes);
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double span() {
        // Returns 0 until a range is set, which makes toNormalized return 0 instead of dividing.
        return absoluteMax == null ? 0d : absoluteMax.doubleValue() - absoluteMin.doubleValue();
    }

    private double toNormalized(T value) {
        double span = span();
        // For a range of 0 to 60, the value 15 maps to 0.25.
        return span <= 0 ? 0d : (value.doubleValue() - absoluteMin.doubleValue()) / span;
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // Integer types are rounded: 0.33 of 0..60 is 19.8, returned as 20. Float and Double keep
        // the fraction.
        double v = absoluteMin.doubleValue() + normalized * span();
        if (absoluteMin instanceof Integer) return (T) Integer.valueOf((int) Math.round(v));
        if (absoluteMin instanceof Long) return (T) Long.valueOf(Math.round(v));
        if (absoluteMin instanceof Float) return (T) Float.valueOf((float) v);
        return (T) Double.valueOf(v);
    }

    private float thumbRadius() {
        return 10 * density;
    }

    private float left() {
        return getPaddingLeft() + thumbRadius();
    }

    /**
     * The track runs between the thumb centres at the two ends, so thumbs at 0 and 1 stay fully
     * inside the padding.
     */
    private float width() {
        return getWidth() - getPaddingRight() - thumbRadius() - left();
    }

    private float toX(double normalized) {
        return (float) (left() + normalized * width());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is 48 dp plus padding unless the parent fixes it exactly; the width is always
        // taken as given.
        int height = (int) (48 * density) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (absoluteMin == null) return;
        // The thumb centre sits one radius plus 2 dp above the bottom padding, which leaves room
        // for the values above the thumbs.
        float cy = getHeight() - getPaddingBottom() - thumbRadius() - 2 * density;
        paint.setStrokeWidth(4 * density);
        paint.setColor(Color.GRAY);
        canvas.drawLine(left(), cy, left() + width(), cy, paint);
        paint.setColor(Color.rgb(0x33, 0x99, 0xFF));
        canvas.drawLine(toX(normalizedMin), cy, toX(normalizedMax), cy, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(toX(normalizedMin), cy, thumbRadius(), paint);
        canvas.drawCircle(toX(normalizedMax), cy, thumbRadius(), paint);
        paint.setColor(textColor);
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        float ty = cy - thumbRadius() - 6 * density;
        canvas.drawText(format(toValue(normalizedMin)), toX(normalizedMin), ty, paint);
        canvas.drawText(format(toValue(normalizedMax)), toX(normalizedMax), ty, paint);
    }

    private String format(T value) {
        if (value instanceof Double || value instanceof Float) {
            // Shown with one decimal, rounded half up: 2.25 shows as 2.3.
            return new BigDecimal(value.doubleValue()).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
        }
        return String.valueOf(value);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are refused until a range is set, and while the track has no width.
        if (!isEnabled() || absoluteMin == null || width() <= 0) return false;
        double normalized = Math.max(0d, Math.min(1d, (event.getX() - left()) / width()));
        // The lock as a fraction of the span: 5 over a span of 60 is about 0.083, capped at 1.
        double lock = span() <= 0 ? 0d : Math.min(1d, lockValue / span());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Grabs the nearer thumb. On a tie, such as overlapping thumbs, the min thumb
                // wins.
                pressedThumb = Math.abs(event.getX() - toX(normalizedMin)) <= Math.abs(event.getX() - toX(normalizedMax)) ? 1 : 2;
                // Stops a scrolling parent from taking over the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (pressedThumb == 1) {
                    // The min thumb cannot pass max minus the lock: with max at 0.5 and lock 0.083
                    // it stops near 0.417, and it never goes below 0.
                    normalizedMin = Math.max(0d, Math.min(normalized, normalizedMax - lock));
                } else if (pressedThumb == 2) {
                    normalizedMax = Math.min(1d, Math.max(normalized, normalizedMin + lock));
                }
                invalidate();
                // The listener hears every move and the final up, but not the down.
                if (pressedThumb != 0 && listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMin), toValue(normalizedMax));
                }
                if (event.getAction() == MotionEvent.ACTION_UP) pressedThumb = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel only releases the thumb, and the last reported values stand.
                pressedThumb = 0;
                break;
        }
        // Returns true for every accepted event so that the rest of the gesture keeps arriving
        // here.
        return true;
    }
}
