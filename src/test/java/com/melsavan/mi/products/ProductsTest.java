/*
 * Robolectric tests of product browsing, the cart and product details. The list's plus and minus
 * buttons update the cart kept on MyApp (cartList, totalNum, totalPrice), which the bottom bar and
 * the checkout read. One test carries that cart through CheckoutTest's static helpers to a new
 * order on the server. Rows are reached by scrolling the list and laying it out again, because
 * only visible rows have child views. Paging runs through the list's private pull listener. The
 * detail and photo screens are built from the intents the previous screen recorded.
 */
package com.melsavan.mi.products;

import static com.melsavan.mi.checkout.CheckoutTest.checkout;
import static com.melsavan.mi.checkout.CheckoutTest.newOrder;
import static com.melsavan.mi.checkout.CheckoutTest.nextStarted;
import static com.melsavan.mi.checkout.CheckoutTest.pickTime;
import static com.melsavan.mi.checkout.CheckoutTest.storeAddress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melsavan.mi.R;
import com.melsavan.mi.ShopTestBase;
import com.melsavan.mi.activity.CartListActivity;
import com.melsavan.mi.checkout.CheckoutTest;
import com.melsavan.mi.activity.MyApp;
import com.melsavan.mi.activity.PhotoActivity;
import com.melsavan.mi.activity.ProductInfoActivity;
import com.melsavan.mi.activity.ProductListActivity;
import com.melsavan.mi.fragment.PhotoFragment;
import com.melsavan.mi.mode.Product;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.wxapi.WXPayEntryActivity;

import shopserver.ShopServer;

/** Browsing and the cart, product details. */
public class ProductsTest extends ShopTestBase {

	/**
	 * Waits until productList is non-null, so the first page is in place before tests index it.
	 */
	private ProductListActivity open() {
		signIn();
		ProductListActivity a = Robolectric.buildActivity(ProductListActivity.class).setup().get();
		await(() -> a.productList != null);
		return a;
	}

	private static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** Scrolls product i's row into view and returns it. */
	private static View row(Activity a, int i) {
		ListView lv = list(a);
		// Header views come before the products, so product i sits at i plus the header count.
		// After setSelection scrolls, idle runs posted work; measure and layout at the current
		// size then create the child, whose index is its position minus the first visible one.
		int pos = i + lv.getHeaderViewsCount();
		lv.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void listLoadsAndPullUpPagesUntilTotalCount() throws Exception {
		ProductListActivity a = open();
		// More products exist than the first page of 10 holds, so the paging loop runs at least
		// once.
		assertTrue(a.totalCount > 10);
		assertEquals(10, a.productList.size());
		assertEquals(a.productList.get(0).title, text(row(a, 0), R.id.cart_item_name));

		// PullToRefresh 2.1.1 calls its listener only from a touch drag, so the fragment's is invoked
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.pull_refresh_list);
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> pull = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(ptr);
		// Each pull-up must add rows. If a page adds none, await fails instead of the loop
		// spinning forever.
		while (a.productList.size() < a.totalCount) {
			int before = a.productList.size();
			pull.onPullUpToRefresh(ptr);
			await(() -> a.productList.size() > before);
		}
		assertEquals(a.totalCount, a.productList.size());
		// After the last page, pulling is disabled and the last adapter position is a footer with
		// the no-more text.
		assertEquals(PullToRefreshBase.Mode.DISABLED, ptr.getMode());
		ListView lv = list(a);
		View footer = lv.getAdapter().getView(lv.getCount() - 1, null, lv);
		assertEquals(a.getString(R.string.no_more_data_text), text(footer, R.id.footer_tv));
	}

	@Test
	public void plusMinusChangeRowCartAndBarThenCheckout() {
		ProductListActivity a = open();
		MyApp app = (MyApp) a.getApplication();
		int i = 0;
		while (a.productList.get(i).product_soldStockCount < 2) i++;
		Product p = a.productList.get(i);
		View row = row(a, i);
		row.findViewById(R.id.cart_item_add).performClick();
		row.findViewById(R.id.cart_item_add).performClick();
		assertEquals("2", text(row, R.id.cart_item_edit));
		assertEquals(2, app.totalNum);
		// The total is price per box times count: for two boxes, 2 × boxPrice, shown in the bar
		// with two decimals.
		assertEquals(2 * p.boxPrice, app.totalPrice, 0.001);
		assertEquals(1, app.cartList.size());
		assertEquals(2, app.cartList.get(0).cartNum);
		assertEquals("2", text(a.getWindow().getDecorView(), R.id.cart_num_tv));
		assertEquals(String.format("￥%.2f", 2 * p.boxPrice), text(a.getWindow().getDecorView(), R.id.cart_total_price_tv));

		row.findViewById(R.id.cart_item_des).performClick();
		assertEquals(1, app.totalNum);
		assertEquals(1, app.cartList.get(0).cartNum);
		// At zero the count box is hidden and the product leaves cartList, so the totals go back
		// to 0.
		row.findViewById(R.id.cart_item_des).performClick();
		assertEquals(View.INVISIBLE, row.findViewById(R.id.cart_item_edit).getVisibility());
		assertEquals(0, app.totalNum);
		assertEquals(0, app.totalPrice, 0.001);
		assertTrue(app.cartList.isEmpty());
		assertEquals("0", text(a.getWindow().getDecorView(), R.id.cart_num_tv));

		a.findViewById(R.id.go_pay_tv).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CartListActivity.class.getName(), next.getComponent().getClassName());
		// With an empty cart, go-pay still opens CartListActivity; the intent carries no extras.
		assertNull(next.getExtras());
	}

	@Test
	public void cartIsKeptOnReturnToTheListAndCheckedOut() {
		signIn();
		ActivityController<ProductListActivity> controller = Robolectric.buildActivity(ProductListActivity.class).setup();
		ProductListActivity a = controller.get();
		await(() -> a.productList != null);
		// Two boxes each of products 2 and 5.
		for (String id : new String[] { "2", "5" }) {
			int i = 0;
			while (!a.productList.get(i).id.equals(id)) i++;
			View add = row(a, i).findViewById(R.id.cart_item_add);
			add.performClick();
			add.performClick();
		}
		// back from a product's details or the checkout: the list takes its counts back from the cart
		controller.pause().resume();
		MyApp app = (MyApp) a.getApplication();
		// After resume the cart keeps both entries in the order added. The bar shows 4 boxes and
		// ￥1632.00, i.e. 2 × (box price of 2 + box price of 5).
		assertEquals(2, app.cartList.get(0).cartNum);
		assertEquals(2, app.cartList.get(1).cartNum);
		assertEquals("4", text(a.getWindow().getDecorView(), R.id.cart_num_tv));
		assertEquals("￥1632.00", text(a.getWindow().getDecorView(), R.id.cart_total_price_tv));

		storeAddress();
		// The shop name stored in prefs contains double quotes.
		SPUtils.put(a, "shopName", "徐汇\"老李\"酒窖");
		Activity cart = checkout("赤霞珠整箱1元购");
		assertEquals("4", CheckoutTest.text(cart, R.id.cart_num_tv));
		pickTime(cart);
		cart.findViewById(R.id.go_pay_tv).performClick();
		nextStarted(WXPayEntryActivity.class);
		// The order placed from this cart is id 13 and has two items, each with count 2.
		ShopServer.Order o = newOrder();
		assertEquals(13, o.id);
		assertEquals(2, o.items.size());
		assertEquals(2, o.items.get(0).count);
		assertEquals(2, o.items.get(1).count);
	}

	@Test
	public void plusBeyondStockIsRefused() {
		ProductListActivity a = open();
		// Finds the product with the smallest stock; because the comparison is strict, the first
		// such product wins a tie.
		int i = 0;
		for (int j = 1; j < a.productList.size(); j++) {
			if (a.productList.get(j).product_soldStockCount < a.productList.get(i).product_soldStockCount) i = j;
		}
		int stock = a.productList.get(i).product_soldStockCount;
		View add = row(a, i).findViewById(R.id.cart_item_add);
		// Clicks stock + 1 times. The last click is refused with a toast, and both the row count
		// and totalNum stay at stock.
		for (int n = 0; n <= stock; n++) add.performClick();
		assertEquals(stock, a.productList.get(i).cartNum);
		assertEquals(stock, ((MyApp) a.getApplication()).totalNum);
		assertEquals(a.getString(R.string.product_text_title), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detailsShowTitlePriceSpecsAndImageOpensPhoto() throws Exception {
		ProductListActivity a = open();
		int i = 0;
		while (new JSONArray(a.productList.get(i).imageUrls).length() < 2) i++;
		Product p = a.productList.get(i);
		// Position i + 1 assumes one header view before the products.
		list(a).performItemClick(row(a, i), i + 1, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(p.id, ((Product) intent.getParcelableExtra("product")).id);

		ProductInfoActivity info = Robolectric.buildActivity(ProductInfoActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(p.title, text(info.getWindow().getDecorView(), R.id.title_tv));
		// A certified user sees p.price as the unit price.
		assertEquals(String.format("￥%.2f", p.price), text(info.getWindow().getDecorView(), R.id.per_price_tv));
		JSONObject spec = new JSONObject(p.specification);
		LinearLayout rows = (LinearLayout) info.findViewById(R.id.custom_content_layout);
		// One layout row per key of the specification JSON; the first row's value must match its
		// key's value.
		assertEquals(spec.length(), rows.getChildCount());
		String key = text(rows.getChildAt(0), R.id.key_tv);
		assertEquals(spec.getString(key), text(rows.getChildAt(0), R.id.value_tv));

		// The image pager is the first child of the indicator view.
		ViewPager pager = (ViewPager) ((ViewGroup) info.findViewById(R.id.network_indicate_view)).getChildAt(0);
		pager.setCurrentItem(1);
		((View) pager.getAdapter().instantiateItem(pager, 1)).performClick();
		Intent photo = shadowOf(info).getNextStartedActivity();
		assertEquals(1, photo.getIntExtra("index", -1));
		PhotoActivity pa = Robolectric.buildActivity(PhotoActivity.class, photo).setup().get();
		ViewPager photoPager = (ViewPager) pa.findViewById(R.id.photo_pager);
		assertEquals(1, photoPager.getCurrentItem());
		PhotoFragment page = (PhotoFragment) photoPager.getAdapter().instantiateItem(photoPager, 1);
		assertEquals(new JSONArray(p.imageUrls).getJSONObject(1).getString("image_url"), page.getArguments().getString("url"));

		// uncertified: the market unit price, no market-price line
		SPUtils.put(a, "certify_status", "1");
		// The preference is changed after the first detail screen was built, so only this second
		// build reads the uncertified status.
		ProductInfoActivity plain = Robolectric.buildActivity(ProductInfoActivity.class, intent).setup().get();
		assertEquals(String.format("￥%.2f", p.product_market_unprice), text(plain.getWindow().getDecorView(), R.id.per_price_tv));
		assertEquals(View.GONE, plain.findViewById(R.id.market_price_tv).getVisibility());
	}

	@Test
	public void detailsMadeAgainAfterARotationShowOneTabsFragment() {
		ProductListActivity a = open();
		list(a).performItemClick(row(a, 0), 1, 0);
		ActivityController<ProductInfoActivity> info = Robolectric
				.buildActivity(ProductInfoActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		// After the rebuild, the tagged fragment's content must hold exactly one child, so the
		// tabs are not added twice.
		info.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		View fragment = info.get().getSupportFragmentManager().findFragmentByTag("ProductInfoFragment").getView();
		assertEquals(1, ((ViewGroup) fragment.findViewById(R.id.content)).getChildCount());
	}
}
