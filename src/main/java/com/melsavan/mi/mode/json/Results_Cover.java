package com.melsavan.mi.mode.json;

/**
 * Gson model of the bottle-return query reply.
 */
public class Results_Cover {

	private int code;
	private CoverBody body;

	public int getCode() {
		return code;
	}

	public CoverBody getBody() {
		return body;
	}
}
