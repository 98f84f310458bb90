/*
 * Enum with two constants, THUMBNAIL and NORMAL, and no behaviour attached.
 */
package unnamed;

public enum ThumbnailMode {
    THUMBNAIL, NORMAL
}
