/*
 * Shows the asset images of one category in a two-column RecyclerView, with one PuzzleGameState
 * per image taken from the category's states file through UIApplication. A click on an unlocked
 * cell records the chosen PuzzleGame in UIApplication.selectedPuzzleGame and opens
 * PuzzleConfigActivity with that image's asset path; clicks on locked cells do nothing. When
 * another screen sets refreshOnBack, onResume reloads the states into the array the adapter
 * already holds and redraws.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Category;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.PuzzleGame;

import java.io.IOException;

import start.AdHelper;

/**
 * The puzzles of one category ("pack1" or "pack2", the extra "categoryName") in a grid.
 */
public class PuzzlesByCategory extends Activity implements GridViewImageAdapter.OnItemClickListener {

	// Set by the other screens: refreshOnBack asks for the puzzle states to be read again.
	public static boolean refreshOnBack, lockedForPressedCategory, firePuzzleInterstitial;

	Category category;
	/**
	 * Starts as an empty array, so if the asset listing fails the grid shows no puzzles instead of
	 * failing on null.
	 */
	String[] fileList = new String[0];
	/**
	 * The adapter gets this exact array, so refreshes have to update it in place.
	 */
	PuzzleGameState[] puzzleGameStates;
	GridViewImageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_puzzles_by_category);

		category = new Category(getIntent().getStringExtra("categoryName"));
		try {
			// A file's position in this listing becomes its puzzle ID and its key in the states
			// file.
			fileList = getAssets().list(category.categoryLocationInAssetFolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		puzzleGameStates = readStates();

		RecyclerView puzzleGrid = (RecyclerView) findViewById(R.id.puzzleGrid);
		puzzleGrid.setLayoutManager(new GridLayoutManager(this, 2));
		adapter = new GridViewImageAdapter(this, fileList, puzzleGameStates, category, this);
		puzzleGrid.setAdapter(adapter);

		// This is checked only once, at creation; ads that AdHelper receives later are not added
		// to this grid.
		if (!AdHelper.getInstance(this).getAdMobNativeAds().isEmpty())
			adapter.setNativeAds();
	}

	PuzzleGameState[] readStates() {
		UIApplication application = (UIApplication) getApplicationContext();
		// One state is read per listed file; indices with no saved entry fall back to NONE or
		// LOCKED by position.
		return application.readPuzzleGameStates(application.path(category.categoryName), fileList.length);
	}

	@Override
	public void onItemClick(int position) {
		if (puzzleGameStates[position] == PuzzleGameState.LOCKED)
			return;
		// The grid position serves as puzzleGameID.
		UIApplication.selectedPuzzleGame = new PuzzleGame(puzzleGameStates[position], category, position);
		Intent intent = new Intent(this, PuzzleConfigActivity.class);
		// For example, "categories/pack1/03.jpg".
		intent.putExtra("puzzleGameLocationInAssetFolder", category.categoryLocationInAssetFolder + "/" + fileList[position]);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (refreshOnBack) {
			// The flag is cleared first, so each request triggers exactly one reload.
			refreshOnBack = false;
			// The new states are copied into the existing array rather than assigned, because the
			// adapter keeps a reference to this array and would otherwise go on showing the old
			// states.
			System.arraycopy(readStates(), 0, puzzleGameStates, 0, puzzleGameStates.length);
			adapter.refreshView();
		}
	}
}
