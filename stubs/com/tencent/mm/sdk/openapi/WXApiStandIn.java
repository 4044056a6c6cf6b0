package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.UUID;

/**
 * Stand-in for the outside WeChat SDK, written for this app: answers as WeChat would, without
 * WeChat. A sign-in request is granted at once: <app package>.wxapi.WXEntryActivity is started
 * with an OK reply whose code is this device's WeChat account (SharedPreferences "wx_standin",
 * key "account", made on first use). A pay request is answered unpaid: <app
 * package>.wxapi.WXPayEntryActivity is started with a pay reply of errCode -2.
 */
class WXApiStandIn implements IWXAPI {

	static final String PREFS = "wx_standin";
	static final String KEY_ACCOUNT = "account";

	private static final String EXTRA_TYPE = "wx_standin_resp_type";
	private static final String EXTRA_ERR_CODE = "wx_standin_resp_errcode";
	private static final String EXTRA_CODE = "wx_standin_resp_code";
	private static final String EXTRA_STATE = "wx_standin_resp_state";

	private final Context context;

	WXApiStandIn(Context context) {
		this.context = context;
	}

	@Override
	public boolean registerApp(String appId) {
		return true;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		if (req instanceof SendAuth.Req) {
			Intent intent = replyIntent("WXEntryActivity", SendAuth.TYPE,
					BaseResp.ErrCode.ERR_OK);
			intent.putExtra(EXTRA_CODE, account());
			intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
			context.startActivity(intent);
			return true;
		}
		if (req instanceof PayReq) {
			context.startActivity(replyIntent("WXPayEntryActivity", PayReq.TYPE,
					BaseResp.ErrCode.ERR_USER_CANCEL));
			return true;
		}
		return false;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
			return false;
		}
		BaseResp resp;
		int type = intent.getIntExtra(EXTRA_TYPE, 0);
		if (type == SendAuth.TYPE) {
			SendAuth.Resp auth = new SendAuth.Resp();
			auth.code = intent.getStringExtra(EXTRA_CODE);
			auth.state = intent.getStringExtra(EXTRA_STATE);
			resp = auth;
		} else if (type == PayReq.TYPE) {
			resp = new PayResp();
		} else {
			return false;
		}
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
		if (handler != null) {
			handler.onResp(resp);
		}
		return true;
	}

	private Intent replyIntent(String activity, int type, int errCode) {
		String pkg = context.getPackageName();
		Intent intent = new Intent();
		intent.setClassName(pkg, pkg + ".wxapi." + activity);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_ERR_CODE, errCode);
		return intent;
	}

	private String account() {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String account = sp.getString(KEY_ACCOUNT, null);
		if (account == null) {
			account = "wx_" + UUID.randomUUID();
			sp.edit().putString(KEY_ACCOUNT, account).commit();
		}
		return account;
	}
}
