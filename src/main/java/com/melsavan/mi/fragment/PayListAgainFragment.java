/*
 * Shows an existing order so the user can pay for it again, and turns their edits into a signed
 * order request. On creation it reads the cached receiver from SPUtils and fires two signed POSTs,
 * one for the wallet balance and one for the order details. The order reply goes through the
 * handler, which rebuilds cartList and the totals and then requests the user's coupons.
 * discountView auto-selects the best coupon that fits the cart, and setDisCountLayout recomputes
 * the shown total after the coupon and the optional wallet deduction. Quantity changes arrive
 * through the CartAdapter add/des callbacks or the ProductInfoActivity result, and the pay button
 * builds the order JSON and posts it.
 */
package com.melsavan.mi.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestMap;
import com.google.gson.Gson;
import com.melsavan.mi.R;
import com.melsavan.mi.activity.AddressListActivity;
import com.melsavan.mi.activity.CartListActivity;
import com.melsavan.mi.activity.DiscountCardActivity;
import com.melsavan.mi.activity.PayShippingActivity;
import com.melsavan.mi.activity.ProductInfoActivity;
import com.melsavan.mi.adapter.CartAdapter;
import com.melsavan.mi.customview.LoadingDialog;
import com.melsavan.mi.mode.Address;
import com.melsavan.mi.mode.Order;
import com.melsavan.mi.mode.Product;
import com.melsavan.mi.mode.json.DiscountCard;
import com.melsavan.mi.mode.json.ErrMsg;
import com.melsavan.mi.mode.json.Results;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.HandSetInfoUtil;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.utils.SignUtils;
import com.melsavan.mi.utils.T;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements CartAdapter.PriceAddDesListener so the adapter's plus and minus controls call add and
 * des here. Child screens report back through onActivityResult, keyed by the request codes 272,
 * 273, 275, 277, 280 and 281.
 */
public class PayListAgainFragment extends Fragment implements View.OnClickListener,
        CartAdapter.PriceAddDesListener {

    /**
     * Passed to SignUtils.sign together with each request's parameter map. Every request method in
     * this class signs with it.
     */
    private static final String APP_SECRET = "YOUR_APP_SECRET";

    /**
     * Message code for the handler that refreshes the total and count labels after a quantity
     * change. It is 0, so no other handler case may use 0.
     */
    private final int ADD_DES_CLICK = 0;

    private Context context;
    private String receiverName;
    private String receiverPhone;
    private String receiverAddress;
    private String receiverCity;
    private String receiverArea;
    private String shopName;
    /**
     * Sent as "status" in the order JSON. It becomes 2 when a result arrives for request code 277.
     */
    private int orderStatus = 1;
    /**
     * Taken from the fragment arguments and echoed back in the order JSON.
     */
    private String orderNum;
    /**
     * Each request overwrites this controller, so onDestroy can cancel only the most recently
     * started request.
     */
    private LoadControler loadControler = null;
    /**
     * Selection positions handed to PayShippingActivity and read back from its 281 result. A 1690
     * response resets both to 0.
     */
    private int curIndex = 0;
    private int curIndex_time = 0;
    /**
     * Set from the arguments. When true, the order is posted to the update URL and paying with the
     * default pay-type label is refused.
     */
    private boolean goPay = false;
    /**
     * Coupon id passed to DiscountCardActivity; -1 means no coupon is marked.
     */
    int index = -1;
    /**
     * Stays empty until the shipping-time picker returns, and the pay button requires it to be
     * non-empty. addOrderInfo overwrites it with a yyyy-MM-dd date before sending.
     */
    String shippingTime = "";
    String shipping_period = "";
    /**
     * total is totalPrice minus the coupon deduction, as set in setDisCountLayout. walletNumber is
     * the balance from the server or from the "mywallet" cache.
     */
    double total = 0, walletNumber = 0;
    /**
     * Filled from the "msg" field of a 1690 response and passed to the shipping-time picker.
     */
    private String date = "";
    // 当前版本号
    String appversion = "";

    // 总量
    private int totalNum;
    // 总价
    private double totalPrice;

    /**
     * Wallet-deduction switch. Its checked state is read by its own listener, by setDisCountLayout
     * and by addOrderInfo.
     */
    ToggleButton mTogBtn;

    // UI
    LinearLayout receiverLayout;
    LinearLayout receiverInfoLayout;
    LinearLayout payShippingLayout;
    LinearLayout invoiceInfoLayout;
    LinearLayout pay_shipping_time_layout;
    TextView cartNumTv;
    TextView cartTotalPriceTv;
    TextView receiverNameTv, receiverPhoneTv, receiverAddressTv,
            noReceiverTv;
    TextView invoiceTitleHintTv;
    TextView payTypeTv;
    TextView shippingTimeTv;
    ToggleButton invoiceToggleBtn;
    EditText invoiceHeaderTv;
    TextView goPayTv;
    ListView listView;
    TextView wallet_number, discount_name;

    /**
     * Shared by the order and order-info listeners. Each onRequest creates a new dialog, so the
     * field holds only the latest one.
     */
    Dialog loadingDialog;

    // Product list.
    ArrayList<Product> cartList;
    /**
     * Created on the first setListView call that has a non-null cartList, and only notified after
     * that.
     */
    CartAdapter adapter;

    /**
     * Bound to the looper of the thread that constructs the fragment. Network listeners post
     * result codes here and never build views themselves, except where they touch labels directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the fragment is detached, getString and the toasts would have no activity to
            // use, so queued messages are dropped.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1005:
                    T.show(getActivity(), getString(R.string.no_added_receiver_tip), Toast.LENGTH_SHORT);
                    break;
                case 400:
                    T.show(getActivity(), getString(R.string.order_error_tip), Toast.LENGTH_SHORT);
                    break;
                // Order matters here. setView fills cartList and totalPrice, setDisCountLayout
                // then shows the totals, and requestDiscount comes last so that discountView can
                // match coupons against the filled cart.
                case 201:
                    Order order = (Order) msg.obj;
                    setView(order);
                    setDisCountLayout();
                    requestDiscount();
                    break;
                case 401:
                    Toast.makeText(getActivity(),
                            getString(R.string.error_text), Toast.LENGTH_SHORT)
                            .show();
                    break;
                // This is the last case, so it needs no break. It recomputes the price label from
                // cartList and the coupon, and shows the updated item count.
                case ADD_DES_CLICK:
                    setDisCountLayout();
                    cartNumTv.setText(totalNum + "");
            }
        }
    };

    /**
     * Handles the reply to the order submitted by addOrderInfo. onRequest shows a non-cancelable
     * loading dialog until a callback dismisses it.
     */
    RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {
        public void onRequest() {
            loadingDialog = LoadingDialog.createLoadingDialog(context,
                    getString(R.string.loading_text));
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        public void onSuccess(String response, String url, int mark) {
            loadingDialog.dismiss();
            try {
                JSONObject responseJson = new JSONObject(response);
                int code = responseJson.getInt("code");
                if (code == 200) {
                    // The text match is on the whole response body. A success that mentions
                    // orderNum or out_trade_no goes to CartListActivity.requestPay with the chosen
                    // pay-type label. Any other success shows a paid toast and opens the order
                    // list.
                    if (response.contains("orderNum")
                            || response.contains("out_trade_no")) {
                        ((CartListActivity) getActivity()).requestPay(response,
                                payTypeTv.getText().toString());
                    } else {
                        T.show(getActivity(), "付款成功", Toast.LENGTH_SHORT);
                        ((CartListActivity) getActivity()).startOrderListActivity();
                    }
                } else if (responseJson.getInt("code") == 1681) {
                    errOder(response);
                } else if (responseJson.getInt("code") == 1690) {
                    Toast.makeText(getActivity(), "请选择正确的配送时间", Toast.LENGTH_LONG).show();
                    date = responseJson.getString("msg");
                    curIndex = curIndex_time = 0;
                    pay_shipingTime_Err(date);
                } else {
                    handler.sendEmptyMessage(400);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(400);
            }
        }

        @Override
        public void onError(String error, String url, int mark) {
            loadingDialog.dismiss();
            handler.sendEmptyMessage(400);
        }
    };

    Gson gson;

    /**
     * Parses the order-details reply into an Order and hands it to the handler as message 201.
     */
    RequestManager.RequestListener requestOrderInfoListener = new RequestManager.RequestListener() {
        public void onRequest() {
            loadingDialog = LoadingDialog.createLoadingDialog(getActivity(),
                    getString(R.string.loading_text));
            loadingDialog.show();
        }

        @Override
        public void onSuccess(String response, String url, int mark) {
            loadingDialog.dismiss();
            try {
                JSONObject responseJson = new JSONObject(response);
                int code = responseJson.getInt("code");
                // Each field is read with a throwing getter, so one missing key aborts the whole
                // parse into the 401 path.
                if (code == 200) {
                    Order order = new Order();
                    order.orderId = responseJson.getInt("order_id");
                    order.orderNum = responseJson.getString("order_num");
                    order.orderStatus = responseJson.getInt("order_status");
                    order.orderTotalPrice = responseJson
                            .getDouble("order_total_price");
                    order.shippingStatus = responseJson
                            .getString("shipping_status");
                    order.shippingTime = responseJson
                            .getString("shipping_time");
                    order.receiverName = responseJson.getString("receiver_name");
                    order.receiverPhone = responseJson
                            .getString("receiver_phone");
                    order.receiverAddress = responseJson
                            .getString("receiver_address");
                    order.payType = responseJson.getString("pay_type");
                    order.shipTime = responseJson.getString("ship_time");
                    order.invoiceTitle = responseJson.getString("invoice_title");

                    // Kept as the raw JSON array text; parseProductList turns it into Product
                    // objects later.
                    order.productList = responseJson.getString("product_list");

                    Message msg = new Message();
                    msg.obj = order;
                    msg.what = 201;

                    handler.sendMessage(msg);

                } else {
                    handler.sendEmptyMessage(401);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(401);
            }
        }

        @Override
        public void onError(String error, String url, int mark) {
            loadingDialog.dismiss();
            handler.sendEmptyMessage(400);
        }
    };

    /**
     * Requires arguments holding "orderNum" and "goPay"; a null Bundle throws at getString. Both
     * network requests start here, before onCreateView has bound any views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        context = getActivity();
        appversion = HandSetInfoUtil.appVersion(getActivity());
        receiverName = (String) SPUtils.get(context, "address_name", "");
        receiverPhone = (String) SPUtils.get(context, "address_phone", "");
        receiverAddress = (String) SPUtils.get(context, "address_address", "");
        receiverCity = (String) SPUtils.get(context, "address_city", "");
        receiverArea = (String) SPUtils.get(context, "address_area", "");
        shopName = (String) SPUtils.get(context, "shopName", "");
        // Without a cached shop name the receiver is treated as absent, so initView keeps the
        // no-receiver prompt and the pay button rejects the address.
        if (TextUtils.isEmpty(shopName)) {
            receiverName = "";
        }

        Bundle bundle = getArguments();
        orderNum = bundle.getString("orderNum");
        goPay = bundle.getBoolean("goPay");
        requestWallet();
        requestOrderInfo();	//请求订单信息
    }

    /**
     * Binds every view and click target, restores the cached pay type and wallet balance, then
     * fills the receiver block through initView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View cartLayout = inflater.inflate(R.layout.fragment_paycart_layout,
                container, false);
        ScrollView parcart_scrollview = (ScrollView) cartLayout.findViewById(R.id.parcart_scrollview);
        parcart_scrollview.smoothScrollTo(0, 10);
        receiverLayout = (LinearLayout) cartLayout.findViewById(R.id.cart_receiver_layout);
        receiverLayout.setOnClickListener(this);
        noReceiverTv = (TextView) cartLayout.findViewById(R.id.no_receiver_tv);
        receiverInfoLayout = (LinearLayout) cartLayout.findViewById(R.id.info_span);
        receiverNameTv = (TextView) cartLayout.findViewById(R.id.receiver_name);
        receiverPhoneTv = (TextView) cartLayout
                .findViewById(R.id.receiver_phone);
        receiverAddressTv = (TextView) cartLayout
                .findViewById(R.id.receiver_address);
        payShippingLayout = (LinearLayout) cartLayout
                .findViewById(R.id.pay_shipping_layout);
        payShippingLayout.setOnClickListener(this);
        payTypeTv = (TextView) cartLayout
                .findViewById(R.id.pay_type);
        payTypeTv.setText((String)SPUtils.get(context,"PAY_TYPE","微信支付"));
        shippingTimeTv = (TextView) cartLayout.findViewById(R.id.shipping_time);
        invoiceInfoLayout = (LinearLayout) cartLayout.findViewById(R.id.invoice_info_layout);
        invoiceInfoLayout.setOnClickListener(this);
        invoiceTitleHintTv = (TextView) cartLayout
                .findViewById(R.id.invoice_title_hint_tv);
        invoiceHeaderTv = (EditText) cartLayout
                .findViewById(R.id.invoice_header);
        invoiceToggleBtn = (ToggleButton) cartLayout
                .findViewById(R.id.invoice_toggleBtn);
        invoiceToggleBtn.setOnClickListener(this);
        pay_shipping_time_layout = (LinearLayout) cartLayout
                .findViewById(R.id.pay_shipping_time_layout);
        pay_shipping_time_layout.setOnClickListener(this);
        listView = (ListView) cartLayout.findViewById(R.id.cart_listView);
        cartNumTv = (TextView) cartLayout.findViewById(R.id.cart_num_tv);
        cartTotalPriceTv = (TextView) cartLayout
                .findViewById(R.id.cart_total_price_tv);
        goPayTv = (TextView) cartLayout.findViewById(R.id.go_pay_tv);
        goPayTv.setOnClickListener(this);
        discount_shipping_layout = (LinearLayout) cartLayout
                .findViewById(R.id.discount_shipping_layout);
        discount_name = (TextView) cartLayout
                .findViewById(R.id.discount_name);
        discount_shipping_layout.setOnClickListener(this);
        wallet_number = (TextView) cartLayout
                .findViewById(R.id.wallet_number);
        mTogBtn = (ToggleButton) cartLayout.findViewById(R.id.mTogBtn);
        // 给ToggleButton设置监听事件
        mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    double number = total - walletNumber;
                    if (number < 0) {
                        number = 0.0;
                    }
                    cartTotalPriceTv.setText(String.format(getResources().getString(
                                    R.string.cart_total_price),
                            String.format("%.2f", number)));
                } else {
                    cartTotalPriceTv.setText(String.format(getResources()
                                    .getString(R.string.cart_total_price),
                            String.format("%.2f", total)));
                }
            }
        });
        // The cached value is parsed from its string form, so "0" gives 0.0 when no balance has
        // been stored yet.
        walletNumber = Double.valueOf(SPUtils.get(getActivity(), "mywallet", "0").toString());
        wallet_number.setText(getString(R.string.preferential)
                + String.format("%.2f", walletNumber) + "元");
        initView();
        return cartLayout;
    }

    /**
     * Recomputes the totals each time the fragment resumes. Coupon auto-selection also re-runs
     * here until the user picks a card through request 280, which clears discoutCards.
     */
    @Override
    public void onResume() {
        super.onResume();
        setDisCountLayout();
        if (discoutCards) {
            discountView();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Cancels only the last request handle and drops any messages still queued on the handler.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadControler != null) {
            loadControler.cancel();
            loadControler = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * A non-empty receiverName swaps the no-receiver prompt for the address block; the address
     * line joins city, area and street with no separator.
     */
    private void initView() {
        if (!"".equals(receiverName)) {
            noReceiverTv.setVisibility(View.GONE);
            receiverInfoLayout.setVisibility(View.VISIBLE);
            receiverNameTv.setText(receiverName);
            receiverPhoneTv.setText(receiverPhone);
            receiverAddressTv.setText(receiverCity + receiverArea
                    + receiverAddress);
        }
        payTypeTv.setText((String)SPUtils.get(context,"PAY_TYPE","微信支付"));
    }

    DiscountCard discountCard = null;
    View discount_shipping_layout;

    /**
     * Shows totalNum and totalPrice, then attaches or refreshes the adapter. Tapping an item opens
     * ProductInfoActivity under request code 275, passing the current totals so they come back
     * adjusted.
     */
    private void setListView() {
        cartNumTv.setText(totalNum + "");

        cartTotalPriceTv.setText(String.format(getResources().getString(
                        R.string.cart_total_price),
                String.format("%.2f", totalPrice)));
        if (cartList != null) {
            if (adapter == null) {
                adapter = new CartAdapter(context, cartList);
                adapter.setPriceAddDesListener(this);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The position indexes straight into cartList, which is the list the
                        // adapter was built with.
                        Product product = cartList.get(position);
                        Intent intent = new Intent(getActivity(),
                                ProductInfoActivity.class);
                        intent.putExtra("product", product);
                        intent.putExtra("from", "again");
                        intent.putExtra("totalNum", totalNum);
                        intent.putExtra("totalPrice", totalPrice);
                        startActivityForResult(intent, 275);
                    }
                });
            } else {
                adapter.notifyDataSetChanged();
            }
            setDisCountLayout();
        }
    }
    /**
     * Candidate coupons rebuilt by every discountView call.
     */
    private ArrayList<DiscountCard> discountCards = null;
    /**
     * True until a card is picked manually in request 280; while true, onResume re-runs
     * auto-selection.
     */
    boolean discoutCards = true;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_pay_tv:
                // A shipping time must be picked first; without one the tip is shown and the
                // picker opens with the last date from the server.
                if (!TextUtils.isEmpty(shippingTime)) {
                    String payType = payTypeTv.getText().toString();
                    // When re-paying, the default pay-type label is refused before any other
                    // check.
                    if (TextUtils.equals("微信支付", payType) && goPay) {
                        T.show(context,
                                getString(R.string.order_failed_tip), Toast.LENGTH_SHORT);
                        return;
                    }

                    if (TextUtils.isEmpty(receiverName)
                            || TextUtils.isEmpty(receiverPhone)
                            || TextUtils.isEmpty(receiverAddress)) {
                        T.show(context,
                                getString(R.string.address_error_text), Toast.LENGTH_SHORT);
                        return;
                    }
                    // Receiver name, phone and address must all be non-empty before the order is
                    // built.
                    addOrderInfo();
                } else {
                    T.show(context, getString(R.string.pay_shipping_time_err), Toast.LENGTH_SHORT);
                    pay_shipingTime(date);
                }
                break;

            case R.id.cart_receiver_layout:
                Intent intent = new Intent(getActivity(),
                        AddressListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("fromPage", "selected");
                intent.putExtras(bundle);
                startActivityForResult(intent, 272);
                break;

            case R.id.pay_shipping_layout:
                Intent psi = new Intent(getActivity(), PayShippingActivity.class);
                psi.putExtra("curIndex", curIndex);
                // The same activity serves both pay-type choice (tag 273) and shipping-time choice
                // (tag 281); the tag tells it which mode to use.
                psi.putExtra("tag", 273);
                startActivityForResult(psi, 273);
                break;
            case R.id.pay_shipping_time_layout:
                pay_shipingTime(date);
                break;

            case R.id.discount_shipping_layout:
                Intent dis = new Intent(getActivity(), DiscountCardActivity.class);
                // Passes the current cart and the selected coupon index so the card list can be
                // matched to these products.
                dis.putExtra("flagCard", false);
                dis.putExtra("index", index);
                dis.putParcelableArrayListExtra("cartList",
                        cartList);
                startActivityForResult(dis, 280);
                break;

            case R.id.invoice_toggleBtn:
                // The toggle's new checked state decides whether the hint or the editable invoice
                // title is shown; only the EditText's text is sent.
                if (invoiceToggleBtn.isChecked()) {
                    invoiceTitleHintTv.setVisibility(View.GONE);
                    invoiceHeaderTv.setVisibility(View.VISIBLE);
                } else {
                    invoiceTitleHintTv.setVisibility(View.VISIBLE);
                    invoiceHeaderTv.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Reopens the picker at the last chosen positions, with the date string kept from a 1690
     * response.
     */
    void pay_shipingTime(String date) {
        Intent psi_time = new Intent(getActivity(),
                PayShippingActivity.class);
        psi_time.putExtra("tag", 281);
        psi_time.putExtra("curIndex_time", curIndex_time);
        psi_time.putExtra("curIndex", curIndex);
        psi_time.putExtra("date", date);
        startActivityForResult(psi_time, 281);
    }

    /**
     * Opens the picker without positions and clears only the visible time label. The shippingTime
     * field keeps its value until the 281 result replaces it.
     */
    void pay_shipingTime_Err(String date) {
        Intent psi_time = new Intent(getActivity(),
                PayShippingActivity.class);
        psi_time.putExtra("tag", 281);
        psi_time.putExtra("date", date);
        startActivityForResult(psi_time, 281);
        shippingTimeTv.setText("");
    }

    /**
     * A null Intent is ignored, which covers a child screen closed without a result; resultCode is
     * not checked. Each branch copies that screen's extras into the matching fields.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Updates the fields checked by the pay button and the labels that addOrderInfo reads
            // as consignee, address and mobile.
            if (requestCode == 272) {
                noReceiverTv.setVisibility(View.GONE);
                receiverInfoLayout.setVisibility(View.VISIBLE);
                Address address = data.getParcelableExtra("address");
                receiverCity = address.city;
                receiverArea = address.area;
                receiverName = address.name;
                receiverPhone = address.phone;
                receiverAddress = address.address;
                shopName = address.shopName;
                receiverNameTv.setText(address.name);
                receiverPhoneTv.setText(address.phone);
                receiverAddressTv.setText(receiverCity + receiverArea + receiverAddress);
            } else if (requestCode == 273) {
                payTypeTv.setText(data.getStringExtra("pay_type"));
            } else if (requestCode == 281) {
                // Both extras can be null when absent; the label then shows "null".
                shippingTime = data.getStringExtra("shipping_time");
                shipping_period = data.getStringExtra("shipping_period");
                curIndex = data.getIntExtra("curIndex", 0);
                curIndex_time = data.getIntExtra("curIndex_time", 0);
                shippingTimeTv.setText(shippingTime + "  " + shipping_period);
            } else if (requestCode == 275) {
                // The totals from ProductInfoActivity replace the local ones. The handler message
                // is only queued, so refreshCartList runs first and the handler later reads the
                // merged cart.
                Product product = data.getParcelableExtra("product");
                totalNum = data.getIntExtra("totalNum", 0);
                totalPrice = data.getDoubleExtra("totalPrice", 0.0d);
                handler.sendEmptyMessage(ADD_DES_CLICK);
                refreshCartList(product);
                refreshListView();
            } else if (requestCode == 277) {
                orderStatus = 2;
            } else if (requestCode == 280) {
                Bundle bundleDiscount = data.getExtras();
                if (bundleDiscount != null) {
                    discountCard = (DiscountCard) bundleDiscount.getSerializable("discountCard");
                    index = bundleDiscount.getInt("index");
                    discoutCards = false;
                    setDisCountLayout();
                }
            }
        }
    }

    /**
     * Set when discountView auto-selects a card. Together with cartupdate it decides whether
     * losing that coupon shows the expiry dialog.
     */
    boolean dilog = false;

    /**
     * Runs after the adapter has raised the product's count. cartupdate is false here, so
     * discountView can add or upgrade a coupon but never shows the expiry dialog. Example:
     * totalPrice 12.30 plus boxPrice 4.35 gives 16.65 after bdScale, and totalNum goes up by one.
     */
    @Override
    public void add(Product product) {
        refreshCartList(product);
        cartupdate = false;
        discountView();
        totalPrice = bdScale(totalPrice + product.boxPrice);
        totalNum++;
        handler.sendEmptyMessage(ADD_DES_CLICK);
    }

    /**
     * True only between a decrease and the next increase, or until the expiry dialog has been
     * shown.
     */
    boolean cartupdate = false;

    /**
     * Mirrors add, but it also refreshes the list because a product with cartNum 0 is removed.
     * cartupdate is set true so that losing an auto-selected coupon shows the dialog.
     */
    @Override
    public void des(Product product) {
        refreshCartList(product);
        refreshListView();
        cartupdate = true;
        discountView();
        totalPrice = bdScale(totalPrice - product.boxPrice);
        totalNum--;
        if (null != discountCard) {
            if (discountCard.getType() == 2) {
                double priceToal = 0;
                String ids = discountCard.getProductId();
                if (!TextUtils.isEmpty(ids)) {
                    String idsA[] = ids.split(",");
                    List<String> idsList = Arrays.asList(idsA);
                    for (Product pr : cartList) {
                        if (idsList.contains(pr.id)) {
                            priceToal = priceToal + pr.boxPrice * pr.cartNum;
                        }
                    }
                }
            }
        }
        handler.sendEmptyMessage(ADD_DES_CLICK);
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, which is then rounded half-up to two
     * decimals. For example, 0.1 + 0.2 = 0.30000000000000004 becomes 0.3.
     */
    private double bdScale(double d) {
        BigDecimal bignum = new BigDecimal(d);
        return bignum.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * adapter must already exist, so this is valid only after setListView has run with a non-null
     * cart.
     */
    private void refreshListView() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Merges by product id. The first matching entry either is removed when the new count is 0 or
     * takes the new cartNum. An unknown id is appended, and a null list is created holding the
     * product.
     */
    public void refreshCartList(Product product) {
        if (cartList != null) {
            int size = cartList.size();
            boolean isExits = false;
            for (int i = 0; i < size; i++) {
                Product pObj = cartList.get(i);
                if (product.id.equals(pObj.id)) {
                    if (product.cartNum == 0) {
                        cartList.remove(i);
                    } else {
                        pObj.cartNum = product.cartNum;
                    }
                    isExits = true;
                    break;
                }
            }
            if (!isExits) {
                cartList.add(product);
            }
        } else {
            cartList = new ArrayList<Product>();
            cartList.add(product);
        }
    }

    // Escapes a value for embedding inside a JSON string literal.
    private static String jsonEscape(String value) {
        // JSONObject.quote returns the escaped value wrapped in double quotes, and the substring
        // removes them. For example, a"b becomes a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Builds the order JSON by hand, signs it and posts it to the add or update URL; the reply
     * goes to requestListener.
     */
    private void addOrderInfo() {
        if (cartList == null || cartList.size() < 1) {
            T.show(getActivity(), getString(R.string.cart_null_tip), Toast.LENGTH_SHORT);
            return;
        }

        String user_id = (String) SPUtils.get(getActivity(), "user_id", "");
        String discountId = "";
        String couponId = "";
        String consignee = receiverNameTv.getText().toString();
        String address = receiverAddressTv.getText().toString();
        String mobile = receiverPhoneTv.getText().toString();
        String paymentType_temp = payTypeTv.getText().toString();
        // Only the exact second pay-type label maps to 0; every other label, including the
        // default, maps to 1.
        int paymentType = TextUtils.equals(paymentType_temp,"支付宝") ? 0 : 1;
        String invoiceTitle = invoiceHeaderTv.getText().toString();
        String url = Constants.Url.ORDER_ADD_URL;
        if (goPay) {
            url = Constants.Url.ORDER_UPDATE_URL;
        }

        // For a type-1 card the deduction is the highest boxPrice among the listed products, minus
        // 1. Example: items at 15.00 and 9.00 give 14.00, so a totalPrice of 40.00 becomes 26.00.
        // Any other card type subtracts its fixed discount value.
        double totalFee = totalPrice;
        if (null != discountCard) {
            discountId = discountCard.getCouponId() + "";
            if (discountCard.getType() == 1) {
                double disPric = getDiscountPrice() - 1;
                if (disPric > 0) {
                    totalFee = totalFee - disPric;
                }
            } else {
                totalFee = totalFee - discountCard.getDiscountValue();
            }
        }
        double accountOff = 0;
        // The wallet covers at most the remaining fee. With a fee of 26.00, a balance of 30.00
        // gives accountOff 26.00 and a fee of 0, while a balance of 10.00 gives accountOff 10.00
        // and a fee of 16.00.
        if (mTogBtn.isChecked()) {
            if (totalFee > walletNumber) {
                accountOff = walletNumber;
                totalFee = totalFee - walletNumber;
            } else {
                accountOff = totalFee;
                totalFee = 0;
            }
        }

        // Joins one object per cart line, with a comma before every entry except the first;
        // coupon_id is the empty couponId for each line.
        int size = cartList.size();
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < size; i++) {
            Product product = cartList.get(i);
            if (i == 0) {
                sb.append("{\"product_id\":\"" + product.id + "\",\"product_count\":\"" + product.cartNum + "\",\"coupon_id\":\"" + couponId + "\"}");
            } else {
                sb.append(",{\"product_id\":\"" + product.id + "\",\"product_count\":\"" + product.cartNum + "\",\"coupon_id\":\"" + couponId + "\"}");
            }
        }

        // The "today" label becomes the current date. Any other value keeps its first 10
        // characters, so a value shorter than 10 characters throws here. The field itself is
        // overwritten, so later taps see the trimmed form.
        if (!TextUtils.isEmpty(shippingTime)&&shippingTime.contains(getString(R.string.today_tip))) {
            shippingTime = getToday();
        } else {
            shippingTime = shippingTime.substring(0, 10);
        }
        // Every value is sent as a JSON string, and both amounts are formatted to two decimals.
        // Only the free-text fields go through jsonEscape.
        String json = "{\"shippingPeriod\":\"" + shipping_period
                + "\",\"shopName\":\"" + jsonEscape(shopName)
                + "\",\"userId\":\"" + user_id
                + "\",\"orderNum\":\"" + orderNum
                + "\",\"totalPrice\":\"" + String.format("%.2f", totalFee)
                + "\",\"status\":\"" + orderStatus
                + "\",\"consignee\":\"" + jsonEscape(consignee)
                + "\",\"address\":\"" + jsonEscape(address)
                + "\",\"mobile\":\"" + jsonEscape(mobile)
                + "\",\"paymentType\":\"" + paymentType
                + "\",\"shippingTime\":\"" + shippingTime
                + "\",\"invoiceTitle\":\"" + jsonEscape(invoiceTitle)
                + "\",\"product_list\":[" + sb.toString()
                + "],\"couponId\":\"" + discountId
                + "\",\"accountOff\":\"" + String.format("%.2f", accountOff)
                + "\",\"appVersion\":\"" + appversion
                + "\"}";
        // The signature covers just the order JSON and the timestamp, and the same two values are
        // sent next to it.
        long time = System.currentTimeMillis();
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("order", json);
        paramMap.put("time_stamp", "" + time);
        RequestMap map = new RequestMap();
        map.put("sign", SignUtils.sign(APP_SECRET, paramMap));
        map.put("order", json);
        map.put("time_stamp", "" + time);
        loadControler = RequestManager.getInstance().post(url, map,
                requestListener, 0);
    }

    /**
     * Parses the error body with Gson into per-product lines: a count of "0" gives a sold-out
     * line, and any other count gives a remaining-stock line with the count in red. The HTML is
     * rendered by Html.fromHtml in a dialog that has only a cancel button.
     */
    void errOder(String json) {
        Results re = gson.fromJson(json, Results.class);
        ArrayList<ErrMsg> errs = re.getMsg();
        StringBuffer buffer = new StringBuffer();
        if (re != null && errs != null && errs.size() > 0) {
            for (ErrMsg msg : errs) {
                // Html.fromHtml
                if (msg.getProduct_count().equals("0")) {
                    buffer.append(msg.getProduct_name() + "\t\t 已经卖完了 <br/><br/>");
                } else {
                    buffer.append(msg.getProduct_name()
                            + "\t\t 只有<font color='red'>"
                            + msg.getProduct_count() + "</font>件了 <br/><br/>");
                }
            }
        }

        AlertDialog.Builder netBuilder = new AlertDialog.Builder(context);
        netBuilder.setTitle(context.getResources().getString(R.string.product_text_title));
        netBuilder.setMessage(Html.fromHtml(buffer.toString()));
        netBuilder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog netDialog = netBuilder.create();
        netDialog.setCanceledOnTouchOutside(false);
        netDialog.show();
    }

    /**
     * Reads the order number from the arguments again and signs it with the timestamp.
     */
    private void requestOrderInfo() {
        Bundle bundle = getArguments();
        String orderNumber = bundle.getString("orderNum");
        long time = System.currentTimeMillis();
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("order_num", orderNumber);
        paramMap.put("time_stamp", "" + time);
        RequestMap map = new RequestMap();
        map.put("sign", SignUtils.sign(APP_SECRET, paramMap));
        map.put("order_num", orderNumber);
        map.put("time_stamp", "" + time);
        loadControler = RequestManager.getInstance().post(
                Constants.Url.ORDER_INFO_URL, map, requestOrderInfoListener, 0);
    }

    /**
     * totalPrice comes from the server here, while totalNum is added to by parseProductList.
     */
    private void setView(Order order) {
        cartList = parseProductList(order.productList);
        totalPrice = order.orderTotalPrice;
        setListView();
    }

    /**
     * Returns null for an empty array or invalid JSON. If a later element fails, the products
     * parsed so far are returned, because the list already exists. totalNum is increased, not
     * reset, by each parsed product's count.
     */
    private ArrayList<Product> parseProductList(String productListJson) {
        ArrayList<Product> list = null;
        try {
            JSONArray array = new JSONArray(productListJson);
            if (array != null && array.length() > 0) {
                list = new ArrayList<Product>();
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObj = array.getJSONObject(i);
                    Product product = new Product();
                    product.id = jsonObj.getString("product_id");
                    product.logoImageUrl = jsonObj.getString("product_icon");
                    product.title = jsonObj.getString("product_name");
                    product.subTitle = jsonObj
                            .getString("product_promotion_explation");
                    product.price = jsonObj.getDouble("product_box_price");
                    product.price = jsonObj.getDouble("product_price");
                    product.marketPrice = jsonObj
                            .getDouble("product_market_price");
                    // boxPrice is the unit price that every total, coupon check and deduction in
                    // this class multiplies by cartNum.
                    product.boxPrice = jsonObj.getDouble("product_box_price");
                    product.packageDes = jsonObj.getString("product_package");
                    // The count arrives as a string, so a non-numeric value throws and ends the
                    // parse at this element.
                    product.cartNum = Integer.parseInt(jsonObj
                            .getString("product_count"));
                    product.product_market_unprice = jsonObj
                            .getDouble("product_market_unprice");
                    product.product_capacity = jsonObj
                            .getString("product_capacity");
                    product.product_soldStockCount = jsonObj
                            .getInt("product_soldStockCount");
                    totalNum = totalNum + product.cartNum;
                    list.add(product);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    public void setDisCountLayout() {

        double tempDisPrice = 0;

        if (null != discountCard) {
            discount_name.setText(discountCard.getDiscountName());

            // A type-1 deduction of zero or less clears the name and index, but discountCard
            // itself stays set.
            if (discountCard.getType() == 1) {
                double discountPrice = getDiscountPrice() - 1;
                if (discountPrice > 0) {
                    tempDisPrice = discountPrice;
                } else {
                    discount_name.setText("");
                    index = -1;
                }
            } else {
                tempDisPrice = discountCard.getDiscountValue();
            }
        } else {
            if (cartList != null && cartList.size() > 0) {

                totalPrice = 0;
                for (Product p : cartList) {
                    totalPrice = totalPrice + p.boxPrice * p.cartNum;
                }
            }
        }

        total = totalPrice - tempDisPrice;

        if (mTogBtn.isChecked()) {
            double number = total - walletNumber;
            if (number < 0) {
                number = 0.0;
            }
            cartTotalPriceTv.setText(String.format(
                    getResources().getString(
                            R.string.cart_total_price),
                    String.format("%.2f", number)));
        } else {
            cartTotalPriceTv.setText(String.format(getResources()
                            .getString(R.string.cart_total_price),
                    String.format("%.2f", total)));
        }

        // The wallet line shows how much can be used, capped at the current total.
        if (walletNumber > total) {
            wallet_number.setText(getString(R.string.preferential)
                    + String.format("%.2f", total) + "元");
        } else {
            wallet_number.setText(getString(R.string.preferential)
                    + String.format("%.2f", walletNumber) + "元");
        }

    }

    /**
     * Returns the highest boxPrice among cart products whose id appears in the card's
     * comma-separated list, or 0 if none match. Each id stops at its first matching product, and
     * cartList must be non-null whenever the card lists ids.
     */
    private double getDiscountPrice() {
        double price = 0;
        if (null != discountCard) {
            String ids = discountCard.getProductId();
            if (ids != null && !ids.trim().isEmpty()) {
                String[] idArray = ids.split(",");
                int len = idArray.length;
                String idTmp;
                double pPrice;

                Product p;
                for (int i = 0; i < len; i++) {
                    idTmp = idArray[i];
                    int size = cartList.size();
                    for (int j = 0; j < size; j++) {
                        p = cartList.get(j);
                        if (TextUtils.equals(idTmp, p.id)) {
                            pPrice = p.boxPrice;
                            if (pPrice > price) {
                                price = pPrice;
                            }
                            break;
                        }
                    }
                }
            }
        }

        return price;
    }

    /**
     * Sums boxPrice × cartNum over the cart, stores the result in totalPrice and returns it;
     * cartList must be non-null.
     */
    private double getTotalPrice() {
        double totalPriceTemp = 0;
        int size = cartList.size();
        Product p;
        for (int i = 0; i < size; i++) {
            p = cartList.get(i);
            totalPriceTemp = totalPriceTemp + p.boxPrice * p.cartNum;
        }
        totalPrice = totalPriceTemp;
        return totalPrice;
    }

    /**
     * Signs the user id and timestamp; the reply goes to requestListener_Wallet, which shows no
     * loading dialog.
     */
    private void requestWallet() {
        String user_id = (String) SPUtils.get(getActivity(), "user_id", "");
        long time = System.currentTimeMillis();
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("user_id", "" + user_id);
        paramMap.put("time_stamp", "" + time);
        RequestMap map = new RequestMap();
        map.put("sign", SignUtils.sign(APP_SECRET, paramMap));
        map.put("user_id", "" + user_id);
        map.put("time_stamp", "" + time);
        loadControler = RequestManager.getInstance().post(Constants.Url.REQUEST_QUERYWALLETPRICE,
                map, requestListener_Wallet, 0);
    }

    /**
     * On 200 the balance replaces walletNumber and the "mywallet" cache, and the totals are
     * recomputed so the wallet cap applies. Code 1005 shows the no-receiver tip.
     */
    RequestManager.RequestListener requestListener_Wallet = new RequestManager.RequestListener() {
        public void onRequest() {

        }

        @Override
        public void onSuccess(String response, String url, int mark) {
            try {
                Log.d("pqy",response);
                JSONObject responseJson = new JSONObject(response);
                int code = responseJson.getInt("code");
                if (code == 200) {
                    walletNumber = responseJson.getDouble("body");
                    SPUtils.remove(context, "mywallet");
                    SPUtils.put(context, "mywallet", walletNumber);
                    wallet_number.setText(getString(R.string.preferential)
                            + String.format("%.2f", walletNumber) + "元");
                    setDisCountLayout();
                } else if (responseJson.getInt("code") == 1005) {
                    handler.sendEmptyMessage(1005);
                } else {
                    handler.sendEmptyMessage(400);

                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(400);
            }
        }

        @Override
        public void onError(String error, String url, int mark) {
            handler.sendEmptyMessage(400);
        }
    };

    /**
     * Last coupon list received; discountView re-filters it against the cart on every call.
     */
    ArrayList<DiscountCard> bodys = null;

    /**
     * pageNum and status are both signed and sent, so the signed map and the request parameters
     * match key for key.
     */
    private void requestDiscount() {

        String user_id = (String) SPUtils.get(getActivity(), "user_id", "");
        long time = System.currentTimeMillis();
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("userId", "" + user_id);
        paramMap.put("time_stamp", "" + time);
        paramMap.put("pageNum", "1");
        RequestMap map = new RequestMap();
        paramMap.put("status", "1");
        map.put("status","1");
        map.put("pageNum","1");
        map.put("sign", SignUtils.sign(APP_SECRET, paramMap));
        map.put("userId", "" + user_id);
        map.put("time_stamp", "" + time);
        loadControler = RequestManager.getInstance().post(Constants.Url.REQUEST_DISCOUNT_CARD,
                map, requestListener_Discount, 0);
    }

    RequestManager.RequestListener requestListener_Discount = new RequestManager.RequestListener() {
        public void onRequest() {

        }

        @Override
        public void onSuccess(String response, String url, int mark) {
            try {
                Log.d("pqy",response);
                // Any reply code other than 200 is ignored without a message.
                Results responseJson = gson.fromJson(response, Results.class);
                int code = responseJson.getCode();
                if (code == 200) {
                    bodys = responseJson.getBody();
                    discountView();
                }
            } catch (Exception e) {
                e.printStackTrace();
                loadingDialog.dismiss();
                handler.sendEmptyMessage(400);
            }
        }

        @Override
        public void onError(String error, String url, int mark) {
            loadingDialog.dismiss();
            handler.sendEmptyMessage(400);
        }
    };

    /**
     * Rebuilds the candidate coupons from bodys. A type-1 card qualifies when any cart product is
     * listed on it. A type-2 card qualifies when its listed products sum (boxPrice × cartNum) to
     * more than 0 and at least its minPrice. The winner has the highest discount value and, among
     * ties, the smallest getSecond of its end time. Example: values 5, 8 and 8, where the second 8
     * ends sooner, select that second 8.
     */
    void discountView() {

        if (null != discountCards) {
            discountCards.clear();
        }
        // This return comes before the expiry branch, so with no coupon list nothing already
        // selected is cleared.
        if (bodys == null || bodys.size() <= 0) {
            return;
        }
        for (DiscountCard cards : bodys) {
            double priceToal = 0;
            String ids = cards.getProductId();
            int type = cards.getType();
            if (TextUtils.isEmpty(ids)) {
                // 商品id为空的优惠券跳过
                continue;
            }
            String idsA[] = ids.split(",");
            if (cartList != null && cartList.size() > 0) {
                for (Product pr : cartList) {
                    // Matching is exact string equality on the split pieces, so spaces around ids
                    // prevent a match.
                    if (Arrays.asList(idsA).contains(pr.id) && type == 1) {
                        if (null == discountCards) {
                            discountCards = new ArrayList<DiscountCard>();
                        }
                        discountCards.add(cards);
                        break;
                    } else if (Arrays.asList(idsA).contains(pr.id) && type == 2) {
                        priceToal = priceToal + pr.boxPrice * pr.cartNum;
                    }
                }
            }
            if (type == 2 && priceToal > 0 && priceToal >= cards.getMinPrice()) {
                if (null == discountCards) {
                    discountCards = new ArrayList<DiscountCard>();
                }
                discountCards.add(cards);
            }
        }
        if (null != discountCards && discountCards.size() > 0) {
            double max = discountCards.get(0).getDiscountValue();
            for (int j = 0; j < discountCards.size(); j++) {
                if (max < discountCards.get(j).getDiscountValue()) {
                    max = discountCards.get(j).getDiscountValue();
                }
            }
            List<DiscountCard> CardsTime = new ArrayList<>();
            for (DiscountCard info : discountCards) {
                // Comparing doubles exactly works here because max was copied from these same
                // values.
                if (info.getDiscountValue() == max) {
                    info.setTimeJudge(getSecond(info.getEndTime()));
                    CardsTime.add(info);
                }
            }
            // CardsTime has at least one element, since max equals the value of at least one
            // candidate.
            long min = CardsTime.get(0).getTimeJudge();
            for (int j = 0; j < CardsTime.size(); j++) {
                if (min > CardsTime.get(j).getTimeJudge()) {
                    min = CardsTime.get(j).getTimeJudge();
                }
            }
            DiscountCard cards = null;
            for (DiscountCard cardTime : CardsTime) {
                if (cardTime.getTimeJudge() == min) {
                    cards = cardTime;
                    break;
                }
            }
            if (null != cards) {
                discountCard = cards;
                index = discountCard.getCouponId();
                dilog = true;
                setDisCountLayout();
            }

            return;
        }
        // Reached only when coupons exist but none fit the cart. An auto-selected coupon is
        // dropped after a decrease, and the dialog appears only while the cart still has items.
        if (dilog && cartupdate) {
            discountCard = null;
            discount_name.setText("");
            index = -1;
            // 购物车不为空时提示优惠券已失效
            if (cartList != null && cartList.size() > 0) {
                AlertDialog.Builder netBuilder = new AlertDialog.Builder(getActivity());
                netBuilder.setTitle("优惠券提示");
                netBuilder.setMessage(getString(R.string.discount_dilog_text));
                netBuilder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog netDialog = netBuilder.create();
                netDialog.setCanceledOnTouchOutside(false);
                netDialog.show();
                // Reset only when the dialog is shown, so an empty cart leaves cartupdate set.
                cartupdate = false;
            }
        }
    }

    /**
     * Bubble-sorts the array in place from largest to smallest and returns the same array; for
     * example, {3, 9, 5} becomes {9, 5, 3}.
     */
    public double[] getMaxPrice(double[] score) {
        for (int i = 0; i < score.length - 1; i++) {
            for (int j = 0; j < score.length - i - 1; j++) {
                if (score[j] < score[j + 1]) { // 如果前面的数比后面的小就交换，按从大到小排列
                    double temp = score[j]; // 中间变量
                    score[j] = score[j + 1];
                    score[j + 1] = temp;
                }
            }
        }
        return score;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone, subtracts 10000 ms and divides by
     * 1000. Example: 1,000,000 ms gives 990 s. A null or malformed value returns 0, which sorts as
     * the earliest end in discountView.
     */
    public static long getSecond(String stoptime) {
        long between = 0;
            try {
                SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date end = dfs.parse(stoptime);
                between = (end.getTime() - 10000L) / 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
        return between;
    }

    /**
     * Sorts the array in place from largest to smallest, as getMaxPrice does, so the first element
     * is the largest. It prints each value to standard output and returns the same array.
     */
    public static long[] minTime(long[] score) {
        for (int i = 0; i < score.length - 1; i++) {
            for (int j = 0; j < score.length - i - 1; j++) {
                if (score[j] < score[j + 1]) { // 如果前面的数比后面的小就交换，按从大到小排列
                    long temp = score[j]; // 中间变量
                    score[j] = score[j + 1];
                    score[j + 1] = temp;
                }
            }
        }
        for (int i = 0; i < score.length; i++)
            System.out.print("for =" + score[i] + "\t");
        return score;
    }

    /**
     * Formats the current date in the default time zone as yyyy-MM-dd, the same shape addOrderInfo
     * cuts other shipping times to.
     */
    private String getToday() {

        SimpleDateFormat md_sdf = new SimpleDateFormat("yyyy-MM-dd");// 日期格式
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        return md_sdf.format(cal.getTime());
    }
}
