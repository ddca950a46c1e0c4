/*
 * A GridView measured against a height bound so large that it takes the full height of all its
 * rows instead of scrolling.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

// 以最大高度测量，使所有条目都完整显示
public class ItemGridView extends GridView {

	public ItemGridView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
	}

	public ItemGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public ItemGridView(Context context) {
		super(context);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest size a MeasureSpec can carry, since its top two bits hold the mode; with
		// AT_MOST, GridView uses only what its rows need.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
