/*
 * Sets up app-wide services once, when the process starts. onCreate first stores this instance in
 * a static field, then registers crash reporting with crashListener, starts the logger, refreshes
 * accounts, and initializes the request interceptor and log sender with the app's version values.
 * The crash listener sends device data but no device identifier, uploads crashes without asking,
 * and uses the accounts string as the user ID.
 */
package com.evbelor.pro;

import android.app.Application;

import com.valrevel.swiss.log.SwissLogger;
import com.evbelor.evbelor.library.api.EvbeLorRequestInterceptor;
import com.evbelor.evbelor.library.internal.LogSender;
import com.evbelor.evbelor.library.util.Accounts;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

/**
 * Application class runs on initialization
 */
public class ProApplication extends Application {
    /**
     * Null until onCreate runs, so any code that reads it before startup gets null.
     */
    public static ProApplication INSTANCE;

    public CrashManagerListener crashListener = new CrashManagerListener () {
        @Override
        public boolean includeDeviceData() { return true; }
        @Override
        public boolean includeDeviceIdentifier() { return false; }
        @Override
        public boolean shouldAutoUploadCrashes() { return true; }
        // Computed on each call, so it reflects the Accounts state when a crash is reported.
        @Override
        public String getUserID() { return Accounts.getHashedAccountsString(); }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;

        //Init crash reporters
        CrashManager.register(this, getResources().getString(R.string.hockey_app_id), crashListener);

        // Logger
        SwissLogger.init("EvbeLor", false);

        // Refresh Accounts resource
        Accounts.refresh(this);

        // #version_code#
        EvbeLorRequestInterceptor.init(this, 81);

        // #version_code#
        LogSender.init(getResources().getString(R.string.logstash_endpoint_prod),
                getResources().getString(R.string.logstash_username_prod),
                getResources().getString(R.string.logstash_auth_prod), false, "com.evbelor.pro",
                "2.2.0", 81);
    }
}
