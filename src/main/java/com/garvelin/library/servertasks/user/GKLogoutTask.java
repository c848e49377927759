/*
 * Signs the user out by sending an HTTP DELETE to the v2 sign-out endpoint, with a JSON body
 * naming this device's GUID. A 200 reports "success" through onSuccess. Any other status becomes
 * an error message taken from the error body, and a transport failure is wrapped in a
 * ConnectivityException. No outcome here clears the stored cookie.
 */
package com.garvelin.library.servertasks.user;

import android.content.Context;

import com.garvelin.library.R;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.util.exception.ConnectivityException;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import app.preferences.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.HTTP;

public class GKLogoutTask extends BaseTask<GKLogoutTask.Service> {

    private static final String GK_LOGOUT_LOCATION = "users/sign_out";

    protected final Context context;
    private final ApiListener<String> mLogoutListener;

    public GKLogoutTask(Context context, ApiListener<String> pLogoutListener) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        this.context = context;
        mLogoutListener = pLogoutListener;
    }

    /**
     * Only the literal "success" reaches onSuccess; any other text, including "", becomes the
     * message of the Exception passed to onError.
     */
    private void onResponseFinish(String result) {
        if (result.equals("success")) {
            mLogoutListener.onSuccess(result);

        } else {
            mLogoutListener.onError(new Exception(result));
        }
    }

    public void execute() {
        mLogoutListener.onPreExecute();

        Retrofit retrofit = MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context);
        Service service = retrofit.create(Service.class);

        // Built by concatenation: a device GUID of abc gives {"user_logout":{"device_id":"abc"}}.
        String json = "{\"user_logout\":{\"device_id\":\"" + AppPreferences.getDeviceGuid(context) + "\"}}";

        Call<JsonElement> call = service.logout(json);
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                mLogoutListener.onError(new ConnectivityException(t));
            }

            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response)  {
                // Only status 200 counts as success, and its body is not read.
                if (response.code() == 200) {
                    onResponseFinish("success");
                } else {
                    // An "error" field string becomes the message, and text that makes the parser
                    // throw JsonSyntaxException is passed on verbatim. JSON that is not an object
                    // or has no "error" field falls to the generic message in the last catch.
                    String errorBody = RetrofitUtil.readErrorBody(response);
                    try {
                        JsonParser parser = new JsonParser();
                        JsonElement rootObj = parser.parse(errorBody);
                        if (rootObj == null) {
                            onResponseFinish("");
                        } else {
                            onResponseFinish(rootObj.getAsJsonObject().get("error").getAsString());
                        }

                    //response is not a json
                    } catch (JsonSyntaxException e) {
                        logger.e(e.getMessage());
                        logger.e(errorBody);
                        onResponseFinish(errorBody);
                    } catch (Exception e) {
                        logger.e(e.getMessage());
                        logger.e(errorBody);
                        onResponseFinish(context.getString(R.string.error_making_server_request));
                    }
                }
            }
        });
    }

    // RETROFIT SERVICE
    interface Service {
        @HTTP(method = "DELETE", path = "/api/v2/" + GK_LOGOUT_LOCATION, hasBody = true)
        Call<JsonElement> logout(@Body String jsonBody);
    }

}
