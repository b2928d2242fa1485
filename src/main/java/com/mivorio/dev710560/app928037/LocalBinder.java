package com.mivorio.dev710560.app928037;

/** The binder of the playback service, which only runs in this app's process. */
public class LocalBinder<T> extends ServiceBinder<T>
{
	/**
	 * The service instance is handed to ServiceBinder as it is.
	 */
	public LocalBinder(T service)
	{
		super(service);
	}
}
