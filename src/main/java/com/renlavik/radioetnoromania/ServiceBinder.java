package com.renlavik.radioetnoromania;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a service returns from onBind: its clients read the service back through serviceRef. */
public class ServiceBinder<S extends Service> extends Binder {
  public final WeakReference<S> serviceRef;

  public ServiceBinder(S service) {
    serviceRef = new WeakReference<S>(service);
  }
}
