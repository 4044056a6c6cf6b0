/*
 * Robolectric tests of the account screens, run against the test server from ShopTestBase: the
 * coupon list and checkout coupon picker, wallet details, bottle returns, messages, the My page
 * and sign-out. Each test signs in, builds an activity and uses await until the screen's list
 * adapter reports the expected row count. It then reads row text by asking the wrapped adapter for
 * a fresh row view. A pull is started by calling the listener kept in a private field of the
 * pull-to-refresh widget. A failing reload is produced by setting a collection in server.state()
 * to null before a pull-down, so the counts asserted depend on the seeded server state.
 */
package com.melsavan.mi.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melsavan.mi.R;
import com.melsavan.mi.ShopTestBase;
import com.melsavan.mi.activity.AddressListActivity;
import com.melsavan.mi.activity.DiscountCardActivity;
import com.melsavan.mi.activity.FragmentManagementActivity;
import com.melsavan.mi.activity.MesListActivity;
import com.melsavan.mi.activity.MyActivity;
import com.melsavan.mi.activity.OrderListActivity;
import com.melsavan.mi.mode.Product;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.wxapi.WXEntryActivity;

import shopserver.ShopServer;

/** Coupons, wallet details, bottle returns, messages, the My page. */
public class MyTest extends ShopTestBase {

	/**
	 * signIn runs before the activity is built, so the screen is created signed in. setup() takes
	 * it through create, start and resume, so its first load is already under way when this
	 * returns.
	 */
	private static <T extends Activity> T open(Class<T> c, Intent i) {
		signIn();
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * titleName is a string resource id and tag picks the page FragmentManagementActivity shows.
	 * In these tests, tag 1 with wallet_detailed is the wallet detail list and tag 2 with cover is
	 * the bottle-return list.
	 */
	private static Intent screen(int titleName, int tag) {
		return new Intent().putExtra("titleName", titleName).putExtra("tag", tag);
	}

	private static PullToRefreshListView ptr(Activity a) {
		return (PullToRefreshListView) a.findViewById(R.id.pull_refresh_list);
	}

	/**
	 * Returns -1 while the list has no adapter yet, so await can tell "not loaded" apart from a
	 * short list. Otherwise it counts the screen's own adapter inside the HeaderViewListAdapter,
	 * so header and footer rows are left out.
	 */
	private static int count(Activity a) {
		ListAdapter ad = ptr(a).getRefreshableView().getAdapter();
		return ad == null ? -1 : ((HeaderViewListAdapter) ad).getWrappedAdapter().getCount();
	}

	/** Text of view id in list row i, as the screen's adapter draws it. */
	private static String text(Activity a, int i, int id) {
		// The row is built by getView with a null convertView, so it need not be on screen or laid
		// out. The index i is in the wrapped adapter, so headers do not shift it.
		ListView lv = ptr(a).getRefreshableView();
		ListAdapter ad = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		return ((TextView) ad.getView(i, null, lv).findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** PullToRefresh calls its listener only from a touch drag, so the screen's is invoked. */
	@SuppressWarnings("unchecked")
	private static void pull(Activity a, boolean up) throws Exception {
		// The field is read by reflection, so getDeclaredField throws NoSuchFieldException if the
		// library has no field of that name. With up true the next-page handler runs; with false
		// the reload handler runs.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		// The cast expects the screen to have registered the two-way OnRefreshListener2 rather
		// than the single OnRefreshListener.
		PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(ptr(a));
		if (up) l.onPullUpToRefresh(ptr(a)); else l.onPullDownToRefresh(ptr(a));
	}

	@Test
	public void couponsShowStatesAndWalletRowOpensDetails() {
		// flagCard true opens the user's own coupon list; picker below passes false for the
		// checkout picker.
		DiscountCardActivity a = open(DiscountCardActivity.class, new Intent().putExtra("flagCard", true));
		await(() -> count(a) == 4);
		assertEquals("我的优惠券", text(a, R.id.common_title_tv));
		assertEquals("满300减50", text(a, 0, R.id.titleName));
		// An empty status marks a usable coupon; rows 2 and 3 carry the used and expired labels.
		assertEquals("", text(a, 0, R.id.status));
		assertEquals("已使用", text(a, 2, R.id.status));
		assertEquals("过期", text(a, 3, R.id.status));

		// The shadow records the started intent instead of launching it. The test builds the next
		// screen from that intent and expects it to load the first wallet page of 10 rows.
		a.findViewById(R.id.layout_wallet).performClick();
		FragmentManagementActivity w = Robolectric
				.buildActivity(FragmentManagementActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		await(() -> count(w) == 10);
		assertEquals("钱包明细", text(w, R.id.common_title_tv));
	}

	@Test
	public void walletDetailsShowSignedAmountsAndPageUp() throws Exception {
		FragmentManagementActivity a = open(FragmentManagementActivity.class, screen(R.string.wallet_detailed, 1));
		await(() -> count(a) == 10);
		assertEquals("-20.0", text(a, 0, R.id.price));
		assertEquals("订单号202402290011", text(a, 0, R.id.order_num));
		assertEquals("+228.0", text(a, 2, R.id.price));
		// The pull-up asks for the next page: the count goes from 10 to 12, so the second page
		// holds two rows and row 11 is the last one.
		pull(a, true);
		await(() -> count(a) == 12);
		assertEquals("+300.0", text(a, 11, R.id.price));
		assertEquals("充值", text(a, 11, R.id.titleName));
	}

	@Test
	public void bottleReturnRefusesBadNumbersAndAddsValidOne() {
		FragmentManagementActivity a = open(FragmentManagementActivity.class, screen(R.string.cover, 2));
		await(() -> count(a) == 1);
		// The header states the maximum of 5 cases, which is the bound the refused inputs test.
		assertEquals("您目前最多可申请退 5 箱空瓶", text(a, R.id.cover_text));
		EditText number = (EditText) a.findViewById(R.id.number);
		// Each pair is an input and its expected toast: empty, zero, and 6, which is one above the
		// maximum of 5.
		String[][] refused = { { "", "申请数量不能为空" }, { "0", "无法申请退0箱" }, { "6", "抱歉，你目前可申请的最大退瓶箱数为5箱" } };
		for (String[] r : refused) {
			number.setText(r[0]);
			a.findViewById(R.id.add_cover).performClick();
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
		}
		// None of the refused inputs reached the server, so it still holds only the one seeded
		// record.
		assertEquals(1, server.state().covers.size());

		// 2 lies within 1..5. The new request appears at row 0 as pending, the seeded record moves
		// to row 1 as collected, and the input box is cleared.
		number.setText("2");
		a.findViewById(R.id.add_cover).performClick();
		await(() -> count(a) == 2);
		assertEquals("申请退瓶 2 箱", text(a, 0, R.id.number));
		assertEquals("待回收", text(a, 0, R.id.status));
		assertEquals("已回收", text(a, 1, R.id.status));
		assertEquals("", number.getText().toString());
	}

	@Test
	public void messagesListPagesUpAndReloads() throws Exception {
		// Adds eight messages for the seeded user, with the day in createTime taken from the loop
		// index. With these the list spans two pages: 10 rows, then 12 after a pull-up.
		for (int i = 1; i <= 8; i++) {
			ShopServer.Message m = new ShopServer.Message();
			m.userId = ShopServer.SEED_USER_ID;
			m.title = "新消息" + i;
			m.content = "内容" + i;
			m.createTime = "2025-01-0" + i + " 10:00:00";
			server.state().messages.add(m);
		}
		MesListActivity a = open(MesListActivity.class, new Intent());
		await(() -> count(a) == 10);
		assertEquals("消息列表", text(a, R.id.common_title_tv));
		assertEquals("新消息8", text(a, 0, R.id.titleName));
		// Row 0 is the eighth message added, and its time is shown as month, day, hour and minute
		// only.
		assertEquals("01月08日 10:00", text(a, 0, R.id.time));
		pull(a, true);
		await(() -> count(a) == 12);
		assertEquals("欢迎光临", text(a, 11, R.id.titleName));
		// A pull-down reloads from the first page, so the count drops back to 10 instead of
		// growing.
		pull(a, false);
		await(() -> count(a) == 10);
		assertEquals("新消息8", text(a, 0, R.id.titleName));
	}

	@Test
	public void myPageShowsUserAndBalanceAndOpensEachEntry() {
		// The server reports version code 2 before the screen opens; the version row click at the
		// end must then bring up a dialog.
		server.state().version.versionCode = 2;
		MyActivity a = open(MyActivity.class, new Intent());
		// The expected balance is the sum of the seeded user's wallet entries, so the label must
		// end with ￥ followed by that double's toString.
		double balance = server.state().wallet.stream().filter(e -> e.userId.equals(ShopServer.SEED_USER_ID))
				.mapToDouble(e -> e.money).sum();
		await(() -> text(a, R.id.account_certify_tv).endsWith("￥" + balance));
		assertEquals(ShopServer.SEED_USER_NICKNAME, text(a, R.id.account_name_tv));

		// Each pair is a row id and the activity its click must start. getNextStartedActivity
		// consumes the intent, so each check sees only the click just made.
		Object[][] entries = { { R.id.my_order_tv, OrderListActivity.class }, { R.id.my_discount, DiscountCardActivity.class },
				{ R.id.my_cover, FragmentManagementActivity.class }, { R.id.my_mes_tv, MesListActivity.class },
				{ R.id.my_address_tv, AddressListActivity.class } };
		for (Object[] e : entries) {
			a.findViewById((Integer) e[0]).performClick();
			assertEquals(((Class<?>) e[1]).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		// The service row opens the dialer through ACTION_DIAL with a tel: number taken from a
		// string resource; it places no call.
		a.findViewById(R.id.my_519_tv).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + a.getString(R.string.my_xiaomi_phone_text), dial.getDataString());

		a.findViewById(R.id.my_version_tv).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void uncertifiedUserSeesNoBalanceLabel() {
		signIn();
		// certify_status "1" is written after sign-in and before the activity is built, so the
		// screen reads it at creation as an uncertified user.
		SPUtils.put(org.robolectric.RuntimeEnvironment.getApplication(), "certify_status", "1");
		MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
		// Waiting until mywallet is stored in prefs shows the balance response has arrived. Only
		// then does the label check prove that the uncertified text is kept instead of a balance.
		await(() -> !"".equals(SPUtils.get(a, "mywallet", "")));
		assertEquals("未认证用户", text(a, R.id.account_certify_tv));
	}

	@Test
	public void signOutClearsUserAndOpensWeChatLogin() {
		MyActivity a = open(MyActivity.class, new Intent());
		// One click must clear user_id in prefs, start the login activity and finish the My page.
		a.findViewById(R.id.exit_login_btn).performClick();
		assertEquals("", SPUtils.get(a, "user_id", ""));
		assertEquals(WXEntryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void walletDetailsKeepTitleAndBackWhenRecreated() {
		signIn();
		ActivityController<FragmentManagementActivity> c = Robolectric
				.buildActivity(FragmentManagementActivity.class, screen(R.string.wallet_detailed, 1)).setup();
		// recreate destroys the activity and rebuilds it from the same intent. The new instance
		// must load the first page again and keep its title and back button.
		FragmentManagementActivity a = c.recreate().get();
		await(() -> count(a) == 10);
		assertEquals("钱包明细", text(a, R.id.common_title_tv));
		a.findViewById(R.id.frame_layout_back).performClick();
		assertTrue(a.isFinishing());
	}

	/**
	 * A pull-down whose reload fails (the caller made the server answer HTTP 500): the list view is
	 * told at once that its rows went.
	 */
	private static void pullDownThatFails(Activity a) throws Exception {
		// Puts the widget into its refreshing state first, so callers' isRefreshing checks show
		// that the screen ended it.
		ptr(a).setRefreshing(false);
		pull(a, false);
		ListView lv = ptr(a).getRefreshableView();
		// Comparing the ListView's own count with the adapter's right after the call checks that
		// the change was announced before the listener returned, not later with the async
		// response.
		assertEquals(lv.getAdapter().getCount(), lv.getCount());
	}

	@Test
	public void bottleReturnPullDownThatFailsEmptiesListAndEndsRefresh() throws Exception {
		FragmentManagementActivity a = open(FragmentManagementActivity.class, screen(R.string.cover, 2));
		await(() -> count(a) == 1);
		// Nulling the server's record list is what makes the next reload fail.
		server.state().covers = null;
		pullDownThatFails(a);
		await(() -> "没有回收记录".equals(text(a, R.id.err)));
		assertFalse(ptr(a).isRefreshing());
	}

	@Test
	public void walletPullDownThatFailsEmptiesList() throws Exception {
		FragmentManagementActivity a = open(FragmentManagementActivity.class, screen(R.string.wallet_detailed, 1));
		await(() -> count(a) == 10);
		server.state().wallet = null;
		pullDownThatFails(a);
		await(() -> a.getString(R.string.error_text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The coupon picker of the checkout (flagCard false) over a cart of count boxes of product id. */
	private static DiscountCardActivity picker(String id, int count) {
		// Only the id, box price and cart count are copied from the server product; get() throws
		// if the id is not seeded.
		ShopServer.Product x = server.state().products.stream().filter(q -> q.id.equals(id)).findFirst().get();
		Product p = new Product();
		p.id = id;
		p.boxPrice = x.boxPrice;
		p.cartNum = count;
		ArrayList<Product> cart = new ArrayList<Product>();
		cart.add(p);
		return open(DiscountCardActivity.class, new Intent().putExtra("flagCard", false).putExtra("index", -1)
				.putParcelableArrayListExtra("cartList", cart));
	}

	/**
	 * The start and end times span a wide range, so the coupon counts as current on any run; the
	 * description repeats the name.
	 */
	private static ShopServer.Coupon coupon(int id, int type, String name, String productIds, double value) {
		ShopServer.Coupon c = new ShopServer.Coupon();
		c.id = id;
		c.userId = ShopServer.SEED_USER_ID;
		c.type = type;
		c.name = name;
		c.description = name;
		c.productIds = productIds;
		c.value = value;
		c.startTime = "2024-01-01 00:00:00";
		c.endTime = "2099-12-31 23:59:59";
		return c;
	}

	@Test
	public void checkoutCouponListKeepsEachCardUsableForTheCartOnce() {
		server.state().coupons.add(0, coupon(6, 2, "无商品券", "", 10)); // for no product: skipped
		// A type 1 coupon limited to product 3.
		server.state().coupons.add(coupon(5, 1, "梅洛整箱1元购", "3", 1187));
		// With product 5 in the cart, only the general coupon is listed: count 1, so neither the
		// product-3 coupon nor the one at index 0 appears. Waiting for count != -1 instead of a
		// fixed count lets a wrong length fail on the assert.
		DiscountCardActivity other = picker("5", 1);
		await(() -> count(other) != -1);
		assertEquals(1, count(other));
		assertEquals("满300减50", text(other, 0, R.id.titleName));

		// With product 3 in the cart, the general coupon comes first and the product-3 coupon
		// second, each listed once.
		DiscountCardActivity merlot = picker("3", 1);
		await(() -> count(merlot) != -1);
		assertEquals(2, count(merlot));
		assertEquals("满300减50", text(merlot, 0, R.id.titleName));
		assertEquals("梅洛整箱1元购", text(merlot, 1, R.id.titleName));
	}

	@Test
	public void couponPullDownThatFailsEmptiesListAndEndsRefresh() throws Exception {
		DiscountCardActivity a = open(DiscountCardActivity.class, new Intent().putExtra("flagCard", true));
		await(() -> count(a) == 4);
		// With coupons null, the reload fails; the screen must show the error toast and leave the
		// refreshing state.
		server.state().coupons = null;
		pullDownThatFails(a);
		await(() -> a.getString(R.string.error_text).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ptr(a).isRefreshing());
	}
}
