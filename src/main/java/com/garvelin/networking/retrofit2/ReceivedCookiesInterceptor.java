/*
 * OkHttp interceptor that merges every Set-Cookie header of each response into the
 * CookieProvider's stored jar and returns the response unchanged.
 */
package com.garvelin.networking.retrofit2;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ReceivedCookiesInterceptor implements Interceptor {
  private CookieProvider cookieProvider;
  private Context mContext;

  ReceivedCookiesInterceptor(Context context, CookieProvider cookieProvider) {
    this.mContext = context;
    this.cookieProvider = cookieProvider;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Response originalResponse = chain.proceed(chain.request());
    // Runs even when there is no Set-Cookie header, so the stored jar is loaded and written back
    // on every response.
    CookieJar.addAll(mContext, cookieProvider, originalResponse.headers("Set-Cookie"));
    return originalResponse;
  }
}
