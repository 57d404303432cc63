/*
 * Holds one manifest entry: the library name, its free flag and its version.
 */
package com.solrivia.model.util.sticker;

final class StickerInfo {
    String name;
    boolean isFree;
    int version;
}
