/*
 * Robolectric tests of the order screens, run against the test server: the tabbed order list,
 * order details with refund, delivery info and confirming receipt. Orders are found by number in
 * the seeded server state, and the constants name four seeded orders by the state they start in. A
 * follow-up screen is built from the intent the previous screen recorded. Its result is then
 * handed back with receiveResult, so the list updates as after a real return. Expected tab sizes
 * come from server status codes: closed covers 1, 3 and 7, payed covers 2 and 4, shipping covers
 * 5.
 */
package com.melsavan.mi.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melsavan.mi.R;
import com.melsavan.mi.ShopTestBase;
import com.melsavan.mi.activity.OrderInfoActivity;
import com.melsavan.mi.activity.OrderListActivity;
import com.melsavan.mi.activity.OrderShippingInfoActivity;
import com.melsavan.mi.activity.ReceiptActivity;

import shopserver.ShopServer;

/** Order list, order details and refund, delivery info, confirming receipt. */
public class OrdersTest extends ShopTestBase {
	/**
	 * Seeded order numbers for a paid, a shipping, a received and a closed order.
	 */
	static final String PAID = "202402290011", SHIPPING = "202403010012", DONE = "202401120001", CLOSED = "202402280010";

	/**
	 * Waits until allOrderList is non-null, so the tabs have data before any test reads them.
	 */
	private OrderListActivity open() {
		signIn();
		OrderListActivity a = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		await(() -> a.allOrderList != null);
		return a;
	}

	/** Shows tab `tag` and returns its list, laid out tall enough for every row. */
	private static ListView tab(OrderListActivity a, String tag) {
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		// Switching tabs posts fragment work to the main looper; idle runs it so findFragmentByTag
		// finds the fragment's view.
		shadowOf(Looper.getMainLooper()).idle();
		View v = a.getSupportFragmentManager().findFragmentByTag(tag).getView();
		ListView lv = ((PullToRefreshListView) v.findViewById(R.id.order_refresh_list)).getRefreshableView();
		// Under Robolectric a list has no child views until it is measured and laid out. The 8000
		// px exact height gives each seeded row a child, which row() needs because it scans only
		// getChildAt.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 8000);
		return lv;
	}

	private static int rows(ListView lv) {
		// Leaves out the header and footer views the pull-to-refresh list adds.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/**
	 * Uses endsWith because the number label has text before the order number. The error names the
	 * tab, so a row missing from a filtered tab is easy to spot.
	 */
	private static View row(OrderListActivity a, String tag, String num) {
		ListView lv = tab(a, tag);
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (text(lv.getChildAt(i), R.id.order_num_tv).endsWith(num)) return lv.getChildAt(i);
		}
		throw new AssertionError(num + " not in tab " + tag);
	}

	private static String text(View v, int id) {
		TextView tv = (TextView) v.findViewById(id);
		// Gives "" when the row has no such view, so a missing label compares as empty instead of
		// throwing.
		return tv == null ? "" : tv.getText().toString();
	}

	/**
	 * Counts server orders whose status is any one of the given codes; this is the expected size
	 * of a tab.
	 */
	private static long countStatus(int... states) {
		return server.state().orders.stream()
				.filter(o -> java.util.Arrays.stream(states).anyMatch(s -> s == o.status)).count();
	}

	private static ShopServer.Order order(String num) {
		// get() throws NoSuchElementException if no seeded order has that number.
		return server.state().orders.stream().filter(o -> o.num.equals(num)).findFirst().get();
	}

	private static <T extends Activity> T follow(Class<T> c, Intent intent) {
		// Checks that the recorded intent targets c before building it, so a wrong target fails
		// with both class names shown.
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	@Test
	public void tabsShowServerOrdersByStateWithMatchingButtons() throws Exception {
		OrderListActivity a = open();
		assertEquals(10, rows(tab(a, "all")));
		PullToRefreshListView ptr = (PullToRefreshListView) a.getSupportFragmentManager().findFragmentByTag("all")
				.getView().findViewById(R.id.order_refresh_list);
		// This list registers the single OnRefreshListener, not the two-way one used on other
		// screens.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		PullToRefreshBase.OnRefreshListener<ListView> pull = (PullToRefreshBase.OnRefreshListener<ListView>) f.get(ptr);
		// Each call loads the next page. Once allOrderList.size() equals totalCount, a second call
		// only shows the no-more toast.
		pull.onRefresh(ptr);
		await(() -> a.allOrderList.size() == a.totalCount);
		assertEquals(server.state().orders.size(), rows(tab(a, "all")));
		pull.onRefresh(ptr);
		assertEquals(a.getString(R.string.order_no_more_text), ShadowToast.getTextOfLatestToast());

		assertEquals(countStatus(1, 3, 7), rows(tab(a, "closed")));
		assertEquals(countStatus(2, 4), rows(tab(a, "payed")));
		assertEquals(countStatus(5), rows(tab(a, "shipping")));

		View shipping = row(a, "shipping", SHIPPING);
		assertEquals(a.getString(R.string.order_shipping_text), text(shipping, R.id.order_status_tv));
		assertEquals(a.getString(R.string.make_sure_received_text), text(shipping, R.id.again_buy_btn));
		assertEquals(View.VISIBLE, shipping.findViewById(R.id.ship_status_layout).getVisibility());
		View done = row(a, "payed", DONE);
		assertEquals(a.getString(R.string.order_makesure_text), text(done, R.id.order_status_tv));
		assertEquals(View.GONE, done.findViewById(R.id.again_buy_btn).getVisibility());
		View closed = row(a, "closed", CLOSED);
		assertEquals(a.getString(R.string.order_closed_text), text(closed, R.id.order_status_tv));
		assertEquals(a.getString(R.string.again_buy_text), text(closed, R.id.again_buy_btn));
		assertEquals(View.VISIBLE, closed.findViewById(R.id.again_buy_btn).getVisibility());
		// An unpaid order in the closed tab offers go-pay. Its click starts a screen with goPay
		// set to true.
		View unpaid = row(a, "closed", "202402240006");
		assertEquals(a.getString(R.string.go_pay_text), text(unpaid, R.id.again_buy_btn));
		unpaid.findViewById(R.id.again_buy_btn).performClick();
		assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("goPay", false));
	}

	@Test
	public void paidOrderDetailsShowProductsAndRefundMarksItRefunded() {
		OrderListActivity a = open();
		// Clicking the product icons starts the details screen for a result with request code 2.
		row(a, "payed", PAID).findViewById(R.id.order_icons_layout).performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(2, started.requestCode);
		OrderInfoActivity info = follow(OrderInfoActivity.class, started.intent);
		ListView items = (ListView) info.findViewById(R.id.item_list);
		await(() -> items.getAdapter() != null);
		ShopServer.Order o = order(PAID);
		assertEquals(o.items.size(), items.getAdapter().getCount());
		String name = server.state().products.stream().filter(p -> p.id.equals(o.items.get(0).productId))
				.findFirst().get().name;
		assertEquals(name, text(items.getAdapter().getView(0, null, items), R.id.product_name));

		info.findViewById(R.id.order_refund).performClick();
		// In this dialog the negative button confirms the refund. The screen finishes once the
		// server has set the order to status 7.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		await(info::isFinishing);
		assertEquals(7, o.status);
		// Handing the result back makes the list relabel the paid row as refunded without
		// reloading.
		shadowOf(a).receiveResult(started.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		assertEquals(a.getString(R.string.order_refund_text), text(row(a, "payed", PAID), R.id.order_status_tv));

		// the same order again: the server refuses, the screen toasts and stays
		OrderInfoActivity again = follow(OrderInfoActivity.class, started.intent);
		await(() -> ((ListView) again.findViewById(R.id.item_list)).getAdapter() != null);
		again.findViewById(R.id.order_refund).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		await(() -> "该订单不能退款".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}

	@Test
	public void shippingStatusRowOpensDeliveryInfoOfThatOrder() {
		OrderListActivity a = open();
		row(a, "shipping", SHIPPING).findViewById(R.id.order_icons_layout).performClick();
		OrderInfoActivity info = follow(OrderInfoActivity.class, shadowOf(a).getNextStartedActivity());
		// Waits for the async detail load to fill the delivery text before opening the delivery
		// screen.
		await(() -> text(info.getWindow().getDecorView(), R.id.order_ship_info_tv).length() > 0);
		info.findViewById(R.id.ship_status_layout).performClick();
		OrderShippingInfoActivity ship = follow(OrderShippingInfoActivity.class,
				shadowOf(info).getNextStartedActivity());
		View v = ship.getWindow().getDecorView();
		assertTrue(text(v, R.id.shipping_order_num_tv).endsWith(SHIPPING));
		assertEquals(a.getString(R.string.order_shipping_text), text(v, R.id.shipping_status_tv));
		// In the seeded data, the delivery id is PS followed by the order number.
		assertTrue(text(v, R.id.shipping_id_tv).endsWith("PS" + SHIPPING));
	}

	@Test
	public void confirmingReceiptMovesOrderOutOfShippingTab() {
		OrderListActivity a = open();
		long shipping = countStatus(5);
		// On a shipping row this button confirms receipt; it starts ReceiptActivity for a result
		// with request code 274.
		row(a, "shipping", SHIPPING).findViewById(R.id.again_buy_btn).performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(274, started.requestCode);
		ReceiptActivity r = follow(ReceiptActivity.class, started.intent);
		r.findViewById(R.id.receipt_btn).performClick();
		await(r::isFinishing);
		// The server marks the confirmed order as status 4. After the result is handed back, the
		// shipping tab is one row shorter, and the order shows as received in the all tab with its
		// button hidden.
		assertEquals(4, order(SHIPPING).status);
		shadowOf(a).receiveResult(started.intent, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		assertEquals(shipping - 1, rows(tab(a, "shipping")));
		View done = row(a, "all", SHIPPING);
		assertEquals(a.getString(R.string.order_makesure_text), text(done, R.id.order_status_tv));
		assertEquals(View.GONE, done.findViewById(R.id.again_buy_btn).getVisibility());
	}

	@Test
	public void leavingReceiptUnconfirmedChangesNothingAndAWrongStateToasts() {
		OrderListActivity a = open();
		long shipping = countStatus(5);
		row(a, "shipping", SHIPPING).findViewById(R.id.again_buy_btn).performClick();
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		ReceiptActivity r = follow(ReceiptActivity.class, intent);
		// Leaving by the back button finishes the screen, but its result leaves the tab size and
		// the server status 5 unchanged.
		r.findViewById(R.id.frame_layout_back).performClick();
		assertTrue(r.isFinishing());
		shadowOf(a).receiveResult(intent, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		assertEquals(shipping, rows(tab(a, "shipping")));
		assertEquals(5, order(SHIPPING).status);

		// Opens receipt directly for an order already received. The server refuses, so the screen
		// toasts, stays open, and status stays 4.
		ReceiptActivity done = Robolectric.buildActivity(ReceiptActivity.class,
				new Intent(a, ReceiptActivity.class).putExtra("orderNum", DONE)).setup().get();
		done.findViewById(R.id.receipt_btn).performClick();
		await(() -> "该订单不在配送中".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(done.isFinishing());
		assertEquals(4, order(DONE).status);
	}
}
