/*
 * Feeds a RecyclerView grid of puzzle previews for the current category, each tinted and badged by
 * its PuzzleGameState. Once setNativeAds has run, it also mixes AdMob native ad cells in among the
 * puzzles. Adapter positions are resolved in two steps: getItemViewType decides whether a cell is
 * an ad or a puzzle, and getPosition turns a puzzle cell's adapter position back into an index
 * into fileList and puzzleGameStates. setNativeAds changes size, nativeSkip, nativeStart and
 * nativeAds, which both of those methods read, and then redraws the whole list. Clicks on puzzle
 * cells pass the translated puzzle index to the OnItemClickListener.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Category;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;

import start.AdHelper;

/**
 * Adapter class for grid view
 */
public class GridViewImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Activity context;

	PuzzleGameState[] puzzleGameStates;

	/**
	 * Holds the file names listed from the category's asset folder. The constructor replaces the
	 * array passed in, which only sets size.
	 */
	String[] fileList;

	/**
	 * Universal Image Loader options: a launcher icon on failure, in-memory caching, EXIF
	 * orientation, and RGB_565 bitmaps, which have no alpha channel.
	 */
	DisplayImageOptions options;

	/**
	 * Item count reported to the grid. It starts as the puzzle count and grows by the number of ad
	 * cells in setNativeAds.
	 */
	private int size;

	private OnItemClickListener listener;

	private LruCache<String, Bitmap> mMemoryCache;

	Category currentCategory;

	boolean nativeAds = false;

	/**
	 * Both are 0 until setNativeAds reads them from integer resources. While nativeAds is false,
	 * getItemViewType never evaluates the modulo, so the zero skip is never used as a divisor.
	 */
	int nativeSkip, nativeStart;

	private int bgNo, nativeNo;

	private ArrayList<UnifiedNativeAd> listOfNativeAds;

	String[] arrayOfImageLocations;



	// Constructor

	public GridViewImageAdapter(Activity activity, String[] fileList,
								PuzzleGameState[] puzzleGameStates, Category currentCategory, OnItemClickListener listener) {
		this.context = activity;
		this.listener = listener;
		this.size = fileList.length;
		this.currentCategory = currentCategory;
		this.puzzleGameStates = puzzleGameStates;
		// CACHE

		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		AssetManager assetManager = context.getAssets();
		this.fileList = null;
		try {
			// If the listing throws IOException, fileList stays null.
			this.fileList = assetManager.list(currentCategory.categoryLocationInAssetFolder);

		} catch (IOException e) {}
	}

	@Override
	public int getItemViewType(int position) {
			// Positions before nativeStart are always puzzles. From there on, every multiple of
			// nativeSkip is an ad: with skip 5 and start 3, positions 5, 10 and 15 are ads.
			if(position<nativeStart){
				return 0;
			}else{
				if(nativeAds && position%nativeSkip == 0) {
					return 1;
				}else{
					return 0;
				}
			}

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;

		// getItemViewType only returns 0 or 1. Any other type would leave holder null.
		switch (viewType) {
			case 0:
				View itemView  =  LayoutInflater.from(parent.getContext())
						.inflate(R.layout.puzzle_grid_item, null);
				holder = new PuzzleGridItemHolder(itemView);
				break;
			case 1:
				itemView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.native_grid,null);
				holder = new NativeItemHolder(itemView);
				break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		int itemViewType = viewHolder.getItemViewType();
		if(itemViewType==0) {
			PuzzleGridItemHolder holder = (PuzzleGridItemHolder) viewHolder;
			// Maps the adapter position to a puzzle index, skipping the ad cells before it.
			int pos = getPosition(position);
			// Cells are square. The outer holder uses HOLDER_WIDTH, while the preview and lock
			// overlay use ITEM_WIDTH.
			holder.rlCategoryPreviewHolder.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.HOLDER_WIDTH, UIApplication.HOLDER_WIDTH));
			holder.puzzlePreview.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.ITEM_WIDTH, UIApplication.ITEM_WIDTH));
			holder.puzzleLockedLeyer.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.ITEM_WIDTH, UIApplication.ITEM_WIDTH));
			// Holders are recycled, so the lock overlay and its text are faded out first. Only the
			// LOCKED branch raises their alpha again.
			ViewHelper.setAlpha(holder.txtPuzzleLocked, 0);
			ViewHelper.setAlpha(holder.puzzleLockedLeyer, 0);
			if (puzzleGameStates[pos] == PuzzleGameState.PAUSED) {
				holder.puzzlePreview.setBackgroundColor(context.getResources().getColor(R.color.puzzle_grid_item_paused));
				holder.puzzleState.setVisibility(View.VISIBLE);
				holder.puzzleState.setImageResource(R.drawable.puzzlepaused);
				ViewHelper.setAlpha(holder.puzzleLockedLeyer, 0);
			} else if (puzzleGameStates[pos] == PuzzleGameState.SOLVED) {
				holder.puzzlePreview.setBackgroundColor(context.getResources().getColor(R.color.puzzle_grid_item_solved));
				holder.puzzleState.setVisibility(View.VISIBLE);
				holder.puzzleState.setImageResource(R.drawable.puzzlesolved);
				ViewHelper.setAlpha(holder.puzzleLockedLeyer, 0);
			}else if(puzzleGameStates[pos] == PuzzleGameState.NONE || puzzleGameStates[pos] == PuzzleGameState.VIDEO_WATCHED){
				holder.puzzlePreview.setBackgroundColor(Color.WHITE);
				holder.puzzleState.setVisibility(View.INVISIBLE);
				ViewHelper.setAlpha(holder.puzzleLockedLeyer, 0);
			}else if(puzzleGameStates[pos] == PuzzleGameState.LOCKED){
				holder.puzzlePreview.setBackgroundColor(Color.WHITE);
				holder.puzzleState.setVisibility(View.INVISIBLE);
				holder.puzzleLockedLeyer.setVisibility(View.VISIBLE);
				ViewHelper.setAlpha(holder.puzzleLockedLeyer, 0.7f);
				ViewHelper.setAlpha(holder.txtPuzzleLocked, 0.5f);
			}
			try {
				// The preview is looked up in the previews folder under a name listed from the
				// category folder.
				ImageLoader.getInstance().displayImage("assets://" + currentCategory.categoryPreviewsLocationInAssetFolder + "/" + fileList[pos], holder.puzzlePreview, options);
			} catch (Exception e) {
				ImageLoader.getInstance().displayImage("assets://" + currentCategory.categoryPreviewsLocationInAssetFolder + "/" + fileList[pos], holder.puzzlePreview, options);
			}
			// The click handler receives pos, the puzzle index, not the adapter position.
			holder.bind(listener,pos);
		}else{
			// Loaded ads are reused in rotation: with 3 ads, position 10 shows ad 1.
			int adIndex = position%nativeNo;
			NativeItemHolder holder = (NativeItemHolder) viewHolder;
			holder.nativeAdTitle.setText(listOfNativeAds.get(adIndex).getHeadline());
			holder.nativeAdButton.setText(listOfNativeAds.get(adIndex).getCallToAction());
			// The asset views are registered with the ad view before setNativeAd is called, so the
			// SDK ties clicks and impressions to them.
			holder.nativeAdHolder.setHeadlineView(holder.nativeAdTitle);
			holder.nativeAdHolder.setCallToActionView(holder.nativeAdButton);
			holder.nativeAdHolder.setMediaView(holder.nativeAdCover);
			holder.nativeAdHolder.setNativeAd(listOfNativeAds.get(adIndex));
			holder.nativeAdHolder.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.ITEM_WIDTH, UIApplication.ITEM_WIDTH));
		}
	}



	@Override
	public int getItemCount() {
		return size;
	}

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public class PuzzleGridItemHolder extends RecyclerView.ViewHolder{
		RelativeLayout rlCategoryPreviewHolder;
		ImageView puzzlePreview, puzzleState, puzzleLockedLeyer;
		TextView txtPuzzleLocked;

		public PuzzleGridItemHolder(View itemView) {
			super(itemView);
			rlCategoryPreviewHolder = (RelativeLayout) itemView.findViewById(R.id.rlCategoryPreviewHolder);
			puzzlePreview = (ImageView) itemView.findViewById(R.id.puzzlePreview);
			puzzleState = (ImageView) itemView.findViewById(R.id.puzzleState);
			puzzleLockedLeyer = (ImageView) itemView.findViewById(R.id.puzzleLockedLeyer);
			txtPuzzleLocked = (TextView) itemView.findViewById(R.id.txtPuzzleLocked);
		}
		/**
		 * Puts a new click listener on each bind, replacing the one left over from the holder's
		 * previous position.
		 */
		public void bind(final OnItemClickListener listener, final int position) {
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onItemClick(position);
				}
			});
		}
	}

	/**
	 * Runs at most once. The flag blocks repeat calls, and the size check confirms the count has
	 * not already been grown.
	 */
	public void setNativeAds(){
		if(!nativeAds){
			if(size == puzzleGameStates.length) {
				this.listOfNativeAds = AdHelper.getInstance(context).getAdMobNativeAds();
				nativeSkip = context.getResources().getInteger(R.integer.nativeGridSkip);
				nativeStart = context.getResources().getInteger(R.integer.nativeGridStart);
				nativeNo = listOfNativeAds.size();
				// Adds one slot per nativeSkip of the puzzle count. For example, 20 puzzles with
				// skip 5 give 20 + 19/5 + 1 = 24 items.
				size = size + (size - 1) / nativeSkip + 1;
				nativeAds = true;
				refreshView();
			}
		}
	}

	public void refreshView(){
		notifyDataSetChanged();
	}

	private class NativeItemHolder extends RecyclerView.ViewHolder{

		TextView nativeAdTitle, nativeAdButton;
		MediaView nativeAdCover;
		UnifiedNativeAdView nativeAdHolder;

		public NativeItemHolder(View itemView) {
			super(itemView);
			nativeAdTitle = (TextView) itemView.findViewById(R.id.nativeAdTitle);
			nativeAdButton = (TextView) itemView.findViewById(R.id.nativeAdButton);
			nativeAdCover = (MediaView) itemView.findViewById(R.id.nativeAdMedia);
			nativeAdHolder = (UnifiedNativeAdView) itemView.findViewById(R.id.rlNativeAdRoot);
		}
	}

	/**
	 * Subtracts one for each multiple of nativeSkip up to position, matching the ads placed by
	 * getItemViewType. With skip 5 and start 3, position 7 gives 7 - 1 = 6. Positions up to
	 * nativeStart pass through unchanged, as does every position when ads are off.
	 */
	public int getPosition(int position){
		if(nativeAds){
			if(position>nativeStart){
				return position - (position / nativeSkip);
			}
		}
		return position;
	}
}
