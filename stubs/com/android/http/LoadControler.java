package com.android.http;

import java.util.concurrent.Future;

/**
 * Small replacement for the outside com.android.http library, written for this app: the handle of
 * one request started by {@link RequestManager#post}. After {@link #cancel()} no callback of that
 * request arrives.
 */
public class LoadControler {

	private volatile boolean cancelled;
	private Future<?> future;

	void setFuture(Future<?> future) {
		this.future = future;
	}

	boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
		if (future != null) {
			future.cancel(true);
		}
	}
}
