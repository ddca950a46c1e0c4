/*
 * Draws a ring image with a draggable dot and maps the dot's angle to an integer progress from 0
 * to progressMax, reporting changes to a ProgressListener. The usable arc starts at 127 degrees
 * and runs through 0 to 55 degrees, 288 degrees in all. Angles are measured with y pointing down,
 * so they grow clockwise on screen. onMeasure sizes both bitmaps once and places the dot through
 * setProgress. Touches turn an angle into progress, setProgress turns progress back into an angle,
 * and both place the dot through updateDotPosition.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.util.BitmapUtils;
import com.zalderix.multylamp.ui.listener.ProgressListener;

public class DoubleColorView extends View {
    private ProgressListener listener;
    /**
     * Dot angle in degrees, 0 along the positive x axis and growing clockwise on screen.
     */
    private double degree;
    private int progress;
    private int type;
    private Paint paint;
    private double height;
    private Point center;
    /**
     * Measured width, used as the side of a square; while it is zero, onMeasure redoes its setup.
     */
    private double size;
    private Bitmap ringBitmap;
    private Bitmap dotBitmap;
    /**
     * Inset of the ring image from the top and left edges, 3.5% of size.
     */
    private double padding;
    /**
     * Top-left corner of the dot bitmap, set by updateDotPosition.
     */
    private double thumbX;
    private double thumbY;
    private int progressMax;
    /**
     * Progress 0 sits at 127 degrees and progressMax at 55 degrees; angles strictly between them
     * form a dead gap.
     */
    private final int startDegree = 127;
    private final int endDegree = 55;

    public DoubleColorView(Context context) {
        super(context);
        degree = 90;
        progressMax = 200;
    }

    /**
     * Only this constructor creates the paint and reads ringType, which falls back to 0
     * (circle_color_double) when absent.
     */
    public DoubleColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        degree = 90;
        progressMax = 200;
        paint = new Paint();
        paint.setColor(Color.BLACK);
        setFocusable(true);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DoubleColorView, 0, 0);
        type = a.getInt(R.styleable.DoubleColorView_ringType, 0);
        Log.i("", "type:" + type);
        a.recycle();
    }

    public DoubleColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        degree = 90;
        progressMax = 200;
    }

    /**
     * Puts the dot center on a circle around center with radius center.x minus half the dot width,
     * keeping the dot inside the view; e.g. a size of 400 and a 50-pixel dot give radius 175. Does
     * nothing before onMeasure has set center.
     */
    private void updateDotPosition() {
        double dotAngel = Math.toRadians(degree);
        Log.i("", "dotAngel:" + degree);
        Log.i("", "progress:" + progress);
        if (center != null) {
            double pathRadius = center.x - dotBitmap.getWidth() / 2;
            double dotCenterX = center.x;
            dotCenterX += Math.cos(dotAngel) * pathRadius;

            double dotCenterY = center.y;
            dotCenterY += Math.sin(dotAngel) * pathRadius;

            this.thumbX = (float) (dotCenterX - dotBitmap.getWidth() / 2);
            this.thumbY = (float) (dotCenterY - dotBitmap.getHeight() / 2);
        }
    }

    public int getProgress() {
        return progress;
    }

    public int getProgressMax() {
        return this.progressMax;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(ringBitmap, (float) padding, (float) padding, paint);
        canvas.drawBitmap(dotBitmap, (int) thumbX, (int) thumbY, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs only while size is still zero; later measure passes keep the first size and
        // bitmaps.
        if (this.size == 0) {
            this.height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            this.size = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            this.padding = (float) (this.size * 0.035);
            // Both coordinates come from the width, so the view is treated as a square.
            this.center = new Point((int) this.size / 2, (int) this.size / 2);
            Log.i("", "switch - type:" + this.type);
            // 根据控件类型选择绘制的背景图片
            switch (this.type) {
                case 0:
                    ringBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle_color_double);
                    break;
                case 1:
                    ringBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle_color_single);
                    break;
            }
            this.dotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_double_color);
            // The dot is 12.62% of the width; e.g. 400 gives about 50 pixels.
            this.dotBitmap = BitmapUtils.scaleBitmap(this.dotBitmap, (float) (this.size * 0.1262), (float) (this.size * 0.1262));// 首先将图片缩放到指定大小；
            // The ring spans the width less padding on both sides and is 0.9 of that tall; e.g.
            // 400 wide with padding 14 gives 372 by about 335.
            ringBitmap = BitmapUtils.scaleBitmap(ringBitmap, (float) (this.size - padding * 2), (float) ((float) (this.size - padding * 2) * 0.9));// 首先将图片缩放到指定大小

            // Must follow the center and dot setup, since updateDotPosition needs both; this turns
            // any progress set earlier into a dot position.
            setProgress(this.progress);// 初始化进度，控制dot的位置；
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float px = event.getX();
        float py = event.getY();
        Log.i("", "DoubleColorView.onTouch --x:" + px + " y:" + py);

        // DOWN and MOVE are handled alike; touches within half the radius of the center are
        // ignored, and every event is consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // 确保touch区域不会太过于中心
            if (Math.pow(px - this.center.x, 2) + Math.pow(py - this.center.y, 2) > Math.pow(this.center.x / 2, 2)) {
                // 不允许父控件中断该事件
                this.getParent().requestDisallowInterceptTouchEvent(true);
                //***获得DoubleColorView中心点到触摸点之间的角度***//
                double angle = Math.atan2(py - this.center.y, px - this.center.x);// 取出弧度
                if (angle < 0) {// 将正数角度-PI ~ PI 转化为0~2PI之间。便于计算
                    angle += Math.PI * 2;
                }

                // 最终角度为0 ~360度的某个数值
                this.degree = (float) Math.round(Math.toDegrees(angle));

                // Angles between 55 and 127 exclusive are consumed without changing progress, so
                // the dot stays where it was.
                if ((this.degree < startDegree) && this.degree > endDegree)
                    return true;

                // Distance along the arc from the start: 127 to 359 give degree minus 127, and 0
                // to 55 give 360 plus degree minus 127.
                double disDegree;
                if (this.degree >= startDegree)
                    disDegree = this.degree - startDegree;// 将角度转换为从起始点算起。便于设置进度值
                else
                    disDegree = 0;

                if (this.degree <= endDegree)
                    disDegree = 360 + this.degree - startDegree;// 将角度转换为从起始点算起。便于设置进度值

                // With progressMax 200, degree 200 gives 73 and progress 50 (14600/288 truncated),
                // and degree 30 gives 263 and progress 182.
                int currentProgress = (int) (disDegree * this.progressMax / 288);
                // The dot moves and the listener fires only when the truncated progress actually
                // changes.
                if (this.progress != currentProgress) {
                    this.progress = currentProgress;

                    updateDotPosition();// 更新DOT的位置；
                    invalidate();
                    if (this.listener != null) {
                        this.listener.onIndexSelected(this.progress);// 当value设置后回调监听器
                    }
                }
            }
        }
        return true;
    }

    public void setOnValueChangedListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Clamps to 0..progressMax, then integer division gives degree = progress*288/progressMax +
     * 127, wrapped below 360; e.g. 100 of 200 gives 271, and 200 of 200 gives 415, then 55.
     */
    public void setProgress(int value) {
        Log.v("", "setProgress progress = " + value);
        if (value > this.progressMax) {
            value = this.progressMax;
        }
        if (value < 0) {
            value = 0;
        }
        this.progress = value;
        this.degree = (this.progress * 288) / this.progressMax + startDegree;

        if (this.degree >= 360) {
            this.degree -= 360;
        }
        Log.d("", "setProgress mSeekBarDegree = " + this.degree);
        this.updateDotPosition();
        this.invalidate();
    }

    /**
     * Moves neither the dot nor progress; the new max takes effect on the next setProgress or
     * touch.
     */
    public void setProgressMax(int max) {
        Log.v("", "setProgressMax max = " + max);
        this.progressMax = max;
    }

    /**
     * The new thumb is drawn at its decoded size, replacing the dot scaled in onMeasure.
     */
    public void setProgressThumb(int resId) {
        this.dotBitmap = BitmapFactory.decodeResource(getResources(), resId);
    }
}
