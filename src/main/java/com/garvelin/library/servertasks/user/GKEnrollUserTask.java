/*
 * Sends an enrollment sign-up (activation code, email, password, date of birth, SMS choice) as a
 * POST to "enroll/sign_up" and reports the outcome to an ApiListener as a status string. The
 * constructor builds the request body once. execute then picks either a MockCall when tests are
 * running or the real service call, stores it in activeCall and enqueues it. On HTTP 200 the
 * body's enrolled site is saved to AppPreferences before the listener hears "success". Any other
 * code is reduced to the server's error text or a generic message, and network failures are mapped
 * to localized messages.
 */
package com.garvelin.library.servertasks.user;

import android.content.Context;

import app.preferences.AppPreferences;

import com.garvelin.library.R;
import com.garvelin.library.mock.MockObjects;
import com.garvelin.localpersistence.mock.MockCall;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.HandledCallback;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.MockUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.UnknownHostException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GKEnrollUserTask extends BaseTask<GKEnrollUserTask.Service> implements ServerTask<String, Void> {

    /**
     * JSON key read from a 200 body by processResponse; its value is added to the enrolled sites
     * kept in AppPreferences.
     */
    private static final String ENROLLED_SITE = "enrolledSite";
    private Context mContext;
    private Request mRequest;

    public static final String ERROR_ALREADY_PROCONNECTED = "User is already ProConnected";
    /**
     * Also used as the error body of the mock 500 response that execute builds during tests.
     */
    public static final String ERROR_GIVEN_PAIR_NOT_FOUND = "ApiForm with given activation code/dob pair not found";
    public static final String ERROR_HTTP = "http";

    public GKEnrollUserTask(Retrofit retrofit,
                            Context context,
                            String activationCode,
                            String email,
                            String password,
                            Date dateOfBirth,
                            Boolean receiveSms) {
        super(retrofit, Service.class);
        mContext = context;
        // Request formats the date as an ISO 8601 GMT string here, so the body is fixed before
        // execute runs and every execute sends the same values.
        mRequest = new Request(activationCode, email, password, dateOfBirth, receiveSms);
    }

    /**
     * Only the exact string "success" counts as success; any other status, including an empty
     * server error string, reaches onError as the message of a new Exception. With a null listener
     * the result is dropped.
     */
    private void onResponseFinish(final ApiListener<String> listener, final String status) {
        if (listener == null) {
            return;
        }
        if (status.equals("success")) {
            listener.onSuccess(status);
        } else {
            listener.onError(new Exception(status));
        }
    }

    /**
     * A body without "enrolledSite", or one that is not a JSON object, is only logged, and the
     * caller still reports success, because onResponseFinish runs whether or not this step stored
     * anything.
     */
    private void processResponse(final String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String enrolledSite = jsonObject.getString(ENROLLED_SITE);
            AppPreferences.addEnrolledSite(mContext, enrolledSite);
        } catch (JSONException e) {
            logger.e(Logging.Tags.NONE, e.toString());
        }
    }

    @Override
    public void execute(ApiListener<String> listener, Void... params) {
        // onPreExecute fires before the call is built, so the listener hears about the start even
        // in the mock path.
        if (listener != null) {
            listener.onPreExecute();
        }

        Call<JsonElement> call;

        // In tests the activation code drives the outcome: "success" yields a 200 with the mock
        // enrollment body, and any other code yields a 500 whose error body is
        // ERROR_GIVEN_PAIR_NOT_FOUND.
        if (MockUtil.isRunningTest()) {
            if (mRequest.activationCode.equals("success")) {
                call = new MockCall.Builder<>(JsonElement.class)
                    .responseCode(200)
                    .body(MockObjects.getGKEnrollUserResponse())
                    .build();
            } else {
                call = new MockCall.Builder<>(JsonElement.class)
                    .responseCode(500)
                    .errorBody(ERROR_GIVEN_PAIR_NOT_FOUND)
                    .build();
            }
        } else {
            call = service.post(mRequest);
        }

        activeCall = call;

        call.enqueue(new HandledCallback<JsonElement>(listener) {
            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                if (listener == null) {
                    return;
                }
                // UnknownHostException means the host name could not be resolved, so it gets the
                // no-internet message; every other throwable gets the generic request error, and
                // the original throwable is not passed on.
                if (t instanceof UnknownHostException) {
                    listener.onError(new Exception(mContext.getString(R.string.no_internet_connection_error_message)));
                } else {
                    listener.onError(new Exception(mContext.getString(R.string.error_making_server_request)));
                }
            }

            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                int responseCode = response.code();
                if (responseCode == 200) {
                    // The Gson tree is turned back into text so that the logging step and
                    // processResponse, which uses org.json, both work on the same string.
                    String jsonResponse = response.body().toString();
                    logger.v(Logging.Tags.NONE, "response: " + filterPersonalInfoFromJson(jsonResponse));
                    // The enrolled site is stored before the listener is told, so code in
                    // onSuccess already sees the updated preference.
                    processResponse(jsonResponse);
                    onResponseFinish(listener, "success");
                } else { // if error
                    String errorResponse = RetrofitUtil.readErrorBody(response);

                    // Error bodies are read as {"error": "..."}. If parsing fails or there is no
                    // "error" string, the problem is logged and the listener gets the generic
                    // request error.
                    String errorStatus;
                    // Example: {"error":"Invalid code"} gives errorStatus "Invalid code", which
                    // onResponseFinish passes to onError. With no "error" key, errorFormat is null
                    // and getAsString throws, which the catch turns into the generic message.
                    try {
                        JsonParser parser = new JsonParser();
                        JsonElement jsonElement = parser.parse(errorResponse);
                        JsonObject jo = jsonElement.getAsJsonObject();
                        JsonElement errorFormat = jo.get("error");
                        errorStatus = errorFormat.getAsString();
                    } catch (Exception e) {
                        logger.e(Logging.Tags.NONE, e.getMessage());
                        logger.e(Logging.Tags.NONE, errorResponse);
                        errorStatus = mContext.getString(R.string.error_making_server_request);
                    }
                    onResponseFinish(listener, errorStatus);
                }
            }
        });
    }

    /**
     * Retrofit interface; ENDPOINT is resolved against the base URL of the Retrofit instance given
     * to the constructor, and the Request is serialized by that instance's converter.
     */
    interface Service {
        String ENDPOINT = "enroll/sign_up";
        @POST(ENDPOINT)
        Call<JsonElement> post(@Body Request request);
    }

    /**
     * dateOfBirth is held as a preformatted string, so the body carries the ISO 8601 GMT text
     * rather than a serialized Date.
     */
    private static class Request {
        String activationCode;
        String email;
        String password;
        String dateOfBirth;
        Boolean receiveSms;

        Request(String activationCode, String email, String password, Date dateOfBirth, Boolean receiveSms) {
            this.activationCode = activationCode;
            this.email = email;
            this.password = password;
            this.dateOfBirth = DateUtil.formatDateAsISO8601GmtString(dateOfBirth);
            this.receiveSms = receiveSms;
        }
    }

}
