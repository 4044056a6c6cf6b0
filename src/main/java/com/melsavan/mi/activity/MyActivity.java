/*
 * Hosts MyFragment under the tag "my" and keeps its wallet balance current. The balance is
 * requested from the server on creation and again whenever a started activity returns. A
 * successful reply is saved in shared preferences under "mywallet" and pushed to the fragment
 * found by that tag. The pending request is held in loadControler and cancelled in onDestroy, and
 * page and session time go to MobclickAgent in onResume and onPause.
 */
package com.melsavan.mi.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestMap;
import com.umeng.analytics.MobclickAgent;
import com.melsavan.mi.R;
import com.melsavan.mi.fragment.MyFragment;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.utils.SignUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyActivity extends FragmentActivity implements View.OnClickListener {
	private View frame_layout_back;
	private TextView titleTv;
	Dialog loadingDialog;
	private LoadControler loadControler = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_content);
		initView();
		if (savedInstanceState == null) {
			// The "my" tag must match the lookup in requestListener_Wallet's onSuccess, or the
			// fetched balance never reaches the fragment.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content, new MyFragment(), "my").commit();
		}
		requestWallet();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs on every result, whatever the requestCode or resultCode.
		requestWallet();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frame_layout_back:
			finish();
			break;

		default:
			break;
		}
	}

	private void initView() {
		frame_layout_back = findViewById(R.id.frame_layout_back);
		frame_layout_back.setOnClickListener(this);
		titleTv = (TextView) findViewById(R.id.common_title_tv);
		titleTv.setText(getString(R.string.my_519_text));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("my_home"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadControler != null) {
			loadControler.cancel();
			loadControler = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("my_home");
		MobclickAgent.onPause(this);
	}
	/**
	 * 获取钱包余额
	 */
	private void requestWallet() {
		// A missing user_id reads as an empty string and is still sent and signed.
		String user_id = (String) SPUtils.get(this, "user_id", "");
		// The timestamp is read once so the signed map and the posted map carry the same value.
		// The sign covers user_id and time_stamp, which are then posted beside it unchanged.
		long time = System.currentTimeMillis();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("user_id", "" + user_id);
		paramMap.put("time_stamp", "" + time);
		RequestMap map = new RequestMap();
		map.put("sign", SignUtils.sign("YOUR_API_SECRET", paramMap));
		map.put("user_id", "" + user_id);
		map.put("time_stamp", "" + time);
		loadControler = RequestManager.getInstance().post(
				Constants.Url.REQUEST_QUERYWALLETPRICE, map,
				requestListener_Wallet, 0);
	}
	
	RequestManager.RequestListener requestListener_Wallet = new RequestManager.RequestListener() {
		@Override
		public void onRequest() {
		}

		@Override
		public void onSuccess(String value, String url, int actionId) {
			try {
				JSONObject responseJson = new JSONObject(value);
				int code = responseJson.getInt("code");
				// Only code 200 updates anything; other codes, parse failures and onError leave
				// the stored balance and the fragment as they were.
				if (code == 200) {
					SPUtils.remove(MyActivity.this, "mywallet");
					SPUtils.put(MyActivity.this, "mywallet", responseJson.getDouble("body"));
					// If no fragment carries the tag, the new balance is still stored in
					// preferences and only the on-screen refresh is skipped.
					MyFragment myFragment = (MyFragment) getSupportFragmentManager().findFragmentByTag("my");
					if (myFragment != null) {
						myFragment.refresh(responseJson.getDouble("body"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(String error, String url, int actionId) {
		}
	};
}
