/*
 * Draws a value between min and max as an arc on a ring with a gap at the bottom, and lets a drag
 * on the ring change it. Progress maps linearly onto the ring's sweep: onDraw turns progress into
 * an angle from startAngle and sweepAngle, and progressAt turns a touch angle back into progress.
 * onSizeChanged derives the centre, radius, stroke widths and gradient shader that both drawing
 * and hit-testing use, so nothing is drawn before the view has a size. The listener hears each
 * change, with fromUser true only for touch changes, and is told when a drag starts and stops.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.meldebex.attr.Attr;

/**
 * Round seek bar: a ring open at the bottom, filled from its start with a gradient up to the
 * progress, with a thumb at the progress. Dragging on the ring moves the progress.
 */
public class CircularSeekBar extends View {

    /**
     * On a touch the calls come in order: onStartTrackingTouch on an accepted down,
     * onProgressChanged with fromUser true for each change, then onStopTrackingTouch on up or
     * cancel.
     */
    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    private float min = 0;
    private float max = 100;
    private float progress = 0;
    private int startColor = Color.rgb(255, 196, 80);
    private int endColor = Color.rgb(255, 120, 30);
    private int inactiveColor = Color.rgb(221, 221, 221);
    /**
     * Ring width as a share of the ring's outer radius.
     */
    private float ringBias = 0.12f;
    /**
     * Share of the full circle the ring covers; the gap is centred at the bottom.
     */
    private float sectionRatio = 0.8f;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    /**
     * Centre, radius and ring width are set in onSizeChanged; ringRadius stays 0 until then, which
     * keeps onDraw from drawing.
     */
    private float centerX;
    private float centerY;
    private float ringRadius;
    private float ringWidth;

    /**
     * True from an accepted down until up or cancel; moves outside that span are ignored.
     */
    private boolean tracking;
    private OnCircularSeekBarChangeListener listener;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            // min, max and progress are read as whole numbers, each defaulting to its current
            // value cast to int.
            TypedArray a = context.obtainStyledAttributes(attrs, Attr.Styleable.MeldeBex, defStyleAttr, 0);
            min = a.getInt(Attr.Styleable.MeldeBex_min, (int) min);
            max = a.getInt(Attr.Styleable.MeldeBex_max, (int) max);
            progress = a.getInt(Attr.Styleable.MeldeBex_progress, (int) progress);
            startColor = a.getColor(Attr.Styleable.MeldeBex_startColor, startColor);
            endColor = a.getColor(Attr.Styleable.MeldeBex_endColor, endColor);
            inactiveColor = a.getColor(Attr.Styleable.MeldeBex_inactiveColor, inactiveColor);
            ringBias = a.getFloat(Attr.Styleable.MeldeBex_ringBias, ringBias);
            sectionRatio = a.getFloat(Attr.Styleable.MeldeBex_sectionRatio, sectionRatio);
            a.recycle();
        }
        // Clamped after the attributes are read, so a progress of 150 with max 100 starts at 100.
        progress = clamp(progress);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        // The ring colour is set once here, after the attributes are read; the progress shader
        // needs the size and is set in onSizeChanged.
        ringPaint.setColor(inactiveColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(Color.WHITE);
        thumbBorderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setMax(float max) {
        // Progress is clamped to the new max without telling the listener, e.g. progress 80
        // becomes 50 after setMax(50).
        this.max = max;
        progress = clamp(progress);
        invalidate();
    }

    public float getMax() {
        return max;
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Moves the thumb; reported to onProgressChanged as not from the user, without any tracking
     * callback.
     */
    public void setProgress(float progress) {
        // Unlike a drag, this calls the listener even when the value is unchanged.
        this.progress = clamp(progress);
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, this.progress, false);
        }
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private float clamp(float value) {
        // When min exceeds max, every value comes back as min.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * With sectionRatio 0.8 the ring starts at 126 degrees and sweeps 288, ending at 54, which
     * leaves a 72-degree gap centred on 90.
     */
    private float startAngle() {
        // Canvas angles: 0 at three o'clock, clockwise; the gap is centred at six o'clock.
        return 90 + (1 - sectionRatio) * 180;
    }

    private float sweepAngle() {
        return sectionRatio * 360;
    }

    /**
     * Width set exactly alone: the height is the width, capped by an at-most height; with neither
     * side exact, both sides are the smaller of 200dp and the caps, e.g. 400 px at density 2.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square unless both sides are fixed by the layout.
        boolean exactWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        boolean exactHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
        int width;
        int height;
        if (exactWidth && exactHeight) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (exactWidth) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = resolveSize(width, heightMeasureSpec);
        } else if (exactHeight) {
            height = MeasureSpec.getSize(heightMeasureSpec);
            width = resolveSize(height, widthMeasureSpec);
        } else {
            int fallback = (int) (200 * getResources().getDisplayMetrics().density);
            width = height = Math.min(resolveSize(fallback, widthMeasureSpec), resolveSize(fallback, heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int contentW = w - getPaddingLeft() - getPaddingRight();
        int contentH = h - getPaddingTop() - getPaddingBottom();
        // For a 400 by 400 view without padding, outer is 200, ringWidth 24 and ringRadius 176.
        float outer = Math.min(contentW, contentH) / 2f;
        centerX = getPaddingLeft() + contentW / 2f;
        centerY = getPaddingTop() + contentH / 2f;
        ringWidth = Math.max(2f, outer * ringBias);
        // Room for the thumb, which is wider than the ring.
        ringRadius = Math.max(1f, outer - ringWidth);
        ringRect.set(centerX - ringRadius, centerY - ringRadius, centerX + ringRadius, centerY + ringRadius);
        ringPaint.setStrokeWidth(ringWidth);
        progressPaint.setStrokeWidth(ringWidth);
        thumbBorderPaint.setStrokeWidth(Math.max(1f, ringWidth / 4));

        // A SweepGradient begins at three o'clock; rotating it by startAngle lines its position 0
        // up with the ring's start, so the colour runs from startColor to endColor over the ring
        // and endColor fills the gap.
        SweepGradient gradient = new SweepGradient(centerX, centerY,
                new int[]{startColor, endColor, endColor},
                new float[]{0f, sectionRatio, 1f});
        Matrix matrix = new Matrix();
        matrix.setRotate(startAngle(), centerX, centerY);
        gradient.setLocalMatrix(matrix);
        progressPaint.setShader(gradient);
        thumbBorderPaint.setColor(endColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the first size change there is no geometry to draw with.
        if (ringRadius <= 0) {
            return;
        }
        // For the range 0 to 100, progress 25 gives 0.25, an arc of 72 degrees and a thumb at 198
        // degrees.
        float fraction = (progress - min) / (max - min);
        canvas.drawArc(ringRect, startAngle(), sweepAngle(), false, ringPaint);
        // At min no progress arc is drawn, only the thumb at the ring's start.
        if (fraction > 0) {
            canvas.drawArc(ringRect, startAngle(), sweepAngle() * fraction, false, progressPaint);
        }
        double thumbAngle = Math.toRadians(startAngle() + sweepAngle() * fraction);
        // Canvas y grows downward, so sin and cos of a clockwise angle give the thumb's point
        // directly.
        float thumbX = centerX + (float) (ringRadius * Math.cos(thumbAngle));
        float thumbY = centerY + (float) (ringRadius * Math.sin(thumbAngle));
        // The thumb's diameter is 1.8 ring widths, so it overhangs the ring on both sides.
        float thumbRadius = ringWidth * 0.9f;
        canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbPaint);
        canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbBorderPaint);
    }

    /**
     * Progress under the point, or NaN when the point lies in the gap.
     */
    private float progressAt(float x, float y) {
        // atan2 in screen coordinates gives the same clockwise angles as the canvas; a touch
        // straight left is 180, that is 54 past a 126 start, and 54/288 of 0 to 100 is 18.75,
        // while straight down gives 324, past the 288 sweep, so NaN.
        double angle = Math.toDegrees(Math.atan2(y - centerY, x - centerX));
        double fromStart = angle - startAngle();
        while (fromStart < 0) fromStart += 360;
        while (fromStart >= 360) fromStart -= 360;
        if (fromStart > sweepAngle()) {
            return Float.NaN;
        }
        return min + (float) (fromStart / sweepAngle()) * (max - min);
    }

    private boolean onRing(float x, float y) {
        float distance = (float) Math.hypot(x - centerX, y - centerY);
        // With ringWidth 24 and ringRadius 176, touches from 140 to 212 px from the centre count
        // as on the ring.
        float tolerance = ringWidth * 1.5f;
        return Math.abs(distance - ringRadius) <= tolerance;
    }

    private void moveTo(float x, float y) {
        float value = progressAt(x, y);
        if (Float.isNaN(value)) {
            // In the gap: stay at whichever end the thumb is nearer to.
            value = progress - min > (max - min) / 2 ? max : min;
        }
        value = clamp(value);
        // The listener hears only real changes.
        if (value != progress) {
            progress = value;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, progress, true);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar consumes no touches, so they pass to the views beneath it.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down off the ring or in the gap returns false, so this view gets no more
                // events of that gesture.
                if (!onRing(x, y) || Float.isNaN(progressAt(x, y))) {
                    return false;
                }
                tracking = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    // Stops a scrolling parent from taking over the drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // No gap case is needed here, because 1124 has already refused touches in the gap.
                float value = clamp(progressAt(x, y));
                if (value != progress) {
                    progress = value;
                    invalidate();
                    if (listener != null) {
                        listener.onProgressChanged(this, progress, true);
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    moveTo(x, y);
                }
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!tracking) {
                    return false;
                }
                // On cancel the last progress stands; only a real up applies the final point.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    moveTo(x, y);
                }
                // Cleared before onStopTrackingTouch, so a listener that reads the bar sees the
                // drag as ended.
                tracking = false;
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return false;
    }
}
