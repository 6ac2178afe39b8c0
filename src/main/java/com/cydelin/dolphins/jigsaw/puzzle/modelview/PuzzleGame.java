package com.cydelin.dolphins.jigsaw.puzzle.modelview;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;

/**
 * One puzzle of a category: puzzleGameID is its index in the category.
 */
public class PuzzleGame {

	public PuzzleGameState puzzleGameState;
	public Category puzzleGameCategory;
	public int puzzleGameID;

	public PuzzleGame(PuzzleGameState puzzleGameState, Category puzzleGameCategory, int puzzleGameID) {
		this.puzzleGameState = puzzleGameState;
		this.puzzleGameCategory = puzzleGameCategory;
		this.puzzleGameID = puzzleGameID;
	}
}
