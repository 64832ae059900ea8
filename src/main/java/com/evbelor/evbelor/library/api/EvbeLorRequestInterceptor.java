/*
 * Adds the same set of identifying headers to every Retrofit request. The header values are read
 * from static fields at request time, so static init must run once, and Accounts.refresh must run
 * before the first request. Only the location differs between interceptor instances.
 */
package com.evbelor.evbelor.library.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.squareup.okhttp.Headers;
import com.evbelor.evbelor.library.util.Accounts;
import com.evbelor.evbelor.library.util.Prefs;

import java.util.Locale;

import retrofit.RequestInterceptor;

public class EvbeLorRequestInterceptor implements RequestInterceptor {

    private static int mAppVersionCode;
    private static String mAppVersion, mInstallationId, mApplicationId;
    private String mLocation;

    public EvbeLorRequestInterceptor(String location) {
        mLocation = location;
    }

    /**
     * The version code comes from the caller, not from the package info; only the version name is
     * read from the package manager.
     */
    public static void init(Context context, int verCode) {
        mApplicationId = context.getPackageName();
        mInstallationId = Prefs.getInstallationId(context);
        try {
            // Get the app version
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            mAppVersion = info.versionName;
            mAppVersionCode = verCode;
        } catch (PackageManager.NameNotFoundException e) {
            mAppVersion = "Unknown";
            mAppVersionCode = -1;
        }
        
    }
    
    @Override
    public void intercept(RequestFacade request) {
        Headers headers = getApiHeaders(mLocation);
        // Copies each header name and value pair, in order, onto the request.
        for (int i = 0; i < headers.size(); i++) {
            request.addHeader(headers.name(i), headers.value(i));
        }
    }
    
    public static Headers getApiHeaders(String location) {
        // OkHttp's Headers.Builder rejects null values, so this fails if init or Accounts.refresh
        // has not run first.
        return new Headers.Builder()
        .add("X-AM-User", Accounts.getHashedAccountsString())
        .add("X-AM-AppId", mApplicationId)
        .add("X-AM-AppVersion", mAppVersion)
        .add("X-AM-AppVersionCode", String.valueOf(mAppVersionCode))
        .add("X-AM-Location", location)
        .add("X-AM-Locale", Locale.getDefault().getLanguage())
        .add("X-AM-InstallationId", mInstallationId)
        .build();
    }
}
