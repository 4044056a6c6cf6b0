/*
 * Shows the user's orders in four tabs (all, closed, payed, shipping), each an OrderListFragment
 * created with its tab tag as the "tag" argument. onCreate builds the tabs, then starts a signed
 * wallet-balance request and a signed request for the first page of orders, both posted through
 * RequestManager. A successful order response stores the paging counters, turns each JSON order
 * into an Order, appends it to allOrderList and to the sublist for its status, adds it to
 * totalList unless its orderId is already there, and then refreshes the fragment of the visible
 * tab. onActivityResult updates order statuses in those same shared lists when a child screen
 * returns an order, and the lists are public fields.
 */
package com.melsavan.mi.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestMap;
import com.umeng.analytics.MobclickAgent;
import com.melsavan.mi.R;
import com.melsavan.mi.customview.LoadingDialog;
import com.melsavan.mi.fragment.OrderListFragment;
import com.melsavan.mi.mode.Order;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.utils.SignUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends FragmentActivity implements View.OnClickListener {
    private Context context;
    private View frame_layout_back;
    private FragmentTabHost mTabHost = null;
    /**
     * Each tag serves as the tab spec tag and as the fragment's "tag" argument; FragmentTabHost
     * adds each fragment under its tab tag, which lets refreshCurrentFragment find it with
     * findFragmentByTag.
     */
    private final String ALL_TAG = "all";
    private final String CLOSED_TAG = "closed";
    private final String PAYED_TAG = "payed";
    private final String SHIPPING_TAG = "shipping";
    /*
     * 标题栏Textview
     */
    private TextView titleTv;
    /**
     * Holds only the request started last, because both request methods assign it; onDestroy
     * cancels that one.
     */
    private LoadControler loadControler = null;


    Dialog loadingDialog;
    /**
     * totalList keeps one entry per orderId across pages, while allOrderList and the three status
     * lists get every parsed order appended with no duplicate check.
     */
    public ArrayList<Order> totalList;
    public ArrayList<Order> allOrderList;
    public ArrayList<Order> closedOrderList;
    public ArrayList<Order> payedOrderList;
    public ArrayList<Order> shippingOrderList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        context = this;
        // initView must run before any request, because parseResponse reads the current tab from
        // mTabHost.
        initView();
        requestWallet();
        // pageNum starts at 0, so this sends page 0 and leaves the field at 1 through the
        // post-increment; a successful response then overwrites it with the server's page_num.
        if (pageNum == 0) {
            requestOrderList(pageNum++,0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTabHost = null;
        if (loadControler != null) {
            loadControler.cancel();
            loadControler = null;
        }
        // Drops any 200, 400 or 1005 messages still queued, so none are handled after the activity
        // is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frame_layout_back:
                Intent intent = new Intent();
                // Returns result code 2 with an empty intent to whichever screen started this one
                // for a result.
                setResult(2, intent);
                finish();
                break;
        }
    }


    private void initView() {
        frame_layout_back = findViewById(R.id.frame_layout_back);
        frame_layout_back.setOnClickListener(this);
        titleTv = (TextView) findViewById(R.id.common_title_tv);
        titleTv.setText(getString(R.string.order_list_text));
        addTabs();
    }


    /**
     * Builds the same four parameters twice: paramMap only feeds SignUtils.sign, and RequestMap is
     * what gets posted. Both use one timestamp value, so the sign covers exactly the values that
     * are sent.
     */
    public void requestOrderList(int pageNum, int orderStatus) {
        String user_id = (String) SPUtils.get(this, "user_id", "");
        long time = System.currentTimeMillis();
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("user_id", user_id);
        paramMap.put("order_status", String.valueOf(orderStatus));
        paramMap.put("page_num", String.valueOf(pageNum));
        paramMap.put("time_stamp", "" + time);
        RequestMap map = new RequestMap();
        map.put("sign", SignUtils.sign("YOUR_API_SECRET", paramMap));
        map.put("user_id", user_id);
        map.put("order_status", String.valueOf(orderStatus));
        map.put("page_num", String.valueOf(pageNum));
        map.put("time_stamp", "" + time);
        loadControler = RequestManager.getInstance().post(Constants.Url.ORDER_LIST_URL, map, requestListener, 0);
    }

    /**
     * onRequest creates and shows a new loading dialog, and onSuccess and onError dismiss it.
     */
    RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

        @Override
        public void onRequest() {
            loadingDialog = LoadingDialog.createLoadingDialog(context, getString(R.string.loading_text));
            loadingDialog.show();
        }

        @Override
        public void onSuccess(String jsonStr, String url, int actionId) {
            loadingDialog.dismiss();
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                // A code other than 200 leaves the lists and counters unchanged and sends no
                // handler message.
                if (jsonObj.getInt("code") == 200) {
                	// The server's page number, the count for the page and the overall total
                	// replace the local paging state.
                	pageNum = jsonObj.getInt("page_num");
                	pageCount = jsonObj.getInt("count");
                	totalCount = jsonObj.getInt("total_count");
                    JSONArray jsonArr = jsonObj.getJSONArray("order_list");
                    parseResponse(jsonArr);
                    handler.sendEmptyMessage(200);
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
    public int pageNum = 0;
	public int pageCount;
	public int totalCount;
	private void parseResponse(JSONArray jsonArr) throws JSONException {
		if(totalList == null) {
			totalList = new ArrayList<Order>();
		}
		// The four lists are created together and only once, so each later page is appended after
		// the orders already shown.
		if(allOrderList == null) { // 下一页的订单接在已显示的后面
			allOrderList = new ArrayList<Order>();
			closedOrderList = new ArrayList<Order>();
			payedOrderList = new ArrayList<Order>();
			shippingOrderList = new ArrayList<Order>();
		}
		int len = jsonArr.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObj = jsonArr.getJSONObject(i);
            Order order = new Order();
            order.orderId = jsonObj.getInt("order_id");
            order.orderNum = jsonObj.getString("order_num");
            order.orderStatus = jsonObj.getInt("order_status");
            order.orderTotalPrice = jsonObj.getDouble("order_total_price");
            order.shippingStatus = jsonObj.getString("shipping_status");
			order.shippingTime = jsonObj.getString("shipping_time");
            order.productList = jsonObj.getString("product_list");
            updateTotalList(order);
            allOrderList.add(order);
            // Status 1, 3 or 7 goes to closed, 2 or 4 to payed, and 5 to shipping; any other
            // status appears only in the all tab. For example, an order with status 4 ends up in
            // allOrderList and payedOrderList.
            if (order.orderStatus == 1 || order.orderStatus == 3 || order.orderStatus == 7) { // 未支付状态
                closedOrderList.add(order);
            }
            if (order.orderStatus == 2 || order.orderStatus == 4) { // 已支付状态
                payedOrderList.add(order);
            }
            if (order.orderStatus == 5){//正在配送
            	shippingOrderList.add(order);
            }
        }
        // Only the fragment of the visible tab is asked to refresh.
        String tabTag = mTabHost.getCurrentTabTag();
        refreshCurrentFragment(tabTag);
        
	}
	/**
	 * Scans linearly for an equal orderId and appends only when none is found. For example, with
	 * ids [10, 11] in the list, order 11 is skipped and order 12 is appended as the third entry.
	 */
	private void updateTotalList(Order order) {
		int size = totalList.size();
		if(size != 0) {
			boolean isExits = false;
			for(int i = 0; i < size; i++) {
				Order orderTmp = totalList.get(i);
				if(orderTmp.orderId == order.orderId) {
					isExits = true;
					break;
				}
			}
			if(!isExits) {
				totalList.add(order);
			}
		} else {
			totalList.add(order);
		}
	}

    private void refreshCurrentFragment(String tabTag){
        // The result is null when the fragment for that tab has not been created yet, and then
        // nothing is refreshed.
        OrderListFragment listFragment = (OrderListFragment) getSupportFragmentManager().findFragmentByTag(tabTag);
        if (listFragment != null) {
            listFragment.refreshList();
        }
    }

    /**
     * FragmentTabHost.setup must be called before addTab; each tab's Bundle passes the same string
     * as its spec tag.
     */
    private void addTabs() {
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        Bundle bundleAll = new Bundle();
        bundleAll.putString("tag",ALL_TAG);
        mTabHost.addTab(mTabHost.newTabSpec(ALL_TAG).setIndicator(getIndicatorView(getString(R.string.order_all_text), R.layout.tab_item_layout)), OrderListFragment.class, bundleAll);
        Bundle bundleUnpay = new Bundle();
        bundleUnpay.putString("tag",CLOSED_TAG);
        mTabHost.addTab(mTabHost.newTabSpec(CLOSED_TAG).setIndicator(getIndicatorView(getString(R.string.order_closed_text), R.layout.tab_item_layout)), OrderListFragment.class, bundleUnpay);
        Bundle bundlePayed = new Bundle();
        bundlePayed.putString("tag",PAYED_TAG);
        mTabHost.addTab(mTabHost.newTabSpec(PAYED_TAG).setIndicator(getIndicatorView(getString(R.string.order_payed_text), R.layout.tab_item_layout)), OrderListFragment.class, bundlePayed);
        Bundle bundleShipping = new Bundle();
        bundleShipping.putString("tag",SHIPPING_TAG);
        mTabHost.addTab(mTabHost.newTabSpec(SHIPPING_TAG).setIndicator(getIndicatorView(getString(R.string.order_shipping_text), R.layout.tab_item_layout)), OrderListFragment.class, bundleShipping);
        // 去掉选项卡之间的分隔线
        mTabHost.getTabWidget().setDividerDrawable(null);
    }

    private View getIndicatorView(String name, int layoutId) {
        // Inflated with no parent, so the tab widget attaches the view when it sets the indicator.
        View v = getLayoutInflater().inflate(layoutId, null);
        TextView tv = (TextView) v.findViewById(R.id.tabText);
        tv.setText(name);
        return v;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        if(data != null){
    		 // For request 274, the first order that is still shipping (status 5) and has the
    		 // returned orderId takes the returned status. That same instance is then removed from
    		 // shippingOrderList, and the order is not added to any other sublist.
    		 if(requestCode == 274 && allOrderList != null && allOrderList.size() > 0){
	        	Order order = data.getParcelableExtra("order");
	        	int size = allOrderList.size();
	        	Order orderTemp;
	        	for(int i = 0; i < size; i++){
	        		orderTemp = allOrderList.get(i);
	        		if(orderTemp.orderStatus == 5 && orderTemp.orderId == order.orderId){//收货
	        			orderTemp.orderStatus = order.orderStatus;
	        			shippingOrderList.remove(orderTemp);
	        			break;
	        		}
	        	}
	        	String tabTag = mTabHost.getCurrentTabTag();
	            refreshCurrentFragment(tabTag);
	        } else if(requestCode == 2) {
	        	String order_num = data.getStringExtra("order_num");
	        	Order order;
	        	if(allOrderList != null && allOrderList.size() > 0){
	        		for(Iterator<Order> iterator = allOrderList.iterator(); iterator.hasNext();){
	        			order = iterator.next();
	        			if(order.orderNum.equals(order_num)){
	        				order.orderStatus = 7;
	        				break;
	        			}
	        		}
	        	}
	        	if(payedOrderList != null && payedOrderList.size() > 0){
	        		for(Iterator<Order> iterator = payedOrderList.iterator(); iterator.hasNext();){
	        			order = iterator.next();
	        			if(order.orderNum.equals(order_num)){
	        				order.orderStatus = 7;
	        				break;
	        			}
	        		}
	        	}
	        	String tabTag = mTabHost.getCurrentTabTag();
	            refreshCurrentFragment(tabTag);
	        } 
    	}
    }
	/**
	 * Uses the same two-map signing scheme as requestOrderList with two parameters. On code 200
	 * the "body" value replaces the stored "mywallet" preference, and code 1005 is passed to the
	 * handler as its own message.
	 */
	private void requestWallet(){
		String user_id = (String) SPUtils.get(this, "user_id", "");
		long time = System.currentTimeMillis();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("user_id", ""+user_id);
		paramMap.put("time_stamp",""+time);
		RequestMap map = new RequestMap();
		map.put("sign", SignUtils.sign("YOUR_API_SECRET", paramMap));
		map.put("user_id", ""+user_id);
		map.put("time_stamp",""+time);
		loadControler = RequestManager.getInstance().post(Constants.Url.REQUEST_QUERYWALLETPRICE, map, requestListener_Wallet, 0);
	}
	RequestManager.RequestListener requestListener_Wallet = new RequestManager.RequestListener() {
		@Override
		public void onSuccess(String jsonStr, String url, int actionId) {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				if (jsonObj.getInt("code") == 200) {
					SPUtils.remove(context, "mywallet");
					SPUtils.put(context, "mywallet", jsonObj.getDouble("body"));
					
				}else if(jsonObj.getInt("code")== 1005){
					handler.sendEmptyMessage(1005);
				}
				else {
					handler.sendEmptyMessage(400);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(400);
			}
			
		}

		@Override
		public void onError(String errorMsg, String url, int actionId) {
			handler.sendEmptyMessage(400);
		}

		@Override
		public void onRequest() {

		}
	};
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			default:
				break;
			}
		}
		
	};
	 /**
	  * Each analytics page start and resume pairs with the page end and pause calls in onPause.
	  */
	 @Override
	    protected void onResume() {
	        super.onResume();
	        MobclickAgent.onPageStart("order_list"); //统计页面
	        MobclickAgent.onResume(this);          //统计时长
	    }
	    @Override
	    public void onPause() {
	        super.onPause();
	        MobclickAgent.onPageEnd("order_list"); // 保证 onPageEnd 在onPause 之前调用
	        MobclickAgent.onPause(this);
	    }
}
