/*
 * Retrofit callback that passes transport failures to an ApiListener as onError. A non-2xx
 * response becomes an Exception carrying the error body text. A successful response goes to
 * onSuccess, which subclasses may override. Nothing is delivered when the listener is null.
 */
package com.garvelin.networking.retrofit2;

import com.garvelin.networking.ApiListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class HandledCallback<T> implements Callback<T> {

  private ApiListener mListener;

  public HandledCallback(ApiListener listener) {
    mListener = listener;
  }

  @Override
  public void onFailure(Call<T> call, Throwable t) {
    if (mListener != null) {
      mListener.onError(t);
    }
  }

  @Override
  public void onResponse(Call<T> call, Response<T> response) {
    if (mListener != null) {
      if (response.isSuccessful()) {
        onSuccess(call, response);
      } else {
        String errorStr = RetrofitUtil.readErrorBody(response);
        mListener.onError(new Exception(errorStr));
      }
    }
  }

  protected void onSuccess(Call<T> call, Response<T> response) {
    mListener.onSuccess(response.body());
  }
}
