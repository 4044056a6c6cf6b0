package com.melsavan.mi.mode.json;

import java.util.ArrayList;

/**
 * Gson model of the wallet details reply.
 */
public class Results_Wallet {

	private int code;
	private ArrayList<Wallet> body;

	public int getCode() {
		return code;
	}

	public ArrayList<Wallet> getBody() {
		return body;
	}
}
