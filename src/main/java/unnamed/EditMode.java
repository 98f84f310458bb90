/*
 * Enumerates the seven edit modes, from NORMAL to TEMP_EMPTY.
 */
package unnamed;

public enum EditMode {
    NORMAL,
    SELECTED,
    TAKING_PICTURE,
    LONG_PRESSED,
    EDIT_IMAGE,
    CHANGING_SHAPE,
    TEMP_EMPTY
}
