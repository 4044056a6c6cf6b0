/*
 * Lets a user with no phone number on the server submit one, then moves on to the product list. A
 * click validates the trimmed input and sends a signed request with user_id and mobile; the
 * listener maps the reply to message 200 or 400, and the Handler either saves the number in
 * SPUtils and opens ProductListActivity, or shows the server's text or a generic error. The shared
 * state is the mobile field, set at click time and read on success.
 */
package com.melsavan.mi.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestMap;
import com.umeng.analytics.MobclickAgent;
import com.melsavan.mi.R;
import com.melsavan.mi.customview.LoadingDialog;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.utils.SignUtils;
import com.melsavan.mi.utils.StringUtils;
import com.melsavan.mi.utils.T;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 绑定手机号：微信登录后服务器没有手机号的用户在此提交手机号，成功后进入商品列表。
 */
public class RegisterActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Same object as this, kept for use inside the anonymous listener and handler.
	 */
	private Context context;
	private EditText mobileEt;
	/**
	 * Stays empty when no extras or no user_id are passed; it is still signed and sent.
	 */
	private String userId = "";
	/**
	 * Captured at click time; on success this value is saved, not whatever the field holds later.
	 */
	private String mobile;
	Dialog loadingDialog;
	private LoadControler loadControler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		context = this;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			userId = bundle.getString("user_id", "");
		}
		findViewById(R.id.frame_layout_back).setOnClickListener(this);
		((TextView) findViewById(R.id.common_title_tv)).setText(R.string.register_title);
		mobileEt = (EditText) findViewById(R.id.register_mobile_et);
		findViewById(R.id.register_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frame_layout_back:
			finish();
			break;
		case R.id.register_btn:
			// Leading and trailing spaces are dropped before the emptiness check and before
			// sending.
			mobile = mobileEt.getText().toString().trim();
			if (StringUtils.isNull(mobile)) {
				T.show(context, getString(R.string.register_mobile_empty), Toast.LENGTH_SHORT);
			} else {
				requestRegister();
			}
			break;
		}
	}

	private void requestRegister() {
		long time = System.currentTimeMillis();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("user_id", userId);
		paramMap.put("mobile", mobile);
		paramMap.put("time_stamp", "" + time);

		RequestMap map = new RequestMap();
		// The sign covers user_id, mobile and time_stamp, the same values posted next to it.
		map.put("sign", SignUtils.sign("YOUR_API_SECRET", paramMap));
		map.put("user_id", userId);
		map.put("mobile", mobile);
		map.put("time_stamp", "" + time);
		loadControler = RequestManager.getInstance().post(
				Constants.Url.REGISTER_MOBILE_URL, map, requestListener, 0);
	}

	RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {
		@Override
		public void onRequest() {
			// onSuccess and onError dismiss this dialog and expect onRequest to have created it.
			loadingDialog = LoadingDialog.createLoadingDialog(context,
					getString(R.string.register_tip));
			loadingDialog.show();
		}

		@Override
		public void onSuccess(String response, String url, int actionId) {
			loadingDialog.dismiss();
			try {
				JSONObject responseJson = new JSONObject(response);
				Message msg = new Message();
				if (responseJson.getInt("code") == 200) {
					msg.what = 200;
				} else {
					msg.what = 400;
					// The null fallback makes a missing msg reach the handler as null rather than
					// as text.
					msg.obj = responseJson.optString("msg", null);
				}
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// A non-JSON body or missing code also ends in 400 with no text.
				handler.sendEmptyMessage(400);
			}
		}

		@Override
		public void onError(String errorMsg, String url, int actionId) {
			loadingDialog.dismiss();
			handler.sendEmptyMessage(400);
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 200:
				// Replaces the stored number with the one just submitted.
				SPUtils.remove(context, "mobile");
				SPUtils.put(context, "mobile", mobile);
				// finish() after starting the list so Back from there does not return to this
				// form.
				startActivity(new Intent(context, ProductListActivity.class));
				finish();
				break;
			case 400:
				String tip = (String) msg.obj;
				T.show(context, StringUtils.isNull(tip) ? getString(R.string.error_text) : tip, Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels an unanswered request so its callbacks do not touch a destroyed activity.
		if (loadControler != null) {
			loadControler.cancel();
			loadControler = null;
		}
		handler.removeCallbacksAndMessages(null);
	}
}
