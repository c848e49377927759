/*
 * Static holder for one shared DeviceInjector. Each initialize call builds a new injector that
 * replaces the old one, and getInjector returns null until the first call.
 */
package com.priveren.ddcs.lillydevice.common;

import android.content.Context;

abstract class InjectorHolder {
    private static DeviceInjector injector;

    public static DeviceInjector initialize(Context context) {
        injector = DeviceInjectorImpl.builder()
                .appModule(new AppModule(context))
                .build();
        return injector;
    }

    public static DeviceInjector getInjector() {
        return injector;
    }
}
