/*
 * Picks at most one full-screen ad network per process, once at class load. It then shows an ad
 * from that network when the free version reports a ready moment and a background timer has
 * elapsed. init must run first: it creates the ad objects and a zero-length timer, so an ad can
 * show at the first ready moment. Each shown ad starts a new two-minute timer. Before init,
 * notifyAppReadyForFullScreenAd does nothing because the null ad check short-circuits.
 */
package com.evbelor.evbelor.utility;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.greystripe.sdk.GSFullscreenAd;
import com.pontiflex.mobile.webview.sdk.AdManagerFactory;
import com.pontiflex.mobile.webview.sdk.IAdConfig;
import com.pontiflex.mobile.webview.sdk.IAdManager;

public class AdUtility {
	private static IAdManager mPontiflexAdManager;
	private static GSFullscreenAd mFullscreenAd;
	private static boolean mIsPontiflexRunning = false;
	private static boolean mIsGreystripeRunning = false;
	private static AdTimer mTimer; 
	private static final int FULLSCREEN_AD_REGULAR_INTERVAL = 120000;
	
	static {
		// Get random selection criterias
		// The thresholds are cumulative over one draw in [0,1), made once per class load. With 0.3
		// and 0.5 traffic, 0.2 picks Greystripe, 0.6 picks Pontiflex and 0.9 picks neither.
		double greystripeRand = ConfigurationUtility.getGreystripeTraffic();
		double pontiflexRand = greystripeRand + ConfigurationUtility.getPontiflexTraffic();
		double dominantAdPicker = Math.random();
		
		if(dominantAdPicker <= greystripeRand){
			mIsGreystripeRunning = true;
		}else if(dominantAdPicker <= pontiflexRand) {
			mIsPontiflexRunning = true;
		}
	}
	
	public static void init(Application app, Context context){
		mFullscreenAd = new GSFullscreenAd(context);
		mFullscreenAd.fetch();
		mPontiflexAdManager = AdManagerFactory.createInstance(app);
		
		mTimer = new AdTimer(0); 
		mTimer.start();
	}
	
	public static void notifyAppReadyForFullScreenAd(Activity parentActivity){
		if(VersionUtility.isFreeVersion(parentActivity)){
			// The Greystripe ad's readiness gates both networks, and when neither network was
			// chosen no ad ever runs.
			boolean isAnAdReadyToRun = (mFullscreenAd != null) && mFullscreenAd.isAdReady() && (mIsGreystripeRunning || mIsPontiflexRunning);
			if(isAnAdReadyToRun && mTimer.isComplete()){
				if(mIsGreystripeRunning){
					mFullscreenAd.display();
				}else if (mIsPontiflexRunning){
					IAdConfig adConfig = mPontiflexAdManager.getAdConfig();
					// Both branches show the ad; valid registration data only adds the multi-offer
					// setting.
					if(mPontiflexAdManager.hasValidRegistrationData()){
						adConfig.setWithSingleOffer(false);
						mPontiflexAdManager.showAd(adConfig);
					}else{
						mPontiflexAdManager.showAd(adConfig);
					}
				}
				// Start a new timer before showing the next ad
				mTimer = new AdTimer(FULLSCREEN_AD_REGULAR_INTERVAL); 
				mTimer.start();
			}
		}		
	}
	
	public static boolean isPontiflexRunning(){
		return mIsPontiflexRunning;
	}
	
	public static boolean isGreystripeRunning(){
		return mIsGreystripeRunning;
	}
	
	private static class AdTimer extends Thread{
		private int mTimerInterval;
		/**
		 * Volatile because the timer thread writes it and the caller's thread reads it.
		 */
		private volatile boolean mComplete;
		
		public AdTimer(int interval){
			mTimerInterval = interval;
		}
		
		@Override
		public void run(){
			// SystemClock.sleep keeps sleeping through interrupts, so the timer cannot be cut
			// short.
			SystemClock.sleep(mTimerInterval); 
			mComplete = true;
		}
		
		public boolean isComplete(){
			return mComplete;
		}
	}
}
