/*
 * Holds the weekday names and the server endpoints. Every endpoint is BASE_URL followed by a fixed
 * path, and all of them are computed once when Url is first loaded. Setting the mi.server.url
 * property after that changes nothing. The base must end with a slash, because the paths are
 * appended without one.
 */
package com.melsavan.mi.utils;

/**
 * 常量：星期名称与服务器接口地址。
 * 接口地址由系统属性 mi.server.url 给出的基地址拼成（默认本机）。
 */
public class Constants {

	/** 星期名称，星期日在 0（Calendar.DAY_OF_WEEK - 1） */
	public static final String[] WEEK = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	public static class Url {
		public static final String BASE_URL = System.getProperty("mi.server.url", "http://localhost:18519/mi/");

		public static final String WX_LOGIN_REQUEST_USER_INFO = BASE_URL + "user/wxLogin";
		public static final String REGISTER_MOBILE_URL = BASE_URL + "user/register";
		public static final String VERSION_CHECK_URL = BASE_URL + "version/check";

		public static final String PRODUCT_LIST_URL = BASE_URL + "product/list";

		public static final String REQUEST_QUERYWALLETPRICE = BASE_URL + "wallet/balance";
		public static final String REQUEST_WALLET = BASE_URL + "wallet/list";
		public static final String REQUEST_DISCOUNT_CARD = BASE_URL + "coupon/list";

		public static final String ORDER_LIST_URL = BASE_URL + "order/list";
		public static final String ORDER_INFO_URL = BASE_URL + "order/info";
		public static final String ORDER_ADD_URL = BASE_URL + "order/add";
		public static final String ORDER_UPDATE_URL = BASE_URL + "order/update";
		public static final String ORDER_CANCEL = BASE_URL + "order/cancel";
		public static final String ORDER_STATUS_CALLBACK_URL = BASE_URL + "order/statusCallback";
		public static final String ORDER_REFUND_URL = BASE_URL + "order/refund";
		public static final String ORDER_RECEIPT_URL = BASE_URL + "order/receipt";

		public static final String ADDRESS_LIST_URL = BASE_URL + "address/list";
		public static final String ADDRESS_ADD_URL = BASE_URL + "address/add";
		public static final String ADDRESS_UPDATE_URL = BASE_URL + "address/update";
		public static final String ADDRESS_DELETE_URL = BASE_URL + "address/delete";

		public static final String COVER_QUERY = BASE_URL + "cover/query";
		public static final String COVER_ADD = BASE_URL + "cover/add";

		public static final String MES_LIST_URL = BASE_URL + "message/list";
	}
}
