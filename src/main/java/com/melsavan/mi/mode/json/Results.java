package com.melsavan.mi.mode.json;

import java.util.ArrayList;

/**
 * Gson model of the coupon list reply (body) and of the order reply's stock errors (msg).
 */
public class Results {

	private int code;
	private ArrayList<DiscountCard> body;
	private ArrayList<ErrMsg> msg;

	public int getCode() {
		return code;
	}

	public ArrayList<DiscountCard> getBody() {
		return body;
	}

	public ArrayList<ErrMsg> getMsg() {
		return msg;
	}
}
