/*
 * Sends usage and error events to FlurryAgent, one static method per screen action or failure,
 * each with a fixed event name of the form Screen/Action. activityStarted and activityStopped open
 * and close the Flurry session for a context. The event methods build a parameter map, often
 * starting from getDeviceParams (maker, model, product), and add details such as the sample rate
 * or the top stack frame from getFirstLineOfStackTrace. Null beat keys and MIME types are replaced
 * with fixed text before sending.
 */
package com.evbelor.evbelor.utility;

import android.content.Context;
import android.os.Build;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Analytics {
	private static final String API_KEY = "YOUR_FLURRY_API_KEY";

	/**
	 * These methods used for flurry tracking
	 */
	public static void activityStarted(Context parentActivity){
		// Turned off before the session opens, so the session starts without location reporting.
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(parentActivity, API_KEY);
	}

	public static void activityStopped(Context parentActivity){
		FlurryAgent.onEndSession(parentActivity);
	}

	public static void viewSongs(Context parentActivity){
		Map<String, String> params = getDeviceParams();
		// The AppVersion key carries whatever VersionUtility.getPackageName returns for the
		// context.
		params.put("AppVersion", VersionUtility.getPackageName(parentActivity));
		FlurryAgent.onEvent("ViewSongs", params);
	}

	public static void viewSongsViewAboutPage(){
		FlurryAgent.onEvent("ViewSongs/About");
	}

	public static void viewSongsViewHelpPage(){
		FlurryAgent.onEvent("ViewSongs/Help");
	}

	public static void viewSongsClickDonate(){
		FlurryAgent.onEvent("ViewSongs/Donate");
	}
	public static void viewSongsTestRecording(int sampleRate, boolean isTestingSuccessful) {
		Map<String, String> params = getDeviceParams();
		// Values are sent as strings, so the int and the boolean are concatenated onto an empty
		// string; for example 44100 becomes "44100" and true becomes "true".
		params.put("SampleRate", "" + sampleRate);
		params.put("Success",""+isTestingSuccessful);
		FlurryAgent.onEvent("ViewSongs/TestRecording", params);
	}


	public static void newSong(){
		FlurryAgent.onEvent("NewSong");
	}

	public static void newSongRecordingStarted(String beatKey) {
		// A null key is logged as Freestyle, so recordings with no beat still carry a BeatKey
		// value.
		String beatValue = beatKey == null ? "Freestyle" : beatKey;

		Map<String, String> params = new HashMap<String, String>(2);
		params.put("BeatKey" ,beatValue);
		
		FlurryAgent.onEvent("NewSong/Record", params);
	}

	public static void newSongRecordingFailed(Exception e) {
		Map<String, String> params = getDeviceParams();
		// getMessage may return null, which HashMap accepts as a value.
		params.put("ErrorMessage", e.getMessage());
		params.put("ErrorLine", getFirstLineOfStackTrace(e));
		FlurryAgent.onEvent("NewSong/RecordingFailed", params);
	}

	public static void newSongAutotalentFailed(Exception e) {
		Map<String, String> params = getDeviceParams();
		params.put("ErrorMessage", e.getMessage());
		params.put("ErrorLine", getFirstLineOfStackTrace(e));
		FlurryAgent.onEvent("NewSong/AutotalentFailed", params);
	}
	
	public static void newSongSampleRateUnsupported(int sampleRate) {
		// 44100 gets its own event name so it can be counted apart from every other unsupported
		// rate; both events still carry the rate.
		if( sampleRate == 44100 ) {
			Map<String, String> params = getDeviceParams();
			params.put("SampleRate", sampleRate+"");
			FlurryAgent.onEvent("NewSong/SampleRateUnsupported44100", params);
		} else {
			Map<String, String> params = getDeviceParams();
			params.put("SampleRate", sampleRate+"");
			FlurryAgent.onEvent("NewSong/SampleRateUnsupportedOther", params);
		}
	}
	
	public static void newSongAudioRecordFailed(int recorderErrorValue, int sampleRate, int mBufferSize) {
		// Only failures at 44100 are sent; a failed AudioRecord at any other rate produces no
		// event.
		if(sampleRate== 44100){
			Map<String, String> params = getDeviceParams();
			params.put("RecorderState", ""+ recorderErrorValue);
			params.put("BufferSize", ""+mBufferSize);
			FlurryAgent.onEvent("NewSong/AudioRecordFailed", params);
		}
	}

	public static void newSongInvalidBeat(String beatKey) {
		String beatValue = beatKey == null ? "Freestyle" : beatKey;

		Map<String, String> params = new HashMap<String, String>(2);
		// Fixed text fills the error fields so this event has the same keys as the overload that
		// takes an exception.
		params.put("ErrorMessage", "None (no exception thrown)");
		params.put("ErrorLine", "None (no exception thrown)");
		params.put("BeatKey" ,beatValue);
		
		FlurryAgent.onEvent("NewSong/Invalid", params);
	}
	
	public static void newSongInvalidBeat(String beatKey, Exception e) {
		String beatValue = beatKey == null ? "Freestyle" : beatKey;

		// The capacity of 2 is only an initial size; the map grows to hold the three entries.
		Map<String, String> params = new HashMap<String, String>(2);
		params.put("ErrorMessage", e.getMessage());
		params.put("ErrorLine", getFirstLineOfStackTrace(e));
		params.put("BeatKey" ,beatValue);
		
		FlurryAgent.onEvent("NewSong/Invalid", params);
	}


	public static void playSong(){
		FlurryAgent.onEvent("PlaySong");
	}

	public static void playSongShareByEmail(){
		FlurryAgent.onEvent("PlaySong/ShareByEmail");
	}

	public static void playSongShareToFacebook(){
		FlurryAgent.onEvent("PlaySong/ShareToFacebook");
	}

	public static void playSongInstallSoundCloud(){
		FlurryAgent.onEvent("PlaySong/InstallSoundCloud");
	}

	public static void playSongShareToSoundCloud(){
		FlurryAgent.onEvent("PlaySong/ShareToSoundCloud");
	}

	public static void playSongSetAsRingtone(){
		FlurryAgent.onEvent("PlaySong/SetRingtone");
	}

	public static void playSongSetAsNotification(){
		FlurryAgent.onEvent("PlaySong/SetNotification");
	}

	public static void playSongFailed(Exception e) {
		Map<String, String> params = getDeviceParams();
		params.put("ErrorMessage", e.getMessage());
		params.put("ErrorLine", getFirstLineOfStackTrace(e));
		FlurryAgent.onEvent("PlaySong/Failed", params);
	}
	
	public static void playSongShareFailed(Exception e) {
		Map<String, String> params = getDeviceParams();
		params.put("ErrorMessage", e.getMessage());
		params.put("ErrorLine", getFirstLineOfStackTrace(e));
		FlurryAgent.onEvent("PlaySong/ShareFailed", params);
	}
	
	
	public static void importBeat(){
		FlurryAgent.onEvent("ImportBeat");
	}

	public static void importBeatStarted(String mimeType){
		// A null MIME type is reported as None rather than leaving the value null.
		String mimeTypeVal = (mimeType == null) ? "None" : mimeType; 
		Map<String, String> params = new HashMap<String, String>(1);
		params.put("MimeType", mimeTypeVal);
		FlurryAgent.onEvent("ImportBeat/ImportStarted", params);
	}

	public static void importBeatBadMimeType(String mimeType){
		String mimeTypeVal = (mimeType == null) ? "None" : mimeType; 
		Map<String, String> params = new HashMap<String, String>(1);
		params.put("MimeType", mimeTypeVal);
		FlurryAgent.onEvent("ImportBeat/ImportBadMimeType", params);
	}

	public static void importBeatSucceeded(int timeElapsed){
		Map<String, String> params = new HashMap<String, String>(1);
		// Sent exactly as given; the unit of timeElapsed is whatever the caller passes.
		params.put("TimeElapsed", ""+timeElapsed);
		FlurryAgent.onEvent("ImportBeat/ImportSucceeded", params);
	}

	public static void importBeatFailed(Exception e){
		Map<String, String> params = getDeviceParams();
		params.put("ErrorMessage", e.getMessage());
		params.put("ErrorLine", getFirstLineOfStackTrace(e));
		FlurryAgent.onEvent("ImportBeat/ImportFailed", params);
	}

	/**
	 * Returns a new map on each call, so callers can add their own keys without affecting other
	 * events.
	 */
	private static Map<String, String> getDeviceParams(){
		Map<String, String> params = new HashMap<String, String>(3);
		params.put("Manufacturer", Build.MANUFACTURER);
		params.put("Model", Build.MODEL);
		params.put("Product", Build.PRODUCT);
		return params;
	}

	private static String getFirstLineOfStackTrace(Exception e){
		StackTraceElement[] stack = e.getStackTrace();
		String errorPrintStr = "";
		if(stack.length > 0){
			StackTraceElement method = stack[0];
			errorPrintStr = method.getClassName() + " - " + method.getMethodName() + " - " + method.getFileName() + " - " + method.getLineNumber();
		}
		return errorPrintStr;
	}
}
