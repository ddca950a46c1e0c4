/*
 * A colour picker that draws a source bitmap, scaled to cover the whole view and centred, and
 * reports the colour under the finger. The first onDraw reads the view size and scales the bitmaps
 * once, and each onDraw recomputes the offsets that sampleColor subtracts from touch coordinates.
 * Down and move events sample a pixel and pass its RGB to the listener only when it differs enough
 * from the last colour reported. An indicator bitmap is drawn with its bottom centre at the touch
 * point, twice its normal size while the finger moves.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.util.BitmapUtils;

public class SelfView extends View {

    private boolean touching;
    private boolean needsInit = true;
    private int viewWidth;
    private int viewHeight;
    private float touchX;
    private float touchY;
    private int indicatorWidth;
    private int indicatorHeight;
    private Bitmap indicatorBitmap;
    private Bitmap sourceBitmap;
    private Paint paint;
    private int lastRed;
    private int lastGreen;
    private int lastBlue;
    /**
     * A colour is reported only when some channel differs by 6 or more from the last report; for
     * example, after (100,50,50) the colour (104,53,49) is skipped.
     */
    private final int colorTolerance = 6;
    private OnGetColorListener colorListener;
    /**
     * Recomputed on every draw; sampleColor uses the values from the most recent draw.
     */
    float offsetX = 0;
    float offsetY = 0;
    private Context context;

    public SelfView(Context context, Bitmap bitmap) {
        super(context);
        sourceBitmap = bitmap;
        this.context =context;
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setTextSize(20);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public SelfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setTextSize(20);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Needs sourceBitmap to be set and the view size to be known. For a 1080x1920 view and a
     * 500x500 source the factors are 2.16 and 3.84, so the larger one gives a 1920x1920 bitmap
     * that overflows the width.
     */
    private void prepareBitmaps() {
        indicatorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_circle);
        indicatorWidth = indicatorBitmap.getWidth();
        indicatorHeight = indicatorBitmap.getHeight();
        int originWidth = sourceBitmap.getWidth();
        int originHeight = sourceBitmap.getHeight();
        float scaleX = (float)viewWidth / originWidth;
        float scaleY = (float)viewHeight / originHeight;
        // Scale so the source bitmap covers the whole view
        float scaleRate = Math.max(scaleX, scaleY);
        Matrix sbmMatrix = new Matrix();
        sbmMatrix.postScale(scaleRate, scaleRate);
        // Replaces the source with the scaled copy; this runs only once, so a bitmap passed to
        // setBitmap after the first draw is drawn at its own size.
        sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, originWidth, originHeight, sbmMatrix, true);
    }

    private void sampleColor(float x, float y) {
        System.out.println("x:" + x + "\ty:"+ y);
        // The view offset is removed first, so x and y are checked in bitmap coordinates.
        x -= offsetX;
        y -= offsetY;

        // Touches outside the drawn bitmap, such as a cropped or empty margin, are ignored.
        if (x < 0 || x >= sourceBitmap.getWidth() || y < 0 || y >= sourceBitmap.getHeight())
            return;

        final int color = sourceBitmap.getPixel((int)x, (int)y);
        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);
        Log.i("","r:"+red+" g:"+green+" b:"+blue);
        // Without a listener nothing is stored, so the tolerance check starts from the defaults of
        // 0 once a listener is added.
        if (colorListener != null ) {
            Log.i("","ongetColorListener");
            // Pure black pixels are never reported and leave the last colour unchanged.
            if (red == 0 && green == 0 && blue == 0) return;
            // Nearly the same colour as last time: only redraw, don't notify
            if (Math.abs(lastRed - red) < colorTolerance && Math.abs(lastGreen - green) < colorTolerance && Math.abs(lastBlue - blue) < colorTolerance) {
                invalidate();
                return;
            }
            lastRed = red;
            lastBlue = blue;
            lastGreen = green;

            // The picked colour also becomes the paint colour of the circle drawn over the
            // indicator.
            paint.setColor(Color.argb(255, red, green, blue));
            Log.i("","ongetColorListener.onColorChanged" );
            colorListener.onColorChanged(red,green,blue);
        }
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if (needsInit){
            viewWidth = getWidth();
            viewHeight = getHeight();
            prepareBitmaps();
            needsInit = false;
        }
        canvas.drawColor(Color.argb(0, 0, 0, 0));
        // In the 1080x1920 example offsetX is (1080 - 1920) / 2 = -420, which crops equal strips
        // from both sides.
        offsetX = (viewWidth - sourceBitmap.getWidth())/2;
        offsetY = (viewHeight - sourceBitmap.getHeight())/2;

        canvas.drawBitmap(sourceBitmap, offsetX, offsetY, paint);
        // A touch at exactly (0,0) counts as no touch, so no indicator is shown before the first
        // one.
        if (touchX != 0 || touchY != 0) {
            if (touching) {
                // Each draw rescales the current indicator to twice or once the original size, for
                // example from 40x40 to 80x80 while moving.
                indicatorBitmap = BitmapUtils.scaleBitmap(indicatorBitmap, indicatorWidth*2, indicatorHeight*2);
            }else {
                indicatorBitmap = BitmapUtils.scaleBitmap(indicatorBitmap, indicatorWidth, indicatorHeight);
            }
            // Touching (300,500) with an 80 px indicator draws it at (260,420) and the circle
            // centred at (300,460) with radius 25.
            float bx = touchX - indicatorBitmap.getWidth() / 2;
            float by = touchY - indicatorBitmap.getHeight();

            canvas.drawBitmap(indicatorBitmap, bx, by, paint);
            canvas.drawCircle(bx+indicatorBitmap.getWidth()/2,by+indicatorBitmap.getWidth()/2,indicatorBitmap.getWidth()/2-15,paint);
        }

    }

    public void setBitmap(Bitmap bitmap){
        sourceBitmap = bitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i("","event:"+event.getAction());
        float x = event.getX();
        float y = event.getY();
        touchX = x;
        touchY = y;
        // Every event redraws the view and is consumed; up and cancel only shrink the indicator
        // without sampling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = false;
            sampleColor(x, y);
        }else if (event.getAction()==MotionEvent.ACTION_MOVE){
            touching = true;
            sampleColor(x, y);
        }else if (event.getAction() ==MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touching = false;
        }
        invalidate();
        return true;
    }

    public void setOngetColorListener(OnGetColorListener listener){
        this.colorListener = listener;
    }

    public interface OnGetColorListener{
        public void onColorChanged(int red,int green,int blue);
    }
}
