package io.landaria.player.Apis.models;

public final class ResponseWrapper<T> {
    /**
     * The payload is read from the "response" key. If that key is absent, getResponse() returns
     * null.
     */
    @com.squareup.moshi.Json(name = "response")
    private T response;

    public T getResponse() {
        return response;
    }

    /**
     * The same payload, under the name the Kotlin callers read it by (it.data).
     */
    public T getData() {
        return response;
    }
}
