package com.mivorio.dev130378.app172387;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes, such as the toolbar theme that R.attr.toolbar_theme names,
 * for tinting the playback controls.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{}

	/**
	 * @return the resource id that the theme attribute names, or 0
	 */
	public static int resolveAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The context's theme with the given style applied on top.
	 */
	public static Resources.Theme getThemeStyle(Context context, int styleResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(styleResId, true);
		return theme;
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getTextColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/**
	 * The theme's secondary text colour, or the given colour at 70% when the theme has none.
	 */
	public static int getTintColor(Resources.Theme theme, int color)
	{
		return getColor(theme, android.R.attr.textColorSecondary, ColorUtils.setAlphaComponent(color, 0xB3));
	}

	/**
	 * The colorPrimary of the given style.
	 */
	public static int getPrimaryColor(Context context, int styleResId)
	{
		return getColor(getThemeStyle(context, styleResId), R.attr.colorPrimary, Color.GRAY);
	}

	/**
	 * Black or white, whichever reads better on the colour.
	 */
	public static int getContrastColor(int color)
	{
		return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * Halfway between the two colours.
	 */
	public static int getSecondaryColor(int color, int otherColor)
	{
		return ColorUtils.blendARGB(color, otherColor, 0.5f);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		try
		{
			return a.getColor(0, defaultColor);
		}
		finally
		{
			a.recycle();
		}
	}
}
