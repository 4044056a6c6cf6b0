package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the outside Alipay SDK, written for this app: no payment is made; pay() answers as
 * Alipay does when the user cancels (unpaid, resultStatus 6001).
 */
public class PayTask {

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
