/*
 * Reports each failed Retrofit request. It logs the URL locally, sends an ERROR event with the
 * failure details to the remote log, and returns the same error so Retrofit throws it unchanged.
 */
package com.evbelor.evbelor.library.api;

import com.valrevel.swiss.log.SwissLogger;
import com.evbelor.evbelor.library.internal.LogSender;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

public class EvbeLorApiErrorHandler implements ErrorHandler {

    private static final SwissLogger mLogger = new SwissLogger("EvbeLorApiErrorHandler");

    @Override
    public Throwable handleError(RetrofitError cause) {
        mLogger.e("Api Request Failed: %s", cause.getUrl());
        
        new LogSender.MessageBuilder(LogSender.ERROR, "ApiRequestFail")
              .field("ex", cause.getMessage())
              .field("url", cause.getUrl())
              .field("code", cause.getResponse() != null? cause.getResponse().getStatus() : -1)
              .field("kind", cause.getKind().toString())
              .send();
        return cause;
    }
}
