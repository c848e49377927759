/*
 * Looks up users by a device serial number through a PUT to "kiosk/find_user_by_serial_number".
 * Each request sends the provider cookie stored in AppPreferences and an auth-token header derived
 * from the body and a provider auth token. On 200 the listener gets the parsed users, deduplicated
 * by email and possibly empty, and any Set-Cookie header then replaces the stored cookie;
 * GKGetTokenAuthKeyTask and GKKioskLoginTask also read this cookie. A 421 becomes an
 * AuthorizationException. Other codes show an AlertDialog with the server's error text or a
 * generic message, then call onGenericError.
 */
package com.garvelin.library.servertasks.user;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import app.preferences.AppPreferences;

import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.library.R;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.AuthorizationException;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.HandledCallback;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.Logging;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PUT;

public class GKFindUserBySerialNumberTask extends BaseTask<GKFindUserBySerialNumberTask.Service>
    implements ServerTask<List<GKUser>, String> {

    private static final String USERS = "users";
    private static final String SERIAL_NUMBER = "serialNumber";

    private Context mContext;

    public GKFindUserBySerialNumberTask(final Context context) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mContext = context;
    }

    /**
     * Same email-based deduplication as in patient search: the first user with a given email is
     * kept. The logged count is taken after duplicates are removed.
     */
    private List<GKUser> parseUsersArray(JsonArray usersJsonArray) {
        List<GKUser> parsedUsers = new ArrayList<>();
        Gson gson = new Gson();

        for (JsonElement userJson : usersJsonArray) {
            GKUser newGKUser = new GKUser(gson.fromJson(userJson, GKUser.GKUserGson.class));
            if(parsedUsers.stream().noneMatch(gkUser -> gkUser.email.equals(newGKUser.email))) {
                parsedUsers.add(newGKUser);
            }
        }
        logger.i(Logging.Tags.NONE, "Found " + parsedUsers.size() + " users");
        return parsedUsers;
    }

    @Override
    public void execute(final ApiListener<List<GKUser>> listener, String... params) {

        // params[0] is the serial number and params[1] is the provider auth token; any other count
        // throws before a request is made or the listener is touched.
        if (2 != params.length) {
            throw new IllegalArgumentException("Should have 2 parameter - serialNumber and GKProvider authToken");
        }

        JsonObject body = new JsonObject();
        body.addProperty(SERIAL_NUMBER, params[0]);

        // Only the filtered form of the body is logged; the unfiltered text is what the token
        // helper receives below.
        String bodyString = filterPersonalInfoFromJson(body.toString());
        logger.d(bodyString);
        // The cookie is read from AppPreferences when the call is created, so a cookie saved by an
        // earlier response is used here.
        activeCall = service.put(AppPreferences.getProviderCookieKey(mContext), getGarvelinAuthToken(body.toString(), params[1]), body);
        ((Call<JsonObject>) activeCall).enqueue(new HandledCallback<JsonObject>(listener) {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                listener.onError(t);
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                int responseCode = response.code();
                if (responseCode == 200) {
                    JsonObject responseJsonObject = response.body();

                    List<GKUser> patientsList = new ArrayList<>();
                    // A 200 with no body or no "users" key is still a success, with an empty list,
                    // not an error.
                    if (responseJsonObject != null && responseJsonObject.has(USERS)) {
                        patientsList = parseUsersArray(responseJsonObject.getAsJsonArray(USERS));
                    }
                    listener.onSuccess(patientsList);

                    // get the cookie info for the current provider
                    String cookieHeader = response.headers().get("Set-Cookie");
                    // This is stored after onSuccess has run, so code inside onSuccess still reads
                    // the previous cookie. If the header is absent, the stored cookie is kept.
                    if (cookieHeader != null) {
                        AppPreferences.setProviderCookieKey(mContext, cookieHeader);
                    }
                } else {
                    logger.e("API call failed with status code: " + responseCode);
                    if (responseCode == 421) {
                        listener.onError(new AuthorizationException());
                    } else {
                        // The generic message stays unless the error body parses to an object with
                        // an "error" member. Example: {"error":"Unknown device"} makes the dialog
                        // show "Unknown device", while a body that is not a JSON object is logged
                        // and leaves the generic text.
                        String errorMessage = mContext.getString(R.string.error_making_server_request);
                        String errorResponse = RetrofitUtil.readErrorBody(response);

                        try {
                            JsonParser parser = new JsonParser();
                            JsonElement jsonElement = parser.parse(errorResponse);
                            JsonObject jo = jsonElement.getAsJsonObject();
                            JsonElement errorFormat = jo.get("error");

                            if (errorFormat != null) {
                                errorMessage = errorFormat.getAsString();
                            }
                        }
                        catch(Exception e) {
                            logger.e(Logging.Tags.NONE, e.getMessage());
                            logger.e(Logging.Tags.NONE, errorResponse);
                        }

                        // mContext must be able to host a dialog, for example an Activity with an
                        // AppCompat theme. The dialog is shown before onGenericError, so both the
                        // dialog and the listener's own error handling take place.
                        new AlertDialog.Builder(mContext)
                                .setTitle(R.string.error)
                                .setMessage(errorMessage)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                        listener.onGenericError(mContext);
                    }
                }
            }
        });
    }

    /**
     * Both headers are given per call: the stored provider cookie and the computed auth token.
     */
    interface Service {
        String ENDPOINT = "kiosk/find_user_by_serial_number";
        @PUT(ENDPOINT)
        Call<JsonObject> put(@Header("Cookie") String cookie,
                             @Header("GarvelinAuthToken") String authorization,
                             @Body JsonObject jsonObject);
    }
}
