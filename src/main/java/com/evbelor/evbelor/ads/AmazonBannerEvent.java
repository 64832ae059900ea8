/*
 * Adapts Amazon's banner SDK to AdMob custom-event mediation. requestBannerAd stores the mediation
 * listener and then either fails at once or builds an Amazon AdLayout that uses this object as its
 * Amazon listener. The Amazon callbacks pass load success, load failure and expansion on to the
 * stored listener, so mListener must be set before any of them fire.
 */
package com.evbelor.evbelor.ads;

import android.app.Activity;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.evbelor.evbelor.ViewSongs;

public class AmazonBannerEvent implements AdListener, CustomEventBanner {

	private AdLayout mAmazonAd;
	private CustomEventBannerListener mListener;

	@Override
	public void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter,
			AdSize adSize, MediationAdRequest request, Object customEventExtra) {
		
		// With a null listener nothing is created, so no Amazon callback can later run against an
		// unset mListener.
		if (listener != null) {
			mListener = listener;
			
			// Amazon ads are only served on the song list screen.
			if (!(activity instanceof ViewSongs)) {
				mListener.onFailedToReceiveAd();
			} else {
				AdTargetingOptions options = new AdTargetingOptions();
				options.setGender(AdTargetingOptions.Gender.MALE);
				options.setAge(20);
				
				// The Amazon size is fixed at 320x50, whatever adSize mediation asked for.
				mAmazonAd = new AdLayout(activity, com.amazon.device.ads.AdSize.SIZE_320x50);
				mAmazonAd.setListener(this);
				mAmazonAd.setTimeout(5000);
				mAmazonAd.loadAd(options);
			}
		}
	}

	@Override
	public void destroy() {
		if (mAmazonAd != null) {
			mAmazonAd.destroy();
		}
	}

	@Override
	public void onAdLoaded(AdLayout layout, AdProperties properties) {
		mListener.onReceivedAd(layout);
	}

	@Override
	public void onAdFailedToLoad(AdLayout layout, AdError error) {
		mListener.onFailedToReceiveAd();
	}

	@Override
	public void onAdCollapsed(AdLayout layout) {
		// No op.
	}

	@Override
	public void onAdExpanded(AdLayout layout) {
		// Expansion is reported to mediation as a click.
		mListener.onClick();
	}

}
