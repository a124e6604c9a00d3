package com.mivorio.dev781143.app1042051;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the theme, and of the toolbar theme, for the music controls.
 */
final class ThemeUtils {
    /** Sorted by id, as obtainStyledAttributes needs. */
    private static final int[] STYLE_ATTRS = {android.R.attr.disabledAlpha, android.R.attr.textColorPrimary};

    private ThemeUtils() {
    }

    /** The resource that a theme attribute points at, or 0. */
    static int resolveResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // 0 when the theme does not define the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int resolveColor(Context context, int attr) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A colour given as a resource is looked up. An inline colour is already in data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    static TypedArray obtainStyle(Context context, int themeRes) {
        return context.obtainStyledAttributes(themeRes, STYLE_ATTRS);
    }

    /** The style's text colour. */
    static int getActiveColor(TypedArray style) {
        // Index 1 is textColorPrimary. White when the style leaves it unset.
        return style.getColor(1, Color.WHITE);
    }

    /** The active colour, faded by the style's disabled alpha. */
    static int getInactiveColor(TypedArray style, int activeColor) {
        // Index 0 is disabledAlpha, 0.5 when unset. For an active colour of 0xFF202020: round(255
        // × 0.5) = 128, giving 0x80202020.
        final int alpha = Math.round(Color.alpha(activeColor) * style.getFloat(0, 0.5f));
        return (activeColor & 0x00FFFFFF) | (alpha << 24);
    }
}
