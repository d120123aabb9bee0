/*
 * Builds a swatch theme, which is the screen's theme with a style applied on top. The colour
 * getters read single attributes through getColor, which falls back to a default when the
 * attribute is unset. getResourceIdAttribute returns the style id that getSwatch takes.
 */
package com.elrerex.jordinsparkssongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the colours of the toolbar theme, the swatch that the controls bar takes its colours
 * from.
 */
public final class ThemeUtils {

	/** The resource, such as a style, that a theme attribute names; 0 when the theme sets none. */
	public static int getResourceIdAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true as resolveRefs follows references, so an attribute that points at another
		// attribute still resolves to a resource id.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The screen's theme with the given style laid over it. */
	public static Resources.Theme getSwatch(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		// Copying the screen's theme first leaves it untouched. applyStyle with force true lets
		// the style override attributes that are already set.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/** The colour of the controls in the swatch (colorControlNormal). */
	public static int getSwatchColor(Resources.Theme swatch) {
		return getColor(swatch, R.attr.colorControlNormal, -1);
	}

	/** The swatch's dimmed text colour (its hint colour), for controls that are off; color when it has none. */
	public static int getMutedSwatchColor(Resources.Theme swatch, int color) {
		return getColor(swatch, android.R.attr.textColorHint, color);
	}

	/** The colour that a theme attribute gives, or -1 when the theme sets none. */
	public static int getColorAttribute(Context context, int attr) {
		return getColor(context.getTheme(), attr, -1);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
		TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, defaultColor);
		// The TypedArray comes from a shared pool and must be recycled once it has been read.
		values.recycle();
		return color;
	}
}
