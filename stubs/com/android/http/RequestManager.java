package com.android.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Small replacement for the outside com.android.http library, written for this app: a real
 * form-encoded UTF-8 POST on a worker thread. The listener's onRequest() runs on the caller's
 * thread inside post(); onSuccess (HTTP 200, with the body) or onError (any other status or an I/O
 * error) is posted to the main thread, unless the request was cancelled.
 */
public class RequestManager {

	public interface RequestListener {
		void onRequest();

		void onSuccess(String response, String url, int actionId);

		void onError(String errorMsg, String url, int actionId);
	}

	private static final int TIMEOUT_MS = 10000;

	private static final RequestManager INSTANCE = new RequestManager();

	private final ExecutorService executor = Executors
			.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "RequestManager");
					t.setDaemon(true);
					return t;
				}
			});

	public static RequestManager getInstance() {
		return INSTANCE;
	}

	public LoadControler post(final String url, RequestMap params,
			final RequestListener listener, final int actionId) {
		final LoadControler controler = new LoadControler();
		final String body = params == null ? "" : params.toFormBody();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		if (listener != null) {
			listener.onRequest();
		}
		controler.setFuture(executor.submit(new Runnable() {
			@Override
			public void run() {
				String response = null;
				String error = null;
				try {
					response = send(url, body);
				} catch (IOException e) {
					error = e.getMessage() != null ? e.getMessage() : e.toString();
				}
				final String okBody = response;
				final String errorMsg = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (controler.isCancelled() || listener == null) {
							return;
						}
						if (errorMsg == null) {
							listener.onSuccess(okBody, url, actionId);
						} else {
							listener.onError(errorMsg, url, actionId);
						}
					}
				});
			}
		}));
		return controler;
	}

	private static String send(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			byte[] bytes = body.getBytes("UTF-8");
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) != -1) {
					buf.write(chunk, 0, n);
				}
				return new String(buf.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
