/*
 * Fills a grid with square puzzle previews from the assets, each drawn according to its
 * PuzzleGameState, and after setNativeAds it interleaves native ad cells. getView decides per
 * position whether the cell is an ad, inflates the matching layout, and binds either the ad or the
 * preview. For a preview it sizes the views from UIApplication.screenWidth, applies the state look
 * and hands the asset URI to Universal Image Loader. getPosition turns a grid position into an
 * index that puzzleGameStates and fileList share, so those two must be parallel. A second path
 * decodes previews in the background with loadBitmap, BitmapWorkerTask and AsyncDrawable, caching
 * them by key in an LruCache.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Category;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingPhotos;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import start.AdHelper;

/**
 * Grid adapter for puzzle previews. Once native ads are enabled, every third cell holds an ad while
 * loaded ads last, and getPosition maps grid positions back to puzzle indexes.
 */
public class CustomPuzzleGridAdapter extends BaseAdapter {

	Context mContext;
	/**
	 * Only its length is read here, to set the base cell count.
	 */
	String[] arrayOfImageLocations;
	PuzzleGameState[] puzzleGameStates;
	Category currentCategory;
	private LruCache<String, Bitmap> mMemoryCache;
	DisplayImageOptions options;
	String[] fileList;
	/**
	 * Number of grid cells: the puzzles plus, once ads are on, the loaded ads.
	 */
	int count = 0;
	/**
	 * Stays false until setNativeAds; while false every position is a puzzle and getPosition
	 * returns it unchanged.
	 */
	boolean nativeAds = false;
	/**
	 * Filled by setNativeAds and read only behind a nativeAds check, so it can stay null until
	 * then.
	 */
	ArrayList<UnifiedNativeAd> listOfNativeAds;
	LayoutInflater mInflater;

	public CustomPuzzleGridAdapter(Context gamePuzzleActivity, String[] arrayOfImageLocations, PuzzleGameState[] puzzleGameStates,
									Category currentCategory, ArrayList<NativeAd> listOfNativeAds) {
		mContext = gamePuzzleActivity;
		this.arrayOfImageLocations = arrayOfImageLocations;
		this.puzzleGameStates = puzzleGameStates;
		count = arrayOfImageLocations.length;
		nativeAds = false;
		this.currentCategory = currentCategory;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Use 1/8th of the available memory for this memory cache.
        final int cacheSize = (int) ((Runtime.getRuntime().maxMemory() / 1024) / 8);
		// Capacity is counted in kilobytes: a 64 MB heap limit gives 65536 / 8 = 8192 KB.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                    // getByteCount is unavailable before API 12, so the size there is row bytes
                    // times height; both branches return kilobytes to match the capacity unit.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                } else {
                    return bitmap.getByteCount() / 1024;
                }
			}
		};
		// RGB_565 stores 2 bytes per pixel instead of 4, halving preview memory; a failed load
		// shows the launcher icon.
		options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		AssetManager assets = mContext.getAssets();
		fileList = null;
		try {
			// Names are listed from the category folder but loaded from the previews folder, so
			// both folders must hold the same file names; on IOException fileList stays null.
			fileList = assets.list(currentCategory.categoryLocationInAssetFolder);
		} catch (IOException e) {
		}
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View mView, ViewGroup parent) {

		// Positions 2, 5, 8, ... have (position + 1) % 3 == 0; these become ad cells when ads are
		// on and position / 3 is a loaded ad, which that index picks.
		int whichItem = (position + 1) % 3;
		// The nativeAds test comes before any read of listOfNativeAds. With 2 loaded ads,
		// positions 2 and 5 are ad cells and position 8 falls back to a puzzle.
		boolean adCell = whichItem == 0 && nativeAds && position / 3 < listOfNativeAds.size();
		PuzzleGridItemHolder holder = null;
		NativeItemHolder nativeItemHolder = null;

		if (adCell) {
			mView = mInflater.inflate(R.layout.native_grid, null);

			nativeItemHolder = new NativeItemHolder();
			
			nativeItemHolder.nativeAdTitle = (TextView) mView.findViewById(R.id.nativeAdTitle);
			nativeItemHolder.nativeAdButton = (Button) mView.findViewById(R.id.nativeAdButton);
			nativeItemHolder.nativeAdCover = (MediaView) mView.findViewById(R.id.nativeAdMedia);
			nativeItemHolder.nativeAdHolder = (UnifiedNativeAdView) mView.findViewById(R.id.rlNativeAdRoot);

			mView.setTag(nativeItemHolder);
			
		} else {
			mView = mInflater.inflate(R.layout.puzzle_grid_item, null);
			
			holder = new PuzzleGridItemHolder();
			
			holder.rlCategoryPreviewHolder = (RelativeLayout) mView.findViewById(R.id.rlCategoryPreviewHolder);
			holder.puzzlePreview = (ImageView) mView.findViewById(R.id.puzzlePreview);
			holder.puzzleState = (ImageView) mView.findViewById(R.id.puzzleState);
			holder.puzzleLockedLeyer = (ImageView) mView.findViewById(R.id.puzzleLockedLeyer);
			holder.txtPuzzleLocked = (TextView) mView.findViewById(R.id.txtPuzzleLocked);
			
			mView.setTag(holder);
		}

		if (adCell) {
			nativeItemHolder.nativeAdTitle.setText(listOfNativeAds.get(position / 3).getHeadline());
			nativeItemHolder.nativeAdButton.setText(listOfNativeAds.get(position / 3).getCallToAction());
			nativeItemHolder.nativeAdHolder.setHeadlineView(nativeItemHolder.nativeAdTitle);
			nativeItemHolder.nativeAdHolder.setCallToActionView(nativeItemHolder.nativeAdButton);
			nativeItemHolder.nativeAdHolder.setMediaView(nativeItemHolder.nativeAdCover);
			// The headline, call-to-action and media views are registered on the ad view before
			// setNativeAd binds the ad to them.
			nativeItemHolder.nativeAdHolder.setNativeAd(listOfNativeAds.get(position / 3));
		} else {
			//set layout params
			holder.rlCategoryPreviewHolder.setLayoutParams(new RelativeLayout.LayoutParams(
					(UIApplication.screenWidth * 328) / 676,
					(UIApplication.screenWidth * 328) / 676));

			// The holder is 328/676 of the screen width, and the preview and lock layer are
			// 326/676 of it: on a 1080 px wide screen that gives squares of 524 px and 520 px.
			final int PUZZLE_PREVIEW_WIDTH = 326;
			holder.puzzlePreview.setLayoutParams(new RelativeLayout.LayoutParams(
					((UIApplication.screenWidth * PUZZLE_PREVIEW_WIDTH) / 676),
					(UIApplication.screenWidth * PUZZLE_PREVIEW_WIDTH) / 676));

			final int PUZZLE_LOCKED_LAYER_WIDTH = 326;
			holder.puzzleLockedLeyer.setLayoutParams(new RelativeLayout.LayoutParams(
					((UIApplication.screenWidth * PUZZLE_LOCKED_LAYER_WIDTH) / 676),
					(UIApplication.screenWidth * PUZZLE_LOCKED_LAYER_WIDTH) / 676));

			// Both lock visuals start transparent and only the LOCKED branch raises them, so no
			// other state shows the overlay.
			ViewHelper.setAlpha(holder.txtPuzzleLocked, 0.0f);
			ViewHelper.setAlpha(holder.puzzleLockedLeyer, 0.0f);

			// getPosition skips the ad cells before this one, so the state and file lookups use
			// the puzzle index rather than the grid position.
			if (puzzleGameStates[getPosition(position)] == PuzzleGameState.PAUSED) {
				holder.puzzlePreview.setBackgroundColor(mContext.getResources().getColor(R.color.puzzle_grid_item_paused));
				holder.puzzleState.setVisibility(View.VISIBLE);
				holder.puzzleState.setImageResource(R.drawable.puzzlepaused);
				ViewHelper.setAlpha(holder.puzzleLockedLeyer, 0.0f);
			} else if (puzzleGameStates[getPosition(position)] == PuzzleGameState.SOLVED) {
				holder.puzzlePreview.setBackgroundColor(mContext.getResources().getColor(R.color.puzzle_grid_item_solved));
				holder.puzzleState.setVisibility(View.VISIBLE);
				holder.puzzleState.setImageResource(R.drawable.puzzlesolved);
				ViewHelper.setAlpha(holder.puzzleLockedLeyer, 0.0f);
			} else if (puzzleGameStates[getPosition(position)] == PuzzleGameState.NONE
					|| puzzleGameStates[getPosition(position)] == PuzzleGameState.VIDEO_WATCHED) {
				// NONE and VIDEO_WATCHED draw the same plain white preview without a state icon.
				holder.puzzlePreview.setBackgroundColor(Color.WHITE);
				holder.puzzleState.setVisibility(View.INVISIBLE);
				ViewHelper.setAlpha(holder.puzzleLockedLeyer, 0.0f);
			} else if (puzzleGameStates[getPosition(position)] == PuzzleGameState.LOCKED) {
				holder.puzzlePreview.setBackgroundColor(Color.WHITE);
				holder.puzzleState.setVisibility(View.INVISIBLE);
				holder.puzzleLockedLeyer.setVisibility(View.VISIBLE);
				ViewHelper.setAlpha(holder.puzzleLockedLeyer, 0.7f);
				ViewHelper.setAlpha(holder.txtPuzzleLocked, 0.5f);
			}
			
			try {
				// The URI is the previews folder plus the file name at the puzzle index; the
				// options keep the decoded image in the loader's memory cache.
				ImageLoader.getInstance().displayImage("assets://" + currentCategory.categoryPreviewsLocationInAssetFolder + "/" 
						+ fileList[getPosition(position)] , holder.puzzlePreview, options);
			} catch (Exception e) {
				ImageLoader.getInstance().displayImage("assets://" + currentCategory.categoryPreviewsLocationInAssetFolder + "/" 
						+ fileList[getPosition(position)] , holder.puzzlePreview, options);
			}
		}
		return mView;
	}

	/**
	 * Starts a background decode unless the view already has a task running for the same key.
	 */
	public void loadBitmap(String resId, ImageView imageView, int position) {
		if (cancelPotentialWork(resId, imageView)) {
			BitmapWorkerTask task = new BitmapWorkerTask(imageView, position);
			task.execute(resId);
		}
	}

	/**
	 * Returns false when the view's current task already loads this key. A task for a different
	 * key is cancelled with interruption, and true tells the caller to start a new one.
	 */
	public static boolean cancelPotentialWork(String data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			if (bitmapWorkerTask.data.equalsIgnoreCase(data)) {
				return false;
			} else {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			}
		}
		return true;
	}

	/**
	 * A task is found only through an AsyncDrawable set on the view; any other drawable, or a null
	 * view, yields null.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Decodes one preview off the UI thread; position picks the file name in fileList, and data
	 * holds the cache key once the task has started.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		public String data = "";
		/**
		 * Held weakly so a pending task does not keep a discarded view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
		int position = 0;

		public BitmapWorkerTask(ImageView imageView, int position) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.position = position;
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(String... params) {
			data = params[0];
			Bitmap bitmap = null;

			final String imageKey = String.valueOf(params[0]);			
			// Check memory cache in background thread
			bitmap = getBitmapFromMemCache(imageKey);

			// On a cache miss the file is decoded scaled to the preview size, 326/676 of the
			// screen width, and cached under the same key.
			if (bitmap == null) { // Not found in memory cache
				// Process as normal
				try {
					bitmap = ScalingPhotos.readImage(mContext, currentCategory.categoryPreviewsLocationInAssetFolder +
							File.separatorChar + fileList[position], (UIApplication.screenWidth * 326) / 676,
							(UIApplication.screenWidth * 326) / 676);

				} catch (Exception e) {
					e.printStackTrace();
					bitmap = ScalingPhotos.readImage(mContext, currentCategory.categoryPreviewsLocationInAssetFolder +
							File.separatorChar + fileList[position], (UIApplication.screenWidth * 326) / 676,
							(UIApplication.screenWidth * 326) / 676);
				}
				// Add final bitmap to cache
				addBitmapToMemoryCache(String.valueOf(params[0]), bitmap);
			}
			return bitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The view may have been collected while decoding; a null bitmap leaves the view
			// unchanged.
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * Placeholder drawable that keeps a weak link to the task loading into its view, which is how
	 * getBitmapWorkerTask finds that task.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Keeps the first bitmap stored for a key; a later one for the same key is not stored.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * mContext must be an Activity here. The ad count is added to count and nativeAds is turned
	 * on, after which the grid redraws with ad cells and getPosition shifts the puzzle indexes.
	 */
	public void setNativeAds() {

		listOfNativeAds = AdHelper.getInstance((Activity) mContext).getAdMobNativeAds();

		count += listOfNativeAds.size();		
		nativeAds = true;
		refreshView();
	}

	public void refreshView() {

		notifyDataSetChanged();

	}

	public int getPosition(int position) {
		// Positions 0 to 2 need no shift, since no ad cell comes before them.
		if (!nativeAds || position <= 2) {
			return position;
		} else {
			// Subtracts the ad cells before this position, one per loaded ad at most: position 4 ->
			// 3, 6 -> 4, 9 -> 6 (ads at 2, 5 and 8).
			return position - Math.min((position + 1) / 3, listOfNativeAds.size());
		}
	}

	/**
	 * Views of one ad cell, stored as that cell's tag.
	 */
	private class NativeItemHolder {

		TextView nativeAdTitle;
		Button nativeAdButton;
		UnifiedNativeAdView nativeAdHolder;
		MediaView nativeAdCover;
	}

	/**
	 * Views of one puzzle cell, stored as that cell's tag.
	 */
	public class PuzzleGridItemHolder {
		RelativeLayout rlCategoryPreviewHolder;
		ImageView puzzlePreview;
		ImageView puzzleState;
		ImageView puzzleLockedLeyer;
		TextView txtPuzzleLocked;
	}
}
