/*
 * Checks at startup whether a stored session exists, which needs both user_id and mobile to be
 * non-empty. If so, onCreate opens the message list when mes_flag is 1, or the product list
 * otherwise, and finishes the host. If not, onCreateView makes the host's login_layout visible.
 */
package com.melsavan.mi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsavan.mi.R;
import com.melsavan.mi.activity.MesListActivity;
import com.melsavan.mi.activity.ProductListActivity;
import com.melsavan.mi.utils.SPUtils;

/**
 * 启动页：已登录（缓存了 user_id 和 mobile）直接进入商品列表（mes_flag 为 1 时进入消息列表）并关闭宿主；
 * 否则显示宿主的微信登录栏（login_layout）。
 */
public class SplashFragment extends Fragment {

	private int mesFlag = 0;
	private boolean signedIn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// getInt returns 0 when mes_flag is absent, which leads to the product list.
			mesFlag = bundle.getInt("mes_flag");
		}
		String userId = (String) SPUtils.get(getActivity(), "user_id", "");
		String mobile = (String) SPUtils.get(getActivity(), "mobile", "");
		// Either value being empty counts as signed out, for example a stored user_id with an
		// empty mobile.
		signedIn = !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(mobile);
		if (signedIn) {
			if (mesFlag == 1) {// 网页呼叫
				startActivity(new Intent(getActivity(), MesListActivity.class)
						.putExtra("mes_flag", mesFlag));
			} else {
				startActivity(new Intent(getActivity(), ProductListActivity.class));
			}
			getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View splashLayout = inflater.inflate(R.layout.fragment_splash_layout,
				container, false);
		View loginLayout = getActivity().findViewById(R.id.login_layout);
		if (loginLayout != null) {
			// When signed in, the login bar stays hidden while the host finishes.
			loginLayout.setVisibility(signedIn ? View.GONE : View.VISIBLE);
		}
		return splashLayout;
	}
}
