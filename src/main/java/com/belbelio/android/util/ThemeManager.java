/*
 * Keeps the user's ThemeColor as its ordinal under "current_theme" in AppPreferences and maps it
 * to a style resource. Every attribute lookup first reapplies that style to the shared application
 * Theme, then reads a color or drawable through a two-step resolve. Drawables are tinted with the
 * resolved base color or with white. setThemeColor saves the new ordinal and sends a local
 * broadcast carrying it. getThemeStyleForColor yields AppTheme for every color, while
 * getThemeOverlayForColor differs only for PERSIAN_GREEN.
 */
package com.belbelio.android.util;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.jaltebex.VykeApplication;
import com.wantok.vtl.R;

public class ThemeManager {

    public enum ThemeColor {
        PERSIAN_GREEN, PURPUREUS, PAYNES_GRAY, FANDANGO_PINK, DEEP_CARROT_ORANGE, CERULEAN_BLUE, VERMILION_RED, SHAMROCK_GREEN, SELECTIVE_YELLOW;

        /**
         * Scans values() for a matching ordinal, so 0 to 8 map to the nine constants and anything
         * else, such as -1 or 9, falls back to PERSIAN_GREEN. Saved preferences hold ordinals, so
         * reordering the constants changes what old values mean.
         */
        public static ThemeColor fromValue(int value) {
            for (ThemeColor themeColor : ThemeColor.values()) {
                if (themeColor.ordinal() == value) {
                    return themeColor;
                }
            }
            // default
            return PERSIAN_GREEN;
        }
    }

    private static final String THEME_PREF_KEY = "current_theme";

    public static Drawable getThemedDrawable(int res) {
        return getTintedDrawable(res, getThemeBaseColor());
    }

    public static Drawable getTintedDrawable(int res, int color) {
        // mutate() gives this drawable its own state, so the color filter does not tint other
        // users of the same resource.
        Drawable drawable = ContextCompat.getDrawable(VykeApplication.getInstance(), res).mutate();
        // SRC_IN keeps the drawable's alpha and replaces its color, so only the opaque shape takes
        // the tint.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static Drawable getBaseCircleDrawable() {
        return resolveThemeDrawable(R.attr.zalteria_base_color_circle_drawable);
    }

    /**
     * The attribute's value is resolved to a style resource id, and the same attribute is then
     * read from that style. If it is missing there, brand_base_color is returned.
     */
    private static int resolveThemeColor(int attr) {
        final Resources.Theme theme = applyCurrentTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(attr, typedValue, true);
        final int[] textSizeAttr = new int[] {attr};
        final int indexOfAttrTextSize = 0;
        final TypedArray a = theme.obtainStyledAttributes(typedValue.resourceId, textSizeAttr);
        final int color = a.getColor(indexOfAttrTextSize,
                ContextCompat.getColor(VykeApplication.getInstance(), R.color.brand_base_color));
        // The TypedArray goes back to the pool only after getColor has read from it; reading after
        // recycle is not allowed.
        a.recycle();
        return color;
    }

    private static Resources.Theme applyCurrentTheme() {
        Resources.Theme theme = VykeApplication.getInstance().getTheme();
        // force=true overwrites attributes already set, and because this runs before every lookup,
        // the application-wide Theme is changed to the latest saved style each time.
        theme.applyStyle(getCurrentThemeStyle(), true);
        return theme;
    }

    public static int getCurrentThemeOverlay() {
        // Ordinal 0 (PERSIAN_GREEN) is used when no theme has been saved.
        int color = AppPreferences.getInstance().getInt(THEME_PREF_KEY, ThemeColor.PERSIAN_GREEN.ordinal());
        return getThemeOverlayForColor(color);
    }

    public static int getThemeOverlayForColor(int color) {
        ThemeManager.ThemeColor currentColor = ThemeManager.ThemeColor.fromValue(color);
        switch (currentColor) {
            case PERSIAN_GREEN:
                return R.style.AppBaseThemeOverlay;
            case PURPUREUS:
            case PAYNES_GRAY:
            case FANDANGO_PINK:
            case DEEP_CARROT_ORANGE:
            case CERULEAN_BLUE:
            case VERMILION_RED:
            case SHAMROCK_GREEN:
            case SELECTIVE_YELLOW:
            default:
                return R.style.AppTheme;
        }
    }

    public static int getCurrentThemeStyle() {
        int color = AppPreferences.getInstance().getInt(THEME_PREF_KEY, ThemeColor.PERSIAN_GREEN.ordinal());
        return getThemeStyleForColor(color);
    }

    /**
     * All nine constants and the default return AppTheme, so the result does not depend on color.
     */
    public static int getThemeStyleForColor(int color) {
        ThemeManager.ThemeColor currentColor = ThemeManager.ThemeColor.fromValue(color);
        switch (currentColor) {
            case PERSIAN_GREEN:
            case PURPUREUS:
            case PAYNES_GRAY:
            case FANDANGO_PINK:
            case DEEP_CARROT_ORANGE:
            case CERULEAN_BLUE:
            case VERMILION_RED:
            case SHAMROCK_GREEN:
            case SELECTIVE_YELLOW:
            default:
                return R.style.AppTheme;
        }
    }

    /**
     * Same two-step lookup as resolveThemeColor, but returns the drawable, which is null when the
     * style does not define the attribute.
     */
    private static Drawable resolveThemeDrawable(int attr) {
        final Resources.Theme theme = applyCurrentTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(attr, typedValue, true);
        final int[] textSizeAttr = new int[] {attr};
        final int indexOfAttrTextSize = 0;
        final TypedArray a = theme.obtainStyledAttributes(typedValue.resourceId, textSizeAttr);
        final Drawable drawable = a.getDrawable(indexOfAttrTextSize);
        a.recycle();
        return drawable;
    }

    public static int getThemeBaseColor() {
        return resolveThemeColor(R.attr.zalteria_base_color);
    }

    public static Drawable getWhiteTintedDrawable(int res) {
        Drawable drawable = ContextCompat.getDrawable(VykeApplication.getInstance(), res).mutate();
        // 0xffffffff is opaque white in ARGB, so the result is a white silhouette of the resource.
        drawable.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static Drawable getTabDrawable() {
        return resolveThemeDrawable(R.attr.zalteria_tab);
    }

    /**
     * The ordinal is saved before the intent carrying the same ordinal under zalteria_theme_id is
     * built.
     */
    public static void setThemeColor(ThemeColor color, Activity webActivity) {
        // Saving first means a receiver that reads getCurrentThemeStyle sees the new color. The
        // activity is used only as the context for LocalBroadcastManager.
        AppPreferences.getInstance().putInt(THEME_PREF_KEY, color.ordinal());
        Intent intent = new Intent("zalteria_theme_intent");
        intent.putExtra("zalteria_theme_id", color.ordinal());
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(webActivity).sendBroadcast(intent);
    }

}
