/*
 * Feeds a grid with up to three app cells, each showing a title matched to the device language and
 * an icon loaded from the web or from bundled assets. The constructor sets up the shared
 * ImageLoader singleton and keeps the three parallel lists it is given. getView reads appTitles
 * and appIconLinks at the same position, while getCount follows appMarketLinks, so all three lists
 * must stay aligned. The icon size is worked out again on every bind from the screen size held in
 * UIApplication.
 */
package com.cydelin.dolphins.jigsaw.puzzle.latestApps;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydelin.dolphins.jigsaw.puzzle.R;
import com.cydelin.dolphins.jigsaw.puzzle.UIApplication;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LatestAppsGridAdapter extends BaseAdapter {
	Context mContext;
	/**
	 * Parallel lists: index i of each list describes the same app and matches grid position i.
	 */
	public ArrayList<HashMap<String, String>> appTitles;
	public ArrayList<String> appIconLinks;
	public ArrayList<String> appMarketLinks;
	LayoutInflater mInflater;

	DisplayImageOptions options;

	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Prepended to any icon link without "http", so the loader reads it from the latest_icons
	 * folder in assets.
	 */
	String ASSETS_PREFIX = "assets://latest_icons/";

	public LatestAppsGridAdapter(Context context,
			ArrayList<HashMap<String, String>> appTitles,
			ArrayList<String> appIconLinks, ArrayList<String> appMarketLinks) {
		this.mContext = context;

		// A 1 MB LRU memory cache, one size per image in memory, and five loader threads; init
		// configures the process-wide ImageLoader singleton.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				mContext)
				.memoryCache(new LruMemoryCache(1 * 1024 * 1024))
				.denyCacheImageMultipleSizesInMemory().threadPoolSize(5)
				.build();	

		ImageLoader.getInstance().init(config);

		this.appTitles = appTitles;
		this.appIconLinks = appIconLinks;
		this.appMarketLinks = appMarketLinks;

		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The launcher icon shows while loading, for an empty URI and on failure; loaded images
		// are cached both in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_launcher)
		.showImageForEmptyUri(R.drawable.ic_launcher)
		.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
		.cacheOnDisk(true).build();
	}

	/**
	 * Caps the grid at three cells: five market links give 3 and two give 2.
	 */
	public int getCount() {
		if (appMarketLinks.size() > 3)
		{
			return 3;
		}
		else
		{
			return	appMarketLinks.size();
		}
	}

	/**
	 * Cells expose no item object or stable id; the data lives only in the public lists.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Returns the value whose key equals the device language code, ignoring case; for language
	 * "de" with keys {en, de} it returns the de title. With no match it falls back to the "en"
	 * entry, or null if that is absent. A null map gives "Loading...".
	 */
	String getLocalizedAppTitle(HashMap<String, String> appTitles) {
		if (appTitles != null) {
			String lang = mContext.getResources().getConfiguration().locale
					.getLanguage();

			for (Map.Entry<String, String> entry : appTitles.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();

				if (lang.equalsIgnoreCase(key))
					return value;

			}
			return appTitles.get("en");
		}
		return "Loading...";
	}

	/**
	 * View holder stored in the cell's tag, so recycled cells skip findViewById.
	 */
	public class LatestAppItemHolder {
		ImageView latestAppIcon;
		TextView txtlatestAppTitle, txtlatestAppMarketLink;
	}

	public View getView(int position, View view, ViewGroup parent) {
		LatestAppItemHolder holder = null;

		// Only a new cell is inflated and searched for its child views; a recycled cell brings its
		// holder through the tag.
		if (view == null) {
			view = mInflater.inflate(R.layout.latest_apps_grid_item, null);

			holder = new LatestAppItemHolder();

			holder.latestAppIcon = (ImageView) view
					.findViewById(R.id.latestAppImg);
			holder.txtlatestAppTitle = (TextView) view
					.findViewById(R.id.latestAppTitle);

			view.setTag(holder);
		}

		else
			holder = (LatestAppItemHolder) view.getTag();

		// Scales a square of 90 units, or 110 from a screen height of 800 up, by screenWidth/515.
		// Multiplying first keeps integer precision: a 1080-wide, tall screen gives 110*1080 =
		// 118800, and 118800/515 = 230 px.
		int height = 0, width = 0;
		if (UIApplication.screenHeight < 800) {
			width = 90 * UIApplication.screenWidth;
		} else {
			width = 110 * UIApplication.screenWidth;
		}
		height = width;
		// Resize square image to emulate orginal size
		width = width / 515;
		height = height / 515;

		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(
				width, height);
		mainParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		holder.latestAppIcon.setLayoutParams(mainParams);

		holder.txtlatestAppTitle.setText(getLocalizedAppTitle(appTitles
				.get(position)));

		// A null list or null entry skips loading, so a recycled cell keeps its old icon. A link
		// containing "http" anywhere loads directly; any other link is an asset file name.
		if (appIconLinks != null && appIconLinks.get(position) != null) {
			if (appIconLinks.get(position).contains("http"))
				ImageLoader.getInstance().displayImage(
						appIconLinks.get(position), holder.latestAppIcon,
						options);
			else
				ImageLoader.getInstance().displayImage(
						ASSETS_PREFIX + appIconLinks.get(position),
						holder.latestAppIcon, options);
		}

		return view;
	}

	/**
	 * Fades an image in over 100 ms the first time its URI finishes loading. It records each URI
	 * in a static synchronized list shared by every instance, so later loads of the same URI show
	 * without the fade.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 100);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
