/*
 * Shows a color image that fills the view and reports the RGB of the touched pixel to a
 * ColorPickListener, drawing a thumb marker at the last touch point. Bitmaps are loaded and
 * stretched to the view size on the first onDraw, since width and height are only known after
 * layout. pickColor then reads pixels from that stretched copy, so touch coordinates map straight
 * onto pixels. Only ACTION_DOWN picks a color, and only when num is 0. A pick within a small
 * tolerance of the previous color redraws without calling the listener.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;

public class ColorsView extends View {

	/**
	 * Receives each picked color as separate 0–255 channels.
	 */
	public interface ColorPickListener {
		void onColorPicked(int red, int green, int blue);
	}

	/**
	 * Stays true until the first onDraw, which needs the laid-out size to load and scale the
	 * bitmaps.
	 */
	private boolean needsInit = true;
	private Bitmap bitmap;
	private Bitmap thumbBitmap;
	private ColorPickListener colorListener;
	private Paint paint;

	private int viewWidth;
	private int viewHeight;
	private Context context;

	/**
	 * Channels of the latest pick, compared with each new pick through tolerance; all start at 0.
	 */
	private int lastRed;
	private int lastBlue;
	private int lastGreen;
	/**
	 * Per-channel distance under which a pick counts as the same color; e.g. last (100,50,20) and
	 * new (104,52,25) differ by 4, 2 and 5, all under 6, so the listener is not called.
	 */
	private final int tolerance = 6;
	/**
	 * Last touch position in view coordinates; (0,0) counts as no touch yet, so no thumb is drawn
	 * there.
	 */
	private float touchX, touchY;
	private int lampType;
	/**
	 * Only a value of 0 lets ACTION_DOWN pick a color; ImageSlidePanel gives 0 to its top card.
	 */
	private int num;

	/**
	 * The colorsImage attribute must be a bitmap drawable because of the cast; the TypedArray is
	 * recycled once the bitmap is taken.
	 */
	public ColorsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setTextSize(20);

		setFocusable(true);
		setFocusableInTouchMode(true);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ColorsView, 0, 0);
		BitmapDrawable bd = (BitmapDrawable) a.getDrawable(R.styleable.ColorsView_colorsImage);
		bitmap = bd.getBitmap();
		a.recycle();
	}

	/**
	 * No bitmap is set here, so loadBitmaps falls back to seek_rgb unless setBitmap runs first.
	 */
	public ColorsView(Context context) {
		super(context);
		this.context = context;
		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setTextSize(20);

		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * Runs once from onDraw; the thumb is always decoded, the color image only when none was
	 * supplied.
	 */
	private void loadBitmaps() {
		if (null == bitmap)
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_rgb);

		thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_circle);
		scaleBitmap();
	}

	private void pickColor(float x, float y) {
		System.out.println("x:" + x + "\t" + "y:" + y);
		// Bounds are checked against the scaled bitmap, which matches the view size, so touches
		// outside it are ignored.
		if (x < 0 || x >= bitmap.getWidth() || y < 0 || y >= bitmap.getHeight()) {
			return;
		}

		int pixel = bitmap.getPixel((int) x, (int) y);
		if (Color.alpha(pixel) == 0) {
			return;
		}

		int red = Color.red(pixel);
		int green = Color.green(pixel);
		int blue = Color.blue(pixel);

		// Pure black is never reported, and with no listener the stored last color is left as it
		// was.
		if (null == colorListener || (red == 0 && green == 0 && blue == 0))
			return;

		// 如果当前颜色和上一次颜色很相近(6以内),不要频繁设置到设备上去
		if (Math.abs(lastRed - red) < tolerance && Math.abs(lastGreen - green) < tolerance && Math.abs(lastBlue - blue) < tolerance) {
			// The stored color follows every pick, so the tolerance is measured from the latest
			// pick, not from the last one reported.
			lastRed = red;
			lastBlue = blue;
			lastGreen = green;
			invalidate();

		} else {
			lastRed = red;
			lastBlue = blue;
			lastGreen = green;

			colorListener.onColorPicked(red, green, blue);
			invalidate();
		}
	}

	/**
	 * Stretches the bitmap to exactly viewWidth by viewHeight with separate x and y factors, so
	 * the aspect ratio is not kept; e.g. a 300x200 image in a 600x600 view scales by 2 and 3.
	 */
	private void scaleBitmap() {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		// calculate the scale
		float scaleWidth = ((float) viewWidth) / bitmapWidth;
		float scaleHeight = ((float) viewHeight) / bitmapHeight;

		// createa matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);

		// recreate the new Bitmap
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (needsInit) {
			viewWidth = getWidth();
			viewHeight = getHeight();
			loadBitmaps();
			needsInit = false;
		}
		canvas.drawColor(Color.argb(0, 0, 0, 0));
		canvas.drawBitmap(bitmap, 0, 0, paint);

		if (touchX != 0 || touchY != 0) {
			// Offsets by half the thumb's size so it is centered on the touch point.
			canvas.drawBitmap(thumbBitmap, touchX - (thumbBitmap.getWidth() / 2), touchY - (thumbBitmap.getHeight() / 2), paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Every event moves the thumb position, but only ACTION_DOWN on the card with num 0 picks a
	 * color; the event then goes on to View's default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		touchX = x;
		touchY = y;
		Log.i("", "ColorsView onTouchEvent");
		if (e.getAction() == MotionEvent.ACTION_DOWN && num == 0) {
			pickColor(x, y);
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
		} else if (e.getAction() == MotionEvent.ACTION_UP) {
		}
		return super.onTouchEvent(e);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setOngetColorListener(ColorPickListener listener) {
		this.colorListener = listener;
	}

	public void setLampType(int type) {
		this.lampType = type;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
