/*
 * Pins the numbers these helpers return for fixed inputs on an hdpi display, where one dp is 1.5
 * pixels, so each expected value can be traced by hand.
 */
package app.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;

import com.garrivia.lune.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** app.util's dpToPx, theme colour lookups, colour blending and alpha, typefaces. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class UtilTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void dpToPxAndThemeColoursFollowTheDisplayAndTheAppTheme() {
        // 1 dp is 1.5 px and comes back as 2; 10 dp is exactly 15 px.
        assertEquals(2, ThemeUtils.dpToPx(app, 1));
        assertEquals(15, ThemeUtils.dpToPx(app, 10));

        // The colour getters read attributes from the context's theme, so they need a context
        // wrapped in AppTheme.
        Context themed = new ContextThemeWrapper(app, R.style.AppTheme);
        assertEquals(app.getColor(R.color.colorPrimary), ThemeUtils.getPrimaryColor(themed, 0));
        assertEquals(app.getColor(R.color.colorAccent), ThemeUtils.getControlActivatedColor(themed, 0));
        assertEquals("a themed colour list: textColorSecondary", 0x99000000, ThemeUtils.getControlNormalColor(themed, 7));
        assertEquals(0x1f000000, ThemeUtils.getControlHighlightColor(themed, 7));
        assertEquals(0xFFFAFAFA, ThemeUtils.getWindowBackgroundColor(themed, 7));
        // A context whose getTheme returns null has no attributes to read, so the second argument
        // comes back unchanged.
        assertEquals("no theme: the default", 7, ThemeUtils.getPrimaryColor(new ContextWrapper(app) {
            @Override
            public Resources.Theme getTheme() {
                return null;
            }
        }, 7));
    }

    @Test
    public void coloursBlendAndTakeAlpha() {
        // Alpha 0x80 times 0.5 gives 0x40, and the colour channels stay as they were.
        assertEquals(0x40FF0000, ColorUtils.multiplyAlpha(0x80FF0000, 0.5f));
        assertEquals(0x00123456, ColorUtils.multiplyAlpha(0xFF123456, 0f));
        assertEquals(0xFF808080, ColorUtils.blendColors(0xFF000000, 0xFFFFFFFF, 0.5f));
        // The ratio weights the second colour, so each channel is three quarters of the first plus
        // a quarter of the second: alpha 0xFF becomes 0xBF, red 0x80 becomes 0x60 and green 0x40
        // becomes 0x30.
        assertEquals(0xBF603000, ColorUtils.blendColors(0xFF804000, 0x00000000, 0.25f));
        assertEquals(0xFF000000, ColorUtils.blendColors(0xFF000000, 0xFFFFFFFF, 0f));
        assertEquals(0xFFFFFFFF, ColorUtils.blendColors(0xFF000000, 0xFFFFFFFF, 1f));
    }

    @Test
    public void typefacesComeFromTheSystemOrAssetsWithTheDefaultForAMissingFont() {
        assertEquals(Typeface.BOLD, TypefaceCache.getTypeface(app, "sans-serif", Typeface.BOLD).getStyle());
        assertEquals(Typeface.ITALIC, TypefaceCache.getTypeface(app, null, Typeface.ITALIC).getStyle());
        assertSame(Typeface.DEFAULT, TypefaceCache.getTypeface(app, "asset:fonts/none.ttf", Typeface.BOLD));
        // Asking again for the same missing asset still returns Typeface.DEFAULT, not a failed
        // result.
        assertSame(Typeface.DEFAULT, TypefaceCache.getTypeface(app, "asset:fonts/none.ttf", Typeface.BOLD));
    }
}
