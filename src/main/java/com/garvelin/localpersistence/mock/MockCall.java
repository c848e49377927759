package com.garvelin.localpersistence.mock;

import com.google.gson.JsonElement;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Retrofit call that answers with the code and body it was built with, without a server; used in
 * place of a request while instrumentation tests run (MockUtil.isRunningTest).
 */
public class MockCall<T> implements Call<T> {

    private final int responseCode;
    private final T body;
    private final String errorBody;
    private final Throwable failure;
    private boolean executed;
    private boolean canceled;

    private MockCall(Builder<T> builder) {
        responseCode = builder.responseCode;
        body = builder.body;
        errorBody = builder.errorBody;
        failure = builder.failure;
    }

    /**
     * A call answering 200 with the given JSON.
     */
    public static MockCall<JsonElement> getOk(JsonElement json) {
        return new Builder<>(JsonElement.class).responseCode(200).body(json).build();
    }

    private Response<T> response() {
        if (responseCode >= 200 && responseCode < 300) {
            return Response.success(responseCode, body);
        }
        return Response.error(responseCode, ResponseBody.create(
                errorBody != null ? errorBody : "", MediaType.parse("application/json")));
    }

    @Override
    public Response<T> execute() throws IOException {
        executed = true;
        return response();
    }

    @Override
    public void enqueue(Callback<T> callback) {
        executed = true;
        if (failure != null) {
            callback.onFailure(this, failure);
            return;
        }
        callback.onResponse(this, response());
    }

    @Override
    public boolean isExecuted() {
        return executed;
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public Call<T> clone() {
        return new Builder<T>(null).responseCode(responseCode).body(body).errorBody(errorBody).build();
    }

    @Override
    public Request request() {
        return new Request.Builder().url("http://localhost/").build();
    }

    @Override
    public Timeout timeout() {
        return Timeout.NONE;
    }

    public static class Builder<T> {
        private int responseCode = 200;
        private T body;
        private String errorBody;
        private Throwable failure;

        /**
         * The class names the body's type; it is not otherwise used.
         */
        public Builder(Class<T> bodyClass) {
        }

        public Builder<T> responseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public Builder<T> body(T body) {
            this.body = body;
            return this;
        }

        public Builder<T> errorBody(String errorBody) {
            this.errorBody = errorBody;
            return this;
        }

        /**
         * The call fails with this instead of answering.
         */
        public Builder<T> fail(Throwable failure) {
            this.failure = failure;
            return this;
        }

        public MockCall<T> build() {
            return new MockCall<>(this);
        }
    }
}
