/*
 * Shows the guide layout with the host's login_layout hidden, and a tap on its start button puts
 * SplashFragment in place of whatever fragment fills the host's content container.
 */
package com.melsavan.mi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsavan.mi.R;

/**
 * 引导页：首次打开时显示，点击按钮进入启动页（SplashFragment）。
 * 引导页显示时隐藏宿主的微信登录栏，启动页再把它显示出来。
 */
public class GuideFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View guideLayout = inflater.inflate(R.layout.fragment_guide_layout,
				container, false);
		guideLayout.findViewById(R.id.guide_start_btn).setOnClickListener(this);
		View loginLayout = getActivity().findViewById(R.id.login_layout);
		// Hosts without login_layout give null here, so the guide still shows in them.
		if (loginLayout != null) {
			loginLayout.setVisibility(View.GONE);
		}
		return guideLayout;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guide_start_btn:
			// There is no addToBackStack, so Back does not return to the guide.
			getActivity().getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, new SplashFragment(), "SplashFragment")
					.commit();
			break;
		}
	}
}
