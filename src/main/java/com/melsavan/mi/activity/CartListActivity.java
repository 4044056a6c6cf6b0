/*
 * Runs the payment step of an order: it shows PayListFragment when launched without extras or
 * PayListAgainFragment with them, and requestPay takes server order JSON plus a pay type. An
 * Alipay payment is built, signed and run on a worker thread, and its result comes back through
 * the handler; a success status posts the order-status callback, any other status posts an order
 * cancellation, and either server reply leads to the order list with the application's cart reset.
 * A WeChat payment is only handed to the WeChat SDK, and this activity finishes at once. Leaving
 * by back always returns result code 279.
 */
package com.melsavan.mi.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.alipay.sdk.app.PayTask;
import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestMap;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.melsavan.mi.R;
import com.melsavan.mi.customview.LoadingDialog;
import com.melsavan.mi.fragment.PayListAgainFragment;
import com.melsavan.mi.fragment.PayListFragment;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.PayResult;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.utils.SignUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CartListActivity extends FragmentActivity implements View.OnClickListener{
	private Context context;
	private FrameLayout frame_layout_back;
	Dialog loadingDialog;
	private IWXAPI api;
	/**
	 * Order number parsed by getOrderInfo and reused by requestOrderStatusCallBack and
	 * cancelOrder, so it holds a value only after an Alipay order has been parsed.
	 */
	private String out_trade_no;
	/**
	 * Message code the Alipay worker thread uses to hand its raw result to the handler.
	 */
	private static final int SDK_PAY_FLAG = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_cart);
        context = this;
        // The API object must be registered with the app id before sendPayReq can send a request
        // through it.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
        frame_layout_back = (FrameLayout)findViewById(R.id.frame_layout_back);
        frame_layout_back.setOnClickListener(this);
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            // No extras selects PayListFragment; any extras bundle, even an empty one, selects
            // PayListAgainFragment and becomes its arguments.
            if(bundle==null){
        		PayListFragment payListFragment = new PayListFragment();
        		getSupportFragmentManager().beginTransaction().add(R.id.content, payListFragment,"PayListFragment").commit();
            }else{
        		PayListAgainFragment payListAgainFragment = new PayListAgainFragment();
        		payListAgainFragment.setArguments(bundle);
        		getSupportFragmentManager().beginTransaction().add(R.id.content, payListAgainFragment,"PayListAgainFragment").commit();

        	}
        	}
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any in-flight callback or cancellation request and drops pending handler
		// messages, so no listener or payment result runs against a destroyed activity.
		if (loadControler!=null) {
			loadControler.cancel();
			loadControler=null;
		}
		if (load_cancelOrder!=null) {
			load_cancelOrder.cancel();
			load_cancelOrder=null;
		}
		handler.removeCallbacksAndMessages(null);
	}
    
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frame_layout_back:
			setResultAndFinish();
			break;

		default:
			break;
		}
	}
    
    @Override
	public void onBackPressed() {
		setResultAndFinish();
		// setResultAndFinish has already called finish; the super call then runs the normal back
		// handling on the finishing activity.
		super.onBackPressed();
	}
    
    private void setResultAndFinish() {
		Intent data = new Intent();
		// The caller receives result code 279 with an empty intent whenever the user leaves
		// through back.
		setResult(279, data); // 返回按钮回调
		finish();
	}
    
    /**
     * Any payType other than the exact literal 支付宝, including null, takes the WeChat path, after
     * which the activity finishes without waiting for a WeChat result.
     */
    public void requestPay(String data,String payType){
    	if("支付宝".equals(payType)){
    		alipay(data);
    	}else{
    		sendPayReq(data);
    		this.finish();
    	}
    }
    
    /**
     * Created with the activity, so it runs on the main thread and can start requests and dialogs
     * from the Alipay result; other message codes are ignored.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case SDK_PAY_FLAG: { 
                PayResult payResult = new PayResult((String) msg.obj);
                payResult.getResult();
                String resultStatus = payResult.getResultStatus();
                requestOrderStatusCallBack(resultStatus);
                break;
            }
             default:
                break;
            }
        };
    };
    /*
     * 调用支付宝加签插件
     */
	private void alipay(final String data) {
    	 // Builds the order string, signs it, URL-encodes the signature and appends it with the
    	 // sign type, giving orderInfo + &sign="<encoded>"&sign_type="RSA".
    	 final String orderInfo = getOrderInfo(data);
    	 String sign = sign(orderInfo);
    	 try {
			// If encoding fails, the signature is used unencoded.
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	 final String payinfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();

    	 	// PayTask.pay blocks until the payment ends, so it runs on a new thread and posts its
    	 	// raw result string to the handler instead of touching views.
    	 	Runnable payRunnable = new Runnable() {
				@Override
				public void run() {
					// 构造PayTask 对象
					PayTask alipay = new PayTask(CartListActivity.this);
					// 调用支付接口，获取支付结果
					String result = alipay.pay(payinfo);
					
					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					handler.sendMessage(msg);
				}
			};
			 
			// 在子线程中调用支付接口
			Thread payThread = new Thread(payRunnable);
			payThread.start();
    }

    /**
     * 根据服务端返回的数据构造支付宝订单信息，解析失败时返回null
     */
	private String getOrderInfo(String data) {
    	// Reads the alipay object of the server JSON and joins key="value" pairs with &, adding
    	// the fixed service and charset entries; bad JSON or any missing key returns null, but
    	// out_trade_no is stored as soon as it is read, even if a later key such as it_b_pay is
    	// missing.
    	String retVal = null;
    	try{
    		JSONObject zhifubaoObj = new JSONObject(data).getJSONObject("alipay");
    		String partner = zhifubaoObj.getString("partner");
            String seller_id = zhifubaoObj.getString("seller_id");
            out_trade_no = zhifubaoObj.getString("out_trade_no");
            String subject = zhifubaoObj.getString("subject");
            String body = zhifubaoObj.getString("body");
            String total_fee = zhifubaoObj.getString("total_fee");
            String notify_url = zhifubaoObj.getString("notify_url");
            String payment_type = zhifubaoObj.getString("payment_type");
    	
	        // 签约合作者身份ID
	        String orderInfo = "partner=" + "\"" + partner + "\"";
	
	        // 签约卖家支付宝账号
	        orderInfo += "&seller_id=" + "\"" + seller_id + "\"";
	
	        // 商户网站唯一订单号
	        orderInfo += "&out_trade_no=" + "\"" + out_trade_no + "\"";
	
	        // 商品名称
	        orderInfo += "&subject=" + "\"" + subject + "\"";
	
	        // 商品详情
	        orderInfo += "&body=" + "\"" + body + "\"";
	
	        // 商品金额
	        orderInfo += "&total_fee=" + "\"" + total_fee + "\"";
	
	        // 服务器异步通知页面路径
	        orderInfo += "&notify_url=" + "\"" + notify_url + "\"";
	
	        // 接口名称， 固定值
	        orderInfo += "&service=\"mobile.securitypay.pay\"";
	
	        // 支付类型
	        orderInfo += "&payment_type=" + "\"" + payment_type + "\"";
	
	        // 参数编码， 固定值
	        orderInfo += "&_input_charset=\"utf-8\"";
	        
	        String it_b_pay = zhifubaoObj.getString("it_b_pay");
	        // 设置未付款交易的超时时间
	        orderInfo += "&it_b_pay="+"\"" + it_b_pay + "\"";
	        
	        retVal = orderInfo;
    	}catch(JSONException e) {
    		e.printStackTrace();
    	}
        return retVal;
    }

    /**
     * sign the order info. 对订单信息进行签名
     * 
     * @param content
     *            待签名订单信息
     */
    public String sign(String content) {
        return SignUtils.sign(content, "YOUR_RSA_PRIVATE_KEY");
    }

    /**
     * get the sign type we use. 获取签名方式
     * 
     */
    public String getSignType() {
        // Yields sign_type="RSA" with the quotes, matching the quoted key="value" format of the
        // order string.
        return "sign_type=" + "\"" + "RSA" + "\"";
    }
    
    private void sendPayReq(String data) {
		// Whole seconds since the epoch; for example, 12,345 ms gives 12.
		long timeStamp = genTimeStamp();
		try {
			JSONObject weixinpayObj = new JSONObject(data).getJSONObject("weixinpay");
			// Saved to shared preferences before sending because the activity finishes right after
			// the request is sent.
			SPUtils.put(context, "orderNum", weixinpayObj.getString("orderNum"));
			PayReq req = new PayReq();
			req.appId = "YOUR_WX_APP_ID";
			req.partnerId = weixinpayObj.getString("partnerId");  	// 商户号
			req.prepayId = weixinpayObj.getString("prepayid"); 	// 预支付订单号
			req.nonceStr = weixinpayObj.getString("noncestr");		// 随机字符串
			req.timeStamp = String.valueOf(timeStamp);   // 时间戳（秒）
	        req.packageValue = "Sign=WXPay";
	        // The signed map uses lowercase parameter names holding the same values as the request
	        // fields, so any field changed after this point would no longer match req.sign.
	        HashMap<String, Object> signParams = new HashMap<String, Object>();
	        signParams.put("appid", req.appId);
	        signParams.put("noncestr", req.nonceStr);
	        signParams.put("package", req.packageValue);
	        signParams.put("partnerid", req.partnerId);
	        signParams.put("prepayid", req.prepayId);
	        signParams.put("timestamp", req.timeStamp);
	        req.sign = SignUtils.getSign(signParams);
	        api.sendReq(req);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
	}
    
    private long genTimeStamp() {
		return System.currentTimeMillis() / 1000;
	}
    
    private void requestOrderStatusCallBack(String status){
    	// Only the statuses 9000 and 8000 post the order-status callback; any other value,
    	// including null or empty, posts a cancellation instead.
    	if (TextUtils.equals(status, "9000") || TextUtils.equals(status, "8000")) {
			/**
			 * 通知服务端订单状态回调
			 */
			long time_stamp = System.currentTimeMillis();
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("orderNum", out_trade_no);
			paramsMap.put("time_stamp", "" + time_stamp);
			RequestMap params = new RequestMap();
			// The sign covers the same orderNum and time_stamp values that are posted next to it,
			// so both must come from this one time_stamp.
			params.put("sign", SignUtils.sign("YOUR_APP_SECRET", paramsMap));
			params.put("orderNum", out_trade_no);
			params.put("time_stamp", "" + time_stamp);
			
			loadControler = RequestManager.getInstance().post(
					Constants.Url.ORDER_STATUS_CALLBACK_URL, params, requestCallBackListener, 0);
		} else {
			cancelOrder();//取消订单
		}
    }
    
    /**
     * Handle for the status-callback request, kept so that onDestroy can cancel it.
     */
    private LoadControler loadControler = null;
	/**
	 * 订单状态回调 
	 */
	RequestManager.RequestListener requestCallBackListener = new RequestManager.RequestListener() {
		
		@Override
		public void onRequest() {
			// No dialog is created while the activity is finishing, which is why the success and
			// error callbacks null-check loadingDialog before dismissing it.
			if (!CartListActivity.this.isFinishing()) {
			loadingDialog = LoadingDialog.createLoadingDialog(context, getString(R.string.makesure_text));
	        loadingDialog.show();
			}
		}
		@Override
		public void onSuccess(String data,String url, int tag) {
			//返回到订单列表页
			if (loadingDialog!=null) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
			// Success and failure both go to the order list; the reply body is not read.
			startOrderListActivity();
		}
		@Override
		public void onError(String data,String url, int tag) {
			//返回到订单列表页
			if (loadingDialog!=null) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
			startOrderListActivity();
		}
		};
	
	/**
	 * Handle for the cancellation request, also cancelled in onDestroy.
	 */
	private LoadControler load_cancelOrder = null;
	/**
	 * 取消订单 
	 */
	RequestManager.RequestListener requestCallBackListener_cancelOrder = new RequestManager.RequestListener() {
		
		@Override
		public void onRequest() {
			if (!CartListActivity.this.isFinishing()) {
			loadingDialog = LoadingDialog.createLoadingDialog(context, getString(R.string.makesure_text));
	        loadingDialog.show();
			}
		}
		@Override
		public void onSuccess(String data,String url, int tag) {
			//返回到订单列表页
			if (loadingDialog!=null) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
			startOrderListActivity();
		}
		@Override
		public void onError(String data,String url, int tag) {
			//返回到订单列表页
			if (loadingDialog!=null) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
			startOrderListActivity();
		}
		};
		
    /**
     * Builds orderNum, time_stamp and a sign over them in the same way as the status callback, but
     * posts to the cancel URL.
     */
    private void cancelOrder(){
    	/**
    	 * 取消订单
    	 */
    	long time_stamp = System.currentTimeMillis();
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("orderNum", out_trade_no);
		paramsMap.put("time_stamp", "" + time_stamp);
		RequestMap params = new RequestMap();
		params.put("sign", SignUtils.sign("YOUR_APP_SECRET", paramsMap));
		params.put("orderNum", out_trade_no);
		params.put("time_stamp", "" + time_stamp);
		
		load_cancelOrder = RequestManager.getInstance().post(
				Constants.Url.ORDER_CANCEL, params, requestCallBackListener_cancelOrder, 0);
    }
    
	public void startOrderListActivity(){
		Intent intent=new Intent(context,OrderListActivity.class);
		// 清除栈中位于订单列表页之上的页面
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// The cart held on the application object is emptied and nulled, and its count and price
		// are zeroed, so after payment or cancellation the next cart starts empty.
		MyApp app=(MyApp)getApplication();
		if (app.cartList!=null&&app.cartList.size()>0) {
			app.cartList.clear();
		}
		app.cartList=null;
		app.totalNum=0;
		app.totalPrice=0;
		// Finishes without setting the 279 result.
		finish();
	}
}
