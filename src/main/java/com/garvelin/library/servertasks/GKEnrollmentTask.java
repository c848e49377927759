/*
 * Enrolls a new user by POSTing the serialized EnrollUserModel plus device information, then
 * reports the user's enrollment type through an ApiListener. A 200 reply is read for the returned
 * user's enrollment type. For 500 and 422 replies, parseResponseError extracts the "errors" object
 * and EnrollmentErrorWrapper.getError condenses it into one error code, which becomes the
 * Throwable message. Any other status falls back to the listener's generic error.
 */
package com.garvelin.library.servertasks;

import android.content.Context;

import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.library.models.EnrollUserModel;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.net.HttpURLConnection;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GKEnrollmentTask extends BaseTask<GKEnrollmentTask.Service> {

    private static final String ENROLLMENT_URL = "enrollments";
    private static final String ERRORS = "errors";
    private Context mContext;
    private EnrollUserModel mEnrollUserModel;

    public GKEnrollmentTask(Context context, EnrollUserModel enrollUserModel) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        this.mEnrollUserModel = enrollUserModel;
        this.mContext = context;
    }

    public void execute(final ApiListener<GKUser.EnrollmentType> listener) {
        listener.onPreExecute();

        // Gson turns the model into a JSON object, and deviceInformation is then added next to its
        // fields, replacing any property of the same name.
        JsonObject params = new Gson().toJsonTree(mEnrollUserModel).getAsJsonObject();
        params.add("deviceInformation", buildProductJson(mContext));

        activeCall = service.enroll(params);
        ((Call<JsonElement>) activeCall).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {

                    // Expects a body holding a "user" object; only its enrollmentType is read,
                    // through GKUser.GKUserGson.
                    GKUser.EnrollmentType enrollmentType = new Gson().
                            fromJson(response.body().getAsJsonObject().get("user"),
                                    GKUser.GKUserGson.class).enrollmentType;

                    // A user with no enrollment type is reported as NO_CODE, so onSuccess never
                    // receives null.
                    if (enrollmentType == null) enrollmentType = GKUser.EnrollmentType.NO_CODE;
                    listener.onSuccess(enrollmentType);

                } else if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR
                        || response.code() == 422) {
                    JsonElement errors = parseResponseError(response);
                    if (errors != null) {
                        EnrollmentErrorWrapper wrapper =
                                new Gson().fromJson(errors, EnrollmentErrorWrapper.class);
                        // The message is one of the wrapper's public code constants, or an empty
                        // string when no known code appears; for example, {"email":["other"]}
                        // gives "".
                        listener.onError(new Throwable(wrapper.getError()));
                    } else {
                        // Error bodies that aren't a JSON object, or that lack "errors", end up as
                        // the generic error.
                        listener.onGenericError(mContext);
                    }
                } else {
                    listener.onGenericError(mContext);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                listener.onError(t);
            }
        });
    }

    /*
    {
        "errors": {
            "email": [ "email_taken" ],
            "password": [ "invalid_password" ]
        }
    }
    */
    public class EnrollmentErrorWrapper {

        public static final String EMAIL_TAKEN = "email_taken";
        public static final String INVALID_EMAIL_OR_PASSWORD = "invalid_email_or_password";
        public static final String INVALID_CODE = "invalid_code";
        public static final String INVALID_PASSWORD = "invalid_password";

        private static final String EMAIL = "email";
        private static final String PASSWORD = "password";
        private static final String CODE = "code";

        /**
         * Each key of the errors object maps to an array of codes. A missing key leaves its array
         * null, which getError checks before use.
         */
        @SerializedName(EMAIL)
        private String[] emailErrors;

        @SerializedName(PASSWORD)
        private String[] passwordErrors;

        @SerializedName(CODE)
        private String[] codeErrors;

        // Returns the first known error, checked in order: email, code, password
        public String getError() {
            // With the sample above, email holds email_taken, so email_taken is returned and the
            // password list is never read. invalid_email_or_password is only returned when
            // email_taken is absent.
            if (emailErrors != null) {
                if (Arrays.asList(emailErrors).contains(EMAIL_TAKEN)) {
                    return EMAIL_TAKEN;
                } else if (Arrays.asList(emailErrors).contains(INVALID_EMAIL_OR_PASSWORD)) {
                    return INVALID_EMAIL_OR_PASSWORD;
                }
            }
            if (codeErrors != null && codeErrors.length > 0) {
                if (Arrays.asList(codeErrors).contains(INVALID_CODE)) {
                    return INVALID_CODE;
                }
            }
            if (passwordErrors != null && passwordErrors.length > 0) {
                if (Arrays.asList(passwordErrors).contains(INVALID_PASSWORD)) {
                    return INVALID_PASSWORD;
                }
            }
            return "";
        }
    }

    /**
     * The method returns null when the error body is not a JSON object or when "errors" is
     * absent.
     */
    private JsonElement parseResponseError(Response<JsonElement> response) {
        String jsonString = RetrofitUtil.readErrorBody(response);
        try {
            // getAsJsonObject throws IllegalStateException when the body parses as an array or a
            // primitive, and malformed text throws JsonParseException; either way the result is
            // null.
            JsonObject jsonObject = new JsonParser().parse(jsonString).getAsJsonObject();
            return jsonObject.get(ERRORS);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    interface Service {
        /**
         * Full path is /api/v3/enrollments. The reply is a raw JsonElement, so success and error
         * bodies are parsed by hand above.
         */
        @POST("/api/v3/" + ENROLLMENT_URL)
        Call<JsonElement> enroll(@Body JsonObject body);
    }

}
