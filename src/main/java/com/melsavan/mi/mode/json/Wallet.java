package com.melsavan.mi.mode.json;

/**
 * Gson model of one wallet entry, mapped by field name.
 */
public class Wallet {

	/** "yyyy-MM-dd HH:mm:ss" */
	private String createTime;
	private String tradeType;
	private String tradeTypeChineseName;
	/** positive: money in, negative: money out */
	private double tradeMoney;
	private String orderNum;

	public String getCreateTime() {
		return createTime;
	}

	public String getTradeType() {
		return tradeType;
	}

	public String getTradeTypeChineseName() {
		return tradeTypeChineseName;
	}

	public double getTradeMoney() {
		return tradeMoney;
	}

	public String getOrderNum() {
		return orderNum;
	}
}
