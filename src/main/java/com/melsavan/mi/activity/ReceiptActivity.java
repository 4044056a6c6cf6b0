/*
 * Confirms receipt of one order and hands the server's updated order back to the caller. A button
 * click sends a signed request for orderNum; the listener turns the reply into an Order or an
 * error text and passes it through a Handler, which either sets RESULT_OK with the order and
 * finishes, or shows a toast and keeps the screen open for another try. onDestroy cancels the
 * request and clears queued messages, and onResume/onPause report the page to the analytics agent.
 */
package com.melsavan.mi.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestMap;
import com.umeng.analytics.MobclickAgent;
import com.melsavan.mi.R;
import com.melsavan.mi.customview.LoadingDialog;
import com.melsavan.mi.mode.Order;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.SignUtils;
import com.melsavan.mi.utils.StringUtils;
import com.melsavan.mi.utils.T;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 确认收货：配送中的订单（extra orderNum）确认后，把订单的新状态作为结果 order 返回（请求码 274）；
 * 未确认就返回则不带结果。
 */
public class ReceiptActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Read once in onCreate and used for both the title and the request.
	 */
	private String orderNum;
	private LoadControler loadControler = null;
	/**
	 * Created in onRequest; onSuccess and onError dismiss it and rely on onRequest having run
	 * first.
	 */
	Dialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipt);
		orderNum = getIntent().getStringExtra("orderNum");
		findViewById(R.id.frame_layout_back).setOnClickListener(this);
		((TextView) findViewById(R.id.common_title_tv)).setText(getString(R.string.make_sure_received_text));
		((TextView) findViewById(R.id.receipt_order_num_tv)).setText(String.format(getString(R.string.order_num_text), orderNum));
		findViewById(R.id.receipt_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frame_layout_back:
			finish();
			break;
		case R.id.receipt_btn:
			requestReceipt();
			break;
		default:
			break;
		}
	}

	/**
	 * 确认收货
	 */
	private void requestReceipt() {
		long time = System.currentTimeMillis();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("order_num", orderNum);
		paramMap.put("time_stamp", time + "");
		RequestMap map = new RequestMap();
		// The sign covers order_num and time_stamp, the same values posted next to it.
		map.put("sign", SignUtils.sign("YOUR_API_SECRET", paramMap));
		map.put("order_num", orderNum);
		map.put("time_stamp", time + "");
		loadControler = RequestManager.getInstance().post(Constants.Url.ORDER_RECEIPT_URL, map, requestListener, 0);
	}

	RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {
		@Override
		public void onRequest() {
			loadingDialog = LoadingDialog.createLoadingDialog(ReceiptActivity.this, getString(R.string.loading_text));
			loadingDialog.show();
		}

		@Override
		public void onSuccess(String value, String url, int actionId) {
			loadingDialog.dismiss();
			try {
				JSONObject responseJson = new JSONObject(value);
				// Only code 200 builds an Order; order_id, order_num and order_status are
				// required, so a missing one falls into the catch and shows the generic error.
				if (responseJson.getInt("code") == 200) {
					Order order = new Order();
					order.orderId = responseJson.getInt("order_id");
					order.orderNum = responseJson.getString("order_num");
					order.orderStatus = responseJson.getInt("order_status");
					Message msg = new Message();
					msg.what = 200;
					msg.obj = order;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 400;
					// optString yields an empty string when msg is absent; the handler uses the
					// generic error whenever StringUtils.isNull(text) holds.
					msg.obj = responseJson.optString("msg");
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Sent without obj, so the handler gets a null text.
				handler.sendEmptyMessage(400);
			}
		}

		@Override
		public void onError(String error, String url, int actionId) {
			loadingDialog.dismiss();
			handler.sendEmptyMessage(400);
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 200:
				T.show(ReceiptActivity.this, getString(R.string.receipt_ok_text), Toast.LENGTH_SHORT);
				Intent intent = new Intent();
				// The result is set before finish() so the caller's onActivityResult receives the
				// order.
				intent.putExtra("order", (Order) msg.obj);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 400:
				String text = (String) msg.obj;
				T.show(ReceiptActivity.this, StringUtils.isNull(text) ? getString(R.string.error_text) : text, Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadControler != null) {
			loadControler.cancel();
			loadControler = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name order_receipt marks the visible period; onPageEnd in onPause closes it.
		MobclickAgent.onPageStart("order_receipt");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("order_receipt");
		MobclickAgent.onPause(this);
	}
}
