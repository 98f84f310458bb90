/*
 * Shrinks an image's size to an area budget derived from a frame while keeping its aspect ratio;
 * sizes under the budget come back unchanged, and larger ones are scaled by the square root of
 * budget over image area.
 */
package unnamed;

import android.graphics.RectF;

public final class ThumbnailSizer {
    public static SizeF fitWithinBudget(double imageWidth, double imageHeight, RectF frameBounds, int maxFrameCount, int itemSize) {
        double frameArea = frameBounds.width() * frameBounds.height();
        // frameCount is clamped to 1..100, and the budget grows linearly from localMultiplier
        // frame areas at 1 to aspectRatio times areaBufferHigh at 100; with normal memory and
        // aspect 1.5 that is 3 to 6 frame areas.
        double frameCount = ((double) (itemSize * maxFrameCount)) / frameArea;
        if (frameCount < 1.0d) {
            frameCount = 1.0d;
        }
        if (frameCount > 100.0d) {
            frameCount = 100.0d;
        }
        double upperLimitMultiplier = MemoryUtils.isLowMemory() ? 1.5d : 2.0d;
        double areaBufferHigh = MemoryUtils.isLowMemory() ? 2.0d : 4.0d;
        double aspectRatio = Math.min(imageWidth > imageHeight ? imageWidth / imageHeight : imageHeight / imageWidth, MemoryUtils.isLowMemory() ? 1.0d : 2.0d);
        double localMultiplier = upperLimitMultiplier * aspectRatio;
        double nativeArea = ((frameCount - 1.0d) * (aspectRatio * areaBufferHigh - localMultiplier) / 99.0d + localMultiplier) * frameArea;
        double imageArea = imageWidth * imageHeight;
        if (imageArea < nativeArea) {
            return new SizeF(imageWidth, imageHeight);
        }
        // For example, 4000x3000 against a budget of 3,000,000 scales by 0.5 to 2000x1500.
        double downScale = Math.sqrt(nativeArea / imageArea);
        return new SizeF(imageWidth * downScale, imageHeight * downScale);
    }

    public static SizeF fitWithinArea(double imageWidth, double imageHeight, RectF frameBounds) {
        double nativeArea = frameBounds.width() * frameBounds.height();
        // Devices with under 1000 MB of total memory get half the frame area.
        if (MemoryUtils.getTotalMemoryMb(AppGlobals.appContext) < 1000) {
            nativeArea /= 2.0d;
        }
        double imageArea = imageWidth * imageHeight;
        if (imageArea < nativeArea) {
            return new SizeF(imageWidth, imageHeight);
        }
        double downScale = Math.sqrt(nativeArea / imageArea);
        return new SizeF(imageWidth * downScale, imageHeight * downScale);
    }
}
