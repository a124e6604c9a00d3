package com.mivorio.dev781143.app1042051;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands the bound service to its clients.
 */
public class ServiceBinder<T extends Service> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        // Held weakly, so a client keeping the binder does not keep the service alive. get()
        // returns null once the service is gone.
        serviceReference = new WeakReference<>(service);
    }
}
