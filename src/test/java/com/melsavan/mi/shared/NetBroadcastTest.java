/*
 * Checks that GuideSplashActivity is on the static NetBroadcastReceiver.mListeners list while it
 * lives and is taken off again once destroyed. In between, it checks that one connectivity
 * broadcast sent from the app calls a listener on that list exactly once.
 */
package com.melsavan.mi.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.melsavan.mi.ShopTestBase;
import com.melsavan.mi.activity.GuideSplashActivity;
import com.melsavan.mi.receiver.NetBroadcastReceiver;

/** A connectivity change reaches the listeners the start screen registers. */
public class NetBroadcastTest extends ShopTestBase {

	@Test
	public void connectivityChangeReachesRegisteredListeners() {
		ActivityController<GuideSplashActivity> controller = Robolectric.buildActivity(GuideSplashActivity.class).setup();
		GuideSplashActivity activity = controller.get();
		assertTrue(NetBroadcastReceiver.mListeners.contains(activity));

		AtomicInteger changes = new AtomicInteger();
		// NetEventHandler takes a method reference, so it has a single abstract method; each call
		// adds one to changes.
		NetBroadcastReceiver.NetEventHandler probe = changes::incrementAndGet;
		NetBroadcastReceiver.mListeners.add(probe);
		try {
			// delivered through the receiver the manifest registers
			activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// Runs what the broadcast queued on the main looper, so the count is read only after
			// delivery.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, changes.get());
		} finally {
			// mListeners is static, so the probe is removed in finally to keep it out of later
			// tests, even when the assertion above fails.
			NetBroadcastReceiver.mListeners.remove(probe);
		}

		// Running the screen through to destroy must take it off the static list.
		controller.pause().stop().destroy();
		assertFalse(NetBroadcastReceiver.mListeners.contains(activity));
	}
}
