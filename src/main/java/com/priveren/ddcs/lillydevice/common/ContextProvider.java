/*
 * Provider that hands out the AppModule's stored Context. It throws a NullPointerException with
 * the message below if the module returns null. DeviceInjectorImpl wraps it so the Context is read
 * once.
 */
package com.priveren.ddcs.lillydevice.common;

import android.content.Context;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContextProvider implements Provider<Context> {
  private final AppModule module;

  public ContextProvider(AppModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return Preconditions.checkNotNull(
        module.provideContext(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ContextProvider create(AppModule module) {
    return new ContextProvider(module);
  }
}
