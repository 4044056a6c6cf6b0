package com.melsavan.mi.mode.json;

import java.io.Serializable;

/**
 * Gson model of one coupon, mapped by field name. Serializable because it travels in a Bundle.
 */
public class DiscountCard implements Serializable {

	private static final long serialVersionUID = 1L;

	private int couponId;
	private String discountName;
	private String description;
	private double discountValue;
	/** 1 or 2; type 2 applies to the products in productId only */
	private int type;
	/** comma-separated product ids (type 2) */
	private String productId;
	private double minPrice;
	/** "yyyy-MM-dd HH:mm:ss" */
	private String startTime;
	private String endTime;
	/** "1" usable, "2" used, "3" expired */
	private String status;
	/** not in the reply: the checkout screens set it from endTime (seconds) to choose a card */
	private long timeJudge;

	public int getCouponId() {
		return couponId;
	}

	public String getDiscountName() {
		return discountName;
	}

	public String getDescription() {
		return description;
	}

	public double getDiscountValue() {
		return discountValue;
	}

	public int getType() {
		return type;
	}

	public String getProductId() {
		return productId;
	}

	public double getMinPrice() {
		return minPrice;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getStatus() {
		return status;
	}

	public long getTimeJudge() {
		return timeJudge;
	}

	public void setTimeJudge(long timeJudge) {
		this.timeJudge = timeJudge;
	}
}
