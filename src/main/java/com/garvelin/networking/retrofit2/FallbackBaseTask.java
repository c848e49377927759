/*
 * Base for tasks that retry a failed request against the default US server. Subclasses call
 * processOnFailure from their onFailure. While mTryDefault is true, refreshCallWithDefaultServer
 * points GKConfig.GLOBAL_API_BASE_URL at the US default, rebuilds service from a fresh global
 * Retrofit, and lets callDefaultTask reissue the request. Otherwise the global URL is reset and
 * the error is delivered.
 */
package com.garvelin.networking.retrofit2;

import android.content.Context;

import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.util.GKConfig;

import retrofit2.Retrofit;

public abstract class FallbackBaseTask<S> extends BaseTask<S> {

    /**
     * A retry happens whenever this is true. Only subclass code can set it false, which makes the
     * next failure report the error instead.
     */
    protected boolean mTryDefault = true;
    protected Context context;
    protected GKUser user;
    protected CookieProvider cookieProvider;

    protected abstract void callDefaultTask(ApiListener listener);

    public FallbackBaseTask(Context context, Retrofit retrofit, GKUser user, CookieProvider cookieProvider, Class<S> service) {
        super(retrofit, service);
        this.context = context;
        this.user = user;
        this.cookieProvider = cookieProvider;
    }


    /*
        processOnFailure needs to be called in the onFailure method.
     */
    protected void processOnFailure(Throwable t, ApiListener listener) {
        //when no retry against the default server happens, the global api base url is reset
        //before the error is reported
        if (!refreshCallWithDefaultServer(listener)) {
            GKConfig.GLOBAL_API_BASE_URL = "https://global.api.example";
            // The listener is not null-checked here, so callers must pass a non-null one.
            listener.onError(t);
        }
    }

    protected boolean refreshCallWithDefaultServer(ApiListener listener) {
        if (mTryDefault) {
            GKConfig.GLOBAL_API_BASE_URL = GKConfig.DEFAULT_US_API_BASE_URL;
            Retrofit retrofit = RetrofitUtil.createGlobalServerRetrofit(context, user, cookieProvider);
            // Replaces the inherited service so that the request made by callDefaultTask goes
            // through the newly built Retrofit.
            this.service = retrofit.create(getServiceClass());
            callDefaultTask(listener);
            return true;
        }
        return false;
    }

}
