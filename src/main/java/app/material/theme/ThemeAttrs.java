/*
 * Gathers the appcompat attribute ids as int constants in one class, so every theme lookup names
 * one place per attribute.
 */
package app.material.theme;

/**
 * Theme attribute ids that ThemeUtils resolves below Lollipop, where the android: versions of
 * these attributes do not exist. They are the support library's own attributes.
 */
public class ThemeAttrs {
    public static final int colorPrimary = android.support.v7.appcompat.R.attr.colorPrimary;
    public static final int colorControlNormal = android.support.v7.appcompat.R.attr.colorControlNormal;
    public static final int colorControlHighlight = android.support.v7.appcompat.R.attr.colorControlHighlight;
    public static final int colorControlActivated = android.support.v7.appcompat.R.attr.colorControlActivated;
}
