/*
 * Covers CartListActivity opened with an order number. The cart is rebuilt from that order, and
 * with goPay set it instead pays that existing unpaid order. The tests reuse CheckoutTest's
 * helpers to pick a delivery time and pay type. They then check the server's state for a new order
 * or an updated one.
 */
package com.melsavan.mi.checkout;

import static com.melsavan.mi.checkout.CheckoutTest.app;
import static com.melsavan.mi.checkout.CheckoutTest.newOrder;
import static com.melsavan.mi.checkout.CheckoutTest.nextStarted;
import static com.melsavan.mi.checkout.CheckoutTest.pickPayType;
import static com.melsavan.mi.checkout.CheckoutTest.pickTime;
import static com.melsavan.mi.checkout.CheckoutTest.storeAddress;
import static com.melsavan.mi.checkout.CheckoutTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavan.mi.R;
import com.melsavan.mi.ShopTestBase;
import com.melsavan.mi.activity.CartListActivity;
import com.melsavan.mi.activity.OrderListActivity;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.wxapi.WXPayEntryActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** Buying again: CartListActivity with an order number, as OrderAdapter starts it (PayListAgainFragment). */
public class BuyAgainTest extends ShopTestBase {

	/**
	 * Waits until the cart count reads cartNum and the mywallet preference is nonempty, so both
	 * the order contents and the wallet value are in before the test acts.
	 */
	static Activity again(String orderNum, boolean goPay, String cartNum) {
		Bundle bundle = new Bundle();
		bundle.putString("orderNum", orderNum);
		if (goPay) {
			// goPay is put only when true; leaving it out gives the plain buy-again case.
			bundle.putBoolean("goPay", true);
		}
		Intent intent = new Intent(app(), CartListActivity.class).putExtras(bundle);
		Activity cart = Robolectric.buildActivity(CartListActivity.class, intent).setup().get();
		await(() -> cartNum.equals(text(cart, R.id.cart_num_tv))
				&& SPUtils.get(app(), "mywallet", "").toString().length() > 0);
		return cart;
	}

	@Test
	public void buyingAgainFillsTheCartFromTheOrderAndPlacesANewOne() {
		signIn();
		storeAddress();
		Activity cart = again("202401120001", false, "5");
		// The card name comes from its own reply, so the test waits for it before reading totals.
		await(() -> "赤霞珠整箱1元购".equals(text(cart, R.id.discount_name)));
		assertEquals(2, ((ListView) cart.findViewById(R.id.cart_listView)).getAdapter().getCount());
		assertEquals("￥2233.00", text(cart, R.id.cart_total_price_tv));
		pickTime(cart);
		cart.findViewById(R.id.go_pay_tv).performClick();
		// WeChat is the default pay type, so placing the order opens the WeChat pay screen.
		nextStarted(WXPayEntryActivity.class);
		ShopServer.Order o = newOrder();
		// A new order is added: id 13 follows the twelve seeded orders. Status 1 matches an order
		// waiting for WeChat payment, and it carries both rows.
		assertEquals(13, o.id);
		assertEquals(1, o.status);
		assertEquals(2, o.items.size());
		assertEquals(0, o.accountOff, 0.001);
		assertEquals(4, server.state().orders.get(0).status);
	}

	@Test
	public void goingToPayAnUnpaidOrderSendsTheUpdate() {
		signIn();
		storeAddress();
		// In goPay mode the cart shows the unpaid order's single box, and submitting must change
		// that order rather than add a new one.
		Activity cart = again("202402240006", true, "1");
		pickTime(cart);
		cart.findViewById(R.id.go_pay_tv).performClick();
		// The first submit with the default pay type is refused with order_failed_tip. The test
		// then picks row 1 (Alipay) and turns the wallet on, which brings the total to ￥0.00.
		assertEquals(cart.getString(R.string.order_failed_tip), ShadowToast.getTextOfLatestToast());
		pickPayType(cart, 1);
		cart.findViewById(R.id.mTogBtn).performClick();
		assertEquals("￥0.00", text(cart, R.id.cart_total_price_tv));
		cart.findViewById(R.id.go_pay_tv).performClick();
		nextStarted(OrderListActivity.class);
		// The existing order at index 5 now has status 2 with 288 taken from the wallet. The
		// server still holds twelve orders.
		ShopServer.Order o = server.state().orders.get(5);
		assertEquals("202402240006", o.num);
		assertEquals(2, o.status);
		assertEquals(288, o.accountOff, 0.001);
		assertEquals(12, server.state().orders.size());
	}

	@Test
	public void productTakenOutLeavesTheOtherRowsRight() {
		signIn();
		// No address is stored here, since only the row counts are under test.
		Activity cart = again("202401120001", false, "5");
		await(() -> "赤霞珠整箱1元购".equals(text(cart, R.id.discount_name)));
		// the first row's 3 boxes taken out, then one more box in the row left
		ListView list = (ListView) cart.findViewById(R.id.cart_listView);
		// Three presses take the first row's three boxes down to zero.
		for (int i = 0; i < 3; i++) {
			list.getChildAt(0).findViewById(R.id.cart_item_des).performClick();
		}
		// Lets delayed main-looper work from the decrements run before the next click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The last visible row is the remaining one. One more box brings the cart count to 3, and
		// that row, now at index 0, shows 3.
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.cart_item_add).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", text(cart, R.id.cart_num_tv));
		assertEquals("3", ((TextView) list.getChildAt(0).findViewById(R.id.cart_item_edit)).getText().toString());
	}
}
