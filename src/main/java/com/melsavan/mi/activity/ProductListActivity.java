/*
 * Main product screen that owns the paged product list and the cart bar. requestProductList()
 * signs and posts a page request; the shared listener parses the reply into productList and sends
 * a Handler message 200, 400 or 1005, which makes ProductListFragment redraw or end its refresh
 * indicator. Cart edits go the other way: refreshCartNumPriceTv() applies one plus/minus step and
 * cartlistsUpdate() rebuilds from the cart, both writing totals into MyApp and repainting the
 * bottom bar. The public fields are read and set by ProductListFragment, which switches navi_Tag
 * to append before asking for the next page.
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
import com.melsavan.mi.R;
import com.melsavan.mi.customview.LoadingDialog;
import com.melsavan.mi.fragment.ProductListFragment;
import com.melsavan.mi.mode.Product;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.utils.SignUtils;
import com.melsavan.mi.utils.T;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品列表（主页）：加载商品分页，购物车保存在 MyApp 中，底部显示购物车数量和总价，
 * 可进入结算页和“我的”页。
 */
public class ProductListActivity extends FragmentActivity implements View.OnClickListener {

	/** 已加载的商品。对象始终是同一个列表（适配器持有它），新列表替换其内容，下一页追加。 */
	public ArrayList<Product> productList;
	/** 服务器上的商品总数 */
	public int totalCount;
	/** 商品类型，"0" 为全部 */
	public String type = "0";
	/** 已加载到的页（从 1 开始） */
	public int indexPage = 1;
	/** true：新列表替换；false：下一页追加（ProductListFragment 上拉时置 false） */
	public boolean navi_Tag = true;

	/**
	 * Found again by tag after recreation so messages reach the fragment the FragmentManager
	 * restored, not a new one.
	 */
	private ProductListFragment productListFragment;
	private TextView cartNumTv;
	private TextView cartTotalPriceTv;
	private Dialog loadingDialog;
	/**
	 * Handle of the most recent request, cancelled in onDestroy.
	 */
	private LoadControler loadControler = null;

	/**
	 * Bound to the main looper because the activity creates it; 200 means list loaded, 400
	 * failure, 1005 a server code with its own tip.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A reply can arrive after finish(); views and toasts are not touched then.
			if (isFinishing()) {
				return;
			}
			// Before the fragment has its view, its onResume shows the loaded list.
			boolean hasList = productListFragment != null && productListFragment.getView() != null;
			switch (msg.what) {
			case 200:
				if (hasList) {
					productListFragment.refreshList();
				}
				break;
			// Failure codes also end the fragment's refresh indicator even though the list is
			// unchanged.
			case 400:
				if (hasList) {
					productListFragment.refreshComplete();
				}
				T.show(ProductListActivity.this, getString(R.string.error_text), Toast.LENGTH_SHORT);
				break;
			case 1005:
				if (hasList) {
					productListFragment.refreshComplete();
				}
				T.show(ProductListActivity.this, getString(R.string.no_added_receiver_tip), Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_list);
		findViewById(R.id.frame_layout_back).setVisibility(View.GONE);
		((TextView) findViewById(R.id.common_title_tv)).setText(getString(R.string.product_list_title));
		TextView myTv = (TextView) findViewById(R.id.common_right_tv);
		myTv.setText(getString(R.string.product_my_text));
		myTv.setOnClickListener(this);
		cartNumTv = (TextView) findViewById(R.id.cart_num_tv);
		cartTotalPriceTv = (TextView) findViewById(R.id.cart_total_price_tv);
		findViewById(R.id.go_pay_tv).setOnClickListener(this);

		// On recreation the FragmentManager has already re-added the fragment, so adding again
		// would stack a second copy.
		if (savedInstanceState == null) {
			productListFragment = new ProductListFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content, productListFragment, "ProductListFragment").commit();
		} else {
			productListFragment = (ProductListFragment) getSupportFragmentManager()
					.findFragmentByTag("ProductListFragment");
		}
		navi_Tag = true;
		// Every onCreate, rotation included, reloads page 1 in replace mode with the condition
		// {"type":"0"} while type keeps its default.
		requestProductList(0, "{\"type\":\"" + type + "\"}", 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Totals may have changed while another screen was on top, so the bar is redrawn on every
		// return.
		refreshCartBar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadControler != null) {
			loadControler.cancel();
			loadControler = null;
		}
		// Drops pending messages so none is handled after destruction.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_pay_tv:
			startActivity(new Intent(this, CartListActivity.class));
			break;
		case R.id.common_right_tv:
			startActivity(new Intent(this, MyActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * 请求商品列表的第 page 页（从 1 开始）。navi_Tag 为 false 时结果追加到 productList，否则替换。
	 */
	public void requestProductList(int actionId, String condition, int page) {
		String user_id = (String) SPUtils.get(this, "user_id", "");
		// The signed map and the posted map are filled from the same variables, so the signed and
		// sent values are identical.
		long time = System.currentTimeMillis();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("user_id", user_id);
		paramMap.put("condition", condition);
		paramMap.put("page_num", "" + page);
		paramMap.put("time_stamp", "" + time);
		RequestMap map = new RequestMap();
		map.put("sign", SignUtils.sign("YOUR_API_SECRET", paramMap));
		map.put("user_id", user_id);
		map.put("condition", condition);
		map.put("page_num", "" + page);
		map.put("time_stamp", "" + time);
		// actionId is passed through unchanged; the listener does not read it.
		loadControler = RequestManager.getInstance().post(Constants.Url.PRODUCT_LIST_URL, map,
				requestListener, actionId);
	}

	RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

		@Override
		public void onRequest() {
			// No dialog while finishing, since its window would have no live activity;
			// dismissLoading copes with a missing dialog.
			if (!isFinishing()) {
				loadingDialog = LoadingDialog.createLoadingDialog(ProductListActivity.this,
						getString(R.string.loading_text));
				loadingDialog.show();
			}
		}

		@Override
		public void onSuccess(String response, String url, int actionId) {
			dismissLoading();
			try {
				JSONObject responseJson = new JSONObject(response);
				int code = responseJson.getInt("code");
				if (code == 200) {
					// Parsed into a separate list first, so a malformed entry throws before
					// productList is cleared and the old list survives.
					ArrayList<Product> products = parseProductList(responseJson.getJSONArray("product_list"));
					totalCount = responseJson.getInt("total_count");
					// indexPage follows the page the server reports, not the one requested.
					indexPage = responseJson.getInt("page_num");
					// Created once and afterwards only cleared and refilled, so the object the
					// fragment's adapter holds stays the same.
					if (productList == null) {
						productList = new ArrayList<Product>();
					}
					// Replace mode: 20 loaded plus a 20-item reply gives 20; append mode gives 40.
					if (navi_Tag) {
						productList.clear();
					}
					productList.addAll(products);
					// Every outcome resets navi_Tag to true, so append mode lasts for exactly one
					// request unless the fragment sets it false again.
					navi_Tag = true;
					handler.sendEmptyMessage(200);
				} else if (code == 1005) {
					navi_Tag = true;
					handler.sendEmptyMessage(1005);
				} else {
					navi_Tag = true;
					handler.sendEmptyMessage(400);
				}
			} catch (Exception e) {
				e.printStackTrace();
				navi_Tag = true;
				handler.sendEmptyMessage(400);
			}
		}

		@Override
		public void onError(String errorMsg, String url, int actionId) {
			dismissLoading();
			navi_Tag = true;
			handler.sendEmptyMessage(400);
		}
	};

	private void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Every key read here is required; getString, getDouble and getInt throw on a missing or
	 * mistyped value, failing the whole page.
	 */
	private ArrayList<Product> parseProductList(JSONArray array) throws Exception {
		ArrayList<Product> products = new ArrayList<Product>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			Product product = new Product();
			product.id = obj.getString("product_id");
			product.logoImageUrl = obj.getString("product_icon");
			product.imageUrls = obj.getString("product_images");
			product.title = obj.getString("product_name");
			product.subTitle = obj.getString("product_promotion_explation");
			product.price = obj.getDouble("product_price");
			product.marketPrice = obj.getDouble("product_market_price");
			product.boxPrice = obj.getDouble("product_box_price");
			product.product_market_unprice = obj.getDouble("product_market_unprice");
			product.packageDes = obj.getString("product_package");
			product.product_capacity = obj.getString("product_capacity");
			product.product_soldStockCount = obj.getInt("product_soldStockCount");
			product.saledCount = obj.getString("product_sold_count");
			product.description = obj.getString("product_description");
			product.specification = obj.getString("product_specification");
			product.type = obj.getInt("product_type");
			products.add(product);
		}
		return products;
	}

	/**
	 * 商品数量改变后更新购物车（与 PayListFragment.refreshCartList 相同的规则）、总数、总价（按箱价）
	 * 和底部栏。flag：0 加一，1 减一。
	 */
	public void refreshCartNumPriceTv(Product product, int flag) {
		MyApp app = (MyApp) getApplication();
		ArrayList<Product> cartList = app.getCartList();
		// product.cartNum must already hold the new count: the entry with the same id takes it or
		// is removed at 0, and an unknown product is appended as the same object.
		if (cartList != null) {
			boolean isExits = false;
			for (int i = 0; i < cartList.size(); i++) {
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
		app.setCartList(cartList);
		// Totals move by exactly one box per call whatever cartNum is, so call once per unit step;
		// e.g. totalNum 3, totalPrice 61.0, boxPrice 30.5, flag 0 gives 4 and 91.5.
		if (flag == 0) {
			app.setTotalNum(app.getTotalNum() + 1);
			app.setTotalPrice(bdScale(app.getTotalPrice() + product.boxPrice));
		} else {
			app.setTotalNum(app.getTotalNum() - 1);
			app.setTotalPrice(bdScale(app.getTotalPrice() - product.boxPrice));
		}
		refreshCartBar();
	}

	/**
	 * 把 MyApp 购物车中的数量放回 productList（不在购物车中的为 0），总数、总价按购物车重算，并刷新底部栏。
	 */
	public void cartlistsUpdate() {
		MyApp app = (MyApp) getApplication();
		ArrayList<Product> cartList = app.getCartList();
		int totalNum = 0;
		double totalPrice = 0;
		if (cartList != null) {
			for (Product cart : cartList) {
				totalNum += cart.cartNum;
				// Example: cart A 2 × 12.5 and B 1 × 8.0 gives totalNum 3 and totalPrice 33.0.
				totalPrice += cart.boxPrice * cart.cartNum;
			}
		}
		app.setTotalNum(totalNum);
		app.setTotalPrice(bdScale(totalPrice));
		// Matched by id; products absent from the cart get 0, so counts left from an earlier state
		// are cleared.
		if (productList != null) {
			for (Product product : productList) {
				int cartNum = 0;
				if (cartList != null) {
					for (Product cart : cartList) {
						if (product.id.equals(cart.id)) {
							cartNum = cart.cartNum;
							break;
						}
					}
				}
				product.cartNum = cartNum;
			}
		}
		refreshCartBar();
	}

	private void refreshCartBar() {
		MyApp app = (MyApp) getApplication();
		cartNumTv.setText(app.getTotalNum() + "");
		// %.2f always shows two decimals, e.g. 91.5 becomes 91.50.
		cartTotalPriceTv.setText(String.format(getString(R.string.cart_total_price),
				String.format("%.2f", app.getTotalPrice())));
	}

	/**
	 * new BigDecimal(double) takes the exact binary value, which is then rounded half-up to cents;
	 * e.g. 0.1 + 0.2 = 0.30000000000000004 becomes 0.3.
	 */
	private double bdScale(double d) {
		BigDecimal b = new BigDecimal(d);
		return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
