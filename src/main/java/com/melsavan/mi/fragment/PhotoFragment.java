/*
 * Shows one remote image, full size on a black background, for a swipeable photo pager. The URL
 * travels through the fragment arguments, so it is still there when the system recreates the
 * fragment.
 */
package com.melsavan.mi.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melsavan.mi.R;
import com.melsavan.mi.customview.ImageViewPager;

public class PhotoFragment extends Fragment {

	/**
	 * Use this factory instead of the constructor; onCreateView reads the "url" argument it
	 * stores.
	 */
	public static PhotoFragment newInstance(String img) {
		PhotoFragment f = new PhotoFragment();

		// Supply img input as an argument.
		Bundle args = new Bundle();
		args.putString("url", img);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The loading placeholder also stands in for an empty URI and a failed load. Images are
		// cached both in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.large_loading)
		.showImageForEmptyUri(R.drawable.large_loading)
		.showImageOnFail(R.drawable.large_loading)
		.cacheInMemory(true)
		.cacheOnDisk(true)
	    .build();
		ImageView rootView = new ImageViewPager(getActivity());
		String url = getArguments().getString("url");
		ImageLoader.getInstance().displayImage(url, rootView, options);
		rootView.setBackgroundColor(Color.BLACK);
		// The URL is stored as the view's tag so the view can be matched to its image later.
		rootView.setTag(url);
		return rootView;
	}
}
