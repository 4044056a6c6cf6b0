/*
 * Shows a Toast on the given context with text and duration chosen by the caller.
 */
package com.melsavan.mi.utils;

import android.content.Context;
import android.widget.Toast;

/** 提示 */
public class T {

	public static void show(Context context, CharSequence message, int duration) {
		Toast.makeText(context, message, duration).show();
	}
}
