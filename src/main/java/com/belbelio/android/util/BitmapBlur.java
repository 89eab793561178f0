package com.belbelio.android.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Box blur: each pixel becomes the average of the (2 * radius + 1) pixels around it, across then
 * down, with the edge pixels repeated past the border.
 */
public class BitmapBlur {

    private BitmapBlur() {
    }

    /**
     * Returns a new blurred ARGB_8888 bitmap; the source is left unchanged. A radius below 1
     * returns a plain copy; null gives null.
     */
    public static Bitmap blurBitmap(final Context context, final Bitmap source, final int radius) {
        if (source == null) {
            return null;
        }
        final Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        final int w = result.getWidth();
        final int h = result.getHeight();
        if (radius < 1 || w == 0 || h == 0) {
            return result;
        }
        final int[] pixels = new int[w * h];
        final int[] temp = new int[w * h];
        result.getPixels(pixels, 0, w, 0, 0, w, h);
        blurPass(pixels, temp, w, h, radius, 1, w);
        blurPass(temp, pixels, h, w, radius, w, 1);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Blurs lines of length len (count lines) from src into dst with a sliding window; step is
     * the distance between neighbours in a line, lineStep between the starts of two lines.
     */
    private static void blurPass(final int[] src, final int[] dst, final int len, final int count,
            final int radius, final int step, final int lineStep) {
        final int window = 2 * radius + 1;
        for (int line = 0; line < count; line++) {
            final int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                final int p = src[start + clamp(i, len) * step];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                dst[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                final int out = src[start + clamp(i - radius, len) * step];
                final int in = src[start + clamp(i + radius + 1, len) * step];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(final int i, final int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
