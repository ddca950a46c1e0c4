/*
 * Lets every child of a RelativeLayout be dragged freely with a ViewDragHelper. Touch events go to
 * the helper through onInterceptTouchEvent and onTouchEvent, and DragCallback decides what is
 * captured and how far it may move. On release the child is pinned with layout margins, given the
 * large background while its siblings get the small one, and the optional OnGetActionListener
 * receives the child and its new left and top.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;

public class SceneDrayLayout extends RelativeLayout{
    private final ViewDragHelper dragHelper;
    private OnGetActionListener listener;
    public SceneDrayLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this,1f,new DragCallback());
    }

    public SceneDrayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this,1f,new DragCallback());
    }

    public SceneDrayLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dragHelper = ViewDragHelper.create(this,1f,new DragCallback());
    }

    /**
     * Up and cancel end any drag and let the children keep the event; every other event lets the
     * helper decide whether to take the gesture from a child.
     */
    @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            final int action = MotionEventCompat.getActionMasked(ev);
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                dragHelper.cancel();
                return false;
            }else{
                Log.i("","drayLayout onInterceptTouchEvent");

                return dragHelper.shouldInterceptTouchEvent(ev);
            }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i("","drayLayout onTouchEvent");
        dragHelper.processTouchEvent(event);
        return true;
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child,int pointerId) {
            Log.i("","tryCaptureView");
            return true;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            Log.d("DragLayout", "clampViewPositionHorizontal " + left + "," + dx);
            return left;
        }

        @Override
        public int clampViewPositionVertical(View child,int top,int dy){
            return top;
        }

        /**
         * A positive range makes the helper treat the axis as draggable when checking touch slop;
         * for example, a layout 1080 wide with a child 120 wide gives 960.
         */
        @Override
        public int getViewHorizontalDragRange(View child) {
        return getMeasuredWidth()-child.getMeasuredWidth();
        }
        @Override
        public int getViewVerticalDragRange(View child){
            return getMeasuredHeight()-child.getMeasuredHeight();
        }
        @Override
        public void onViewReleased(View child, float xvel, float yvel) {
            Log.i("","onViewReleased");
            super.onViewReleased(child,xvel,yvel);
            int left=child.getLeft();
            int top = child.getTop();
            // Pin the released child at its dropped position
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            lp.leftMargin = left;
            lp.topMargin = top;
            child.setLayoutParams(lp);
            // Every child is reset first, the released one included, and only then is the released
            // child highlighted; reversing the order would leave no child highlighted.
            for(int i =0;i<getChildCount();i++){
                getChildAt(i).setBackgroundResource(R.drawable.colorpicker_small);
            }
            child.setBackgroundResource(R.drawable.colorpicker_big);
            if(listener!=null){
                listener.onGetAction(child,left,top);
            }
        }

    }

    public void setOnGetActionListener(OnGetActionListener listener){
        this.listener = listener;
    }

    public interface OnGetActionListener{
        public void onGetAction(View who,int left,int top);
    }

}
