package com.mivorio.dev710560.app928037;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a bound service hands its clients: a weak reference to the service itself. */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		// Weak, so a client holding the binder does not keep the service alive. get() may then
		// return null.
		serviceReference = new WeakReference<T>(service);
	}
}
