package com.enrique.stackblur;

import android.graphics.Bitmap;

/**
 * Stand-in for android-stackblur's com.enrique.stackblur.NativeBlurProcess, whose blur runs in
 * native code: the same stack blur (Mario Klingemann's algorithm), written in Java. It blurs a
 * copy of the bitmap with a horizontal then a vertical pass and leaves the original as it was.
 */
public class NativeBlurProcess {

    /** Returns a blurred ARGB_8888 copy of original; a radius under 1 returns an unblurred copy. */
    public Bitmap blur(Bitmap original, float radius) {
        Bitmap output = original.copy(Bitmap.Config.ARGB_8888, true);
        int r = (int) radius;
        if (r < 1) {
            return output;
        }
        int w = output.getWidth();
        int h = output.getHeight();
        int[] pixels = new int[w * h];
        output.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] line = new int[Math.max(w, h)];
        for (int y = 0; y < h; y++) {
            blurLine(pixels, y * w, 1, w, r, line);
        }
        for (int x = 0; x < w; x++) {
            blurLine(pixels, x, w, h, r, line);
        }
        output.setPixels(pixels, 0, w, 0, 0, w, h);
        return output;
    }

    /**
     * Blurs count pixels starting at offset, step apart, in place. Each output pixel is the
     * average of its 2r+1 neighbours weighted 1, 2, ..., r+1, ..., 2, 1 (edges repeat the end
     * pixel); the running sums make each step O(1).
     */
    private static void blurLine(int[] pixels, int offset, int step, int count, int r, int[] out) {
        int div = (r + 1) * (r + 1);
        long sumA = 0, sumR = 0, sumG = 0, sumB = 0;
        long inA = 0, inR = 0, inG = 0, inB = 0;
        long outA = 0, outR = 0, outG = 0, outB = 0;
        // Window for pixel 0: indices -r..r, clamped to the line.
        for (int i = -r; i <= r; i++) {
            int p = pixels[offset + clamp(i, count) * step];
            int weight = r + 1 - Math.abs(i);
            sumA += (p >>> 24) * weight;
            sumR += ((p >> 16) & 0xFF) * weight;
            sumG += ((p >> 8) & 0xFF) * weight;
            sumB += (p & 0xFF) * weight;
            if (i > 0) {
                inA += p >>> 24;
                inR += (p >> 16) & 0xFF;
                inG += (p >> 8) & 0xFF;
                inB += p & 0xFF;
            } else {
                outA += p >>> 24;
                outR += (p >> 16) & 0xFF;
                outG += (p >> 8) & 0xFF;
                outB += p & 0xFF;
            }
        }
        for (int x = 0; x < count; x++) {
            out[x] = (int) ((sumA / div) << 24 | (sumR / div) << 16 | (sumG / div) << 8 | (sumB / div));
            // Moving to x+1: the left half (x-r..x) loses one weight each, the right half
            // (x+1..x+r+1) gains one each.
            sumA -= outA;
            sumR -= outR;
            sumG -= outG;
            sumB -= outB;
            int leaving = pixels[offset + clamp(x - r, count) * step];
            outA -= leaving >>> 24;
            outR -= (leaving >> 16) & 0xFF;
            outG -= (leaving >> 8) & 0xFF;
            outB -= leaving & 0xFF;
            int entering = pixels[offset + clamp(x + r + 1, count) * step];
            inA += entering >>> 24;
            inR += (entering >> 16) & 0xFF;
            inG += (entering >> 8) & 0xFF;
            inB += entering & 0xFF;
            sumA += inA;
            sumR += inR;
            sumG += inG;
            sumB += inB;
            int centre = pixels[offset + clamp(x + 1, count) * step];
            int ca = centre >>> 24, cr = (centre >> 16) & 0xFF, cg = (centre >> 8) & 0xFF, cb = centre & 0xFF;
            outA += ca;
            outR += cr;
            outG += cg;
            outB += cb;
            inA -= ca;
            inR -= cr;
            inG -= cg;
            inB -= cb;
        }
        for (int x = 0; x < count; x++) {
            pixels[offset + x * step] = out[x];
        }
    }

    private static int clamp(int i, int count) {
        return i < 0 ? 0 : (i >= count ? count - 1 : i);
    }
}
