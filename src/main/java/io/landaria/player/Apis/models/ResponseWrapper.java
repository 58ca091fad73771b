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
}
