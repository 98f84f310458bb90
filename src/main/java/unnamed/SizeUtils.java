/*
 * Builds a ladder of five sizes scaled from the screen, and looks up sizes in such a list by index
 * or by fit.
 */
package unnamed;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.ArrayList;
import java.util.List;

public final class SizeUtils
{
    public static SizeF getItemAt(int index, List<SizeF> sizeFS)
    {
        if (sizeFS == null || index < 0 || index >= sizeFS.size())
            return null;
        else
            return sizeFS.get(index);
    }

    /**
     * Returns the first index whose width and height, each enlarged by PhotoItem.gridTolerance,
     * cover shortMax and longMax, falling back to the last index. A null or empty list gives -1.
     */
    public static int findFittingIndex(double shortMax, double longMax, List<SizeF> sizeFS)
    {
        if (sizeFS != null)
        {
            for (int i = 0; i < sizeFS.size(); i++)
            {
                if (shortMax <= sizeFS.get(i).width * (1 + PhotoItem.gridTolerance) && longMax <= sizeFS.get(i).height * (1 + PhotoItem.gridTolerance))
                    return i;
            }
            return sizeFS.size() - 1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Halves the shorter screen side until it is at most sqrt(baseDensity * short / long) + 1,
     * then fills sizeList with that value and four successive halvings. For 1080 x 1920 and a
     * baseDensity of 40000 the bound is 151, 1080 halves to 135, and sizeList becomes 8, 16, 33,
     * 67, 135.
     */
    public static List<SizeF> buildSizeList(double sWidth, double sHeight, int baseDensity)
    {
        double lengths = sWidth <= sHeight ? sWidth : sHeight;
        double screenPixels = sWidth <= sHeight ? sHeight : sWidth;
        float baseLength = (float)Math.sqrt(baseDensity * lengths / screenPixels) + 1;
        int appAreaLongLength = (int)lengths;
        while (appAreaLongLength > baseLength)
            appAreaLongLength = appAreaLongLength / 2;

        int[] sizeList = new int[5];
        int cursor = 4;
        while (cursor >= 0)
        {
            sizeList[cursor] = appAreaLongLength;
            appAreaLongLength = appAreaLongLength / 2;
            cursor--;
        }

        boolean widthIsLongEdge = (int)sWidth <= (int)sHeight;
        int longSide = widthIsLongEdge ? (int)sWidth : (int)sHeight;
        int shortSide = widthIsLongEdge ? (int)sHeight : (int)sWidth;
        double longToShortRatio = (double)shortSide / (double)longSide;

        cursor = 4;
        List<SizeF> result = new ArrayList<>(5);
        while (cursor >= 0)
        {
            int currentLong = sizeList[cursor];
            // The other dimension comes from the ratio of the screen sides, clamped to shortSide.
            // In the example 135 * 1920/1080 gives 240, so the largest entry is SizeF(135, 240).
            int currentShort = (int)Math.floor(currentLong * longToShortRatio);
            if (currentShort > shortSide)
            {
                currentShort = shortSide;
                currentLong = (int)Math.floor(currentShort / longToShortRatio);
            }
            // Inserting at the front while cursor counts down leaves the result in the same
            // ascending order as sizeList.
            result.add(0, widthIsLongEdge
                    ? new SizeF(currentLong, currentShort)
                    : new SizeF(currentShort, currentLong));
            cursor--;
        }
        return result;
    }
}
