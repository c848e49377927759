/*
 * Keeps the Context given at construction for ContextProvider, and builds an RxBleClient from the
 * application context of whatever Context is passed to provideRepository.
 */
package com.priveren.ddcs.lillydevice.common;

import android.content.Context;

import com.polidea.rxandroidble2.RxBleClient;

class AppModule {

    private Context context;

    public AppModule(Context context) {
        this.context = context;
    }

    RxBleClient provideRepository(Context context) {
        return RxBleClient.create(context.getApplicationContext());
    }

    final Context provideContext() {
        return context;
    }
}
