package start;

import android.app.Activity;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;

/**
 * Requests native ads once and keeps those that arrive, for the puzzle grids' ad cells.
 */
public class AdHelper {

	// With 10 puzzles a pack, CustomPuzzleGridAdapter's ad in every third cell uses all five.
	static final int NATIVE_ADS_TO_LOAD = 5;

	private static AdHelper instance;

	private final ArrayList<UnifiedNativeAd> adMobNativeAds = new ArrayList<UnifiedNativeAd>();

	private AdHelper(Activity activity) {
		AdLoader adLoader = new AdLoader.Builder(activity)
				.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
					@Override
					public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
						adMobNativeAds.add(ad);
					}
				}).build();
		adLoader.loadAds(NATIVE_ADS_TO_LOAD);
	}

	public static synchronized AdHelper getInstance(Activity activity) {
		if (instance == null)
			instance = new AdHelper(activity);
		return instance;
	}

	public ArrayList<UnifiedNativeAd> getAdMobNativeAds() {
		return adMobNativeAds;
	}
}
