/*
 * Holds the renderers used for one decoded result; recycle resets only the shape and mask
 * renderers and leaves the bitmap and object renderers as they are.
 */
package unnamed;

public final class RendererSet implements DecodeResult {
    public RotatedBitmapRenderer bitmapRenderer;
    public PhotoRenderer objectRenderer;
    public MoldRenderer shapeRenderer = new MoldRenderer();
    public MaskRenderer maskRenderer = new MaskRenderer();

    @Override
    public final void recycle() {
        shapeRenderer.reset();
        maskRenderer.reset();
    }
}
