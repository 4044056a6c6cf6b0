package com.android.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small replacement for the outside com.android.http library, written for this app: the form
 * fields of one request, sent form-encoded in UTF-8 by {@link RequestManager}.
 */
public class RequestMap {

	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		if (key != null) {
			fields.put(key, value == null ? "" : value);
		}
	}

	/** The fields as an application/x-www-form-urlencoded body. */
	String toFormBody() {
		StringBuilder body = new StringBuilder();
		try {
			for (Map.Entry<String, String> field : fields.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(field.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return body.toString();
	}
}
