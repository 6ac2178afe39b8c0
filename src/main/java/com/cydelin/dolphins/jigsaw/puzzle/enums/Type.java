/*
 * Three constant piece kinds, corner, edge and full, that carry no data.
 */
package com.cydelin.dolphins.jigsaw.puzzle.enums;

public enum Type {
    CORNER,
    EDGE,
    FULL;
}
