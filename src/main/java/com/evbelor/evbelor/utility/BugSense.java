/*
 * Sends exception reports to the BugSense service. setup starts a session only while reporting is
 * enabled. Each log call sends the exception, with optional string data, from a background
 * AsyncTask. When reporting is disabled, log just prints the stack trace.
 */
package com.evbelor.evbelor.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.bugsense.trace.BugSenseHandler;

import java.util.HashMap;

public class BugSense {
	
	private static final String API_KEY = "YOUR_BUGSENSE_API_KEY";
	
	/**
	 * Read on every setup and log call, so setEnabled(false) takes effect immediately, even after
	 * a session has started.
	 */
	private static boolean mEnabled = true;
	
	public static void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
	
	public static void setup(Context context) {
		if (mEnabled)
			BugSenseHandler.initAndStartSession(context, API_KEY);
	}
	
	public static void log(Exception ex) {
		log(ex, null);
	}
	
	public static void log(Exception exception, HashMap<String, String> data) {
		if (mEnabled)
			new LogErrorTask(exception, data).execute();
		else
			exception.printStackTrace();
	}
	
	private static class LogErrorTask extends AsyncTask<Void, Void, Void> {
		
		private Exception mException;
		private HashMap<String, String> mData;
		
		public LogErrorTask(Exception e, HashMap<String, String> data) {
			mException = e;
			mData = data;
		}
		
		@Override
		protected Void doInBackground(Void... nothing) {
			// A null map, as passed by the one-argument log, selects sendException; otherwise the
			// map is attached through sendExceptionMap.
			if (mData != null)
				BugSenseHandler.sendExceptionMap(mData, mException);
			else
				BugSenseHandler.sendException(mException);
			
			return null;
		}
		
	}
	
}
