/*
 * Lists six puzzle category kinds, from new and regular puzzles to packs and custom photos.
 */
package com.cydelin.dolphins.jigsaw.puzzle.enums;

public enum CategoryType {
    NEW,
    REGULAR,
    FREE_PACK,
    SOCIAL_PACK,
    CUSTOM_PHOTO,
    SHOP_PACK,
}
