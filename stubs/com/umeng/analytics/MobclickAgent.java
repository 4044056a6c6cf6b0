package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the outside Umeng analytics library, written for this app: the screens report
 * page starts/ends and resumes/pauses here; nothing is recorded or sent.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}
}
