/*
 * Shows one order's details in an OrderInfoFragment that receives the launching intent's extras,
 * and runs the refund flow for that order. refund(payType) arms the order_refund view only for
 * orders whose status is 2; tapping it shows a confirmation with the fee, and confirming posts a
 * signed refund request. The request listener turns the reply into handler messages: 200 returns
 * the order number with result code 2 and closes the page, while 400 shows an error toast. The
 * request is cancelled and queued messages are cleared in onDestroy.
 */
package com.melsavan.mi.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestMap;
import com.umeng.analytics.MobclickAgent;
import com.melsavan.mi.R;
import com.melsavan.mi.customview.LoadingDialog;
import com.melsavan.mi.fragment.OrderInfoFragment;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.SignUtils;
import com.melsavan.mi.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 订单详情：已付款的订单（orderstatus == 2）可申请退款，
 * 退款成功后把订单号作为结果返回并关闭本页。
 */
public class OrderInfoActivity extends FragmentActivity implements View.OnClickListener {
	private View frame_layout_back;
	private TextView titleTv;
	/**
	 * Order number, status and total are filled from the extras in onCreate and read later by
	 * refund and requestRefund.
	 */
	private String order_num;
	private TextView order_refund;
	int orderstatus = 0;
	double orderTotalPrice;
	private LoadControler loadControler = null;
	Dialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_content);
		// Extras are read on every start, recreation included, so refund() still sees the order.
		Bundle bundle = getIntent().getExtras();
		orderstatus = bundle.getInt("orderstatus");
		order_num = bundle.getString("orderNum");
		orderTotalPrice = bundle.getDouble("orderTotalPrice");
		if(savedInstanceState==null){
			OrderInfoFragment orderInfoFragment = new OrderInfoFragment();
			// The fragment gets the same extras bundle, so it works from the same order fields as
			// this activity.
			orderInfoFragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().add(R.id.content, orderInfoFragment).commit();			
		}
		initView();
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
		order_refund=(TextView)findViewById(R.id.order_refund);
		titleTv = (TextView) findViewById(R.id.common_title_tv);
		titleTv.setText(getString(R.string.order_info_text));		
		
		
	}
	
	/**
	 * 已付款的订单显示退款按钮，点击后提示手续费，确认后提交退款申请
	 */
	public void refund(final String payType) {
			// For any other status the view keeps its layout text and gets no click listener, so
			// no refund can start.
			if(orderstatus == 2){//支付成功之后才可以退款
			order_refund.setText(getString(R.string.refund_text));
			order_refund.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder netBuilder = new AlertDialog.Builder(
							OrderInfoActivity.this);
					netBuilder.setTitle(getString(R.string.refund_dilog_title));
					double fee = 0;
					String feeRate = "0%";
					// payType "0" charges 1.5% and "1" charges 0.6% of orderTotalPrice; any other
					// value keeps a zero fee shown as 0%. For example, a total of 200 with payType
					// "0" gives a fee of 3.0, shown as 3.00.
					if (payType.equals("0")) {
						fee = (0.015) * orderTotalPrice;// 扣除千分之十五钱手续费
						feeRate = "1.5%";
					}else if (payType.equals("1")) {
							fee = (0.006) * orderTotalPrice;// 扣除千分之六钱手续费
						feeRate = "0.6%";
					}
					// The fee is rounded to two decimals and wrapped in a red font tag, which
					// Html.fromHtml renders inside the dialog message.
					String mes = String.format(
							getString(R.string.refund_dilog_text), feeRate,
							"<font color='red'>"
									+String.format("%.2f",fee)
									+ "</font>");
					netBuilder.setMessage(Html.fromHtml(mes));
					// The negative button carries the confirm label and starts the refund; the
					// positive button carries the cancel label and only closes the dialog.
					netBuilder.setNegativeButton(
							getString(R.string.refund_dilog_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									requestRefund();
								}
							});
					netBuilder.setPositiveButton(
							getString(R.string.refund_dilog_Cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					AlertDialog netDialog = netBuilder.create();
					netDialog.setCanceledOnTouchOutside(false);
					netDialog.show();
				}
			});
		}
	}
	/**
	 * 申请退款
	 */
	private void requestRefund() {
		// One timestamp feeds both maps, so the sign computed over order_num and time_stamp
		// matches the values posted beside it.
		long time = System.currentTimeMillis();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("order_num", order_num);
		paramMap.put("time_stamp", time+""); 
		RequestMap map = new RequestMap();
		map.put("sign", SignUtils.sign("YOUR_API_SECRET", paramMap));
		map.put("order_num", order_num);
		map.put("time_stamp", time+"");
		loadControler = RequestManager.getInstance().post(Constants.Url.ORDER_REFUND_URL, map, requestListener,
				0);
	}

	RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {
		@Override
		public void onRequest() {
			// onRequest creates the loading dialog that onSuccess and onError later dismiss.
			loadingDialog = LoadingDialog.createLoadingDialog(OrderInfoActivity.this,
					getString(R.string.loading_text));
			loadingDialog.show();
		}

		@Override
		public void onSuccess(String value, String url, int actionId) {
			loadingDialog.dismiss();
			try {
				JSONObject responseJson = new JSONObject(value);
				int code = responseJson.getInt("code");
				if (code == 200) {
					// Success is handed to the handler rather than acted on here; message 200
					// there sets the result and finishes.
					Message msg=new Message();
					msg.what=200;
					handler.sendMessage(msg);
				} else {
					// A non-200 reply with a non-empty msg shows that server text directly. An
					// empty msg falls back to the generic error toast via message 400, as do parse
					// failures and network errors.
					String msg = responseJson.getString("msg");
					if (!StringUtils.isNull(msg)) {
						Toast.makeText(OrderInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
					}else{
						handler.sendEmptyMessage(400);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(400);
			}
		}

		@Override
		public void onError(String error, String url, int actionId) {
			loadingDialog.dismiss();
			handler.sendEmptyMessage(400);
		}
	};
	
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 200:
				Toast.makeText(OrderInfoActivity.this, getString(R.string.refund_toast_ok), Toast.LENGTH_SHORT).show();
				Intent intent=new Intent();
				intent.putExtra("order_num", order_num);
				// Returns result code 2 to the starting activity, with the refunded order number
				// under the order_num extra.
				setResult(2, intent);
				finish();
				break;
			case 400:
				Toast.makeText(OrderInfoActivity.this, getString(R.string.refund_toast_err), Toast.LENGTH_SHORT).show();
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
		// Clearing queued messages keeps a late 200 or 400 from showing a toast or finishing an
		// activity that is already destroyed.
		handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("order_detail"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("order_detail");
		MobclickAgent.onPause(this);
	}
}
