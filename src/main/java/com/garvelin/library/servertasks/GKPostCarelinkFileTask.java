/*
 * Uploads a binary snapshot to the server and reports the result to an ApiListener. execute checks
 * for exactly four arguments, turns the first into text with getSnapShotFile, and fills a Request
 * with the serial number, the two page numbers and the collected device information. It then
 * enqueues the POST. The callback maps 200/201 to success and 421 to an AuthorizationException.
 * Other codes are mapped through fields of a JSON error body, falling back to the generic error
 * when no rule matches.
 */
package com.garvelin.library.servertasks;

import android.content.Context;

import app.preferences.AppPreferences;

import com.garvelin.data.models.Country;
import com.garvelin.data.models.DeviceInformation;
import com.garvelin.library.R;
import com.garvelin.library.utilities.Base64;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.AuthorizationException;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.HandledCallback;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GKPostCarelinkFileTask extends BaseTask<GKPostCarelinkFileTask.Service> implements
        ServerTask<String, Object> {
    /**
     * Relative path, resolved against the base URL of the Retrofit client built in the
     * constructor.
     */
    private static final String ENDPOINT = "partners/medtronic/upload";
    private Context mContext;

    public GKPostCarelinkFileTask(Context context) {
        // BaseTask receives the client and the Service interface and exposes the resulting
        // implementation as service, which execute calls.
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        this.mContext = context;
    }

    @Override
    public void execute(final ApiListener<String> listener, Object... params) {
        // Arguments are positional: [0] byte[] snapshot, [1] String serial number, [2] and [3]
        // boxed Long page numbers; the (long) casts unbox a Long, so an Integer there throws
        // ClassCastException.
        if(params.length != 4) { throw new IllegalArgumentException("# of params should be 4"); }

        listener.onPreExecute();

        // onPreExecute has already fired, so a null snapshot reports through onGenericError and no
        // request is sent.
        String snapShotFile = getSnapShotFile((byte[]) params[0]);
        if(snapShotFile == null) {
            logger.e("snapShotFile is null");
            listener.onGenericError(mContext);
            return;
        }
        Request request = new Request();
        request.snapshotFile = snapShotFile;
        request.serialNumber = (String) params[1];
        request.lastHistoryPageNumber = (long) params[2];
        request.lastGlucoseHistoryPageNumber = (long) params[3];
        request.deviceInformation = DeviceInformation.collect(mContext);

        // The call is kept in the inherited activeCall field and cast back to Call<Void>, because
        // the upload response carries no body to decode.
        activeCall = service.post(request);
        ((Call<Void>) activeCall).enqueue(new HandledCallback<Void>(listener) {
            private static final String STATUS = "status";

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                int statusCode = response.code();
                logger.d("statuscode: " + statusCode);
                // The body is never read on success; the listener always receives the fixed text
                // "success".
                if(statusCode == 200 || statusCode == 201) {
                    listener.onSuccess("success");
                } else if(statusCode == 421) {
                    listener.onError(new AuthorizationException(mContext.getString(R.string.sync_error_authorization)));
                } else {
                    // Every other code needs a JSON object body: malformed text throws
                    // JsonParseException, and a non-object such as a bare string throws
                    // IllegalStateException from getAsJsonObject; both end in onGenericError.
                    String errorBodyString = RetrofitUtil.readErrorBody(response);
                    logger.e("Response " + errorBodyString);

                    JsonObject errorBody;
                    try {
                        errorBody = new JsonParser().parse(errorBodyString).getAsJsonObject();
                    } catch (JsonParseException | IllegalStateException e) {
                        listener.onGenericError(mContext);
                        return;
                    }

                    // A 503 that has a status field always ends in onError; a 503 without one
                    // falls through to the generic error below.
                    if (statusCode == 503) {
                        if (errorBody.has(STATUS)) {
                            String uploadStatus = errorBody.get(STATUS).getAsString();

                            String description;
                            // Locale.ROOT keeps the lower-casing independent of the device
                            // language, so "FAILED" still matches "failed"; any other status value
                            // yields the in-progress message.
                            if(uploadStatus.toLowerCase(Locale.ROOT).equals("failed")) {
                                description = mContext.getString(R.string.carelink_in_progress_upload_error,
                                        Country.getSupportEmail(AppPreferences.getGKUser(mContext).countryOfResidence));
                            } else {
                                description = mContext.getString(R.string.carelink_in_progress_upload_message);
                            }

                            listener.onError(new Throwable(description));
                            return;
                        }

                    } else if(errorBody.has("error")) {
                        // For codes other than 503, the string value of the error field becomes
                        // the Throwable's message shown to the listener.
                        JsonElement jsonErrorMessage = errorBody.get("error");
                        listener.onError(new Throwable(jsonErrorMessage.getAsString()));
                        return;
                    }

                    // Reached by a 503 without status, or any other code whose body has no error
                    // field.
                    listener.onGenericError(mContext);
                }
            }
        });

    }

    private String getSnapShotFile(byte[] snapshot) {
        // With the test preference on, the bundled raw resource text is returned unchanged, not
        // compressed or encoded, and the snapshot argument is ignored.
        if(AppPreferences.getCareLinkTest(mContext)) {
            logger.d("using test snapshot");

            try (InputStream inputStreamReader = mContext.getResources().openRawResource(R.raw.test_snapshot);
                InputStreamReader isr = new InputStreamReader(inputStreamReader);
                BufferedReader br = new BufferedReader(isr)
                ) {

                // Reads the whole resource into one String; the try-with-resources closes all
                // three streams afterwards.
                return IOUtils.toString(br);

            } catch(IOException e) {
                logger.e(e.getLocalizedMessage(), new Throwable(e));
                return null;
            }
        } else {

            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                 GZIPOutputStream zip = new GZIPOutputStream(byteArrayOutputStream);
            ) {
                zip.write(snapshot, 0, snapshot.length);
                // Flush the compressed data and the gzip trailer before reading the bytes
                zip.finish();

                // After finish the buffer holds a complete gzip stream; Base64 makes it text that
                // can travel in the request's string field.
                return Base64.encodeBytes(byteArrayOutputStream.toByteArray());

            } catch(IOException e) {
                // An I/O failure returns null, which execute turns into onGenericError.
                logger.e(e.getLocalizedMessage(), new Throwable(e));
                return null;
            }
        }

    }

    interface Service {
        @POST(ENDPOINT) Call<Void> post(@Body Request body);
    }

    /**
     * The fields are only written, then serialized as the POST body, which is why they carry
     * unused suppressions.
     */
    private static class Request {
        @SuppressWarnings({"unused"}) String snapshotFile;
        @SuppressWarnings({"unused"}) String serialNumber;
        @SuppressWarnings({"unused"}) long lastHistoryPageNumber;
        @SuppressWarnings({"unused"}) long lastGlucoseHistoryPageNumber;
        @SuppressWarnings({"unused"}) DeviceInformation deviceInformation;
    }
}
