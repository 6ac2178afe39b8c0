package com.cydelin.dolphins.jigsaw.puzzle.enums;

/**
 * This enum is used to identify ends of the piece
 */
public enum EndPieces {

    LEFT(0),
    TOP(1),
    RIGHT(2),
    BOTTOM(3);

    private final int value;

    private EndPieces(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
