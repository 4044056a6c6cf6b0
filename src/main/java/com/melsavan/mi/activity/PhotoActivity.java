/*
 * Full-screen swipeable gallery: one PhotoFragment per URL in the imgs extra, paged by a
 * FragmentStatePagerAdapter that creates pages on demand.
 */
package com.melsavan.mi.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.melsavan.mi.R;
import com.melsavan.mi.fragment.PhotoFragment;

import java.util.ArrayList;

/**
 * 商品大图：extras imgs（图片地址）和 index（打开时显示的那张）。
 */
public class PhotoActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		final ArrayList<String> imgs = getIntent().getStringArrayListExtra("imgs");
		ViewPager viewPager = (ViewPager) findViewById(R.id.photo_pager);
		viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// The pager calls this only for 0 ≤ position < getCount(), so a null imgs list is
				// never indexed.
				return PhotoFragment.newInstance(imgs.get(position));
			}

			@Override
			public int getCount() {
				return imgs == null ? 0 : imgs.size();
			}
		});
		// Jumps to the requested image only on first creation; after recreation the pager restores
		// its own position.
		if (savedInstanceState == null) {
			viewPager.setCurrentItem(getIntent().getIntExtra("index", 0));
		}
	}
}
