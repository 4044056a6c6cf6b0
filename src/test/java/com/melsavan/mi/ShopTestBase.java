package com.melsavan.mi;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.SPUtils;

import shopserver.ShopServer;

/**
 * Base of the screen tests: runs the shop server replacement in-process where
 * Constants.Url points, back at its seed data before each test, and lets the
 * main looper run until the app's requests have answered. After each test, checks
 * that no request sent the signing secret.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {
	protected static ShopServer server;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = ShopServer.start(new URL(Constants.Url.BASE_URL).getPort());
		}
		server.reset();
	}

	/** No request may carry the signing secret beside its sign. */
	@After
	public void noSecretSent() {
		assertFalse(server.fieldNames.contains("secret"));
	}

	/** Runs the main looper until the condition holds (requests answer on worker threads). */
	protected static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Stores the seed customer as signed in, as WXEntryActivity does after a sign-in. */
	protected static void signIn() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		SPUtils.put(context, "user_id", ShopServer.SEED_USER_ID);
		SPUtils.put(context, "mobile", ShopServer.SEED_USER_MOBILE);
		SPUtils.put(context, "certify_status", "2");
		SPUtils.put(context, "nickname", ShopServer.SEED_USER_NICKNAME);
		SPUtils.put(context, "headimgurl", "");
		SPUtils.put(context, "isFirstOpen", false);
	}
}
