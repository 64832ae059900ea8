package com.evbelor.pro;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Defines a client for the EvbeLor PRO API endpoint
 */
public interface ProApiClient {
    /**
     * Blocks the calling thread; the async form posts the same list and reports through the
     * callback.
     */
    @POST("/users/legacy")
    Response setLegacyUser(@Body List<String> legacyUsers);

    @POST("/users/legacy")
    void setLegacyUserAsync(@Body List<String> legacyUsers,
                            Callback<Response> callback);
}
