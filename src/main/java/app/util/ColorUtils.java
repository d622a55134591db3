/*
 * Static helpers for packed ARGB color ints that scale a color's alpha and blend two colors
 * channel by channel.
 */
package app.util;

import android.graphics.Color;

/**
 * 颜色辅助类
 */
public class ColorUtils {
    /**
     * Keeps the RGB bits and replaces the alpha byte with the rounded product, e.g. alpha 200 at
     * 0.5 becomes 100.
     */
    public static int multiplyAlpha(int color, float alpha) {
        return (color & 0xffffff) |
                (Math.round(Color.alpha(color) * alpha) << 24);
    }

    /**
     * Equal colors and ratios of exactly 0 or 1 return early. Otherwise each channel is
     * interpolated and rounded, e.g. red 0 to 255 at 0.5 gives 128.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        if (color1 == color2) {
            return color2;
        } else if (ratio == 0.0f) {
            return color1;
        } else if (ratio == 1.0f) {
            return color2;
        } else {
            return Color.argb(
                    interpolate(Color.alpha(color1), Color.alpha(color2), ratio),
                    interpolate(Color.red(color1), Color.red(color2), ratio),
                    interpolate(Color.green(color1), Color.green(color2), ratio),
                    interpolate(Color.blue(color1), Color.blue(color2), ratio));
        }
    }

    private static int interpolate(int start, int end, float t) {
        return Math.round(start + (end - start) * t);
    }
}
