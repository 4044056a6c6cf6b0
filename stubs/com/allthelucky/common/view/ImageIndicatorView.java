package com.allthelucky.common.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement for the outside image-indicator library, written for this app: pages in a
 * ViewPager with an indicator of the page shown; a tap on a page tells the listener its position.
 * Views are built in code.
 */
public class ImageIndicatorView extends FrameLayout {

	/** Indicator "2/3". */
	public static final int INDICATE_NUMBER_STYLE = 0;
	/** Indicator "○●○". */
	public static final int INDICATE_DOT_STYLE = 1;

	public interface OnItemClickListener {
		void OnItemClick(View view, int position);
	}

	private final ViewPager viewPager;
	private final TextView indicator;
	private final List<View> pages = new ArrayList<View>();
	private OnItemClickListener onItemClickListener;
	private int indicateStyle = INDICATE_NUMBER_STYLE;

	public ImageIndicatorView(Context context) {
		this(context, null);
	}

	public ImageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewPager = new ViewPager(context);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		indicator = new TextView(context);
		indicator.setTextColor(Color.WHITE);
		indicator.setShadowLayer(2f, 0f, 0f, Color.BLACK);
		int pad = (int) (6 * getResources().getDisplayMetrics().density);
		indicator.setPadding(pad, pad, pad, pad);
		addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateIndicator();
			}
		});
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	/** {@link #INDICATE_NUMBER_STYLE} or {@link #INDICATE_DOT_STYLE}; any other value shows numbers. */
	public void setIndicateStyle(int style) {
		indicateStyle = style;
		updateIndicator();
	}

	/** Replaces the pages; they appear on {@link #show()}. */
	protected void setPages(List<View> views) {
		pages.clear();
		for (int i = 0; i < views.size(); i++) {
			final int position = i;
			View page = views.get(i);
			page.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null) {
						onItemClickListener.OnItemClick(v, position);
					}
				}
			});
			pages.add(page);
		}
	}

	/** Shows the pages from the first one. */
	public void show() {
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = pages.get(position);
				if (page.getParent() == null) {
					container.addView(page);
				}
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setCurrentItem(0);
		updateIndicator();
	}

	private void updateIndicator() {
		int count = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
		if (count == 0) {
			indicator.setText("");
			indicator.setVisibility(GONE);
			return;
		}
		int current = viewPager.getCurrentItem();
		if (indicateStyle == INDICATE_DOT_STYLE) {
			StringBuilder dots = new StringBuilder();
			for (int i = 0; i < count; i++) {
				dots.append(i == current ? '●' : '○');
			}
			indicator.setText(dots);
		} else {
			indicator.setText((current + 1) + "/" + count);
		}
		indicator.setVisibility(VISIBLE);
	}
}
