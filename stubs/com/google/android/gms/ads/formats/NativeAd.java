// Stand-in for the ad SDK's NativeAd, which is not served here: the base type of the native ads.
package com.google.android.gms.ads.formats;

public abstract class NativeAd {
}
