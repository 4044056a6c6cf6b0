package com.tencent.mm.sdk.openapi;

import android.content.Context;

/**
 * Stand-in for the outside WeChat SDK, written for this app: makes the stand-in {@link IWXAPI}.
 */
public class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApiStandIn(context);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApiStandIn(context);
	}
}
