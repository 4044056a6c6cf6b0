/*
 * Provides small string helpers: a null-or-empty check, and reformatting of the server's
 * yyyy-MM-dd HH:mm:ss timestamps into another pattern.
 */
package com.melsavan.mi.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class StringUtils {

	/** null 或空串 */
	public static boolean isNull(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 把 "yyyy-MM-dd HH:mm:ss" 的时间按 pattern 显示；为空返回空串，无法解析时原样返回。
	 */
	public static String formatData(String pattern, String time) {
		if (isNull(time)) {
			return "";
		}
		try {
			// New formatter objects are created on each call, which keeps the method usable from
			// any thread. For example, the pattern MM-dd turns 2024-01-12 10:00:00 into 01-12.
			return new SimpleDateFormat(pattern).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time));
		} catch (ParseException e) {
			return time;
		}
	}
}
