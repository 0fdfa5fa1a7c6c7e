package com.prinolix.suaraburung.cendrawasih;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its service.
 */
public class ServiceBinder<S extends Service> extends Binder {

    /**
     * Weak so a client holding the binder does not keep a destroyed service alive. get() may then
     * give null.
     */
    final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
