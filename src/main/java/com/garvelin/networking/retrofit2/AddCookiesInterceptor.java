/*
 * OkHttp interceptor that adds to each outgoing request a Cookie header built from the
 * CookieProvider's stored cookies.
 */
package com.garvelin.networking.retrofit2;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AddCookiesInterceptor implements Interceptor {
  private CookieProvider cookieProvider;
  private Context mContext;

  AddCookiesInterceptor(Context context, CookieProvider cookieProvider) {
    this.mContext = context;
    this.cookieProvider = cookieProvider;
  }

  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    Request.Builder builder = chain.request().newBuilder();
    // A Cookie header the caller already set wins, and the stored cookies are not merged into it.
    if (chain.request().header("Cookie") == null) {
      String cookie = cookieProvider.getCookiesString(this.mContext);
      // If the provider returns null, the request goes out unchanged.
      if (cookie != null) {
        builder.addHeader("Cookie", cookie);
      }
    }
    return chain.proceed(builder.build());
  }
}
