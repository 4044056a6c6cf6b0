/*
 * Covers what GuideSplashActivity shows at start. On a first open it shows the guide fragment with
 * the login row hidden; the guide's start button swaps in the splash fragment and shows the row.
 * On later opens the splash comes at once, and a signed-in customer is sent straight to the
 * product list. WXEntryActivity opened with a mes_flag extra forwards to the message list with
 * that flag. A higher versionCode on the test server leads to a dialog.
 */
package com.melsavan.mi.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.melsavan.mi.R;
import com.melsavan.mi.ShopTestBase;
import com.melsavan.mi.activity.GuideSplashActivity;
import com.melsavan.mi.activity.MesListActivity;
import com.melsavan.mi.activity.ProductListActivity;
import com.melsavan.mi.fragment.GuideFragment;
import com.melsavan.mi.fragment.SplashFragment;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.wxapi.WXEntryActivity;

/** Start: guide on the first open, splash later, a newer version offered. */
public class StartTest extends ShopTestBase {

	/**
	 * The fragment now in the R.id.content container, used to tell guide from splash.
	 */
	private static Fragment shown(GuideSplashActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	@Test
	public void firstOpenShowsGuideAndMovingOnShowsLoginRow() {
		GuideSplashActivity a = Robolectric.buildActivity(GuideSplashActivity.class).setup().get();
		assertTrue(shown(a) instanceof GuideFragment);
		assertEquals(View.GONE, a.loginLayout.getVisibility());

		a.findViewById(R.id.guide_start_btn).performClick();
		// The fragment swap is committed asynchronously, so the main looper is run before the
		// container is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(a) instanceof SplashFragment);
		assertEquals(View.VISIBLE, a.loginLayout.getVisibility());
	}

	@Test
	public void laterOpenShowsSplashAndASignedInCustomerGoesOn() {
		// With isFirstOpen false, the guide is skipped and the splash shows first.
		SPUtils.put(RuntimeEnvironment.getApplication(), "isFirstOpen", false);
		GuideSplashActivity a = Robolectric.buildActivity(GuideSplashActivity.class).setup().get();
		assertTrue(shown(a) instanceof SplashFragment);
		assertEquals(View.VISIBLE, a.loginLayout.getVisibility());

		// Once signed in, a newly built start screen goes on to the product list at once and
		// finishes itself.
		signIn();
		GuideSplashActivity b = Robolectric.buildActivity(GuideSplashActivity.class).setup().get();
		assertEquals(ProductListActivity.class.getName(),
				shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		assertTrue(b.isFinishing());

		// called from a web page: on to the messages
		Intent fromWeb = new Intent(b, WXEntryActivity.class).putExtra("mes_flag", 1);
		WXEntryActivity w = Robolectric.buildActivity(WXEntryActivity.class, fromWeb).setup().get();
		// Read right after setup with no wait, so the forward to the messages happens during
		// start-up.
		Intent next = shadowOf(w).getNextStartedActivity();
		assertEquals(MesListActivity.class.getName(), next.getComponent().getClassName());
		// The flag must be passed on unchanged; 0 is what a dropped extra would read as.
		assertEquals(1, next.getIntExtra("mes_flag", 0));
		assertTrue(w.isFinishing());
	}

	@Test
	public void newerVersionOnTheServerIsOffered() {
		// A server versionCode of 2 is expected to be above the installed app's, so the start
		// screen offers the newer version.
		server.state().version.versionCode = 2;
		Robolectric.buildActivity(GuideSplashActivity.class).setup();
		// The version check answers asynchronously, so the test waits until a dialog exists before
		// checking it is showing.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
