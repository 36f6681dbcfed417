/*
 * Wraps one service object in a Binder so a bound client can get it with getService.
 */
package com.fennorex.locko.music;

import android.os.Binder;

/**
 * Hands bound clients the service.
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
