/*
 * Reads pixel sizes and colors from the display and the current theme. Every color getter goes
 * through resolveThemeColor, which returns the caller's default whenever it cannot produce a
 * color. On Lollipop and later the getters ask for framework attributes, and before that for the
 * ThemeAttrs equivalents.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import app.material.theme.ThemeAttrs;

/**
 * 样式辅助类
 */
public class ThemeUtils {
    /**
     * 转换成像素
     */
    public static int dpToPx(Context context, int dp) {
        // applyDimension gives dp times the display density, and adding 0.5 before the cast rounds
        // to the nearest pixel, e.g. 3 dp at density 1.5 is 4.5 and becomes 5.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics) + 0.5f);
    }

    /**
     * 获取window背景颜色
     */
    public static int getWindowBackgroundColor(Context context, int defValue) {
        return resolveThemeColor(context, android.R.attr.windowBackground, defValue);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getPrimaryColor(Context context, int defValue) {
        return resolveThemeColor(context, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.attr.colorPrimary : ThemeAttrs.colorPrimary), defValue);
    }

    /**
     * Created on first use and reused by every resolveThemeColor call, so it only holds the most
     * recent lookup.
     */
    private static TypedValue tmpValue = null;

    private static int resolveThemeColor(Context context, int attributeResId, int defValue) {
        if (tmpValue == null) tmpValue = new TypedValue();
        try {
            Resources.Theme theme = context.getTheme();
            if (theme != null) {
                // References are resolved, so an attribute that points at a color resource yields
                // its value. Integer types, which include color literals, return data directly. A
                // string type is a resource file such as a color state list and is read through
                // ContextCompat.getColor. Any other type, a missing theme or attribute, or any
                // exception returns defValue.
                if (theme.resolveAttribute(attributeResId, tmpValue, true)) {
                    if ((tmpValue.type >= TypedValue.TYPE_FIRST_INT) && (tmpValue.type <= TypedValue.TYPE_LAST_INT)) {
                        return tmpValue.data;
                    } else if (tmpValue.type == TypedValue.TYPE_STRING) {
                        return ContextCompat.getColor(context, tmpValue.resourceId);
                    }
                }
            }
        } catch (Exception ex) {
        }
        return defValue;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getControlNormalColor(Context context, int defValue) {
        return resolveThemeColor(context, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.attr.colorControlNormal : ThemeAttrs.colorControlNormal), defValue);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getControlHighlightColor(Context context, int defValue) {
        return resolveThemeColor(context, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.attr.colorControlHighlight : ThemeAttrs.colorControlHighlight), defValue);
    }

    public static int getAttrType(TypedArray typedArray, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return typedArray.getType(index);
        } else {
            TypedValue peekValue = typedArray.peekValue(index);
            // Before Lollipop the type is read through peekValue, with 0 when the index holds no
            // value.
            return peekValue == null ? 0 : peekValue.type;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getControlActivatedColor(Context context, int defValue) {
        return resolveThemeColor(context, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.attr.colorControlActivated : ThemeAttrs.colorControlActivated), defValue);
    }
}
