/*
 * Calls onNetChange on every handler in the static mListeners list when a CONNECTIVITY_ACTION
 * broadcast arrives. A handler is only called if it has been added to that list.
 */
package com.melsavan.mi.receiver;

import java.util.ArrayList;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * 网络变化广播：网络连接变化时通知 mListeners 中的每个监听者。
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Static, so one list serves every receiver instance in the process.
	 */
	public static ArrayList<NetEventHandler> mListeners = new ArrayList<NetEventHandler>();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			// 复制一份再通知：监听者可能在回调中注册或注销
			for (NetEventHandler handler : new ArrayList<NetEventHandler>(mListeners)) {
				handler.onNetChange();
			}
		}
	}

	public interface NetEventHandler {
		void onNetChange();
	}
}
