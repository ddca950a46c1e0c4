// Stand-in for EcoGallery: a horizontal gallery that lays out every adapter view in a row centred on the selected
// one, scrolls and flings with touch, snaps the nearest item to the centre and reports it as selected; a tap centres
// and clicks an item, a long press long-clicks it.
package us.feras.ecogallery;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;
import android.widget.SpinnerAdapter;

/**
 * Only touch changes this stub's selection; the library's gallery also moves it with the left and
 * right directional keys.
 */
public class EcoGallery extends EcoGalleryAdapterView<SpinnerAdapter> {

    public static class LayoutParams extends ViewGroup.LayoutParams {

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    private SpinnerAdapter adapter;
    private boolean dataChanged;
    private int touchedPosition = INVALID_POSITION;
    private boolean touching;
    private OverScroller scroller;
    private GestureDetector gestureDetector;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public EcoGallery(Context context) {
        this(context, null);
    }

    public EcoGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attributes go only to the base class here, while the library's gallery also reads its
     * spacing, gravity, animation duration and unselected alpha from them.
     */
    public EcoGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                touchedPosition = positionAt(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                getParent().requestDisallowInterceptTouchEvent(true);
                scrollTo(clamp(getScrollX() + (int) distanceX), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, offsetOf(getChildCount() - 1), 0, 0);
                startScrolling();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (touchedPosition < 0) {
                    return false;
                }
                scrollToItem(touchedPosition);
                performItemClick(getChildAt(touchedPosition), touchedPosition, adapter.getItemId(touchedPosition));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (touchedPosition >= 0) {
                    performItemLongClick(getChildAt(touchedPosition), touchedPosition,
                            adapter.getItemId(touchedPosition));
                }
            }
        });
    }

    @Override
    public SpinnerAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        selectedPosition = adapter != null && adapter.getCount() > 0 ? 0 : INVALID_POSITION;
        reportedPosition = INVALID_POSITION;
        reportedId = INVALID_ROW_ID;
        dataChanged = true;
        scroller.forceFinished(true);
        scrollTo(0, 0);
        requestLayout();
    }

    private void populate() {
        dataChanged = false;
        removeAllViewsInLayout();
        int count = adapter == null ? 0 : adapter.getCount();
        // A child is built for every adapter item, and getView is never handed a view to reuse;
        // the library's gallery builds only the children that fit in view and reuses those
        // scrolled out.
        for (int i = 0; i < count; i++) {
            View child = adapter.getView(i, null, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            addViewInLayout(child, -1, params != null ? params : generateDefaultLayoutParams(), true);
        }
        if (selectedPosition >= count || (selectedPosition < 0 && count > 0)) {
            selectedPosition = count - 1;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            populate();
        }
        int childHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            childHeight = Math.max(childHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(childHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            checkSelectionChanged();
            return;
        }
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int left = getWidth() / 2 - getChildAt(0).getMeasuredWidth() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int top = getPaddingTop() + (innerHeight - child.getMeasuredHeight()) / 2;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            // Children are packed edge to edge here, whereas the library's gallery leaves its
            // spacing between neighbouring items.
            left += child.getMeasuredWidth();
        }
        if (scroller.isFinished() && !touching) {
            scrollTo(offsetOf(selectedPosition), 0);
        }
        checkSelectionChanged();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            touchedPosition = INVALID_POSITION;
            if (scroller.isFinished()) {
                snapToCentre();
            }
        }
        return true;
    }

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), 0);
                if (scroller.isFinished()) {
                    snapToCentre();
                } else {
                    postOnAnimation(this);
                }
            }
        }
    };

    private void startScrolling() {
        removeCallbacks(scrollStep);
        postOnAnimation(scrollStep);
    }

    /** Scroll offset that puts the centre of the child at this position in the middle of the gallery. */
    private int offsetOf(int position) {
        if (position < 0 || position >= getChildCount()) {
            return 0;
        }
        View child = getChildAt(position);
        return child.getLeft() + child.getWidth() / 2 - getWidth() / 2;
    }

    private int clamp(int scrollX) {
        return Math.max(0, Math.min(scrollX, offsetOf(getChildCount() - 1)));
    }

    private int positionAt(float x, float y) {
        int contentX = (int) x + getScrollX();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (contentX >= child.getLeft() && contentX < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    private void scrollToItem(int position) {
        int distance = offsetOf(position) - getScrollX();
        if (distance == 0) {
            selectedPosition = position;
            checkSelectionChanged();
        } else {
            // The scroll to an item always takes 250 ms in this stub; the library's gallery uses
            // its animation duration, 400 ms unless set.
            scroller.startScroll(getScrollX(), 0, distance, 0, 250);
            startScrolling();
        }
    }

    /** Scrolls the item nearest the middle to the centre; once it is there it becomes the selected item. */
    private void snapToCentre() {
        int centre = getScrollX() + getWidth() / 2;
        int nearest = INVALID_POSITION;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs(child.getLeft() + child.getWidth() / 2 - centre);
            if (distance < best) {
                best = distance;
                nearest = i;
            }
        }
        if (nearest != INVALID_POSITION) {
            scrollToItem(nearest);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new LayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }
}
