/*
 * Adapts Greystripe's banner view to AdMob custom-event mediation. requestBannerAd stores the
 * mediation listener, creates the banner view, registers this object as its listener and starts a
 * fetch. Fetch success, fetch failure and click-through are passed on to the stored listener, and
 * the other Greystripe events are ignored.
 */
package com.evbelor.evbelor.ads;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSMobileBannerAdView;

public class GreystripeBannerEvent implements CustomEventBanner, GSAdListener {

	private GSMobileBannerAdView mGreystripeAd;
	private CustomEventBannerListener mListener;
	
	@Override
	public void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter,
			AdSize adSize, MediationAdRequest request, Object customEventExtra) {
		
		if (listener != null) {
			mListener = listener;
			
			mGreystripeAd = new GSMobileBannerAdView(activity);
			// The listener is registered before refresh so that the fetch result is not missed.
			mGreystripeAd.addListener(this);
			mGreystripeAd.refresh();
		}
	}
	
	@Override
	public void destroy() {
		// No op.
	}
	
	@Override
	public void onAdClickthrough(GSAd greystripeAd) {
		mListener.onClick();
	}

	@Override
	public void onAdCollapse(GSAd greystripeAd) {
		// No op.
	}

	@Override
	public void onAdDismissal(GSAd greystripeAd) {
		// No op.
	}

	@Override
	public void onAdExpansion(GSAd greystripeAd) {
		// No op.
	}

	@Override
	public void onFailedToFetchAd(GSAd greystripeAd, GSAdErrorCode errorCode) {
		mListener.onFailedToReceiveAd();
	}

	@Override
	public void onFetchedAd(GSAd greystripeAd) {
		// The view held in mGreystripeAd, not the callback argument, is handed to mediation for
		// display.
		mListener.onReceivedAd(mGreystripeAd);
	}


}
