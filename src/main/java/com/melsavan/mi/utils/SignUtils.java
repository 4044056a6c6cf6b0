/*
 * Builds three kinds of signature. The request sign and the WeChat Pay sign share joinSorted and
 * md5: parameters are sorted by key, empty values are dropped, the secret is appended last, and
 * the MD5 hex is taken. That hex is lowercase for requests and uppercase for WeChat. The Alipay
 * sign is a SHA1withRSA signature over the UTF-8 bytes of the content.
 */
package com.melsavan.mi.utils;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;
import java.util.TreeMap;

import android.util.Base64;
import android.util.Log;

/**
 * 签名：接口请求签名、支付宝 RSA 签名、微信支付签名。
 */
public class SignUtils {

	private static final String TAG = "SignUtils";
	/** 微信支付商户平台的 API 密钥 */
	private static final String WX_API_KEY = "YOUR_WX_API_KEY";

	/**
	 * 接口请求签名：参数按键名排序拼成 k1=v1&k2=v2…&secret=密钥，取 MD5（小写十六进制）。
	 */
	public static String sign(String secret, Map<String, String> params) {
		// The secret enters only the hashed text, never the params map. For example, {b=2, a=1}
		// with secret s hashes the text a=1&b=2&secret=s.
		return md5(joinSorted(params) + "secret=" + secret).toLowerCase();
	}

	/**
	 * 支付宝签名：SHA1withRSA，私钥为 Base64 的 PKCS#8。私钥无法解析时返回空串（支付宝会拒绝该签名）。
	 */
	public static String sign(String content, String privateKey) {
		try {
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(TAG, "RSA sign failed", e);
			// Every failure, from Base64 decoding of the key through signing, is logged and
			// becomes the empty string.
			return "";
		}
	}

	/**
	 * 微信支付签名：参数按键名排序拼成 k1=v1&k2=v2…&key=商户密钥，取 MD5（大写十六进制）。
	 */
	public static String getSign(Map<String, Object> params) {
		return md5(joinSorted(params) + "key=" + WX_API_KEY).toUpperCase();
	}

	/** 非空值按键名排序拼成 k=v&，末尾带 & */
	private static String joinSorted(Map<String, ?> params) {
		StringBuilder sb = new StringBuilder();
		// TreeMap sorts keys in case-sensitive natural order, so uppercase keys come before
		// lowercase ones. A null key in params would throw while the map is copied.
		for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(params).entrySet()) {
			Object value = entry.getValue();
			if (value != null && value.toString().length() > 0) {
				sb.append(entry.getKey()).append('=').append(value).append('&');
			}
		}
		return sb.toString();
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps a negative byte to two hex digits; for example, -1
				// prints as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Java platforms are required to provide both MD5 and UTF-8, so this path is not
			// expected to run.
			throw new IllegalStateException(e);
		}
	}
}
