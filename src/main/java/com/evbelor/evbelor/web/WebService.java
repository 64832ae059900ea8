package com.evbelor.evbelor.web;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The app's servers. Every server address the app names goes through getUrl, so that the setting
 * "evbelor.server" (a base address such as http://localhost:8765) can point them all at another
 * server; without it the addresses stay as written.
 */
public class WebService {

	public static final String SERVER_SETTING = "evbelor.server";

	private static final String URL_CONFIGURATION_FILE = "http://www.appvendor.example/config/evbelor.config";

	/** Replaces the scheme and host of url with the configured server, keeping the path. */
	public static String getUrl(String url) {
		String server = System.getProperty(SERVER_SETTING, "");
		if (server.length() == 0) {
			return url;
		}
		int pathStart = url.indexOf('/', url.indexOf("://") + 3);
		String path = pathStart < 0 ? "" : url.substring(pathStart);
		return server.replaceAll("/+$", "") + path;
	}

	/** Downloads the configuration file's text. */
	public static String getConfigurationFile(Context ctx) throws IOException {
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(getUrl(URL_CONFIGURATION_FILE)));
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException("Configuration download failed: " + response.getStatusLine());
		}
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
