/*
 * Tests the puzzle grid of a category, covering both the RecyclerView adapter of PuzzlesByCategory
 * and CustomPuzzleGridAdapter. Each test saves puzzle states through UIApplication before it opens
 * a grid, so the grid reads those states when it is created. The ad tests first call
 * AdHelper.getInstance and then idle the main looper, so the native ads are loaded before any grid
 * places them between puzzles. The tests check which puzzle index a tapped cell resolves to,
 * because ads shift the cell positions away from the puzzle indexes.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Category;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import start.AdHelper;
import start.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class PuzzleGridTest {

	UIApplication app;

	@Before
	public void setUp() {
		// The cast only succeeds because the manifest names UIApplication as the application
		// class, and the tests depend on its state helpers.
		app = (UIApplication) RuntimeEnvironment.getApplication();
	}

	PuzzlesByCategory openCategory(String name) {
		Intent intent = new Intent(app, PuzzlesByCategory.class).putExtra("categoryName", name);
		// setup() drives the activity through create, start and resume, so the adapter is already
		// built when this returns.
		return Robolectric.buildActivity(PuzzlesByCategory.class, intent).setup().get();
	}

	/** The cell at an adapter position, as the grid's adapter makes and binds it. */
	static View cell(PuzzlesByCategory grid, int position) {
		RecyclerView recycler = (RecyclerView) grid.findViewById(R.id.puzzleGrid);
		// The holder is made with the position's own view type, so ad cells get the ad layout and
		// puzzle cells get the puzzle layout, without any layout pass.
		RecyclerView.ViewHolder holder = grid.adapter.createViewHolder(recycler, grid.adapter.getItemViewType(position));
		grid.adapter.bindViewHolder(holder, position);
		return holder.itemView;
	}

	@Test
	public void gridShowsEachStateAndOpensOnlyOpenPuzzles() {
		// Puzzles 0 and 1 get saved states, while puzzle 2 keeps none and shows as open.
		app.savePuzzleGameState(app, app.path("pack1"), 0, PuzzleGameState.PAUSED);
		app.savePuzzleGameState(app, app.path("pack1"), 1, PuzzleGameState.SOLVED);
		PuzzlesByCategory grid = openCategory("pack1");

		View paused = cell(grid, 0), solved = cell(grid, 1), open = cell(grid, 2);
		// The last cell of the adapter is expected to be locked.
		View locked = cell(grid, grid.adapter.getItemCount() - 1);
		assertEquals(R.drawable.puzzlepaused, shadowOf(((ImageView) paused.findViewById(R.id.puzzleState)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.puzzlesolved, shadowOf(((ImageView) solved.findViewById(R.id.puzzleState)).getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, open.findViewById(R.id.puzzleState).getVisibility());
		assertEquals(0f, open.findViewById(R.id.puzzleLockedLeyer).getAlpha(), 0);
		assertEquals(0.7f, locked.findViewById(R.id.puzzleLockedLeyer).getAlpha(), 0.001);

		locked.performClick();
		// A tap on a locked cell must start nothing.
		assertNull(shadowOf(grid).getNextStartedActivity());
		open.performClick();
		Intent settings = shadowOf(grid).getNextStartedActivity();
		assertEquals(PuzzleConfigActivity.class.getName(), settings.getComponent().getClassName());
		// Puzzle index 2 is written as "02" in the asset path.
		assertEquals("categories/pack1/02.jpg", settings.getStringExtra("puzzleGameLocationInAssetFolder"));
		assertEquals(2, UIApplication.selectedPuzzleGame.puzzleGameID);
		assertEquals("pack1", UIApplication.selectedPuzzleGame.puzzleGameCategory.categoryName);
	}

	@Test
	public void withAdsATapPastAnAdGivesThatPuzzlesIndex() {
		AdHelper.getInstance(Robolectric.setupActivity(StartActivity.class));
		// Idling runs the posted ad load, so the listener has its ads before the grid opens.
		shadowOf(Looper.getMainLooper()).idle();
		// Puzzle 6 gets a saved NONE state before the grid reads the states.
		app.savePuzzleGameState(app, app.path("pack2"), 6, PuzzleGameState.NONE);
		PuzzlesByCategory grid = openCategory("pack2");

		assertEquals(12, grid.adapter.getItemCount());
		assertEquals("Sample ad 1", ((TextView) cell(grid, 5).findViewById(R.id.nativeAdTitle)).getText().toString());
		// Cell 7 resolves to puzzle 6, because the ad at position 5 comes before it.
		cell(grid, 7).performClick();
		assertEquals("categories/pack2/06.jpg", shadowOf(grid).getNextStartedActivity().getStringExtra("puzzleGameLocationInAssetFolder"));
		assertEquals(6, UIApplication.selectedPuzzleGame.puzzleGameID);
	}

	static void assertEachPuzzleOnceWithAdsIn(CustomPuzzleGridAdapter adapter, List<Integer> adCells) {
		Set<Integer> puzzles = new HashSet<Integer>();
		for (int position = 0; position < adapter.getCount(); position++) {
			// A null convertView makes every cell freshly inflated, so no recycled view can hide
			// its kind.
			View view = adapter.getView(position, null, null);
			boolean adCell = view.findViewById(R.id.rlNativeAdRoot) != null;
			assertEquals(adCells.contains(position), adCell);
			if (!adCell)
				assertTrue(puzzles.add(adapter.getPosition(position)));
		}
		assertEquals(10, puzzles.size());
	}

	@Test
	public void customGridShowsEveryPuzzleOnceWithAdsInEveryThirdCell() {
		StartActivity activity = Robolectric.setupActivity(StartActivity.class);
		AdHelper.getInstance(activity);
		shadowOf(Looper.getMainLooper()).idle();
		Category category = new Category("pack1");
		PuzzleGameState[] states = app.readPuzzleGameStates(app.path("pack1"), 10);
		CustomPuzzleGridAdapter adapter = new CustomPuzzleGridAdapter(activity, new String[10], states, category, null);
		adapter.setNativeAds();

		// The 15 cells are the 10 puzzles plus 5 ads.
		assertEquals(15, adapter.getCount());
		assertEachPuzzleOnceWithAdsIn(adapter, Arrays.asList(2, 5, 8, 11, 14));
		// Cell 13 has four ads before it, at positions 2, 5, 8 and 11, so it resolves to puzzle 13
		// - 4 = 9.
		assertEquals(9, adapter.getPosition(13));

		// with two ads loaded, the cells past the second ad show the remaining puzzles
		ArrayList<UnifiedNativeAd> ads = AdHelper.getInstance(activity).getAdMobNativeAds();
		// The ad list is the one held by the AdHelper instance and is cut in place. This needs at
		// least two loaded ads, otherwise subList throws.
		List<UnifiedNativeAd> notLoaded = new ArrayList<UnifiedNativeAd>(ads.subList(2, ads.size()));
		ads.removeAll(notLoaded);
		try {
			CustomPuzzleGridAdapter twoAds = new CustomPuzzleGridAdapter(activity, new String[10], states, category, null);
			twoAds.setNativeAds();
			assertEquals(12, twoAds.getCount());
			assertEachPuzzleOnceWithAdsIn(twoAds, Arrays.asList(2, 5));
		} finally {
			// The removed ads are put back even if an assertion fails.
			ads.addAll(notLoaded);
		}

		// loadBitmap decodes a preview in the background and keeps it in the memory cache
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ImageView preview = new ImageView(activity);
		adapter.loadBitmap("pack1/03", preview, 3);
		shadowOf(Looper.getMainLooper()).idle();
		// assertSame shows the view holds the same bitmap that was put into the memory cache.
		assertSame(adapter.getBitmapFromMemCache("pack1/03"), ((BitmapDrawable) preview.getDrawable()).getBitmap());
		assertEquals(UIApplication.ITEM_WIDTH, preview.getDrawable().getIntrinsicWidth());
	}
}
