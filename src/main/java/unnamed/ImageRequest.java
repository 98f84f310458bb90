/*
 * Carries a decode request's size, scale and quality in. DecodeUtils writes targetSize and
 * sizeIndex back into it as outputs.
 */
package unnamed;

public final class ImageRequest {
    public int width;
    public int height;
    public int sampleSize = -1;
    public int quality;
    public double scaleX = 1.0;
    public double scaleY = 1.0;
    public SizeF targetSize;
    public int sizeIndex;

    public ImageRequest(int width, int height, double scaleX, double scaleY,  int quality) {
        this.width = width;
        this.height = height;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.quality = quality;

        // sizeIndex stays -1 until a decode picks a size.
        this.sizeIndex = -1;
    }

    public ImageRequest(int width, int height, double scaleX, double scaleY) {
        this(width, height, scaleX, scaleY, 0);
    }

    public ImageRequest(int width, int height) {
        this(width, height, 1.0, 1.0);
    }

  /**
   * Only the input fields are compared, so sampleSize, targetSize and sizeIndex are ignored. A
   * request still equals its undecoded twin after a decode has filled those fields.
   */
  @Override
  public final boolean equals(Object object) {
        if (!(object instanceof ImageRequest))
            return false;
        ImageRequest otherImageRequest = (ImageRequest) object;
        if(this.width == otherImageRequest.width  &&
                this.height == otherImageRequest.height &&
                this.quality == otherImageRequest.quality &&
                this.scaleX == otherImageRequest.scaleX &&
                this.scaleY == otherImageRequest.scaleY)
            return true;
        else
            return false;
      }

}
