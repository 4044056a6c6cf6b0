package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the outside WeChat SDK, written for this app: a request sent to WeChat.
 */
public abstract class BaseReq {

	public abstract int getType();
}
