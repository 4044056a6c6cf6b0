/*
 * Receives WeChat payment results and turns them into navigation to the order list. onCreate and
 * onNewIntent hand the intent to the WeChat API, which calls onResp. A success opens
 * OrderListActivity at once, while a failure or a cancel first posts a signed cancel request for
 * the order number stored under orderNum and opens the order list when that request ends.
 * startOrderListActivity empties the cart totals held in MyApp before leaving. loadControler holds
 * the pending post so onDestroy can cancel it.
 */
package com.melsavan.mi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestMap;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.melsavan.mi.R;
import com.melsavan.mi.activity.MyApp;
import com.melsavan.mi.activity.OrderListActivity;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.utils.SignUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements
		IWXAPIEventHandler {
	private static final String TAG = "WXPayEntryActivity";

	private IWXAPI api;

	private String prepayid;
	private String noncestr;
	private long timestamp;
	private String partnerId;
	private LoadControler loadControler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pay_result);

		api = WXAPIFactory.createWXAPI(this,
				"YOUR_WX_APP_ID");

		api.registerApp("YOUR_WX_APP_ID");

		api.handleIntent(getIntent(), this);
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
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {

		// 5: 微信支付的回调
		if (resp.getType() == 5) {
			// Both ERR_OK and code 1 go straight to the order list; codes other than these,
			// ERR_COMM and ERR_USER_CANCEL leave this activity open.
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK: // 支付成功
				startOrderListActivity();
				break;
			case 1:
				startOrderListActivity();// 跳转到订单列表界面
				break;
			case BaseResp.ErrCode.ERR_COMM:// 支付失败
			case BaseResp.ErrCode.ERR_USER_CANCEL:// 用户取消
				// Reads the order number saved under orderNum, with an empty default when none was
				// saved.
				String orderNum = (String) SPUtils.get(
						getApplicationContext(), "orderNum", "");// 取消的订单号
				// 退款流向
				cancelOrder(orderNum);
				break;
			default:
				break;
			}

		}

	}

	// 订单取消接口
	private void cancelOrder(String out_trade_no) {

		// The same order number and millisecond timestamp feed both the signature and the posted
		// fields, so the server can check sign against them.
		long time = System.currentTimeMillis();

		Map<String, String> paramMap = new HashMap<String, String>();

		paramMap.put("orderNum", out_trade_no);
		paramMap.put("time_stamp", "" + time);

		RequestMap map = new RequestMap();
		map.put("sign", SignUtils.sign("YOUR_API_SECRET", paramMap));
		map.put("orderNum", out_trade_no);
		map.put("time_stamp", "" + time);

		loadControler = RequestManager.getInstance().post(
				Constants.Url.ORDER_CANCEL, map,
				requestCallBackListener_cancelOrder, 0);
	}

	/**
	 * Both outcomes of the cancel request lead to the order list, so the user leaves this screen
	 * whether or not the cancel succeeded.
	 */
	RequestManager.RequestListener requestCallBackListener_cancelOrder = new RequestCallBackListener_cancelOrder();

	class RequestCallBackListener_cancelOrder implements
			RequestManager.RequestListener {

		@Override
		public void onError(String errorMsg, String url, int actionId) {
			startOrderListActivity();// 跳转到订单列表界面
		}

		@Override
		public void onSuccess(String response, String url, int actionId) {
			startOrderListActivity();// 跳转到订单列表界面

		}

		@Override
		public void onRequest() {
		}
	}

	private void startOrderListActivity() {
		((MyApp) getApplication()).setTotalNum(0);
		((MyApp) getApplication()).setTotalPrice(0.0);
		((MyApp) getApplication()).setCartList(null);
		Intent intent = new Intent(this,
				OrderListActivity.class);
		// CLEAR_TOP reuses an OrderListActivity already in the task and removes the activities
		// above it, instead of stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void sendPayReq() {

		// PayReq takes seconds, unlike the millisecond time_stamp of the server posts; for
		// example, 12,345,678 ms becomes 12,345.
		timestamp = genTimeStamp();

		PayReq req = new PayReq();
		req.appId = "YOUR_WX_APP_ID";
		req.partnerId = partnerId;
		req.prepayId = prepayid;
		req.nonceStr = noncestr;
		req.timeStamp = String.valueOf(timestamp);
		req.packageValue = "Sign=WXPay";

		// The lowercase keys are what getSign signs over; if signing throws, req.sign stays unset
		// and the request is still sent.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("appid", req.appId);
		map.put("noncestr", req.nonceStr);
		map.put("package", req.packageValue);
		map.put("partnerid", req.partnerId);
		map.put("prepayid", req.prepayId);
		map.put("timestamp", req.timeStamp);
		try {
			req.sign = SignUtils.getSign(map);

		} catch (Exception e) {
		}

		api.sendReq(req);
	}

	private long genTimeStamp() {
		return System.currentTimeMillis() / 1000;
	}

	// 获取钱包
	private void requestWallet() {
		String user_id = (String) SPUtils.get(this, "user_id", "");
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
		public void onSuccess(String response, String url, int actionId) {

			try {
				JSONObject responseJson = new JSONObject(response);
				// The wallet reply uses a code field rather than status, and its body is cached as
				// a double; any other code or a parse error leaves the cached balance unchanged.
				if (responseJson.getInt("code") == 200) {
					SPUtils.remove(WXPayEntryActivity.this, "mywallet");
					SPUtils.put(WXPayEntryActivity.this, "mywallet", responseJson.getDouble("body"));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onError(String errorMsg, String url, int actionId) {
		}
	};
}
