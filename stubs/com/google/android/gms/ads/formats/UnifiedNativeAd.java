// Stand-in for the ad SDK's UnifiedNativeAd, which is not served here: a plain ad of the
// stand-in's own, with the headline and call to action that the grids show.
package com.google.android.gms.ads.formats;

public class UnifiedNativeAd extends NativeAd {

	public interface OnUnifiedNativeAdLoadedListener {
		void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
	}

	private final String headline, callToAction;

	public UnifiedNativeAd(String headline, String callToAction) {
		this.headline = headline;
		this.callToAction = callToAction;
	}

	public String getHeadline() {
		return headline;
	}

	public String getCallToAction() {
		return callToAction;
	}
}
