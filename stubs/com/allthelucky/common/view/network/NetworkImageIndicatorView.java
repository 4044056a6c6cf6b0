package com.allthelucky.common.view.network;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.allthelucky.common.view.ImageIndicatorView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement for the outside image-indicator library, written for this app: one page per
 * image URL, each loaded with Universal Image Loader.
 */
public class NetworkImageIndicatorView extends ImageIndicatorView {

	public NetworkImageIndicatorView(Context context) {
		super(context);
	}

	public NetworkImageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setupLayoutByImageUrl(List<String> urls) {
		List<View> views = new ArrayList<View>();
		for (String url : urls) {
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ImageLoader.getInstance().displayImage(url, imageView);
			views.add(imageView);
		}
		setPages(views);
	}
}
