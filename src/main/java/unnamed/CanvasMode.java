package unnamed;

/**
 * Enum representing modes of the canvas.
 */
public enum CanvasMode {
    /**
     * Each mode carries a fixed integer code, 0 to 5 in declaration order.
     */
    NORMAL(0),
    ZOOM(1),
    SELECT_MOLD_NORMAL(2),
    SELECT_MOLD_ZOOM(3),
    EDIT_MOLD(4),
    CAMERA(5);

    private int code;

    CanvasMode(int code) {
        this.code = code;
    }
}
