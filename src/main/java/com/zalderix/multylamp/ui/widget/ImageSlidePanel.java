/*
 * Stacks ColorsView children as fanned cards and lets the user fling the top card off either side
 * with a ViewDragHelper. The flung card then moves to the back, and the remaining cards rotate one
 * step forward. Colors picked on a card come in through onColorPicked and go on to the
 * ColorChangeListener. Timed steps run on a worker CycleThread that posts numbered messages to
 * mHandler, which calls animateIn or rotateView on the thread that built the panel. views follows
 * the drawing order with the top card last, and topView, animating and each card's num must stay
 * in step when cards move.
 */
package com.zalderix.multylamp.ui.widget;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片颜色滑动面板
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class ImageSlidePanel extends FrameLayout implements ColorsView.ColorPickListener {
	public interface ColorChangeListener {
		void onColorChanged(int red, int green, int blue);
	}

	// Cards from bottom to top; index size-1 is topView.
	private List<ColorsView> views = new ArrayList<>();
	private final ViewDragHelper dragHelper;
	// The top card's laid-out left edge, where it slides back to.
	private int restLeft = 0;
	private int screenWidth = 0;
	// Degrees of rotation between neighboring cards; a card d places below the top is turned d
	// times this.
	private int angleStep = 10;
	// Milliseconds between rotation steps; each rotation animates over three times this.
	private int frameDelay = 100;
	// True while a flung card moves to the back and the rest rotate, so the off-screen case is
	// handled once; the last rotateView step clears it.
	private boolean animating = false;
	private ColorsView topView;
	private List<Lamp> lamps;
	private Handler mHandler;
	private ColorChangeListener colorListener;

	public ImageSlidePanel(Context context) {
		this(context, null);
	}

	public ImageSlidePanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	// The handler is built here, so its messages run on this thread's looper; a sensitivity of 0.1
	// makes the helper's touch slop ten times larger.
	public ImageSlidePanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		screenWidth = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				int cycleNum = b.getInt("cycleNum");
				if (msg.what == 1)// 如果msg.what==1，就执行动画进入
				{
					animateIn(cycleNum);
				} else if (msg.what == 2)// 否则执行旋转
				{
					rotateView(cycleNum);
				}
			}
		};
		dragHelper = ViewDragHelper.create(this, 0.1f, new SlideCallback());
		dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
	}

	// Slides off to the right once the left edge passes a third of the screen, off to the left
	// once the right edge is inside the first third, and back to restLeft otherwise; e.g. on a
	// 1080-wide screen a left of 400 passes 360 and ends at 1080.
	private void settleTopView(float xvel) {
		int finalLeft = restLeft;
		if (topView.getLeft() > screenWidth / 3) {
			finalLeft = screenWidth;
		} else if (topView.getRight() < screenWidth / 3) {
			finalLeft = -topView.getWidth();
		}
		if (dragHelper.smoothSlideViewTo(topView, finalLeft, topView.getTop())) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	// Shows one card and plays image_in on it with a slight overshoot; playIntro's thread calls
	// this for each index, bottom card first.
	private void animateIn(int cycleNum) {
		Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.image_in);
		in.setInterpolator(new OvershootInterpolator(0.8f));
		View v = views.get(cycleNum);
		v.setVisibility(View.VISIBLE);
		v.startAnimation(in);
	}

	// 根据位置动态调整透明度
	private void updateAlpha(View view, int left) {
		// Dragging right fades the card once its left edge passes the screen center, and dragging
		// left once its right edge is left of center; e.g. with center 540, a left of 810 gives 1
		// - 270/540 = 0.5.
		float alpha = 1;
		int centerX = screenWidth / 2;
		if (left > restLeft) {
			if (left > centerX) {
				alpha = 1 - ((float) left - centerX) / centerX;
			}
		} else if (left < restLeft) {
			if (view.getRight() < centerX) {
				alpha = 1 - ((float) centerX - view.getRight()) / centerX;
			}
		}

		view.setAlpha(alpha);
	}

	// Every child must be a ColorsView. Child i gets rotation and num from its depth
	// childCount-1-i, so the last child is upright with num 0 and becomes topView.
	private void initViews() {
		views.clear();
		lamps = LampManager.selectedLamps;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			ColorsView child = (ColorsView) getChildAt(i);
			child.setRotation((childCount - 1 - i) * angleStep);
			child.setOngetColorListener(this);
			child.setNum(childCount - 1 - i);
			views.add(child);
		}
		topView = views.get(views.size() - 1);
	}

	// Step cycleNum turns the card cycleNum places below the top back by angleStep over
	// 3*frameDelay ms; the final step, size-1, only clears animating, so the bottom card just set
	// by moveTopToBack is not turned.
	private void rotateView(int cycleNum) {

		if (cycleNum >= views.size() - 1) {
			animating = false;
		} else {
			ColorsView image = views.get(views.size() - 1 - cycleNum);
			float curr = image.getRotation();
			ObjectAnimator.ofFloat(image, "rotation", curr, curr - angleStep).setDuration(frameDelay * 3).start();
		}
	}

	@Override
	public void computeScroll() {
		// Advances the slide begun by smoothSlideViewTo and asks for frames until it ends.
		if (dragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Gathers the cards once inflation has added them; onLayout depends on topView being set.
		initViews();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// DOWN also goes to processTouchEvent, so the helper sees the gesture's start even if a
		// card takes the rest.
		boolean intercepted = dragHelper.shouldInterceptTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			dragHelper.processTouchEvent(ev);
		}
		return intercepted;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Recorded after every layout pass.
		restLeft = topView.getLeft();
	}

	// Bringing each other card to the front in list order lifts them all above the old top card,
	// keeping their order, so the old top ends at the bottom of the drawing order. The list is
	// then reordered the same way, the two cards that changed role get new nums, and a CycleThread
	// turns the rest one step.
	private void moveTopToBack() {
		// bring all image in front so that we can see each one as it switches
		// to back
		int s = views.size();
		for (int i = 0; i < s - 1; i++) {
			views.get(i).bringToFront();
		}
		invalidate();
		// reset other properties of the top image
		topView.setAlpha(1);
		// The old top takes the deepest rotation, (size-1)*angleStep.
		topView.setRotation((views.size() - 1) * angleStep);

		// re-order the images
		views.remove(topView);
		views.add(0, topView);
		topView.setNum(views.size() - 1);
		topView = views.get(views.size() - 1);
		topView.setNum(0);

		// start rotation animation
		new CycleThread(2, views.size(), frameDelay).start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i("", "ImageSlidePanel onTouchEvent");
		try {
			dragHelper.processTouchEvent(event);
		} catch (Exception e) {

		}
		// Exceptions from the helper are dropped, and every event is reported as handled.
		return true;
	}

	private class SlideCallback extends ViewDragHelper.Callback {
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Every capture attempt asks the parent not to intercept, even when the child is not
			// topView.
			boolean result = child == topView; // only capture the top view
			getParent().requestDisallowInterceptTouchEvent(true);

			return result;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			return left;
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			// Returning the current top cancels any vertical movement.
			return child.getTop();
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return getMeasuredWidth() - child.getMeasuredWidth();
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			return getMeasuredHeight() - child.getMeasuredHeight();
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			// settleTopView's slide ends exactly at -width or screenWidth, which marks a card that
			// is fully off screen.
			if (left == -topView.getWidth() || left == screenWidth) { // if the view
				// is out of the screen
				if (!animating) {
					animating = true;
					dragHelper.abort();
					// we offset so that it looks like it has returned to the
					// original position
					int offsetAnim = 0;
					// Shifts the card back to restLeft before moving it to the back; e.g. with
					// width 900 and restLeft 90, left -900 gives +990 and left 1080 gives -990,
					// both ending at 90.
					if (left < 0) {
						offsetAnim = Math.abs(left) + restLeft;
					} else {
						offsetAnim = restLeft - left;
					}
					topView.offsetLeftAndRight(offsetAnim);
					moveTopToBack();
				}
			} else if (!animating) {
				// Only the upright top card fades while it is dragged.
				if (changedView.getRotation() == 0) {
					updateAlpha(changedView, left);
				}
			}
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			settleTopView(xvel);
		}
	}

	// Cards appear 100 ms apart, from bottom to top.
	public void playIntro() {// 开始执行界面进入的动画
		new CycleThread(1, views.size(), 100).start();
	}

	public void setOnGetColorListener(ColorChangeListener listener) {
		this.colorListener = listener;
	}

	class CycleThread extends Thread {
		private int count, delay, what;

		/**
		 * Sends count messages carrying what and cycleNum 0..count-1 to mHandler, sleeping delay
		 * ms after each; what 2 means a rotation step.
		 */
		public CycleThread(int what, int count, int delay)// what，1：进入动画
		{
			this.what = what;
			this.count = count;
			this.delay = delay;
		}

		@Override
		public void run() {
			for (int cycleNum = 0; cycleNum < count; cycleNum++) {
				Message msg = mHandler.obtainMessage();
				msg.what = what;
				Bundle b = new Bundle();// 存放数据
				b.putInt("cycleNum", cycleNum);
				msg.setData(b);
				msg.sendToTarget();

				try {
					sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	// Called by the cards; with no listener set, the color is dropped.
	@Override
	public void onColorPicked(int red, int green, int blue) {
		if (null != colorListener)
			colorListener.onColorChanged(red, green, blue);
	}

}
