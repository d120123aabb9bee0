/*
 * Carries a weak reference to a service so that a client can call the service directly.
 */
package com.elrerex.jordinsparkssongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind, so that a bound client reaches the service
 * object itself. The reference is weak, so a binder kept by a client does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * get() returns null once the service has been collected, so a client must check the result on
	 * each use.
	 */
	public final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<>(service);
	}
}
