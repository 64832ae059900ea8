/*
 * Keeps app-wide settings (a version number, pro availability and two ad traffic levels) in static
 * fields, read from a JSON file in private app storage. loadConfigurationFile first applies any
 * cached copy synchronously. It then starts a background task that downloads a fresh copy, checks
 * that it parses as JSON, overwrites the cache and parses it again into the same fields. The
 * getters return whatever the last parse set, or the field defaults if no parse has set them.
 */
package com.evbelor.evbelor.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.evbelor.evbelor.web.WebService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationUtility {
	
	private static final String CONFIGURATION_FILE = "evbelor.config";
	
	// Current version published in the configuration
	private static int mCurrentVersion = 0;
	
	// Whether or not Tune Me Pro is available
	private static boolean mIsProAvailable = true;
	
	// Traffic levels for external ad networks
	private static double mPontiflexTraffic = 0.0;
	private static double mGreystripeTraffic = 1.0;
	
	public static void loadConfigurationFile(Context ctx) {
		// Read it if it exists
		try {
			// Errors are ignored, so a missing or malformed cache leaves the defaults in place
			// until the download's parse, if any, succeeds.
			parseConfigurationFile(ctx);
		} catch (IOException e) {
		} catch (JSONException e) {
		}
		
		// Then try to download a fresh copy
		DownloadConfigurationFileTask download = new DownloadConfigurationFileTask(ctx);
		download.execute();
	}
	
	private static void parseConfigurationFile(Context ctx) throws IOException, JSONException {
		Scanner is = new Scanner(new BufferedInputStream(ctx.openFileInput(CONFIGURATION_FILE)));

	    String fileData = "";
		
	    while (is.hasNextLine()) {    	
	    	// nextLine drops line terminators, so lines are joined with nothing between them
	    	// before the whole text is parsed as one JSON object.
	    	fileData += is.nextLine();
	    }
	    is.close();
	    
	    String packageName = ctx.getPackageName();
	    JSONObject data = new JSONObject(fileData);
		
	    try {
	    	// Keys are prefixed with the package name, so for package com.example the version
	    	// comes from "com.example.currentVersion". Each key has its own try, so a missing or
	    	// mistyped key keeps that field's current value without stopping the others from
	    	// loading.
	    	mCurrentVersion = data.getInt(packageName + ".currentVersion");
	    } catch (JSONException e) {}
	    
	    try {
	    	mIsProAvailable = data.getBoolean(packageName + ".proIsAvailable");
	    } catch (JSONException e) {}
	    
	    try {
	    	mPontiflexTraffic = data.getDouble(packageName + ".ads.pontiflexTraffic");
	    } catch (JSONException e) {}
	    
	    try {
	    	mGreystripeTraffic = data.getDouble(packageName + ".ads.greystripeTraffic");
	    } catch (JSONException e) {}
	}
	
	private static void writeConfigurationFile(Context ctx, String fileData) throws IOException {
		// MODE_PRIVATE overwrites any existing cache file rather than appending to it.
		DataOutputStream os = new DataOutputStream(new BufferedOutputStream(ctx.openFileOutput(CONFIGURATION_FILE, Context.MODE_PRIVATE)));
		os.writeBytes(fileData);
		os.close();
	}
	
	public static int getCurrentVersion() {
		return mCurrentVersion;
	}
	
	public static boolean isProAvailable() {
		return mIsProAvailable;
	}
	
	public static double getPontiflexTraffic() {
		return mPontiflexTraffic;
	}
	
	public static double getGreystripeTraffic() {
		return mGreystripeTraffic;
	}
	
	private static class DownloadConfigurationFileTask extends AsyncTask<Void, Void, Void> {
		
		private Context mContext;
		
		public DownloadConfigurationFileTask(Context ctx) {
			mContext = ctx;
		}

		@Override
		protected Void doInBackground(Void... nothing) {
			try {
				String data = WebService.getConfigurationFile(mContext);
				// Parsing before writing stops a download that is not valid JSON from replacing
				// the cached file; the throw skips both the write and the re-parse.
				new JSONObject(data); // Test to make sure valid data was downloaded
				
				writeConfigurationFile(mContext, data);
				parseConfigurationFile(mContext);
			} catch(Exception e) {
				// Swallow up the failures
			}
			
			return null;
		}
		
	}
}
