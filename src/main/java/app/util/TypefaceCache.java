/*
 * Returns typefaces by name, loading fonts named "asset:<path>" from the app assets once and
 * serving later requests from a shared map.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class TypefaceCache {
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    public static Typeface getTypeface(Context context, String fontName, int defaultStyle) {
        if (fontName != null && fontName.startsWith("asset:")) {
            // Locking the map makes the check and the insert one step, so concurrent callers load
            // a given asset font only once. A failed load returns Typeface.DEFAULT without caching
            // it, so it is retried next time. defaultStyle is ignored on this path.
            synchronized (cache) {
                try {
                    if (!cache.containsKey(fontName)) {
                        String filename = fontName.substring("asset:".length());
                        Typeface typeface = Typeface.createFromAsset(context.getAssets(),filename);
                        cache.put(fontName, typeface);
                        return typeface;
                    } else {
                        return cache.get(fontName);
                    }
                } catch (Exception e) {
                    return Typeface.DEFAULT;
                }
            }
        }
        else {
            return Typeface.create(fontName, defaultStyle);
        }
    }
}
