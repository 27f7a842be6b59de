package com.calvoria.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The server's single endpoint; what it does is chosen by the request's operation and parent.
 */
public interface ApiInterface {
    @POST("operation")
    Call<ServerResponse> operation(@Body ServerRequest request);
}
