package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the outside WeChat SDK, written for this app: a reply from WeChat, with its error
 * code (WeChat's values).
 */
public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_COMM = -1;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;

	public abstract int getType();
}
