package com.mivorio.dev889414.app1043743;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; the weak reference lets the service go once it is destroyed.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
