/*
 * Checks out a cart placed straight into MyApp, as the product list would, under Robolectric
 * against the seeded server. Pickers such as the address list and PayShippingActivity run as
 * separate activities. pick clicks a row, builds the started activity, lets it act, and feeds its
 * result back. Each test either places an order or is refused, then checks the screen, the stored
 * preferences, and the server's orders, coupons and stock. The static helpers are shared with
 * BuyAgainTest.
 */
package com.melsavan.mi.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavan.mi.R;
import com.melsavan.mi.ShopTestBase;
import com.melsavan.mi.activity.AddressListActivity;
import com.melsavan.mi.activity.CartListActivity;
import com.melsavan.mi.activity.MyApp;
import com.melsavan.mi.activity.OrderListActivity;
import com.melsavan.mi.activity.PayShippingActivity;
import com.melsavan.mi.activity.ProductListActivity;
import com.melsavan.mi.mode.Product;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.wxapi.WXPayEntryActivity;

import java.time.Duration;
import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** Checking out the cart kept in MyApp (CartListActivity + PayListFragment). */
public class CheckoutTest extends ShopTestBase {

	public static MyApp app() {
		// Robolectric's application is the app's MyApp, which holds the cart, its count and its
		// total.
		return (MyApp) RuntimeEnvironment.getApplication();
	}

	/** Puts count boxes of the server's product into the cart, as the product list does. */
	static void cart(String id, int count) {
		// Copies the server's seed product with the matching id into an app-side Product. An
		// unknown id leaves every field of the Product unset.
		Product p = new Product();
		for (ShopServer.Product x : server.state().products) {
			if (x.id.equals(id)) {
				p.id = x.id;
				p.title = x.name;
				p.logoImageUrl = x.icon;
				p.price = x.price;
				p.marketPrice = x.marketPrice;
				p.boxPrice = x.boxPrice;
				p.product_market_unprice = x.marketUnprice;
				p.product_soldStockCount = x.stock;
				p.cartNum = count;
			}
		}
		ArrayList<Product> list = new ArrayList<Product>();
		list.add(p);
		// Replaces any cart already in MyApp with this one row and sets the total to boxPrice
		// times count. For example, one box of product 5 gives 348.
		app().setCartList(list);
		app().setTotalNum(count);
		app().setTotalPrice(p.boxPrice * count);
	}

	public static void storeAddress() {
		// Fills the address keys directly, so tests that call this can place orders without
		// opening the address list.
		SPUtils.put(app(), "address_name", "王先生");
		SPUtils.put(app(), "address_phone", "13800138000");
		SPUtils.put(app(), "address_city", "上海市");
		SPUtils.put(app(), "address_area", "浦东新区");
		SPUtils.put(app(), "address_address", "世纪大道100号");
		SPUtils.put(app(), "shopName", "小王酒行");
	}

	public static Intent nextStarted(Class<?> c) {
		// Polls until an activity start is recorded, then consumes it, so successive calls see
		// successive starts in order.
		await(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent next = shadowOf(app()).getNextStartedActivity();
		// Fails if a different screen was started.
		assertEquals(c.getName(), next.getComponent().getClassName());
		return next;
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens a picker from the row, lets it act, and hands its result back to the checkout. */
	static void pick(Activity cart, int row, Class<? extends Activity> c, PickerAction action) {
		cart.findViewById(row).performClick();
		Intent request = nextStarted(c);
		Activity picker = Robolectric.buildActivity(c, request).setup().get();
		action.act(picker);
		// The picker must have finished during act. Its result code and intent then go back to the
		// checkout through receiveResult, as the system would deliver them.
		assertTrue(picker.isFinishing());
		shadowOf(cart).receiveResult(request, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	/**
	 * Lets each call say what to do on the picker it opened.
	 */
	interface PickerAction {
		void act(Activity picker);
	}

	/** The delivery time through PayTimeFragment: the second day on the wheel, a period, done. */
	public static void pickTime(Activity cart) {
		// Day item 1 with period item 2 gives a time ending in 15:00-18:00, which is checked
		// below.
		pick(cart, R.id.pay_shipping_time_layout, PayShippingActivity.class, t -> {
			((WheelView) t.findViewById(R.id.day)).setCurrentItem(1);
			((WheelView) t.findViewById(R.id.dayWheelView_period)).setCurrentItem(2);
			t.findViewById(R.id.common_right_tv).performClick();
		});
		assertTrue(text(cart, R.id.shipping_time).endsWith("15:00-18:00"));
	}

	static void pickPayType(Activity cart, int row) {
		pick(cart, R.id.pay_shipping_layout, PayShippingActivity.class, p -> {
			ListView list = (ListView) p.findViewById(R.id.pay_shipping_list);
			list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		});
	}

	/** The last checkout opened, to end it as the system does after it finishes. */
	static ActivityController<CartListActivity> controller;

	/**
	 * Keeps the controller so a test can later pause, stop and destroy this checkout. It waits
	 * until the expected card name shows, which means the coupon reply has been handled.
	 */
	public static Activity checkout(String couponName) {
		controller = Robolectric.buildActivity(CartListActivity.class).setup();
		Activity cart = controller.get();
		await(() -> couponName.equals(text(cart, R.id.discount_name)));
		return cart;
	}

	public static ShopServer.Order newOrder() {
		// New orders are appended to the server's list, so the last entry is the newest.
		return server.state().orders.get(server.state().orders.size() - 1);
	}

	@Test
	public void walletPaidOrderBecomesPaidAndOpensOrderList() {
		signIn();
		cart("5", 1);
		Activity cart = checkout("满300减50");
		// Chooses the second address, 李女士, from the server's list.
		pick(cart, R.id.cart_receiver_layout, AddressListActivity.class, a -> {
			ListView list = (ListView) a.findViewById(android.R.id.list);
			await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
			list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		});
		assertEquals("李女士", text(cart, R.id.receiver_name));
		pickTime(cart);
		// The wallet covers the rest of the price: 348 minus the 50 card leaves 298 from the
		// wallet, so ￥0.00 remains to pay.
		cart.findViewById(R.id.mTogBtn).performClick();
		assertEquals("￥0.00", text(cart, R.id.cart_total_price_tv));
		cart.findViewById(R.id.go_pay_tv).performClick();
		nextStarted(OrderListActivity.class);
		ShopServer.Order o = newOrder();
		// Id 13 follows the twelve seeded orders. The order has status 2, the full 298 from the
		// wallet, the chosen consignee, and coupon 1.
		assertEquals(13, o.id);
		assertEquals(2, o.status);
		assertEquals(298, o.accountOff, 0.001);
		assertEquals("李女士", o.consignee);
		assertEquals(Integer.valueOf(1), o.couponId);

		// the finished checkout ends; back on the product list the bar shows the emptied cart
		controller.pause().stop().destroy();
		ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class).setup().get();
		// productList is set once the product reply has been handled.
		await(() -> list.productList != null);
		assertEquals("0", text(list, R.id.cart_num_tv));
		assertEquals("￥0.00", text(list, R.id.cart_total_price_tv));
		assertEquals(0, app().totalPrice, 0.001);
	}

	@Test
	public void wechatOrderIsCancelledWhenUnpaid() {
		signIn();
		storeAddress();
		cart("2", 1);
		Activity cart = checkout("赤霞珠整箱1元购");
		// WeChat is selected when the checkout opens.
		assertEquals("微信支付", text(cart, R.id.pay_type));
		pickTime(cart);
		cart.findViewById(R.id.go_pay_tv).performClick();
		Intent reply = nextStarted(WXPayEntryActivity.class);
		assertEquals("1", newOrder().payType);
		assertEquals(1, newOrder().status);
		// Starting the pay screen with the recorded intent, with no payment made, leads to the
		// order list. The order ends at status 3, and the coupon at index 1 stays unused.
		Robolectric.buildActivity(WXPayEntryActivity.class, reply).setup();
		nextStarted(OrderListActivity.class);
		assertEquals(3, newOrder().status);
		assertTrue(!server.state().coupons.get(1).used);
	}

	@Test
	public void alipayOrderIsCancelledWhenUnpaid() {
		signIn();
		storeAddress();
		cart("1", 1);
		Activity cart = checkout("满300减50");
		// Row 1 of the pay type list is 支付宝; the choice is also stored under PAY_TYPE.
		pickPayType(cart, 1);
		assertEquals("支付宝", text(cart, R.id.pay_type));
		assertEquals("支付宝", SPUtils.get(app(), "PAY_TYPE", ""));
		pickTime(cart);
		cart.findViewById(R.id.go_pay_tv).performClick();
		// With no Alipay payment made, the order is recorded with payType "0" and status 3, and
		// product 1's stock reads 50.
		nextStarted(OrderListActivity.class);
		ShopServer.Order o = newOrder();
		assertEquals(13, o.id);
		assertEquals("0", o.payType);
		assertEquals(3, o.status);
		assertEquals(50, server.state().products.get(0).stock);
	}

	@Test
	public void noDeliveryTimeOrNoAddressIsRefused() {
		signIn();
		cart("5", 1);
		Activity cart = checkout("满300减50");
		// With no delivery time, submitting toasts pay_shipping_time_err and opens the time picker
		// with tag 281. Once a time is set but no address is stored, it toasts address_error_text.
		// Neither attempt adds an order.
		cart.findViewById(R.id.go_pay_tv).performClick();
		assertEquals(cart.getString(R.string.pay_shipping_time_err), ShadowToast.getTextOfLatestToast());
		assertEquals(281, nextStarted(PayShippingActivity.class).getIntExtra("tag", 0));
		pickTime(cart);
		cart.findViewById(R.id.go_pay_tv).performClick();
		assertEquals(cart.getString(R.string.address_error_text), ShadowToast.getTextOfLatestToast());
		assertEquals(12, server.state().orders.size());
	}

	@Test
	public void shortStockShowsWhatIsLeft() {
		signIn();
		storeAddress();
		// Three boxes of product 3 exceed its stock. The dialog names the product and the amount
		// left, 2, and no order is added.
		cart("3", 3);
		Activity cart = checkout("满300减50");
		pickTime(cart);
		cart.findViewById(R.id.go_pay_tv).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("梅洛干红葡萄酒(珍藏)") && message.contains("2"));
		assertEquals(12, server.state().orders.size());
	}

	@Test
	public void refusedDeliveryDayAsksForTheTimeAgain() throws Exception {
		signIn();
		storeAddress();
		cart("5", 1);
		Activity cart = checkout("满300减50");
		cart.findViewById(R.id.pay_shipping_time_layout).performClick();
		Intent request = nextStarted(PayShippingActivity.class);
		// Hands back a past day as if it had been chosen. Submitting then clears the shown time
		// and reopens the picker with tag 281 and a current timestamp as its date.
		shadowOf(cart).receiveResult(request, 281, new Intent().putExtra("shipping_time", "2020-01-01 星期三")
				.putExtra("shipping_period", "09:00-12:00"));
		cart.findViewById(R.id.go_pay_tv).performClick();
		Intent again = nextStarted(PayShippingActivity.class);
		assertEquals(281, again.getIntExtra("tag", 0));
		assertTrue(again.getStringExtra("date").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
		assertEquals("", text(cart, R.id.shipping_time));
		assertEquals(12, server.state().orders.size());

		// the retry with the wallet on takes the wallet part, the balance kept from the refused attempt
		pickTime(cart);
		cart.findViewById(R.id.mTogBtn).performClick();
		assertEquals("￥0.00", text(cart, R.id.cart_total_price_tv));
		Thread.sleep(1001); // past the double-click guard
		cart.findViewById(R.id.go_pay_tv).performClick();
		nextStarted(OrderListActivity.class);
		// The retry pays entirely from the wallet: status 2, with 298 taken.
		assertEquals(2, newOrder().status);
		assertEquals(298, newOrder().accountOff, 0.001);
	}

	@Test
	public void cardsWithoutTheirProductsInTheCartAreNotChosen() {
		signIn();
		cart("5", 1);
		// two cards for product 2 only, no minimum price, worth more than 满300减50
		for (int type = 1; type <= 2; type++) {
			// Adds one card of each type, id 11 and id 12, each for product 2 and worth 100. With
			// only product 5 in the cart, the total stays 348 minus 50, which is ￥298.00.
			ShopServer.Coupon c = new ShopServer.Coupon();
			c.id = 10 + type;
			c.type = type;
			c.userId = ShopServer.SEED_USER_ID;
			c.name = "赤霞珠专享" + type;
			c.value = 100;
			c.productIds = "2";
			c.startTime = "2024-01-01 00:00:00";
			c.endTime = "2099-12-31 23:59:59";
			server.state().coupons.add(c);
		}
		Activity cart = checkout("满300减50");
		assertEquals("￥298.00", text(cart, R.id.cart_total_price_tv));
	}

	@Test
	public void productTakenOutOnTheCheckoutLeavesTheOtherRowsRight() {
		signIn();
		// cart replaces the whole cart on each call, so the first list is kept and the second row
		// appended to it. The count and total are then set by hand to 2 boxes and 468 + 348.
		cart("2", 1);
		ArrayList<Product> two = app().getCartList();
		cart("5", 1);
		two.addAll(app().getCartList());
		app().setCartList(two);
		app().setTotalNum(2);
		app().setTotalPrice(468 + 348);
		Activity cart = checkout("赤霞珠整箱1元购");
		// the first row's box taken out, then one more box in the row left
		ListView list = (ListView) cart.findViewById(R.id.cart_listView);
		// Taking out the first row's only box removes that row. One more box in the remaining row
		// leaves a single row of 2, and the cart count reads 2.
		list.getChildAt(0).findViewById(R.id.cart_item_des).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.cart_item_add).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, app().getCartList().size());
		assertEquals(2, app().getCartList().get(0).cartNum);
		assertEquals("2", text(cart, R.id.cart_num_tv));
	}
}
