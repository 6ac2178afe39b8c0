/*
 * Cuts the shared image in UIApplication.puzzleGameImage into a square grid of tiles and shows
 * them in a GridLayout according to the order array, where each child view's index equals its cell
 * index. The starting order comes from a save file when the intent asks to resume, or else from a
 * shuffle that never comes out already solved. onPieceTapped keeps order, the selection and the
 * views in step. onPause writes any unsolved order as comma-separated piece indices to the file
 * that UIApplication.path(location, dimension) names, which is the same file readSavedOrder
 * parses.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingUtilities;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

/**
 * The game: n x n pieces of the puzzle image over its blurred copy. A tap on one piece and then on
 * another swaps them; when every piece is in its place the game ends with RESULT_OK.
 */
public class PlayPuzzleActivity extends Activity {

	/**
	 * Only this puzzleGameMode value resumes; any other value, including the default 100, starts a
	 * new shuffle.
	 */
	static final int MODE_RESUME = 101;

	int dimension;
	/**
	 * The asset path of the image; together with dimension it also names the save file.
	 */
	String puzzleGameLocation;
	// order[cell] is the piece shown in that cell; the puzzle is solved when order[cell] == cell
	int[] order;
	/**
	 * pieces[i] is the tile at row i / dimension and column i % dimension of the source image.
	 */
	Bitmap[] pieces;
	GridLayout board;
	/**
	 * -1 means no cell is waiting for a second tap.
	 */
	int selectedCell = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_puzzle);

		// Without the extra the board is 4 x 4, that is 16 pieces.
		dimension = getIntent().getIntExtra("puzzleDimension", 4);
		puzzleGameLocation = getIntent().getStringExtra("puzzleGameLocation");

		// A non-null cached image is reused whatever puzzleGameLocation says, so the image is only
		// decoded here when the static field has been cleared.
		if (UIApplication.puzzleGameImage == null)
			UIApplication.puzzleGameImage = ScalingUtilities.createScaledBitmapFromAsset(getApplicationContext(), puzzleGameLocation, (UIApplication.screenWidth * 70) / 100, (UIApplication.screenWidth * 70) / 10, ScalingUtilities.ScalingLogic.FIT);
		((ImageView) findViewById(R.id.imgBlurredBgd)).setImageBitmap(UIApplication.bluredBitmap);

		Bitmap image = UIApplication.puzzleGameImage;
		// Integer division drops the leftover pixels: a 302-pixel-wide image at dimension 4 gives
		// 75-pixel pieces and loses the last 2 columns.
		int pieceWidth = image.getWidth() / dimension, pieceHeight = image.getHeight() / dimension;
		pieces = new Bitmap[dimension * dimension];
		// For dimension 3, i = 5 gives column 2 and row 1, so the piece starts at x = 2 *
		// pieceWidth and y = pieceHeight.
		for (int i = 0; i < pieces.length; i++)
			pieces[i] = Bitmap.createBitmap(image, (i % dimension) * pieceWidth, (i / dimension) * pieceHeight, pieceWidth, pieceHeight);

		// readSavedOrder returns null when no save fits, and the check below then falls back to a
		// new shuffle.
		if (getIntent().getIntExtra("puzzleGameMode", 100) == MODE_RESUME)
			order = readSavedOrder();
		if (order == null)
			order = shuffledOrder();

		board = (GridLayout) findViewById(R.id.board);
		board.setColumnCount(dimension);
		// Views are added in cell order, so board.getChildAt(cell) in onPieceTapped finds the view
		// for that cell.
		for (int cell = 0; cell < pieces.length; cell++) {
			final int thisCell = cell;
			ImageView piece = new ImageView(this);
			piece.setImageBitmap(pieces[order[cell]]);
			piece.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPieceTapped(thisCell);
				}
			});
			board.addView(piece);
		}
	}

	/**
	 * Runs a Fisher-Yates shuffle over the identity order. The do-while repeats the shuffle while
	 * the result is solved, so a new game never opens complete.
	 */
	int[] shuffledOrder() {
		int[] shuffled = new int[dimension * dimension];
		for (int i = 0; i < shuffled.length; i++)
			shuffled[i] = i;
		Random random = new Random();
		do {
			for (int i = shuffled.length - 1; i > 0; i--) {
				// j ranges over 0..i inclusive, so each element may also stay where it is.
				int j = random.nextInt(i + 1);
				int piece = shuffled[i];
				shuffled[i] = shuffled[j];
				shuffled[j] = piece;
			}
		} while (isSolved(shuffled));
		return shuffled;
	}

	/**
	 * True when every cell holds its own piece; an empty array counts as solved.
	 */
	static boolean isSolved(int[] order) {
		for (int cell = 0; cell < order.length; cell++)
			if (order[cell] != cell)
				return false;
		return true;
	}

	/**
	 * The first tap selects a cell and dims it; the second tap swaps the two cells' pieces,
	 * redraws both views and clears the selection. Tapping the same cell twice swaps it with
	 * itself, which only deselects it.
	 */
	void onPieceTapped(int cell) {
		if (selectedCell == -1) {
			selectedCell = cell;
			board.getChildAt(cell).setAlpha(0.5f);
			return;
		}
		board.getChildAt(selectedCell).setAlpha(1f);
		int piece = order[cell];
		order[cell] = order[selectedCell];
		order[selectedCell] = piece;
		((ImageView) board.getChildAt(cell)).setImageBitmap(pieces[order[cell]]);
		((ImageView) board.getChildAt(selectedCell)).setImageBitmap(pieces[order[selectedCell]]);
		selectedCell = -1;

		// setResult has to come before finish for the caller to receive RESULT_OK.
		if (isSolved(order)) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * For example, "categories/pack2/01.jpg" at dimension 4 maps to "categories_pack2_01.jpg_4" in
	 * the files directory.
	 */
	String savePath() {
		return ((UIApplication) getApplicationContext()).path(puzzleGameLocation, dimension);
	}

	/** The order saved for this image and size, or null when there is none that fits. */
	int[] readSavedOrder() {
		try {
			// A file holding "3,0,2,1" trims and splits into four entries, which parse to [3, 0,
			// 2, 1].
			String[] cells = new String(Files.readAllBytes(Paths.get(savePath()))).trim().split(",");
			int[] saved = new int[cells.length];
			for (int i = 0; i < cells.length; i++)
				saved[i] = Integer.parseInt(cells[i]);
			// A save whose entry count differs from the board's is rejected: for example, 9
			// entries at dimension 4, which needs 16.
			return saved.length == dimension * dimension ? saved : null;
		} catch (IOException | NumberFormatException e) {
			return null;
		}
	}

	/** Leaving before the puzzle is solved keeps the game, so the settings screen offers Resume. */
	@Override
	protected void onPause() {
		super.onPause();
		// A solved order is not written, so finishing a game leaves no save behind from here.
		if (isSolved(order))
			return;
		StringBuilder text = new StringBuilder();
		// A comma goes before every piece except the first, so [2, 0, 1] becomes "2,0,1", the
		// format readSavedOrder reads.
		for (int piece : order)
			text.append(text.length() == 0 ? "" : ",").append(piece);
		// Each save replaces the whole file.
		try (FileOutputStream out = new FileOutputStream(savePath())) {
			out.write(text.toString().getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
