package com.evbelor.pro;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evbelor.evbelor.library.api.DateDeserializer;
import com.evbelor.evbelor.library.api.EvbeLorApiErrorHandler;
import com.evbelor.evbelor.library.api.EvbeLorRequestInterceptor;

import java.util.Date;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Creates {@link ProApiClient}s that communicate with our pro API
 */
public class ProApiClientFactory {

    /** Creates a new ProApiClient */
    public static ProApiClient newProApiClient(Context context) {
        //Build a client
        String endpoint = context.getResources().getString(R.string.api_endpoint);
        // Dates in responses are parsed by DateDeserializer instead of Gson's default date
        // handling.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .create();

        // A new adapter is built on every call; every request passes the interceptor and every
        // failure goes to EvbeLorApiErrorHandler.
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setRequestInterceptor(new EvbeLorRequestInterceptor("Unknown"))
                .setConverter(new GsonConverter(gson))
                .setErrorHandler(new EvbeLorApiErrorHandler())
                .build();

        return adapter.create(ProApiClient.class);
    }
}
