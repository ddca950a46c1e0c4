/*
 * Plays a splash animation on a SurfaceView. When the surface is created it scales a background to
 * fill the view and a logo to a 2:1 box, centres the logo vertically and starts a thread. The
 * thread draws one frame about every 50 ms and moves the logo up 20 px each time, stopping at a
 * quarter of the height. surfaceDestroyed clears the running flag to end the loop. Only the
 * two-argument constructor registers the surface callback; the other constructors leave the holder
 * null.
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;

public class SplashView extends SurfaceView implements SurfaceHolder.Callback,Runnable {
    private SurfaceHolder holder;
    private Canvas canvas;
    private Bitmap background;
    private Bitmap logo;
    private Thread thread;
    private Paint paint;
    /**
     * Volatile so that the flag, cleared on another thread in surfaceDestroyed, is seen by the
     * drawing loop.
     */
    private volatile boolean running;
    private int scrollStep = 20;
    private int viewWidth;
    private int viewHeight;
    private int logoY;

    public SplashView(Context context) {
        super(context);
    }

    public SplashView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.i("","SplashView");
        holder = this.getHolder();
        holder.addCallback(this);
        paint = new Paint();
        paint.setColor(Color.RED);

    }

    private void drawFrame(){
        try {
            // lockCanvas can return null when the surface is not ready; that frame is then
            // skipped.
            canvas = holder.lockCanvas();
            if (canvas !=null) {
                canvas.drawBitmap(background,0,0,paint);
                canvas.drawBitmap(logo,(viewWidth-logo.getWidth())/2,logoY,paint);
            }
        }finally {
            if (canvas !=null) {
                try {
                    holder.unlockCanvasAndPost(canvas);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Move the logo up one step; stop animating once it reaches a quarter of the height
    private void updateLogoPosition(){
        // With a 1920 px view and a 257 px logo, logoY starts at 831 and passes 480 after 18
        // steps, with the last frame drawn at 491.
        logoY = logoY-scrollStep;
        if(logoY<=viewHeight/4){
            running =false;
        }
    }

    @Override
    public void run() {
        while (running){
            long start = System.currentTimeMillis();
            drawFrame();
            updateLogoPosition();
            long end = System.currentTimeMillis();
            // Sleeps for the rest of a 50 ms frame; a frame that takes longer starts the next one
            // at once.
            if (end -start< 50){
                try{
                    Thread.sleep(50-(end-start));
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("","surfaceCreated");
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
        background = BitmapFactory.decodeResource(this.getResources(), R.drawable.index_bg);
        logo  =BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_item_splash);
        Matrix matrix = new Matrix();
        // Each axis is scaled on its own, so the background is stretched to exactly the view size.
        float scaleW = (float)viewWidth/background.getWidth();
        float scaleH = (float)viewHeight/background.getHeight();
        Log.i("","scaleY:"+scaleH);
        matrix.postScale(scaleW,scaleH);
        background = Bitmap.createBitmap(background,0,0,background.getWidth(),background.getHeight(),matrix,true);

        Matrix logoMatrix = new Matrix();
        // The logo's width becomes viewWidth / 2.1 and its height viewWidth / 4.2; on a 1080 px
        // view that is about 514 by 257.
        float logoScaleW = (float)(viewWidth/2.1/logo.getWidth());
        float logoScaleH = (float)(viewWidth/4.2/logo.getHeight());
        logoMatrix.postScale(logoScaleW,logoScaleH);
        logo = Bitmap.createBitmap(logo,0,0,logo.getWidth(),logo.getHeight(),logoMatrix,true);
        logoY = (viewHeight -logo.getHeight())/2;

        // A new thread is started each time the surface is created.
        thread = new Thread(this);
        running = true;
        thread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("","surfaceDestroyed");
        // The loop finishes the frame it is on and then exits.
        running = false;
    }


}
