/*
 * Builds a title-less Dialog from the loading_dialog layout with msg as its tip text. It returns
 * the dialog without showing it; callers show and dismiss it themselves.
 */
package com.melsavan.mi.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melsavan.mi.R;

/** 请求进行中显示的加载框：转圈和一行文字 */
public class LoadingDialog {

	public static Dialog createLoadingDialog(Context context, String msg) {
		View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		((TextView) view.findViewById(R.id.loading_tip_tv)).setText(msg);
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		return dialog;
	}
}
