package com.melsavan.mi.mode.json;

/**
 * Gson model of one message, mapped by field name.
 */
public class Mes {

	private String title;
	private String content;
	/** "yyyy-MM-dd HH:mm:ss" */
	private String createTime;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCreateTime() {
		return createTime;
	}
}
