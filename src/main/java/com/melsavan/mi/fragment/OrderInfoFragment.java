/*
 * Shows the details of one order. onCreate takes the order number from the arguments and posts a
 * signed request. The listener shows a loading dialog, then either parses the reply into an Order
 * and sends it as message 200 or sends message 400. The main-thread Handler copies the shipping
 * fields, fills the views through intiView and calls refund on the host OrderInfoActivity. The
 * request is sent in onCreate, before onCreateView builds the views that the reply fills.
 * onDestroy cancels the pending request and drops any queued messages.
 */
package com.melsavan.mi.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestMap;
import com.melsavan.mi.R;
import com.melsavan.mi.activity.OrderInfoActivity;
import com.melsavan.mi.activity.OrderShippingInfoActivity;
import com.melsavan.mi.adapter.OrderInfoAdapter;
import com.melsavan.mi.customview.LoadingDialog;
import com.melsavan.mi.customview.NoScrollListView;
import com.melsavan.mi.mode.Order;
import com.melsavan.mi.mode.Product;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.SignUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单详情
 */

public class OrderInfoFragment extends Fragment {

    private String TAG = "OrderInfoFragment";

    private TextView order_ship_status_tv, order_num_tv, order_total_price_tv,
            order_ship_info_tv, order_time_tv, receiver_name, receiver_phone,
            receiver_address, pay_shipping, pay_type, shipping_time,
            invoice_content,invoice_header;

    private NoScrollListView listView;

    /**
     * The host must be an OrderInfoActivity, or the cast in onCreate throws ClassCastException.
     */
    private OrderInfoActivity activity;

    /**
     * These fields are set only in the handler and are read by the shipping row's click. Before a
     * reply arrives they are null, so the intent carries null extras.
     */
    private String orderNum, orderTotalPrice;
    private String shippingStatus, shippingId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (OrderInfoActivity) getActivity();
        // The request starts as soon as the fragment is created, not when the views are ready.
        requestOrderInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View orderInfoLayout = inflater.inflate(R.layout.fragment_order_info_layout, container, false);
        ScrollView scroll = (ScrollView) orderInfoLayout.findViewById(R.id.orderinfo_scrollview);
        // Scrolls smoothly to y = 10 right after inflation.
        scroll.smoothScrollTo(0,10);

        order_ship_status_tv = (TextView) orderInfoLayout.findViewById(R.id.order_ship_status_tv);
        order_num_tv = (TextView) orderInfoLayout.findViewById(R.id.order_num_tv);
        order_total_price_tv = (TextView) orderInfoLayout.findViewById(R.id.order_total_price_tv);

        LinearLayout shipStatusLayout = (LinearLayout) orderInfoLayout.findViewById(R.id.ship_status_layout);
        // Opens the shipping details for the order that was last loaded, using the fields the
        // handler saved.
        shipStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OrderShippingInfoActivity.class);
                intent.putExtra("shippingId", shippingId);
                intent.putExtra("shippingStatus", shippingStatus);
                intent.putExtra("orderNum", orderNum);
                startActivity(intent);
            }
        });
        order_ship_info_tv = (TextView) orderInfoLayout.findViewById(R.id.order_ship_info_tv);
        order_time_tv = (TextView) orderInfoLayout.findViewById(R.id.order_time_tv);

        receiver_name = (TextView) orderInfoLayout.findViewById(R.id.receiver_name);
        receiver_phone = (TextView) orderInfoLayout.findViewById(R.id.receiver_phone);
        receiver_address = (TextView) orderInfoLayout.findViewById(R.id.receiver_address);
        pay_shipping = (TextView) orderInfoLayout.findViewById(R.id.pay_shipping);
        pay_type = (TextView) orderInfoLayout.findViewById(R.id.pay_type);
        shipping_time = (TextView) orderInfoLayout.findViewById(R.id.shipping_time);

        invoice_header = (TextView) orderInfoLayout.findViewById(R.id.invoice_header);
        invoice_content = (TextView) orderInfoLayout.findViewById(R.id.invoice_content);

        // The product list of the order is shown in this NoScrollListView.
        listView = (NoScrollListView) orderInfoLayout.findViewById(R.id.item_list);
        return orderInfoLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels an unfinished request so its listener does not report back to a destroyed
        // fragment.
        if (loadControler != null) {
            loadControler.cancel();
            loadControler = null;
        }
        if (handler != null) {
            // Passing null removes every queued message and callback, so a late 200 or 400 is not
            // handled.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

        @Override
        public void onRequest() {
            // A new dialog is created each time the request starts, and both onSuccess and onError
            // dismiss it.
            loadingDialog = LoadingDialog.createLoadingDialog(getActivity(), getString(R.string.loading_text));
            loadingDialog.show();
        }

        @Override
        public void onSuccess(String response, String url, int actionId) {
            Log.d("response---", response);
            loadingDialog.dismiss();
            try {
                JSONObject responseJson = new JSONObject(response);
                // Only code 200 is parsed. Any other code is reported as 400.
                if (responseJson.getInt("code") == 200) {
                    Order order = new Order();
                    // Each getX call throws JSONException when its key is missing, and the catch
                    // below turns that into 400. shipping_id uses optString, so a missing key
                    // gives "" instead of failing.
                    order.orderId = responseJson.getInt("order_id");
                    order.orderNum = responseJson.getString("order_num");
                    order.orderStatus = responseJson.getInt("order_status");
                    order.orderTotalPrice = responseJson.getDouble("order_total_price");
                    order.shippingStatus = responseJson.getString("shipping_status");
                    order.shippingTime = responseJson.getString("shipping_time");
                    order.shippingId = responseJson.optString("shipping_id"); // read by the shipping-status row
                    order.receiverName = responseJson.getString("receiver_name");
                    order.receiverPhone = responseJson.getString("receiver_phone");
                    order.receiverAddress = responseJson.getString("receiver_address");
                    order.payType = responseJson.getString("pay_type");
                    order.shipTime = responseJson.getString("ship_time");
                    order.invoiceTitle = responseJson.getString("invoice_title");
                    // Kept as the raw JSON text and decoded only when the views are filled, in
                    // parseProductList.
                    order.productList = responseJson.getString("product_list"); // json

                    Message msg = new Message();
                    msg.obj = order;
                    // In message 200, obj carries the Order to the handler.
                    msg.what = 200;
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(400);
                }
            } catch (Exception e) {
                // Any parse error ends the same way as a failed request.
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
     * 请求订单信息
     */
    private void requestOrderInfo() {
        // The fragment must be created with arguments that hold "orderNum".
        String orderNumber = getArguments().getString("orderNum");
        // One millisecond timestamp is used in both maps, so the signed value matches the value
        // that is sent.
        long time = System.currentTimeMillis();
        String secret = "YOUR_APP_SECRET";
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("order_num", orderNumber);
        paramMap.put("time_stamp", time+"");
        RequestMap map = new RequestMap();
        // The sign covers only the entries in paramMap. A parameter added to the posted map must
        // also be added to paramMap, or the sign no longer matches the request.
        map.put("sign", SignUtils.sign(secret,paramMap));
        map.put("order_num", orderNumber);
        map.put("time_stamp", time+"");
        // Posts with actionId 0 and keeps the LoadControler so that onDestroy can cancel it.
        loadControler = RequestManager.getInstance().post(Constants.Url.ORDER_INFO_URL, map, requestListener, 0);
    }

    private LoadControler loadControler = null;
    Dialog loadingDialog;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
     * messages sent from the listener are handled there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive while the fragment is detached are ignored, because getString,
            // Toast and the activity cast need a host.
            if (getActivity() != null) {
                switch (msg.what) {
                    case 200:
                        Order order = (Order) msg.obj;
                        shippingId = order.shippingId;
                        orderNum = order.orderNum;
                        shippingStatus = order.shippingStatus;
                        // The price is turned into text by concatenation. For example, 12.5
                        // becomes "12.5".
                        orderTotalPrice = order.orderTotalPrice + "";
                        intiView(order);
                        ((OrderInfoActivity) getActivity()).refund(order.payType);
                        break;
                    case 400:
                        Toast.makeText(getActivity(), getString(R.string.error_text), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * 设置订单信息
     *
     * @param order
     */
    private void intiView(Order order) {
        // Status 1, 2, 3, 4, 5 and 7 each pick their own label. Any other value, such as 6, keeps
        // order_done_text.
        int orderStatus = order.orderStatus;
        String orderStatusStr = getString(R.string.order_done_text);
        if (order.orderStatus == 2) {
            orderStatusStr = getString(R.string.order_payed_text);
        } else if (order.orderStatus == 4) {
            orderStatusStr = getString(R.string.order_makesure_text);
        } else if (order.orderStatus == 5) {
            orderStatusStr = getString(R.string.order_shipping_text);
        } else if (orderStatus == 1) {
            orderStatusStr = getString(R.string.order_unpay_text);
        } else if (orderStatus == 3) {
            orderStatusStr = getString(R.string.order_closed_text);
        } else if (orderStatus == 7) {
            orderStatusStr = getString(R.string.order_refund_text);
        }
        order_ship_status_tv.setText(orderStatusStr);
        order_num_tv.setText(String.format(getResources().getString(R.string.order_num_text), order.orderNum));
        // The double is concatenated into the format, so 99.0 is shown as "99.0".
        order_total_price_tv.setText(String.format(getResources().getString(R.string.cart_total_price), order.orderTotalPrice+""));
        order_ship_info_tv.setText(order.shippingStatus);
        order_time_tv.setText(order.shippingTime);

        receiver_name.setText(order.receiverName);
        receiver_phone.setText(order.receiverPhone);
        receiver_address.setText(order.receiverAddress);
        // Only "1" and "0" map to fixed labels. Any other pay type leaves the text from the
        // layout.
        if (TextUtils.equals(order.payType, "1")) {
            pay_type.setText("微信支付");
        } else if (TextUtils.equals(order.payType, "0")) {
            pay_type.setText("支付宝");
        }
        // A total of zero or less replaces the pay-type label chosen above. For example, 0.0 shows
        // the wallet label even when payType is "1".
        if (order.orderTotalPrice <= 0) {
            pay_type.setText("钱包抵用");
        }
        shipping_time.setText(order.shipTime);
        invoice_header.setText(order.invoiceTitle);

        // 解析订单商品列表
        List<Product> list = parseProductList(order.productList);
        // The list can be null when product_list is empty or cannot be parsed, and it is given to
        // the adapter as it is.
        OrderInfoAdapter adapter = new OrderInfoAdapter(activity, list);
        listView.setAdapter(adapter);
    }

    /**
     * 解析订单商品列表
     * @param productListJson
     * @return
     */
    private List<Product> parseProductList(String productListJson) {
        // An empty array or a parse error returns null rather than an empty list. An error
        // part-way through the loop returns the products parsed up to that point.
        List<Product> list = null;
        try {
            JSONArray array = new JSONArray(productListJson);
            if (array != null && array.length() > 0) {
                list = new ArrayList<>();
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObj = array.getJSONObject(i);
                    Product product = new Product();
                    product.id = jsonObj.getString("product_id");
                    product.logoImageUrl = jsonObj.getString("product_icon");
                    product.title = jsonObj.getString("product_name");
                    product.subTitle = jsonObj.getString("product_promotion_explation");
                    product.price = jsonObj.getDouble("product_price");
                    product.marketPrice = jsonObj.getDouble("product_market_price");
                    product.boxPrice = jsonObj.getDouble("product_box_price");
                    product.packageDes = jsonObj.getString("product_package");
                    product.product_market_unprice=jsonObj.getDouble("product_market_unprice");
                    product.product_capacity=jsonObj.getString("product_capacity");
                    // product_count is read as a string and then parsed. A non-numeric value
                    // throws NumberFormatException, which the catch below absorbs.
                    product.cartNum = Integer.parseInt(jsonObj.getString("product_count"));
                    list.add(product);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

}
