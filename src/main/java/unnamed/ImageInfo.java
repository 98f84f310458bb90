/*
 * Source and target dimensions. The no-argument constructor sets all four to -1, and the other
 * sets only the target pair to -1.
 */
package unnamed;

public final class ImageInfo implements JsonConvertible {

    public int width, height;
    public int targetWidth, targetHeight;

    public ImageInfo() {
        this(-1, -1);
    }

    public ImageInfo(int width, int height) {
        this.width = width;
        this.height = height;
        this.targetWidth = -1;
        this.targetHeight = -1;
    }

}
