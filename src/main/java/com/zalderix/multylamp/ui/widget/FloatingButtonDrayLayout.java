/*
 * Lets FloatingActionButton children of this FrameLayout be dragged freely with a ViewDragHelper,
 * and keeps the button where it was dropped. When a drag ends, the button's left and top go into
 * static fields shared by every instance. onLayout moves the dragged button back there after the
 * normal FrameLayout pass, so later layouts don't snap it back. Touches reach the helper through
 * onInterceptTouchEvent first, then through onTouchEvent once a drag is under way.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class FloatingButtonDrayLayout extends FrameLayout {

	private static int dragTop;
	private static int dragLeft;
	private final ViewDragHelper dragHelper;
	private View draggedView;

	public FloatingButtonDrayLayout(Context context) {
		super(context);
		dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
	}

	public FloatingButtonDrayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
	}

	public FloatingButtonDrayLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		final int action = MotionEventCompat.getActionMasked(event);
		boolean intercept = false;
		// An up or cancel ends any drag and is never intercepted, so a gesture the helper didn't
		// claim stays with the child.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			dragHelper.cancel();
		} else {
			Log.i("", "drayLayout onInterceptTouchEvent");
			intercept = dragHelper.shouldInterceptTouchEvent(event);
		}

		return intercept;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Before any button is captured draggedView is null and the exception is swallowed,
		// leaving children where FrameLayout put them.
		try {
			Log.i("", "mVdhView:" + draggedView + " mVdhXOffset:" + dragLeft + " mVdhYOffset" + dragTop);
			draggedView.layout(dragLeft, dragTop, dragLeft + draggedView.getWidth(), dragTop + draggedView.getHeight());
		} catch (Exception e) {

		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i("", "drayLayout onTouchEvent");
		dragHelper.processTouchEvent(event);
		// Returning true keeps the rest of the gesture coming to this layout.
		return true;
	}

	private class DragCallback extends ViewDragHelper.Callback {
		@Override
		public boolean tryCaptureView(View view, int pointerId) {
			Log.i("", "tryCaptureView");
			// Only FloatingActionButton children are captured; the parent is then told not to
			// intercept, so an ancestor cannot take over the drag.
			boolean captured = view instanceof FloatingActionButton;
			if (captured) {
				draggedView = view;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return captured;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			Log.d("DragLayout", "clampViewPositionHorizontal " + left + "," + dx);
			// Positions pass through unclamped, so the button can be dragged past the edges.
			return left;
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			return top;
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
		public void onViewReleased(View child, float xvel, float yvel) {
			super.onViewReleased(child, xvel, yvel);
			try {
				// Saved only on release, and applied by the next onLayout.
				dragLeft = draggedView.getLeft();
				dragTop = draggedView.getTop();
			} catch (Exception e) {

			}

		}
	}
}
