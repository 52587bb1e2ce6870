/*
 * Wraps a service in a Binder so that a caller that binds can get that same instance back through
 * getService.
 */
package com.pelbetra.hananattaki;

import android.os.Binder;

/**
 * Hands a bound caller the service that returned it from onBind().
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
