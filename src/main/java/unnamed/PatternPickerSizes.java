/*
 * Computes the color-pattern picker's size and column count from resources and orientation. In
 * portrait, the width spans the screen less a margin on each side and the height is fixed. In
 * landscape, the width is fixed and the height is the screen height less maskSize.
 */
package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.zalsavel.fuzel.app.R;

public final class PatternPickerSizes {
    public static int getWidth(Resources res) {
        int                      width;
        int orientation = res.getConfiguration().orientation;

        int margin = (int) res.getDimension(R.dimen.color_pattern_picker_margin);

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = res.getDisplayMetrics().widthPixels - margin * 2;
        } else {
            width = (int) res.getDimension(R.dimen.color_pattern_picker_width);
        }
        return width;
    }

    public static int getHeight(Resources res, int maskSize) {
        int                      height;
        int orientation = res.getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            height = (int) res.getDimension(R.dimen.color_pattern_picker_height);
        } else {
            height = res.getDisplayMetrics().heightPixels - maskSize;
        }
        return height;
    }

    public static int getColumnCount(int pickerSize, int maskSize) {
        float
            itemsPerRow = (float) maskSize / (pickerSize / 6);
        int cc;

        // Example: pickerSize 600 and maskSize 200 give 200/100 = 2 per row, under 3. numOfRows is
        // then 66 by integer division, and 600/66 rounds to 9. With pickerSize 300 the ratio is 4,
        // so the count is the fixed 6.
        if ((int) Math.ceil(itemsPerRow) < 3) {
            float numOfRows = maskSize / 3;

            cc = Math.round((float) pickerSize / numOfRows);
        } else {
            cc = 6;
        }
        return cc;
    }
}
