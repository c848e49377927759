/*
 * Contract for tasks started with a listener and typed varargs parameters.
 */
package com.garvelin.networking.retrofit2;

import com.garvelin.networking.ApiListener;

public interface ServerTask<T, P> {

  public void execute(ApiListener<T> listener, P... params);
}
