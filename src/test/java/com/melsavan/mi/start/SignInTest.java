/*
 * Drives WeChat sign-in end to end. An auth request from the start screen or WXEntryActivity is
 * answered by starting WXEntryActivity with a reply intent, and that screen then talks to the test
 * server before moving on. A known account lands on the product list with its user_id and mobile
 * stored through SPUtils. An unknown account goes to RegisterActivity, and the number it enters is
 * checked in the server's own state. A refused reply and an empty number each end in a toast and
 * store nothing.
 */
package com.melsavan.mi.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import com.melsavan.mi.R;
import com.melsavan.mi.ShopTestBase;
import com.melsavan.mi.activity.GuideSplashActivity;
import com.melsavan.mi.activity.ProductListActivity;
import com.melsavan.mi.activity.RegisterActivity;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.wxapi.WXEntryActivity;

import shopserver.ShopServer;

/** WeChat sign-in through the stand-in and the server; registering the mobile number. */
public class SignInTest extends ShopTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void laterOpen() {
		// Marks the app as opened before, so GuideSplashActivity shows its splash with the login
		// row instead of the guide, where the row is hidden (see StartTest).
		SPUtils.put(app, "isFirstOpen", false);
	}

	/** Taps the start screen's login row; returns the reply the WeChat stand-in sends. */
	private Intent tapLoginRow() {
		GuideSplashActivity a = Robolectric.buildActivity(GuideSplashActivity.class).setup().get();
		a.loginLayout.performClick();
		// The auth request is answered inside the click, so the reply intent is already the next
		// started activity.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Opens WXEntryActivity with WeChat's reply; returns the screen it goes on to. */
	private Intent reply(Intent fromWeChat) {
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get();
		// The next screen appears only after the server has answered, so the test waits. peek
		// leaves the intent in place for the get on the next line.
		await(() -> shadowOf(wx).peekNextStartedActivity() != null);
		return shadowOf(wx).getNextStartedActivity();
	}

	@Test
	public void registeredCustomerLandsOnProductList() {
		// Sets the device's WeChat account in wx_standin to the seeded user's code, so the reply's
		// code names a customer the server already has.
		app.getSharedPreferences("wx_standin", 0).edit().putString("account", ShopServer.SEED_USER_WX_CODE).commit();
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(weChat);
		WXEntryActivity login = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		login.loginLayout.performClick();
		// Tapping login here finishes WXEntryActivity; the reply intent it caused is taken from
		// its started activities next.
		assertTrue(login.isFinishing());

		Intent next = reply(shadowOf(login).getNextStartedActivity());
		assertEquals(ProductListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ShopServer.SEED_USER_ID, SPUtils.get(app, "user_id", ""));
		assertEquals(ShopServer.SEED_USER_MOBILE, SPUtils.get(app, "mobile", ""));
	}

	@Test
	public void newCustomerRegistersNumberAndLandsOnProductList() {
		// No account is set in wx_standin here, so the reply carries a newly made account code the
		// server has not seen, and sign-in goes to RegisterActivity.
		Intent next = reply(tapLoginRow());
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
		// The user id is stored before registration; it is used below to find the same user in the
		// server state.
		String userId = (String) SPUtils.get(app, "user_id", "");

		// Reuses the intent WXEntryActivity started, so RegisterActivity gets the same extras.
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
		((EditText) r.findViewById(R.id.register_mobile_et)).setText("13700137000");
		r.findViewById(R.id.register_btn).performClick();
		// Registration goes through the server, so the test waits for the screen to finish before
		// reading what it started.
		await(r::isFinishing);
		assertEquals(ProductListActivity.class.getName(),
				shadowOf(r).getNextStartedActivity().getComponent().getClassName());
		assertEquals("13700137000", SPUtils.get(app, "mobile", ""));
		// Reads the server's record, not only local prefs, to show the number reached the server.
		assertEquals("13700137000",
				server.state().users.stream().filter(u -> u.id.equals(userId)).findFirst().get().mobile);
	}

	@Test
	public void refusedSignInToasts() {
		// Replaces the reply's error code with -4, ERR_AUTH_DENIED in BaseResp.ErrCode, turning
		// the granted sign-in into a refused one.
		Intent cancelled = tapLoginRow().putExtra("wx_standin_resp_errcode", -4);
		Robolectric.buildActivity(WXEntryActivity.class, cancelled).setup();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("微信登陆失败", ShadowToast.getTextOfLatestToast());
		// A refused sign-in leaves no user id stored.
		assertEquals("", SPUtils.get(app, "user_id", ""));
	}

	@Test
	public void registerRefusesAnEmptyNumber() {
		// The seeded user's id is passed directly, so no sign-in runs and the mobile field stays
		// empty.
		Intent intent = new Intent(app, RegisterActivity.class).putExtra("user_id", ShopServer.SEED_USER_ID);
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		r.findViewById(R.id.register_btn).performClick();
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		// The toast is checked without waiting, so the empty number is refused on the click
		// itself, and no next screen is started.
		assertNull(shadowOf(r).getNextStartedActivity());
	}
}
