/*
 * Helpers for ARGB colors: compositing one color over another, and replacing a color's alpha.
 */
package unnamed;

import android.graphics.Color;

public final class ColorBlendUtils {

    /**
     * Blend one color value on top of another color value
     */
    public static int blendColors(int under, int over) {
        int Av = Color.alpha(over);
        int Au = Color.alpha(under);
        // Source-over result alpha; half-transparent black (alpha 128) over opaque white gives 255
        // - 127*0/255 = 255.
        int Ao = 255 - (255 - Av) * (255 - Au) / 255;

        int Rv = Color.red(over);
        int Ru = Color.red(under);

        int Gv = Color.green(over);
        int Gu = Color.green(under);

        int Bv = Color.blue(over);
        int Bu = Color.blue(under);

        Rv = blendChannel(Ru, Au, Rv, Av, Ao);
        Gv = blendChannel(Gu, Au, Gv, Av, Ao);
        Bv = blendChannel(Bu, Au, Bv, Av, Ao);

        return Color.argb(Ao, Rv, Gv, Bv);
    }

    private static int blendChannel(int cu, int au, int cv, int av, int ao) {
        int ca = 255;
        // Alpha-weighted sum of both channels divided by the result alpha; in that example each
        // channel is 255*255*127/(255*255) = 127. A zero result alpha yields 0.
        return ao == 0 ? 0 : (ca * cv * av + cu * au * (ca - av)) / (ao * ca);
    }


    public static int withAlpha(int color, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        } else {
            return color & 0x00FFFFFF | (alpha << 24);
        }
    }
}
