/*
 * Runs the checkout screen for the cart held in MyApp. The user picks a receiver, payment type,
 * shipping time, invoice title and coupon, and the screen posts a signed order. On creation it
 * fetches the wallet balance; that success reloads the cart totals and then fetches coupons, from
 * which discountView picks one automatically. Cart edits arrive through the adapter's add/des
 * callbacks, which update the shared list and totals, rerun coupon selection and post
 * ADD_DES_CLICK to refresh the summary. Picker screens report back through onActivityResult by
 * request code, and order replies go through requestListener.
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
import com.melsavan.mi.activity.MyApp;
import com.melsavan.mi.activity.PayShippingActivity;
import com.melsavan.mi.activity.ProductInfoActivity;
import com.melsavan.mi.adapter.CartAdapter;
import com.melsavan.mi.customview.LoadingDialog;
import com.melsavan.mi.mode.Address;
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

import org.json.JSONObject;

public class PayListFragment extends Fragment implements View.OnClickListener,
		CartAdapter.PriceAddDesListener {
	/**
	 * Message code that the handler uses to refresh the item count and discounted total after a
	 * cart edit; it also pushes totalNum and totalPrice back into MyApp.
	 */
	private final int ADD_DES_CLICK = 0;
	CartAdapter adapter;
	ArrayList<Product> cartList;

	/**
	 * totalNum and totalPrice mirror MyApp's totals: they are reloaded in onResume and after the
	 * wallet reply, changed by add/des, and written back by the handler and onDestroy.
	 */
	private int totalNum;
	private double totalPrice;

	Gson gson;

	LinearLayout receiverLayout;
	TextView noReceiverTv;
	LinearLayout receiverInfoLayout;
	TextView receiverNameTv;
	TextView receiverPhoneTv;
	TextView receiverAddressTv;

	LinearLayout payShippingLayout;
	TextView payTypeTv;
	TextView shippingTimeTv;

	LinearLayout invoiceInfoLayout;
	TextView invoiceTitleHintTv;
	EditText invoiceHeaderTv;
	ToggleButton invoiceToggleBtn;

	ListView listView;

	LinearLayout pay_shipping_time_layout;

	View discount_shipping_layout;

	TextView discount_name;
	TextView cartNumTv;
	TextView cartTotalPriceTv;
	TextView goPayTv;
	private Context context;
	/**
	 * Comes from the launching intent; when it is non-empty, addOrderInfo posts to the update URL
	 * instead of the add URL.
	 */
	private String orderNum;

	private String receiverName;
	private String receiverPhone;
	private String receiverAddress;
	private String receiverCity;
	private String receiverArea;
	private String shopName;

	// 待付款：1，已付款：2
	private int orderStatus = 1;

	/**
	 * Each post overwrites this reference (wallet, then discount, then order), so onDestroy
	 * cancels only the most recently started request.
	 */
	private LoadControler loadControler = null;
	/* 优惠卡 */
	DiscountCard discountCard = null;

	/**
	 * Selection index passed to PayShippingActivity and returned from the shipping-time picker; a
	 * 1690 order reply resets it and curIndex_time to 0.
	 */
	private int curIndex = 0;

	/* 配送时间 */
	private int curIndex_time = 0;

	/* 钱包 */
	private double walletNumber = 0;

	/**
	 * Set from the msg field of a 1690 order reply and forwarded to the shipping-time picker; it
	 * stays empty until such a reply arrives.
	 */
	private String date = "";

	String appversion = "";
	Dialog loadingDialog;

	/**
	 * Time of the last accepted pay tap, used to ignore taps less than one second apart.
	 */
	long lastClick;
	/**
	 * While true, onResume reruns automatic coupon selection; choosing a card in
	 * DiscountCardActivity sets it false so that choice survives resume, and add/des set it true
	 * again.
	 */
	boolean discoutCards = true;
	String shippingTime = "";
	TextView wallet_number;
	String shipping_period = "";
	ToggleButton mTogBtn;
	/**
	 * Coupon id of the current card, or -1 when none; sent to DiscountCardActivity as the index
	 * extra.
	 */
	int index = -1;
	/**
	 * True after des and false after add; together with dilog it decides whether losing every
	 * qualifying coupon shows the notice dialog.
	 */
	boolean cartupdate = false;
	/**
	 * Set once a coupon is auto-selected and cleared when the user confirms the coupon notice
	 * dialog.
	 */
	boolean dilog = false;
	/**
	 * Runs on the main thread and drops messages once the fragment is detached. Code 400 shows the
	 * generic order error toast; any other code, such as the 200 sent after the wallet loads,
	 * falls through to default and does nothing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case ADD_DES_CLICK:
				setDisCountLayout();
				cartNumTv.setText(totalNum + "");
				((MyApp) getActivity().getApplication()).setTotalNum(totalNum);
				((MyApp) getActivity().getApplication())
						.setTotalPrice(totalPrice);
				break;
			case 400:
				T.show(getActivity(), getString(R.string.order_error_tip),
						Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Receives the result of the order post started by addOrderInfo.
	 */
	RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

		@Override
		public void onRequest() {
			// The non-cancellable dialog keeps the user from changing the order while the post is
			// in flight; every outcome dismisses it.
			loadingDialog = LoadingDialog.createLoadingDialog(context,
					getString(R.string.loading_text));
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		public void onSuccess(String response, String url, int actionId) {
			loadingDialog.dismiss();
			try {
				JSONObject responseJson = new JSONObject(response);
				// On code 200, a body that mentions orderNum or out_trade_no is handed to
				// CartListActivity.requestPay with the selected pay-type label; any other 200 body
				// is treated as already paid and opens the order list.
				if (responseJson.getInt("code") == 200) {
					if (response.contains("orderNum")
							|| response.contains("out_trade_no")) {
						((CartListActivity) getActivity()).requestPay(response,
								payTypeTv.getText().toString());
					} else {
						T.show(getActivity(), "付款成功", Toast.LENGTH_SHORT);
						((CartListActivity) getActivity())
								.startOrderListActivity();
					}
				} else if (responseJson.getInt("code") == 1681) {
					// Code 1681 carries per-product stock messages, shown by errOder.
					errOder(response);
				} else if (responseJson.getInt("code") == 1690) {

					Toast.makeText(getActivity(), "请选择正确的配送时间",
							Toast.LENGTH_LONG).show();
					// For code 1690, msg holds the date text for the picker; both indexes reset
					// and the shipping-time picker reopens with that date.
					date = responseJson.getString("msg");
					curIndex_time = 0;
					curIndex = 0;
					pay_shipingTime_Err(date);

				} else {
					// Any other code, or a body that fails to parse, ends in the generic error
					// toast through message 400.
					handler.sendEmptyMessage(400);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(400);
			}
		}

		// Builds one HTML line per ErrMsg: a sold-out line when product_count is "0", otherwise
		// the remaining count in red. For example, a count of "3" yields name followed by 只有<font
		// color='red'>3</font>件了. The lines are shown in a dialog with only a cancel button that
		// ignores outside touches.
		void errOder(String json) {
			Results re = gson.fromJson(json, Results.class);
			ArrayList<ErrMsg> errs = re.getMsg();
			StringBuffer buffer = new StringBuffer();
			if (re != null && errs != null) {
				if (errs.size() > 0) {
					for (ErrMsg msg : errs) {
						if (msg.getProduct_count().equals("0")) {
							buffer.append(msg.getProduct_name()
									+ "\t\t 已经卖完了 <br/><br/>");
						} else {
							buffer.append(msg.getProduct_name()
									+ "\t\t 只有<font color='red'>"
									+ msg.getProduct_count() + "</font>件了 <br/><br/>");
						}

					}
				}
			}
			AlertDialog.Builder netBuilder = new AlertDialog.Builder(context);
			netBuilder.setTitle(context.getResources().getString(
					R.string.product_text_title));
			// Html.fromHtml renders the br and font tags instead of showing them as text.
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

		@Override
		public void onError(String errorMsg, String url, int actionId) {
			loadingDialog.dismiss();
			handler.sendEmptyMessage(400);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the last receiver from SPUtils; with no stored shopName the receiver name is
		// cleared, so initView shows the no-receiver state and paying is blocked until an address
		// is chosen.
		gson = new Gson();
		appversion = HandSetInfoUtil.appVersion(getActivity());
		context = getActivity();
		orderNum = getActivity().getIntent().getStringExtra("orderNum");
		receiverName = (String) SPUtils.get(context, "address_name", "");
		receiverPhone = (String) SPUtils.get(context, "address_phone", "");
		receiverAddress = (String) SPUtils.get(context, "address_address", "");
		receiverCity = (String) SPUtils.get(context, "address_city", "");
		receiverArea = (String) SPUtils.get(context, "address_area", "");
		shopName = (String) SPUtils.get(context, "shopName", "");
		if (TextUtils.isEmpty(shopName)) {
			receiverName = "";
		}
		// Starts the chain wallet, then cart reload, then coupons; views do not exist yet, but the
		// reply arrives after onCreateView.
		requestWallet();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View cartLayout = inflater.inflate(
				R.layout.fragment_paycart_layout, container, false);

		ScrollView scrollView = (ScrollView) cartLayout
				.findViewById(R.id.parcart_scrollview);
		scrollView.smoothScrollTo(0, 10);
		receiverLayout = (LinearLayout) cartLayout
				.findViewById(R.id.cart_receiver_layout);
		receiverLayout.setOnClickListener(this);
		noReceiverTv = (TextView) cartLayout.findViewById(R.id.no_receiver_tv);
		receiverInfoLayout = (LinearLayout) cartLayout
				.findViewById(R.id.info_span);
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
		// The label is stored text with a fixed default; addOrderInfo maps one specific label to
		// payment type 0 and every other label to 1.
		payTypeTv.setText((String) SPUtils.get(context, "PAY_TYPE", "微信支付"));
		shippingTimeTv = (TextView) cartLayout
				.findViewById(R.id.shipping_time);

		invoiceInfoLayout = (LinearLayout) cartLayout
				.findViewById(R.id.invoice_info_layout);
		invoiceInfoLayout.setOnClickListener(this);
		invoiceTitleHintTv = (TextView) cartLayout
				.findViewById(R.id.invoice_title_hint_tv);
		invoiceHeaderTv = (EditText) cartLayout
				.findViewById(R.id.invoice_header);

		invoiceToggleBtn = (ToggleButton) cartLayout
				.findViewById(R.id.invoice_toggleBtn);
		invoiceToggleBtn.setOnClickListener(this);

		listView = (ListView) cartLayout.findViewById(R.id.cart_listView);
		pay_shipping_time_layout = (LinearLayout) cartLayout
				.findViewById(R.id.pay_shipping_time_layout);
		pay_shipping_time_layout.setOnClickListener(this);

		discount_shipping_layout = (LinearLayout) cartLayout
				.findViewById(R.id.discount_shipping_layout);

		discount_name = (TextView) cartLayout.findViewById(R.id.discount_name);
		discount_shipping_layout.setOnClickListener(this);

		cartNumTv = (TextView) cartLayout.findViewById(R.id.cart_num_tv);
		cartTotalPriceTv = (TextView) cartLayout
				.findViewById(R.id.cart_total_price_tv);

		goPayTv = (TextView) cartLayout.findViewById(R.id.go_pay_tv);
		goPayTv.setOnClickListener(this);
		wallet_number = (TextView) cartLayout.findViewById(R.id.wallet_number);
		mTogBtn = (ToggleButton) cartLayout.findViewById(R.id.mTogBtn);
		// When checked, the shown price is total minus the wallet balance, clamped at zero, where
		// total is the post-coupon amount last computed by setDisCountLayout. Examples: total
		// 30.00 with wallet 50 gives 0.00; total 80.00 with wallet 50 gives 30.00.
		mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					double number = total - walletNumber;
					if (number < 0) {
						number = 0;
					}
					cartTotalPriceTv.setText(String.format(
							getResources()
									.getString(R.string.cart_total_price),
							String.format("%.2f", number)));
				} else {
					cartTotalPriceTv
							.setText(String.format(
									getResources().getString(
											R.string.cart_total_price),
									String.format("%.2f", total)));
				}
			}
		});
		// Starts from the cached balance under "mywallet" so the label has a value before the
		// wallet request returns.
		walletNumber = Double.valueOf(SPUtils.get(getActivity(), "mywallet",
				"0").toString());
		wallet_number.setText(getString(R.string.preferential)
				+ String.format("%.2f", walletNumber) + "元");
		initView();
		return cartLayout;

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from MyApp on every resume, so cart changes made on other screens (for example,
		// product detail) show up here.
		cartList = ((MyApp) getActivity().getApplication()).getCartList();
		totalNum = ((MyApp) getActivity().getApplication()).getTotalNum();
		totalPrice = ((MyApp) getActivity().getApplication()).getTotalPrice();

		setListView();
		if (discoutCards) {
			discountView();
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the last request and clears pending handler messages so nothing updates views
		// after destruction, then saves the cart and totals back into MyApp.
		if (loadControler != null) {
			loadControler.cancel();
			loadControler = null;
		}
		handler.removeCallbacksAndMessages(null);
		((MyApp) getActivity().getApplication()).setCartList(cartList);
		((MyApp) getActivity().getApplication()).setTotalNum(totalNum);
		((MyApp) getActivity().getApplication()).setTotalPrice(totalPrice);
	}

	private void initView() {
		// Fills the receiver block only when a name is known; otherwise the layout keeps its
		// default no-receiver state.
		if (!"".equals(receiverName)) {
			noReceiverTv.setVisibility(View.GONE);
			receiverInfoLayout.setVisibility(View.VISIBLE);
			receiverNameTv.setText(receiverName);
			receiverPhoneTv.setText(receiverPhone);
			receiverAddressTv.setText(receiverCity + receiverArea
					+ receiverAddress);
		}
		payTypeTv.setText((String) SPUtils.get(context, "PAY_TYPE", "微信支付"));
	}

	/**
	 * Refreshes the count and total, applies the coupon through setDisCountLayout (which rewrites
	 * the total text), then creates the adapter on the first call with a non-null cart; later
	 * calls only notify it.
	 */
	private void setListView() {

		cartNumTv.setText("" + totalNum);
		cartTotalPriceTv.setText(String.format(getResources().getString(
				R.string.cart_total_price),
				String.format("%.2f", totalPrice)));
		setDisCountLayout();
		if (cartList != null) {
			if (adapter == null) {
				adapter = new CartAdapter(context, cartList);
				adapter.setPriceAddDesListener(this);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Product product = cartList.get(position);
						Intent intent = new Intent(getActivity(),
								ProductInfoActivity.class);
						intent.putExtra("product", product);
						// Opens product detail; any cart change made there returns through
						// onResume reloading from MyApp.
						startActivityForResult(intent, 275);
					}
				});
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_pay_tv:
			// Checks run in order: a shipping time is required first (the picker opens if it is
			// missing), then name, phone and address, then the one-second tap guard before the
			// order is sent.
			if (TextUtils.isEmpty(shippingTime)) {
				T.show(context, getString(R.string.pay_shipping_time_err),
						Toast.LENGTH_SHORT);
				pay_shipingTime(date);
				break;
			}
			if (TextUtils.isEmpty(receiverName)
					|| TextUtils.isEmpty(receiverPhone)
					|| TextUtils.isEmpty(receiverAddress)) {
				T.show(context, getString(R.string.address_error_text),
						Toast.LENGTH_SHORT);
			} else if (System.currentTimeMillis() - lastClick > 1000) {
				lastClick = System.currentTimeMillis();
				addOrderInfo();
			}
			break;
		case R.id.cart_receiver_layout:

			// Opens the address list in selection mode; the chosen Address returns under request
			// code 272.
			Intent intent = new Intent(getActivity(), AddressListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("fromPage", "selected");
			intent.putExtras(bundle);
			startActivityForResult(intent, 272);
			break;
		case R.id.pay_shipping_layout:
			// Opens the payment-type picker with the current index; the label returns as pay_type
			// under 273.
			Intent psi = new Intent(getActivity(), PayShippingActivity.class);
			psi.putExtra("curIndex", curIndex);
			psi.putExtra("tag", 273);
			startActivityForResult(psi, 273);
			break;
		case R.id.pay_shipping_time_layout:

			pay_shipingTime(date);
			break;
		case R.id.discount_shipping_layout:
			// Refreshes the cart from MyApp before handing it to the coupon picker, along with the
			// current coupon id; the chosen card returns under 280.
			cartList = ((MyApp) getActivity().getApplication()).getCartList();
			Intent dis = new Intent(getActivity(), DiscountCardActivity.class);
			dis.putExtra("flagCard", false);
			dis.putExtra("index", index);
			dis.putParcelableArrayListExtra("cartList", cartList);
			startActivityForResult(dis, 280);
			break;
		case R.id.invoice_toggleBtn:
			// Only swaps which view is visible; addOrderInfo reads the invoice field text whether
			// or not it is shown.
			if (invoiceToggleBtn.isChecked()) {
				invoiceTitleHintTv.setVisibility(View.GONE);
				invoiceHeaderTv.setVisibility(View.VISIBLE);
			} else {
				invoiceTitleHintTv.setVisibility(View.VISIBLE);
				invoiceHeaderTv.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the shipping-time picker with both current indexes and the date text; the result
	 * returns under 281.
	 */
	void pay_shipingTime(String date) {
		Intent psi_time = new Intent(getActivity(), PayShippingActivity.class);
		psi_time.putExtra("tag", 281);
		psi_time.putExtra("curIndex_time", curIndex_time);
		psi_time.putExtra("curIndex", curIndex);
		psi_time.putExtra("date", date);
		startActivityForResult(psi_time, 281);
	}

	/**
	 * Reopens the picker without indexes, so it falls back to its own defaults, and blanks the
	 * shown shipping time.
	 */
	void pay_shipingTime_Err(String date) {

		Intent psi_time = new Intent(getActivity(), PayShippingActivity.class);
		psi_time.putExtra("tag", 281);
		psi_time.putExtra("date", date);
		startActivityForResult(psi_time, 281);
		shippingTimeTv.setText("");

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null intent, as when a picker closes without a result, leaves every field unchanged.
		if (data != null) {
			if (requestCode == 272) {
				noReceiverTv.setVisibility(View.GONE);
				receiverInfoLayout.setVisibility(View.VISIBLE);
				// City and area are only displayed; only name, phone, address and shopName are
				// kept for the order.
				Address address = (Address) data.getParcelableExtra("address");
				receiverName = address.name;
				receiverPhone = address.phone;
				receiverAddress = address.address;
				shopName = address.shopName;
				receiverNameTv.setText(receiverName);
				receiverPhoneTv.setText(receiverPhone);
				receiverAddressTv.setText(address.city + address.area
						+ receiverAddress);
			} else if (requestCode == 273) {
				payTypeTv.setText(data.getStringExtra("pay_type"));
			} else if (requestCode == 281) {
				// A non-empty shippingTime is what lets the pay button proceed.
				shippingTime = data.getStringExtra("shipping_time");
				shipping_period = data.getStringExtra("shipping_period");
				curIndex = data.getIntExtra("curIndex", 0);
				curIndex_time = data.getIntExtra("curIndex_time", 0);
				shippingTimeTv.setText(shippingTime + "  " + shipping_period);

			} else if (requestCode == 277) {
				orderStatus = 2;
			} else if (requestCode == 280) {
				// A user-chosen card turns off auto-selection so onResume will not replace it.
				Bundle bundleDiscount = data.getExtras();
				if (bundleDiscount != null) {
					discoutCards = false;
					discountCard = (DiscountCard) bundleDiscount
							.getSerializable("discountCard");
					index = bundleDiscount.getInt("index");

					setDisCountLayout();
				}
			}
		}
	}

	@Override
	public void add(Product product) {
		refreshCartList(product);
		cartList = ((MyApp) getActivity().getApplication()).getCartList();
		cartupdate = false;
		discoutCards = true;
		discountView();
		totalPrice = bdScale(totalPrice + product.boxPrice);
		totalNum = totalNum + 1;
		handler.sendEmptyMessage(ADD_DES_CLICK);
	}

	@Override
	public void des(Product product) {

		// Merges the reduced count, removing the product at zero, then marks the edit as a
		// decrease so discountView may raise the coupon notice.
		refreshCartList(product);
		adapter.notifyDataSetChanged();
		cartList = ((MyApp) getActivity().getApplication()).getCartList();
		cartupdate = true;
		discoutCards = true;
		discountView();
		totalPrice = bdScale(totalPrice - product.boxPrice);
		totalNum = totalNum - 1;

		if (discountCard != null && discountCard.getType() == 2) {
			double priceToal = 0;
			String ids = discountCard.getProductId();
			if (!TextUtils.isEmpty(ids)) {
				String[] idsA = ids.split(",");
				List idsList = Arrays.asList(idsA);
				for (Product pr : cartList) {
					if (idsList.contains(pr.id)) {
						priceToal += pr.boxPrice * pr.cartNum;
					}
				}
			}
			if (priceToal < discountCard.getMinPrice()) {
			}
		}

		handler.sendEmptyMessage(ADD_DES_CLICK);
	}

	/**
	 * Rounds half-up to two places through BigDecimal. The double is converted exactly, so
	 * 16.859999 becomes 16.86, but 2.675 (stored slightly below) becomes 2.67.
	 */
	private double bdScale(double d) {
		BigDecimal b = new BigDecimal(d);
		return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Matches products by id: count 0 removes the entry, any other count is copied onto the stored
	 * entry, and unknown products are appended. A null list is created first. Removing inside the
	 * loop is safe because break follows at once, and the result is saved to MyApp.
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
		((MyApp) getActivity().getApplication()).setCartList(cartList);
	}

	// Escapes text for use inside a JSON string literal
	private static String escapeJson(String s) {
		// quote wraps the text in double quotes and escapes it; the substring drops those outer
		// quotes, so a"b becomes a\"b.
		String quoted = JSONObject.quote(s);
		return quoted.substring(1, quoted.length() - 1);
	}

	private void addOrderInfo() {
		// An empty or missing cart posts nothing and shows the empty-cart toast.
		if (cartList != null && cartList.size() >= 1) {
			String user_id = (String) SPUtils.get(getActivity(), "user_id", "");
			String consignee = escapeJson(receiverNameTv.getText().toString());
			String address = escapeJson(receiverAddressTv.getText().toString());
			String mobile = escapeJson(receiverPhoneTv.getText().toString());
			String paymentType = payTypeTv.getText().toString();
			int paymentTypeInt;
			if (TextUtils.equals(paymentType, "支付宝")) {
				paymentTypeInt = 0;
			} else {
				paymentTypeInt = 1;
			}
			String invoiceTitle = escapeJson(invoiceHeaderTv.getText().toString());
			String url = Constants.Url.ORDER_ADD_URL;
			// Posts to the update URL only when orderNum is non-null and non-empty.
			if (!"".equals(orderNum) && orderNum != null) {
				url = Constants.Url.ORDER_UPDATE_URL;
			}
			double totalFee = totalPrice;
			String couponId = "";
			String discountId = "";
			// The coupon cut matches setDisCountLayout: type 1 subtracts the highest eligible
			// product price minus 1 when that is positive, and any other type subtracts its fixed
			// value. Example: eligible prices 8.00 and 5.50 with type 1 subtract 7.00.
			if (discountCard != null) {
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

			// Wallet use is capped by what is left: totalFee 30 with wallet 50 gives accountOff 30
			// and totalFee 0; totalFee 80 gives accountOff 50 and totalFee 30.
			double accountOff = 0;
			if (mTogBtn.isChecked()) {
				if (totalFee > walletNumber) {
					accountOff = walletNumber;
					totalFee = totalFee - walletNumber;
				} else {
					accountOff = totalFee;
					totalFee = 0;
				}
			}

			int size = cartList.size();
			StringBuffer sb = new StringBuffer("");
			// Builds the product_list items by hand, with a comma before every item after the
			// first; the per-item coupon_id is always empty here.
			for (int i = 0; i < size; i++) {
				Product product = cartList.get(i);
				if (i == 0) {
					sb.append("{\"product_id\":\"" + product.id
							+ "\",\"product_count\":\"" + product.cartNum
							+ "\",\"coupon_id\":\"" + couponId + "\"}");

				} else {
					sb.append(",{\"product_id\":\"" + product.id
							+ "\",\"product_count\":\"" + product.cartNum
							+ "\",\"coupon_id\":\"" + couponId + "\"}");
				}
			}

			// A time containing the today label is replaced with today's yyyy-MM-dd; any other
			// value keeps its first ten characters, so it must be at least that long.
			if (!TextUtils.isEmpty(shippingTime)
					&& shippingTime.contains(getString(R.string.today_tip))) {
				shippingTime = getToday();
			} else {
				shippingTime = shippingTime.substring(0, 10);
			}
			// Only the free-text fields and shopName pass through escapeJson; both money fields
			// are formatted to two decimals.
			String json = "{\"shippingPeriod\":\"" + shipping_period
					+ "\",\"shopName\":\"" + escapeJson(shopName) + "\",\"userId\":\""
					+ user_id + "\",\"orderNum\":\"" + orderNum
					+ "\",\"totalPrice\":\"" + String.format("%.2f", totalFee)
					+ "\",\"status\":\"" + orderStatus
					+ "\",\"consignee\":\"" + consignee + "\"," + "\"address\":\""
					+ address + "\",\"mobile\":\"" + mobile
					+ "\",\"paymentType\":\"" + paymentTypeInt
					+ "\",\"shippingTime\":\"" + shippingTime.substring(0, 10)
					+ "\"," + "\"invoiceTitle\":\"" + invoiceTitle
					+ "\",\"product_list\":[" + sb.toString() + "]"
					+ ",\"couponId\":\"" + discountId + "\",\"accountOff\":\""
					+ String.format("%.2f", accountOff) + "\""
					+ ",\"appVersion\":\"" + appversion + "\"}";
			// The signature covers exactly order and time_stamp, and the same two values are sent
			// beside it.
			long time = System.currentTimeMillis();
			Map<String, String> paramMap = new HashMap<String, String>();

			paramMap.put("order", json);

			paramMap.put("time_stamp", time + "");
			RequestMap map = new RequestMap();
			map.put("sign", SignUtils.sign("YOUR_API_SECRET", paramMap));
			map.put("order", json);
			map.put("time_stamp", time + "");
			loadControler = RequestManager.getInstance().post(url, map,
					requestListener, 0);
		} else {
			T.show(getActivity(), getString(R.string.cart_null_tip),
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Computes total as totalPrice minus the coupon cut. For type 1, a cut that is not positive
	 * clears the shown name and resets index to -1 but keeps discountCard. The wallet label shows
	 * the smaller of the balance and total: totalPrice 20 with a 5 card gives total 15, so a 50
	 * balance shows 15.00.
	 */
	public void setDisCountLayout() {
		double tempDisPrice = 0;
		if (discountCard != null) {
			discount_name.setText(discountCard.getDiscountName());

			if (discountCard.getType() == 1) {
				double discountPrice = getDiscountPrice() - 1.0;

				if (discountPrice > 0) {
					tempDisPrice = discountPrice;
				} else {
					discount_name.setText("");
					index = -1;
				}

			} else {
				tempDisPrice = discountCard.getDiscountValue();
			}
		}

		total = totalPrice - tempDisPrice;
		if (mTogBtn.isChecked()) {
			double number = total - walletNumber;
			if (number < 0) {
				number = 0;
			}
			cartTotalPriceTv.setText(String.format(getResources().getString(
					R.string.cart_total_price),
					String.format("%.2f", number)));
		} else {
			cartTotalPriceTv.setText(String.format(getResources().getString(
					R.string.cart_total_price),
					String.format("%.2f", total)));
		}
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
	 * comma-separated productId, using only the first cart match per id. It returns 0 with no
	 * card, cart or ids. Example: ids "a,b" with a at 8.00 and b at 5.50 gives 8.00.
	 */
	private double getDiscountPrice() {
		double price = 0;
		if (discountCard == null)
			return price;
		if (cartList == null)
			return price;
		String ids = discountCard.getProductId();
		if (ids == null || ids.trim().isEmpty())
			return price;
		String[] idArray = ids.split(",");
		int len = idArray.length;
		for (int i = 0; i < len; i++) {
			String idTmp = idArray[i];
			for (int j = 0, size = cartList.size(); j < size; j++) {
				Product p = cartList.get(j);
				if (TextUtils.equals(idTmp, p.id)) {
					double pPrice = p.boxPrice;
					if (pPrice > price)
						price = pPrice;
					break;
				}
			}
		}
		return price;
	}

	/**
	 * 从服务器请求钱包钱数
	 */
	private void requestWallet() {
		String user_id = (String) SPUtils.get(getActivity(), "user_id", "");
		long time = System.currentTimeMillis();
		Map<String, String> paramMap = new HashMap<String, String>();

		paramMap.put("user_id", "" + user_id);

		paramMap.put("time_stamp", "" + time);
		RequestMap map = new RequestMap();
		map.put("sign", SignUtils.sign("YOUR_API_SECRET", paramMap));
		map.put("user_id", "" + user_id);
		map.put("time_stamp", "" + time);
		loadControler = RequestManager.getInstance().post(
				Constants.Url.REQUEST_QUERYWALLETPRICE, map, requestListener_Wallet, 0);
	}

	/**
	 * 从服务器请求优惠卡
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
		map.put("status", "1");
		map.put("pageNum", "1");
		map.put("sign", SignUtils.sign("YOUR_API_SECRET", paramMap));
		map.put("userId", "" + user_id);
		map.put("time_stamp", "" + time);

		loadControler = RequestManager.getInstance().post(
				Constants.Url.REQUEST_DISCOUNT_CARD, map, requestListener_Discount, 0);
	}

	/**
	 * The post-coupon, pre-wallet amount; setDisCountLayout writes it and the wallet toggle reads
	 * it.
	 */
	double total = 0;
	RequestManager.RequestListener requestListener_Wallet = new RequestManager.RequestListener() {

		@Override
		public void onRequest() {
			// Skips the dialog when the activity is already finishing.
			if (!getActivity().isFinishing()) {
				loadingDialog = LoadingDialog.createLoadingDialog(
						getActivity(), getString(R.string.loading_text));
				loadingDialog.show();
			}
		}

		@Override
		public void onSuccess(String response, String url, int actionId) {
			try {
				JSONObject responseJson = new JSONObject(response);
				if (responseJson.getInt("code") == 200) {

					// Caches the balance under "mywallet" so the next checkout starts with it.
					walletNumber = responseJson.getDouble("body");
					SPUtils.remove(context, "mywallet");
					SPUtils.put(context, "mywallet", walletNumber);

					wallet_number.setText(getString(R.string.preferential)
							+ String.format("%.2f", walletNumber) + "元");

					handler.sendEmptyMessage(200);

					// On success the loading dialog is left open: the coupon request reuses it,
					// because its onRequest only creates one when none exists, and its reply
					// dismisses it.
					cartList = ((MyApp) getActivity().getApplication())
							.getCartList();
					totalNum = ((MyApp) getActivity().getApplication())
							.getTotalNum();
					totalPrice = ((MyApp) getActivity().getApplication())
							.getTotalPrice();

					setListView();

					requestDiscount();// 获取优惠券

				} else {

					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					handler.sendEmptyMessage(400);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(400);
			}
		}

		@Override
		public void onError(String errorMsg, String url, int actionId) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			handler.sendEmptyMessage(400);
		}

	};

	/**
	 * bodys holds the last fetched coupons; discountCards holds those that qualify for the current
	 * cart and is rebuilt by discountView.
	 */
	ArrayList<DiscountCard> bodys = null;
	private ArrayList<DiscountCard> discountCards = null;

	RequestManager.RequestListener requestListener_Discount = new RequestManager.RequestListener() {

		@Override
		public void onRequest() {
			if (loadingDialog == null && !getActivity().isFinishing()) {
				loadingDialog = LoadingDialog.createLoadingDialog(
						getActivity(), getString(R.string.loading_text));
				loadingDialog.show();
			}
		}

		@Override
		public void onSuccess(String response, String url, int actionId) {
			// A non-200 code just closes the dialog, leaving bodys and the selection as they were.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			try {
				Results responseJson = gson.fromJson(response, Results.class);
				if (responseJson.getCode() == 200) {
					bodys = responseJson.getBody();

					discountView();
				}

			} catch (Exception e) {
				e.printStackTrace();
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				handler.sendEmptyMessage(400);

			}
		}


		@Override
		public void onError(String errorMsg, String url, int actionId) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			handler.sendEmptyMessage(400);
		}
	};

	/**
	 * Type 1 cards qualify when any listed id is in the cart; type 2 cards qualify when the listed
	 * items' boxPrice times cartNum sum above zero and reach minPrice (2×20 + 1×15 = 55 meets a
	 * minimum of 50). With no fetched coupons nothing changes.
	 */
	void discountView() {
		if (discountCards != null) {
			discountCards.clear();
		}
		if (bodys != null && bodys.size() > 0) {

			for (DiscountCard cards : bodys) {
				double priceToal = 0;
				String ids = cards.getProductId();
				int type = cards.getType();
				if (TextUtils.isEmpty(ids)) {
					continue;
				}
				String[] idsA = ids.split(",");

				if (cartList != null && cartList.size() > 0) {
					for (Product pr : cartList) {
						if (Arrays.asList(idsA).contains(pr.id) && type == 1) {
							if (discountCards == null) {
								discountCards = new ArrayList<DiscountCard>();

							}
							discountCards.add(cards);
							break;
						} else if (Arrays.asList(idsA).contains(pr.id)
								&& type == 2) {
							priceToal += pr.boxPrice * pr.cartNum;
						}

					}

				}
				if (type == 2 && priceToal > 0 && priceToal >= cards.getMinPrice()) {
					if (discountCards == null) {
						discountCards = new ArrayList<DiscountCard>();

					}
					discountCards.add(cards);
				}
			}
			if (discountCards != null && discountCards.size() > 0) {
				// Highest discountValue among qualifying cards; ties go on to the end-time check.
				double max = discountCards.get(0).getDiscountValue();
				for (int j = 0; j < discountCards.size(); j++) {
					if (max < discountCards.get(j).getDiscountValue())
						max = discountCards.get(j).getDiscountValue();
				}
				List<DiscountCard> CardsTime = new ArrayList<>();
				for (DiscountCard info : discountCards) {
					if (info.getDiscountValue() == max) {
						info.setTimeJudge(getSecond(info.getEndTime()));
						CardsTime.add(info);
					}
				}

				// Among the tied cards, the earliest end time wins, and the first card with that
				// time is selected.
				long min = CardsTime.get(0).getTimeJudge();
				for (int j = 0; j < CardsTime.size(); j++) {
					if (min > CardsTime.get(j).getTimeJudge())
						min = CardsTime.get(j).getTimeJudge();
				}
				for (DiscountCard cardTime : CardsTime) {
					if (cardTime.getTimeJudge() == min) {
						if (cardTime != null) {
							discountCard = cardTime;
							index = discountCard.getCouponId();
							dilog = true;
							setDisCountLayout();

						}
						break;
					}

				}

			} else {
				// When nothing qualifies after an auto-pick and the last edit was a decrease, the
				// card is dropped and a notice shown; an empty cart skips the dialog and leaves
				// cartupdate set.
				if (dilog && cartupdate) {
					discountCard = null;
					discount_name.setText("");
					index = -1;
					if (cartList == null || cartList.size() <= 0) {
						return;
					}
					AlertDialog.Builder netBuilder = new AlertDialog.Builder(
							getActivity());
					netBuilder.setTitle("优惠券提示");
					netBuilder.setMessage(getString(R.string.discount_dilog_text));
					netBuilder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dilog = false;
									dialog.dismiss();
								}
							});

					AlertDialog netDialog = netBuilder.create();
					netDialog.setCanceledOnTouchOutside(false);
					netDialog.show();
					cartupdate = false;
				}
			}

		}
	}

	/**
	 * Returns the end time in epoch seconds less ten, or 0 when parsing fails, which makes such a
	 * card win any end-time tie.
	 */
	public static long getSecond(String stoptime) {
		long between = 0;
		try {
			SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date end = dfs.parse(stoptime);// 获取结束时间
			between = (end.getTime() - 10000) / 1000; // 除以1000是为了转换成秒
		} catch (Exception e) {
			e.printStackTrace();
		}
		return between;
	}

	/**
	 * Today's date as yyyy-MM-dd in the device's default time zone.
	 */
	private String getToday() {
		SimpleDateFormat md_sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());

		return md_sdf.format(cal.getTime());// 格式化当前时间
	}

}
