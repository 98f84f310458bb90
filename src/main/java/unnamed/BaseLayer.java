package unnamed;

import com.zalsavel.fuzel.lib.photo.FrameImage;

public abstract class BaseLayer extends Element
{
    public int x;
    public int y;
    public int width;
    public int height;
    int zIndex;
	public FrameImage frameImage;

    public BaseLayer()
	{
        // Every layer starts with a frameImage. Frame parsing sets its size without a null
        // check.
        frameImage = new FrameImage();
    }

	/**
	 * Copies position and size plus a copy of frameImage. zIndex is not copied.
	 */
	protected final void copyFrom(BaseLayer base)
	{
		x = base.x;
		y = base.y;
        width = base.width;
        height = base.height;

        frameImage = base.frameImage.copyFrameImage();
	}

    public final void applyTransform(AspectRatio aspectRatio)
	{
        frameImage.setCropSize(aspectRatio);
    }
}
