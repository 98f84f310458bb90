package unnamed;

import android.graphics.Canvas;

/**
 * Draws onto a given canvas
 */
public abstract class CanvasDecorator {
    /**
     * Draw into the canvas
     *
     * @param canvas Canvas to draw into
     */
    public abstract void draw(Canvas canvas);

    /**
     * Draw into the canvas with a progress hint
     *
     * @param canvas Canvas to draw into
     * @param per    Progress hint
     */
    public abstract void drawWithProgress(Canvas canvas, float per);
}
