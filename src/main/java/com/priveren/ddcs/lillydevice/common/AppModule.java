package com.priveren.ddcs.lillydevice.common;

import android.content.Context;

import cache.CacheDatabase;

class AppModule {

    private Context context;

    public AppModule(Context context) {
        this.context = context;
    }

    /**
     * Uses the argument's application context, not the stored context field.
     */
    CacheDatabase provideRepository(Context context) {
        CacheDatabase cacheDatabase = CacheDatabase.getInstance(context.getApplicationContext());
        return cacheDatabase;
    }

    final Context provideContext() {
        return context;
    }
}
