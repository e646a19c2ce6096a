/*
 * Wraps one service object in a Binder, so a client bound in the same process calls getService and
 * uses that object directly.
 */
package com.nordeto.beyoncebestofmusic;

import android.os.Binder;

/**
 * Hands the service to a client bound in the same process.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
