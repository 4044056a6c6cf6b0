/*
 * A ListView that measures itself tall enough for every row, so the surrounding ScrollView does
 * all the scrolling.
 */
package com.melsavan.mi.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** 放在 ScrollView 中的 ListView：高度包含全部行，自身不滚动 */
public class NoScrollListView extends ListView {

	public NoScrollListView(Context context) {
		super(context);
	}

	public NoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A MeasureSpec keeps its size in 30 bits, and Integer.MAX_VALUE >> 2 is the largest value
		// that fits. With AT_MOST the list measures all its rows and takes their total height.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
