/*
 * Hosts the launch screen and the WeChat login round trip in one activity. onCreate shows either
 * GuideFragment on the first launch, tracked by the isFirstOpen preference, or SplashFragment with
 * the push registration id. It then passes the launching intent to the WeChat API, so an
 * authorization reply arriving here reaches onResp. A click on the login layout calls wxlogin,
 * which sends a SendAuth request and closes the activity; the reply's code is posted to the server
 * by requsetUserInfo. requestListener and handler move the server result onto the main thread,
 * where message 200 stores the user fields and opens the next screen and message 400 shows a
 * failure toast.
 */
package com.melsavan.mi.wxapi;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestMap;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.melsavan.mi.R;
import com.melsavan.mi.activity.MesListActivity;
import com.melsavan.mi.activity.ProductListActivity;
import com.melsavan.mi.activity.RegisterActivity;
import com.melsavan.mi.customview.LoadingDialog;
import com.melsavan.mi.fragment.GuideFragment;
import com.melsavan.mi.fragment.SplashFragment;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.HandSetInfoUtil;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.utils.SignUtils;
import com.melsavan.mi.utils.T;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WXEntryActivity extends FragmentActivity implements
		IWXAPIEventHandler {
	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI api;
	private Context context;
	/**
	 * Time in milliseconds of the last accepted login click; wxlogin ignores clicks that come
	 * within 1000 ms of it.
	 */
	long lastClick;

	/**
	 * Created in onRequest and dismissed by onSuccess, onError or onDestroy.
	 */
	Dialog loadingDialog;
	private LoadControler loadControler = null;
	public LinearLayout loginLayout;
	/**
	 * Set when onResp accepts an auth code and cleared when the server reply is handled; while it
	 * is true, clicks on the login layout and repeated auth replies start nothing.
	 */
	public boolean flaglogin = false;
	/**
	 * Starts as "0" until onCreate reads it from PushAgent; it is sent as device_tokens in the
	 * login post and passed to SplashFragment.
	 */
	String registrAtionId = "0";
	/**
	 * Taken from the mes_flag extra; the value 1 sends a user who already has a phone number to
	 * MesListActivity instead of ProductListActivity after login.
	 */
	private int flag = 0;// 多处呼叫标志
	/**
	 * Callbacks for the login post: a reply whose status field is 200 is forwarded with its parsed
	 * JSON as message 200, while any other status, a JSON parse error or a network error becomes
	 * message 400.
	 */
	RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {
		@Override
		public void onRequest() {
			loadingDialog = LoadingDialog.createLoadingDialog(context,
					getString(R.string.logining_tip));
			loadingDialog.show();
		}

		@Override
		public void onSuccess(String response, String url, int actionId) {
			loadingDialog.dismiss();

			try {
				JSONObject responseJson = new JSONObject(response);
				Log.d("pqy", response);
				if (responseJson.getInt("status") == 200) {
					// Clears the pending-login flag before handing off, so a later click can log
					// in again.
					flaglogin = false;
					Message msg = new Message();
					msg.what = 200;
					msg.obj = responseJson;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(400);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(400);
			}

		}

		@Override
		public void onError(String errorMsg, String url, int actionId) {
			loadingDialog.dismiss();
			handler.sendEmptyMessage(400);
		}
	};
	/**
	 * Built in a field initializer on the main thread, so both outcomes run on the UI thread,
	 * where the toast and startActivity calls must happen.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 200:
				startActivityByUserInfo((JSONObject) msg.obj);
				break;
			case 400:
				T.show(context, "微信登陆失败", Toast.LENGTH_SHORT);
				// Resets the flag so the login layout accepts clicks again after a failure.
				flaglogin = false;
				break;

			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_splash);
		context = this;
		// 集成推送
		PushAgent mPushAgent = PushAgent
				.getInstance(getApplicationContext());
		mPushAgent.enable();

		mPushAgent.setDebugMode(false);// 开启/调试模式
		registrAtionId = PushAgent.getInstance(context).getRegistrationId();
		initView();

		Bundle mbundle = getIntent().getExtras();
		if (null != mbundle) {
			// getInt returns 0 when the key is absent, so only an explicit mes_flag of 1 changes
			// the routing after login.
			flag = mbundle.getInt("mes_flag");
		}

		// Fragments are added only on a fresh start; after recreation the fragment manager
		// restores the existing one, and adding again would stack a second copy.
		if (savedInstanceState == null) {
			if (isFirstOpen()) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.content, new GuideFragment(), "GuideFragment")
						.commit();
				// Written right after the commit, so the guide appears once and every later launch
				// takes the splash branch.
				SPUtils.put(context, "isFirstOpen", false);
			} else {
				SplashFragment sp = new SplashFragment();
				Bundle bundles = new Bundle();
				bundles.putString("registrAtionId", registrAtionId);
				bundles.putInt("mes_flag", flag);
				sp.setArguments(bundles);
				getSupportFragmentManager().beginTransaction()
						.add(R.id.content, sp, "SplashFragment").commit();
			}
		}

		// A WeChat reply that launched this activity is processed here, which calls onReq or
		// onResp before the user sees the screen.
		api = WXAPIFactory.createWXAPI(this,
				"YOUR_WX_APP_ID", false);
		api.handleIntent(getIntent(), this);
	}

	/**
	 * Builds a JSON string with the Wi-Fi MAC under mac and an identifier under device_id, falling
	 * back from the telephony device id to the MAC and then to ANDROID_ID whenever the earlier
	 * value is empty. Any exception, such as a missing permission, is printed and the method
	 * returns null.
	 */
	public static String getDeviceInfo(Context context) {
		try {
			JSONObject json = new JSONObject();
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = tm.getDeviceId();

			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			json.put("mac", mac);

			if (TextUtils.isEmpty(device_id)) {
				device_id = mac;
			}

			if (TextUtils.isEmpty(device_id)) {
				device_id = Settings.Secure.getString(
						context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}

			json.put("device_id", device_id);

			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen"); // 保证 onPageEnd 在onPause
													// 之前调用,因为 onPause 中会保存信息
		MobclickAgent.onPause(this);
	}

	private void initView() {
		loginLayout = (LinearLayout) findViewById(R.id.login_layout);
		loginLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!flaglogin) {
					wxlogin();
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see this WeChat reply rather than
		// the original launch intent.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a pending login post and closes its dialog so neither outlives the activity.
		if (loadControler != null) {
			loadControler.cancel();
			loadingDialog.dismiss();
			loadControler = null;
		}
		// Drops queued 200 and 400 messages so the routing code and the toast never run after
		// destruction.
		handler.removeCallbacksAndMessages(null);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		default:
			break;
		}
	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
		// Each error code other than ERR_OK becomes message 400; an ERR_OK reply of any type other
		// than 1 is ignored.
		switch (resp.errCode) {

		case BaseResp.ErrCode.ERR_COMM:// 签名错误
			handler.sendEmptyMessage(400);
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			handler.sendEmptyMessage(400);
			break;
		case BaseResp.ErrCode.ERR_OK:
			switch (resp.getType()) {
			case 1:// 授权
				// The cast to SendAuth.Resp depends on type 1; setting the flag before posting
				// means a duplicate reply cannot start a second request.
				if (!flaglogin) {
					flaglogin = true;
					requsetUserInfo(((SendAuth.Resp) resp).code);
				}
				break;
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:// 取消
			handler.sendEmptyMessage(400);
			break;
		default:
			handler.sendEmptyMessage(400);
			break;
		}
	}

	/**
	 * The code, a millisecond timestamp and the push id go both into the signed map and into the
	 * posted fields, so the server can recompute sign from the same values. The returned
	 * controller is kept so onDestroy can cancel the post.
	 */
	private void requsetUserInfo(String code) {

		long time = System.currentTimeMillis();
		Map<String, String> paramMap = new HashMap<String, String>();

		paramMap.put("code", code);
		paramMap.put("time_stamp", "" + time);
		paramMap.put("device_tokens", registrAtionId);

		RequestMap map = new RequestMap();
		map.put("sign", SignUtils.sign("YOUR_API_SECRET", paramMap));
		map.put("code", code);
		map.put("time_stamp", "" + time);
		map.put("device_tokens", registrAtionId);
		loadControler = RequestManager.getInstance().post(
				Constants.Url.WX_LOGIN_REQUEST_USER_INFO, map,
				requestListener, 0);
	}

	/**
	 * Replaces the cached user fields, then routes on mobile. A JSON null reads back as the text
	 * "null", so it is treated like an empty value and opens RegisterActivity without finishing
	 * this activity. Any other mobile finishes this activity and opens MesListActivity when flag
	 * is 1, or otherwise stores the mobile and opens ProductListActivity. A missing key throws, is
	 * printed, and stops the routing, keeping whatever fields were already stored.
	 */
	private void startActivityByUserInfo(JSONObject obj) {

		try {
			// 清空缓存
			SPUtils.remove(context, "user_id");
			SPUtils.remove(context, "certify_status");
			SPUtils.remove(context, "nickname");
			SPUtils.remove(context, "headimgurl");
			SPUtils.remove(context, "mywallet");
			// 保存json的数据，在其他地方取出来使用
			SPUtils.put(context, "mywallet", obj.getString("wallet"));
			SPUtils.put(context, "user_id", obj.getString("user_id"));
			SPUtils.put(context, "certify_status",
					obj.getString("certifystatus"));
			SPUtils.put(context, "nickname", obj.getString("nickname"));
			SPUtils.put(context, "headimgurl", obj.getString("headimgurl"));
			String phone = obj.getString("mobile");
			if ((TextUtils.isEmpty(phone)) || (TextUtils.equals(phone, "null"))) {
				Intent intent = new Intent(context, RegisterActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("user_id", obj.getString("user_id"));
				bundle.putString("certify_status",
						obj.getString("certifystatus"));
				bundle.putString("nickname", obj.getString("nickname"));
				bundle.putString("headimgurl", obj.getString("headimgurl"));
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				if (flag == 1) {// 网页呼叫
					startActivity(new Intent(context, MesListActivity.class)
							.putExtra("mes_flag", flag));
					finish();
				} else {
					// 保存手机号
					SPUtils.remove(context, "mobile");
					SPUtils.put(context, "mobile", phone);
					startActivity(new Intent(context, ProductListActivity.class));
					finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void wxlogin() {
		// For example, clicks at 5000 ms and 5600 ms differ by only 600, so the second one is
		// dropped.
		if (System.currentTimeMillis() - lastClick > 1000) {
			// 获取最新时间
			lastClick = System.currentTimeMillis();
			String mmPackageName = "com.tencent.mm";
			if (!HandSetInfoUtil.isAppInstalled(context, mmPackageName)) {// 检索设备中是否安装微信
				// Without WeChat installed, a browser opens the WeChat web page instead of sending
				// a request.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://weixin.qq.com/m")));

			} else {

				// The activity finishes right after sending, so the authorization reply comes back
				// through a new onCreate or onNewIntent and its handleIntent call.
				api = WXAPIFactory.createWXAPI(context,
						"YOUR_WX_APP_ID", true);
				api.registerApp("YOUR_WX_APP_ID");
				final SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "wine_mei_519";
				api.sendReq(req);
				this.finish();
			}
		}
	}

	private boolean isFirstOpen() {
		// Defaults to true when the preference has never been written, so a fresh install shows
		// the guide.
		return (Boolean) SPUtils.get(this, "isFirstOpen", true);
	}

}
