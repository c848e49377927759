/*
 * Fetches the device list, choosing the request shape with GKConfig.isCro. On the CRO path it
 * calls get with platform[]=research_android already in the URL plus a research version query.
 * Otherwise it calls getAll on the plain path. Both send test=false. The call is stored in the
 * inherited activeCall before it is enqueued. A success body goes to onSuccess, a non-2xx response
 * becomes onError with the exception from RetrofitUtil.getExceptionFromErrorBody, and a transport
 * failure is passed on as it is.
 */
package com.garvelin.networking;

import android.content.Context;

import com.garvelin.data.models.device.DeviceList;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.GKConfig;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public class GetDeviceListTask extends BaseTask<GetDeviceListTask.Service>
    implements ServerTask<DeviceList, Void> {

  private static final String ENDPOINT = "reference/devices?platform[]=";
  private static final String RAW_ENDPOINT = "reference/devices";
  private static final String PLATFORMS_CRO = "research_android";

  private Context mContext;

  public GetDeviceListTask(Retrofit retrofit, Context context) {
    super(retrofit, Service.class);
    mContext = context;
  }

  @Override
  public void execute(final ApiListener<DeviceList> listener, Void... notUsed) {
    if (listener != null) {
      listener.onPreExecute();
    }
    // The three isCro checks must agree. Retrofit omits null @Query values, so the CRO request
    // becomes
    // reference/devices?platform[]=research_android&versionResearchAndroid=1.14.2RS&test=false,
    // while the other path sends reference/devices?test=false.
    String url = (GKConfig.isCro(mContext)) ? (ENDPOINT + PLATFORMS_CRO) : RAW_ENDPOINT;
    String researchAndroidVersion =
        (GKConfig.isCro(mContext)) ? "1.14.2RS" : null;
    Call<DeviceList> call;
    if (GKConfig.isCro(mContext)) {
      call = service.get(url, null, null, researchAndroidVersion, Boolean.FALSE);
    } else {
      call = service.getAll(url, Boolean.FALSE);
    }
    activeCall = call;
    call.enqueue(
        new Callback<DeviceList>() {
          @Override
          public void onFailure(Call<DeviceList> call, Throwable t) {
            if (listener != null) {
              listener.onError(t);
            }
          }

          @Override
          public void onResponse(Call<DeviceList> call, Response<DeviceList> response) {
            // With no listener the response is dropped unread.
            if (listener == null) {
              return;
            }
            if (response.isSuccessful()) {
              listener.onSuccess(response.body());
            } else {
              listener.onError(RetrofitUtil.getExceptionFromErrorBody(response));
            }
          }
        });
  }

  interface Service {
    @GET
    Call<DeviceList> get(
        @Url String url,
        @Query("versionAndroid") String versionAndroid,
        @Query("versionC4cAndroid") String versionC4c,
        @Query("versionResearchAndroid") String versionResearch,
        @Query("test") Boolean test);

    @GET
    Call<DeviceList> getAll(@Url String url, @Query("test") Boolean test);
  }
}
