package com.mivorio.dev130378.app172387;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client holding the binder
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
