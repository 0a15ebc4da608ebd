/*
 * A bound client casts the IBinder it gets to ServiceBinder and calls getService; the cast works
 * only within the service's process.
 */
package app.teldarel.aa90751235;

import android.os.Binder;

/**
 * The binder a service returns from onBind: a client in the same process gets the service back
 * from it.
 */
public class ServiceBinder <T> extends Binder {

	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
