/*
 * Searches for patients by first name, last name and date of birth with a PUT to
 * "kiosk/find_patient". The request carries an auth-token header computed from the request JSON
 * and the provider's token. execute checks and unpacks four positional params, builds
 * {"users":[{firstName,lastName,dateOfBirth}]} and enqueues the call. A 2xx response that passes
 * checkSuccess has its "result" array parsed into GKUser objects, with duplicate emails dropped.
 * HTTP 421 becomes an AuthorizationException and any other non-2xx code a generic error.
 */
package com.garvelin.library.servertasks.user;

import android.content.Context;

import com.garvelin.data.gkmodels.GKProvider;
import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.AuthorizationException;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PUT;

public class GKFindPatientTask extends BaseTask<GKFindPatientTask.Service> implements ServerTask<ArrayList<GKUser>, Object> {

    /**
     * Request key wrapping the single-element array of search criteria.
     */
    private static final String USERS = "users";
    /**
     * Response key that checkSuccess tests and whose array holds the matched users.
     */
    private static final String RESULT = "result";

    private Context mContext;

    interface Service {
        String ENDPOINT = "kiosk/find_patient";
        @PUT(ENDPOINT)
        Call<JsonObject> findUsers(@Header("Cookie") String cookieKey, @Header("GarvelinAuthToken") String authToken, @Body JsonObject jsonObject);
    }

    public GKFindPatientTask(Context context) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mContext = context;
    }

    /**
     * Each element is read as GKUserGson and wrapped in a GKUser. A user is kept only if no user
     * already kept has an equal email, so the first occurrence wins: emails a, b, a give a list of
     * two. Each check scans the kept list, so the cost grows with the square of the array size.
     */
    private ArrayList<GKUser> parseUsersArray(JsonArray usersJsonArray) {
        ArrayList<GKUser> parsedUsers = new ArrayList<>();
        Gson gson = new Gson();

        for (JsonElement userJson : usersJsonArray) {
            GKUser newGKUser = new GKUser(gson.fromJson(userJson, GKUser.GKUserGson.class));
            if(parsedUsers.stream().noneMatch(gkUser -> gkUser.email.equals(newGKUser.email))) {
                parsedUsers.add(newGKUser);
            }
        }
        return parsedUsers;
    }

    @Override
    public void execute(final ApiListener<ArrayList<GKUser>> listener, Object... params) {
        // Expected order: GKProvider, first name, last name, date of birth. A wrong count throws
        // before onPreExecute; wrong types throw ClassCastException at the casts below. The
        // listener is used without a null check, so it must be non-null.
        if (params.length != 4) {
            throw new IllegalArgumentException("Expecting 4 params: GKProvider, String, String, Date.");
        }
        listener.onPreExecute();

        JsonObject userJsonObject = new JsonObject();
        userJsonObject.addProperty("firstName", (String) params[1]);
        userJsonObject.addProperty("lastName", (String) params[2]);
        // The date is sent as an ISO 8601 GMT string, the same format the enrollment request uses.
        userJsonObject.addProperty("dateOfBirth", DateUtil.formatDateAsISO8601GmtString((Date) params[3]));
        JsonArray usersJsonArray = new JsonArray();
        usersJsonArray.add(userJsonObject);
        JsonObject jsonObject = new JsonObject();
        jsonObject.add(USERS, usersJsonArray);

        // The token helper is given the serialized body together with the provider's auth token.
        // The Cookie header is sent as an empty string rather than the stored provider cookie.
        activeCall = service.findUsers("", getGarvelinAuthToken(jsonObject.toString(), ((GKProvider) params[0]).getAuthToken()), jsonObject);
        ((Call<JsonObject>) activeCall).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                listener.onError(t);
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Retrofit leaves body() null for non-2xx responses; the value is read only in the
                // success branch.
                JsonObject responseJsonObject = response.body();
                if (response.isSuccessful()) {
                    logger.d(GKFindPatientTask.class.getSimpleName() + " response: " + filterPersonalInfoFromJson(responseJsonObject.toString()));
                    // When checkSuccess rejects the body, getErrorOrGeneric builds the error from
                    // that same body instead of parsing users.
                    if (checkSuccess(responseJsonObject, RESULT)) {
                        listener.onSuccess(parseUsersArray(responseJsonObject.get(RESULT).getAsJsonArray()));
                    } else {
                        listener.onError(getErrorOrGeneric(mContext, responseJsonObject));
                    }
                } else {
                    // 421 is singled out as an authorization failure so callers can tell it apart
                    // from other HTTP errors, which all get the generic error.
                    if (response.code() == 421) {
                        listener.onError(new AuthorizationException());
                    } else {
                        listener.onGenericError(mContext);
                    }
                }
            }
        });

    }
}
