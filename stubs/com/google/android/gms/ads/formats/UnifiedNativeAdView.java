// Stand-in for the ad SDK's UnifiedNativeAdView, which is not served here: a frame that holds
// the views registered for an ad and the ad shown in them.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {

	View headlineView, callToActionView;
	MediaView mediaView;
	UnifiedNativeAd nativeAd;

	public UnifiedNativeAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHeadlineView(View view) {
		headlineView = view;
	}

	public void setCallToActionView(View view) {
		callToActionView = view;
	}

	public void setMediaView(MediaView view) {
		mediaView = view;
	}

	public void setNativeAd(UnifiedNativeAd ad) {
		nativeAd = ad;
	}
}
