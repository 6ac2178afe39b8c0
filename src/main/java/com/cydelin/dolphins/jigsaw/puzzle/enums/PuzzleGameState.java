package com.cydelin.dolphins.jigsaw.puzzle.enums;

/**
 * Possible state during the play
 */
public enum PuzzleGameState {
    NONE,
    SOLVED,
    LOCKED,
    PAUSED, //when puzzle is being paused
    VIDEO_WATCHED;
}
