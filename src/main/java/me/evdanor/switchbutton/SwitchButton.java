/*
 * Compound button drawn by hand: a rounded track with a round slider on the left and an optional
 * label on its right. The constructor reads the gap, the label and the text-click behaviour from
 * XML attributes and fixes the track at 46 by 26 dp. onMeasure, onDraw and onTouchEvent all place
 * things from the same padding, track size and gap. The track colour and slider side follow
 * isChecked(), and a release is split at the middle of the gap to decide between toggling and
 * clicking.
 */
package me.evdanor.switchbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.CompoundButton;

/**
 * 开关按钮：左边是开关，右边是一段文字。
 * A touch on the switch toggles it. A click on the text toggles it as well and then goes to the
 * OnClickListener, which sees the new state; with textClickToggles false it only goes to the
 * OnClickListener, which sees the state from before it.
 */
public class SwitchButton extends CompoundButton {

    private static final int ON_COLOR = Color.rgb(76, 217, 100);
    private static final int OFF_COLOR = Color.rgb(204, 204, 204);
    private static final int SLIDER_BORDER_COLOR = Color.rgb(170, 170, 170);

    /**
     * Gap between the switch and the text.
     */
    private int textInterval;
    private String rightText;
    private boolean textClickToggles = true;

    private int trackWidth;
    private int trackHeight;
    private final RectF trackRect = new RectF();
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sliderBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // The default gap is 8 dp, kept when there are no attributes or the attribute is absent;
        // at density 2 it is 16 px.
        textInterval = (int) (8 * density);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, SwitchButtonAttr.Styleable.SwitchButton, defStyleAttr, 0);
            textInterval = a.getDimensionPixelSize(SwitchButtonAttr.Styleable.SwitchButton_withTextInterval, textInterval);
            rightText = a.getString(SwitchButtonAttr.Styleable.SwitchButton_rightText);
            textClickToggles = a.getBoolean(SwitchButtonAttr.Styleable.SwitchButton_textClickToggles, true);
            a.recycle();
        }
        trackWidth = (int) (46 * density);
        trackHeight = (int) (26 * density);

        trackPaint.setStyle(Paint.Style.FILL);
        sliderPaint.setStyle(Paint.Style.FILL);
        sliderPaint.setColor(Color.WHITE);
        sliderBorderPaint.setStyle(Paint.Style.STROKE);
        // The stroke is at least one pixel, so at density 0.75 the border is 1 px rather than
        // 0.75.
        sliderBorderPaint.setStrokeWidth(Math.max(1f, density));
        sliderBorderPaint.setColor(SLIDER_BORDER_COLOR);

        setClickable(true);
        setFocusable(true);
    }

    public void setRightText(String text) {
        rightText = text;
        // The label changes the width, so a new layout pass is needed as well as a redraw.
        requestLayout();
        invalidate();
    }

    private float textWidth() {
        if (rightText == null || rightText.length() == 0) {
            return 0;
        }
        // The gap counts only when there is text, so an empty label leaves the view as wide as the
        // track plus padding.
        return textInterval + getPaint().measureText(rightText);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        TextPaint paint = getPaint();
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The content height is the larger of the track and the text line; for example, a 26 dp
        // track at density 2 is 52 px.
        int textHeight = (int) Math.ceil(fm.descent - fm.ascent);
        int width = getPaddingLeft() + trackWidth + (int) Math.ceil(textWidth()) + getPaddingRight();
        int height = getPaddingTop() + Math.max(trackHeight, textHeight) + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int contentTop = getPaddingTop();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft();
        // The track is centred vertically in the content area: content 60 px and track 52 px put
        // its top at paddingTop + 4.
        float top = contentTop + (contentHeight - trackHeight) / 2f;
        trackRect.set(left, top, left + trackWidth, top + trackHeight);
        float radius = trackHeight / 2f;
        trackPaint.setColor(isChecked() ? ON_COLOR : OFF_COLOR);
        canvas.drawRoundRect(trackRect, radius, radius, trackPaint);

        // The slider is inset by a twelfth of the track height, at least 1 px: a 52 px track gives
        // inset 4, radius 26 and slider radius 22.
        int inset = Math.max(1, trackHeight / 12);
        float sliderRadius = radius - inset;
        float cx = isChecked() ? trackRect.right - inset - sliderRadius : left + inset + sliderRadius;
        canvas.drawCircle(cx, top + radius, sliderRadius, sliderPaint);
        canvas.drawCircle(cx, top + radius, sliderRadius, sliderBorderPaint);

        if (rightText != null && rightText.length() > 0) {
            TextPaint paint = getPaint();
            paint.setColor(getCurrentTextColor());
            paint.drawableState = getDrawableState();
            Paint.FontMetrics fm = paint.getFontMetrics();
            // The ascent is negative, so subtracting half of ascent plus descent puts the baseline
            // where the text box sits centred on the content.
            float baseline = contentTop + contentHeight / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(rightText, trackRect.right + textInterval, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves touches on a disabled switch unhandled, so they can go to the
        // parent.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                return true;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                float x = event.getX();
                float y = event.getY();
                // A release outside the bounds acts as a cancelled press: nothing toggles and no
                // click is sent.
                if (x < 0 || y < 0 || x > getWidth() || y > getHeight()) {
                    return true;
                }
                // Touches up to half the gap past the track belong to the switch: padding 0, track
                // 92 px and gap 16 px put the split at x = 100.
                if (x <= getPaddingLeft() + trackWidth + textInterval / 2f) {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    toggle();
                } else if (textClickToggles) {
                    // CompoundButton.performClick toggles first and then calls the listener, with
                    // the click sound.
                    performClick();
                } else {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    // callOnClick neither toggles nor plays a sound, so the sound is played by
                    // hand above.
                    callOnClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                return true;
        }
        return true;
    }
}
