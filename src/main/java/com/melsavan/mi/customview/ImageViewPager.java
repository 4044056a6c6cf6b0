/*
 * An ImageView for the full-size viewer that always uses FIT_CENTER, so each whole picture fits
 * inside the view, centred, with its aspect ratio kept.
 */
package com.melsavan.mi.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** 大图浏览页中的图片：整张图居中显示在页面内 */
public class ImageViewPager extends ImageView {

	public ImageViewPager(Context context) {
		this(context, null);
	}

	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
