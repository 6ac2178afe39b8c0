/*
 * Runs Robolectric tests that follow a puzzle from the settings screen through a game and back to
 * the category grid. They check the size bar text and Resume visibility against save files, the
 * play and resume intents with request code 11 and modes 100 and 101, that pressing Play marks the
 * puzzle PAUSED, and that the background tile cycles. They also check that solving by taps
 * finishes with RESULT_OK, deletes the save and shows SOLVED on the grid, and that leaving an
 * unsolved game saves its order for resuming.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Category;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.PuzzleGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PuzzleGameTest {

	UIApplication app;

	@Before
	public void setUp() {
		app = (UIApplication) RuntimeEnvironment.getApplication();
		// Cleared because PlayPuzzleActivity reuses a non-null cached image whatever image the
		// intent names.
		UIApplication.puzzleGameImage = null;
	}

	PuzzleConfigActivity openSettings(String location) {
		Intent intent = new Intent(app, PuzzleConfigActivity.class).putExtra("puzzleGameLocationInAssetFolder", location);
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(PuzzleConfigActivity.class, intent).setup().get();
	}

	void writeSave(String location, int dimension) throws Exception {
		try (FileOutputStream out = new FileOutputStream(app.path(location, dimension))) {
			// Writes a save with one entry, a content PlayPuzzleActivity would reject for any
			// dimension above 1; the settings tests depend only on the file existing.
			out.write("0".getBytes());
		}
	}

	@Test
	public void settingsSizeBarResumeAndPlay() throws Exception {
		UIApplication.selectedPuzzleGame = new PuzzleGame(PuzzleGameState.NONE, new Category("pack1"), 3);
		// The save exists only for size 5, so Resume starts hidden and appears once the bar
		// selects 5.
		writeSave("categories/pack1/03.jpg", 5);
		PuzzleConfigActivity settings = openSettings("categories/pack1/03.jpg");
		assertEquals(View.GONE, settings.btnResume.getVisibility());

		// Progress 2 gives 5 x 5 here, and progress 0 gives 3 x 3 in the next test, as its 9-cell
		// board shows.
		settings.seekBar.setProgress(2);
		assertEquals("Puzzle size: 5 x 5 = 25 pieces", settings.txtPuzzleDimension.getText().toString());
		assertEquals(View.VISIBLE, settings.btnResume.getVisibility());
		// A new settings screen for a different image opens at the last size played, 5.
		assertEquals(5, openSettings("categories/pack1/04.jpg").lastPuzzleDimensionPlayed);

		settings.btnPlay.performClick();
		ShadowActivity.IntentForResult play = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(11, play.requestCode);
		assertEquals(PlayPuzzleActivity.class.getName(), play.intent.getComponent().getClassName());
		assertEquals(5, play.intent.getIntExtra("puzzleDimension", 0));
		assertEquals("categories/pack1/03.jpg", play.intent.getStringExtra("puzzleGameLocation"));
		assertEquals(100, play.intent.getIntExtra("puzzleGameMode", 0));
		// Pressing Play stores PAUSED for puzzle 3 in pack1's states file.
		assertEquals(PuzzleGameState.PAUSED, app.readPuzzleGameStates(app.path("pack1"), 10)[3]);
		settings.btnResume.performClick();
		assertEquals(101, shadowOf(settings).getNextStartedActivityForResult().intent.getIntExtra("puzzleGameMode", 0));

		int tile = UIApplication.prefs.getInt("backgroundTile", 0);
		settings.imgBgd.performClick();
		// The index advances by one and wraps around after the three tiles.
		assertEquals((tile + 1) % 3, UIApplication.prefs.getInt("backgroundTile", 0));
		settings.btnClose.performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void solvingMarksThePuzzleSolvedRemovesTheSaveAndShowsOnTheGrid() throws Exception {
		Intent category = new Intent(app, PuzzlesByCategory.class).putExtra("categoryName", "pack1");
		ActivityController<PuzzlesByCategory> gridController = Robolectric.buildActivity(PuzzlesByCategory.class, category).setup();
		PuzzleGridTest.cell(gridController.get(), 2).performClick();
		Intent settingsIntent = shadowOf(gridController.get()).getNextStartedActivity();
		// Pausing and stopping lets restart().resume() later run onResume and its refresh.
		gridController.pause().stop();

		PuzzleConfigActivity settings = Robolectric.buildActivity(PuzzleConfigActivity.class, settingsIntent).setup().get();
		settings.seekBar.setProgress(0);
		// The save is written after the size is set to 3, so only finishing the game can remove
		// it.
		writeSave("categories/pack1/02.jpg", 3);
		settings.btnPlay.performClick();
		Intent playIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
		PlayPuzzleActivity game = Robolectric.buildActivity(PlayPuzzleActivity.class, playIntent).setup().get();
		assertEquals(9, game.board.getChildCount());
		assertFalse(PlayPuzzleActivity.isSolved(game.order));

		// each piece to its place: a tap on its cell, then on the cell that holds its piece
		for (int cell = 0; cell < game.order.length; cell++) {
			// Looks for the cell that holds piece cell. Earlier cells already hold their own
			// pieces, so holder is never below cell, and each swap fixes one cell for good.
			int holder = 0;
			while (game.order[holder] != cell)
				holder++;
			if (holder != cell) {
				game.board.getChildAt(cell).performClick();
				game.board.getChildAt(holder).performClick();
			}
		}
		assertTrue(game.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());

		// Delivers the game's result to the settings screen, which is expected to finish and
		// delete the 3 x 3 save.
		shadowOf(settings).receiveResult(playIntent, Activity.RESULT_OK, null);
		assertTrue(settings.isFinishing());
		assertFalse(new File(app.path("categories/pack1/02.jpg", 3)).exists());
		// Restarting and resuming the grid runs its refresh, after which cell 2 is expected to
		// show SOLVED and the puzzlesolved drawable.
		gridController.restart().resume();
		assertEquals(PuzzleGameState.SOLVED, gridController.get().puzzleGameStates[2]);
		ImageView state = (ImageView) PuzzleGridTest.cell(gridController.get(), 2).findViewById(R.id.puzzleState);
		assertEquals(R.drawable.puzzlesolved, shadowOf(state.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void leavingUnsolvedSavesAndResumeRestoresTheOrder() {
		Intent play = new Intent(app, PlayPuzzleActivity.class).putExtra("puzzleDimension", 4)
				.putExtra("puzzleGameLocation", "categories/pack2/01.jpg").putExtra("puzzleGameMode", 100);
		ActivityController<PlayPuzzleActivity> controller = Robolectric.buildActivity(PlayPuzzleActivity.class, play).setup();
		// A copy of the order, taken before the game is left.
		int[] order = controller.get().order.clone();
		// Finishing and then pausing runs onPause, which writes the unsolved order.
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		assertTrue(new File(app.path("categories/pack2/01.jpg", 4)).exists());

		// The same intent with mode 101 resumes, and the order read back is expected to equal the
		// saved copy.
		play.putExtra("puzzleGameMode", 101);
		assertArrayEquals(order, Robolectric.buildActivity(PlayPuzzleActivity.class, play).setup().get().order);
	}
}
