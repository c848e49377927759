/*
 * Downloads the file at the URL given as params[0] and hands the response body's byte stream to
 * the listener. HandledCallback turns failures and non-2xx responses into onError. The call is
 * stored in activeCall before it is enqueued.
 */
package com.garvelin.networking.retrofit2;

import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;

import java.io.InputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Url;

public class FileDownloadTask extends BaseTask<FileDownloadTask.Service>
    implements ServerTask<InputStream, String> {

  public FileDownloadTask(Retrofit retrofit) {
    super(retrofit, Service.class);
  }

  @Override
  public void execute(final ApiListener<InputStream> listener, String... params) {
    if (listener != null) {
      listener.onPreExecute();
    }
    // params must hold at least one element, or this throws ArrayIndexOutOfBoundsException.
    String fileUrl = params[0];
    Call<ResponseBody> call = service.get(fileUrl);
    activeCall = call;
    call.enqueue(
        new HandledCallback<ResponseBody>(listener) {
          @Override
          protected void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
            // HandledCallback reaches here only with a non-null listener. The stream stays tied to
            // the response body, so the consumer must read and close it.
            listener.onSuccess(response.body().byteStream());
          }
        });
  }

  interface Service {
    @GET
    Call<ResponseBody> get(@Url String fileUrl);
  }
}
