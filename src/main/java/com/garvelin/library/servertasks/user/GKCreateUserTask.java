/*
 * Registers a new account by POSTing a JSON body built from a CreateUserModel, and reports the
 * outcome through an ApiListener. execute calls onPreExecute, rejects a blank email or password
 * locally, then stores the call in activeCall and enqueues it. getJsonObject assembles the
 * top-level body and getParams the nested "user" object. Every outcome reaches onResponseFinish as
 * a string: "success" goes to onSuccess, and any other text becomes the message of the Exception
 * passed to onError.
 */
package com.garvelin.library.servertasks.user;

import android.content.Context;

import com.garvelin.data.gkmodels.GKAddress;
import com.garvelin.library.R;
import com.garvelin.library.models.CreateUserModel;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GKCreateUserTask extends BaseTask<GKCreateUserTask.Service> {

    /**
     * Receives onPreExecute at the start of execute, followed by onSuccess or onError.
     */
    private final ApiListener<String> mLoginListener;
    protected final Context mContext;
    protected final Logging mLogger;
    private static final String USER = "user";
    private static final String PRO_CONNECT = "proConnect";
    private static final String CODE = "code";
    private static final String CONSENTS = "consents";
    private CreateUserModel mParams;

    private static final String LINE1 = "line1";
    private static final String LINE2 = "line2";
    private static final String CITY = "city";
    private static final String STATE = "state";
    private static final String ZIPCODE = "zipcode";
    private static final String COUNTRY = "country";
    private static final String PASSWORD = "password";
    private static final String NEWS_LETTER = "newsLetter";

    /**
     * Combined with "/api/v2/" to form the POST path "/api/v2/users".
     */
    private static final String GK_CREATE_USER_LOCATION = "users";

    interface Service {

        @POST("/api/v2/" + GK_CREATE_USER_LOCATION)
        Call<JsonElement> createUser(@Body JsonObject request);

    }

    public GKCreateUserTask(
            Context context, CreateUserModel params, ApiListener<String> listener) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mContext = context;
        mLoginListener = listener;
        mParams = params;
        mLogger = Logging.getLoggerForThisClass();
    }

    /**
     * The body looks like {"user": {...}, "proConnect": {"code": ...}, "deviceInformation": ...,
     * "consents": [...]}. proConnect appears only for a non-empty provider code, and consents only
     * for a non-null list; an empty list still yields "consents": [].
     */
    private JsonObject getJsonObject() {
        JsonObject requestJson = new JsonObject();
        requestJson.add(USER, getParams());
        if (mParams.getProviderCode() != null && !mParams.getProviderCode().isEmpty()) {
            JsonObject proConnect = new JsonObject();
            proConnect.addProperty(CODE, mParams.getProviderCode());
            requestJson.add(PRO_CONNECT, proConnect);
        }
        // Device details come from buildProductJson, called with the task's context.
        requestJson.add("deviceInformation", buildProductJson(mContext));
        if (mParams.getConsents() != null) {
            JsonArray consentArray = new JsonArray();
            for (String consent : mParams.getConsents()) {
                consentArray.add(consent);
            }
            requestJson.add(CONSENTS, consentArray);
        }
        return requestJson;
    }

    private JsonObject getParams() {
        JsonObject params = new JsonObject();
        params.addProperty("email", mParams.getEmail().toLowerCase());
        params.addProperty(PASSWORD, mParams.getPassword());
        params.addProperty("firstName", mParams.getFirstName());
        params.addProperty("lastName", mParams.getLastName());
        params.addProperty(NEWS_LETTER, mParams.isSendNews());
        params.addProperty("receiveSms", mParams.isReceiveSms());
        GKAddress address = mParams.getAddress();
        // Inside the address, Gson writes a null line or city as JSON null. The country is always
        // the fixed "USA", whatever the address holds.
        if (address != null) {
            JsonObject addressJson = new JsonObject();
            addressJson.addProperty("line1", address.line1);
            addressJson.addProperty("line2", address.line2);
            addressJson.addProperty("city", address.city);
            addressJson.addProperty("state", address.state);
            addressJson.addProperty("zipcode", address.zipcode);
            addressJson.addProperty("country", "USA");
            params.add("address", addressJson);
        }
        if (mParams.getCountryOfResidence() != null) {
            params.addProperty("countryOfResidence", mParams.getCountryOfResidence());
        }
        if (mParams.getPhone() != null) {
            params.addProperty("phone", mParams.getPhone());
        }
        // The date of birth is sent as an ISO 8601 GMT string produced by DateUtil.
        if (mParams.getDob() != null) {
            params.addProperty("dateOfBirth", DateUtil.formatDateAsISO8601GmtString(mParams.getDob()));
        }
        if (mParams.getMrn() != null) {
            params.addProperty("mrn", mParams.getMrn());
        }
        if (mParams.getTod() != null) {
            params.addProperty("diabetesType", mParams.getTod());
        }
        if (mParams.getGuardianEmail() != null) {
            params.addProperty("guardianEmail", mParams.getGuardianEmail());
        }
        return params;
    }

    public void execute(){
        mLoginListener.onPreExecute();
        // The email is lowercased and then trimmed, so "   " counts as empty. In that case no
        // request is sent and the listener gets the localized incorrect email/password message. A
        // null email or password throws NullPointerException here.
        if (mParams.getEmail().toLowerCase().trim().isEmpty() || mParams.getPassword().trim().isEmpty()) {
            onResponseFinish(mContext.getString(R.string.sync_error_incorrect_email_password));
            return;
        }

        // The call is kept in the inherited activeCall field before being enqueued; the cast gives
        // the callback its JsonElement type.
        activeCall = MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, mContext).create(Service.class).createUser(getJsonObject());
        ((Call<JsonElement>) activeCall).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                int code = response.code();
                // Neither a body nor an error body means the server returned nothing usable, so
                // the generic server-request message is used.
                if (response.body() == null && response.errorBody() == null) {
                    onResponseFinish(mContext.getString(R.string.error_making_server_request));
                } else if (response.errorBody() != null || code == 422) {
                    // The error body's "error" field becomes the message, so {"error":"Email
                    // taken"} yields "Email taken". A parse failure, a missing field or a
                    // non-string value is caught and falls back to the generic message.
                    String errorResponseBody = RetrofitUtil.readErrorBody(response);
                    try {
                        JsonElement errorJsonElement = new JsonParser().parse(errorResponseBody).getAsJsonObject().get("error");
                        onResponseFinish(errorJsonElement.getAsString());
                    } catch (Exception e) {
                        onResponseFinish(mContext.getString(R.string.error_making_server_request));
                    }
                } else {
                    // The body is passed through filterPersonalInfoFromJson before verbose
                    // logging. Nothing from it reaches the listener, which only receives
                    // "success".
                    String jsonResponse = filterPersonalInfoFromJson(response.body().toString());
                    mLogger.v(Logging.Tags.SYNC, "response: " + jsonResponse);
                    onResponseFinish("success");
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // An UnknownHostException maps to the no-internet message; every other failure
                // gets the generic server-request message.
                if (t instanceof UnknownHostException) {
                    onResponseFinish(mContext.getString(R.string.no_internet_connection_error_message));
                } else {
                    onResponseFinish(mContext.getString(R.string.error_making_server_request));
                } 
            }
        });
    }

    /**
     * Calls equals on the argument, so it needs a non-null string. Every call site here passes a
     * string literal, a resource string or a JSON string value.
     */
    private void onResponseFinish(String response) {
        if (response.equals("success")) {
            mLoginListener.onSuccess(response);
        } else {
            mLoginListener.onError(new Exception(response));
        }
    }
}
