package com.dalvito.daddyyankeenewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the screen's theme: the primary colour, the toolbar theme, and
 * the toolbar theme's colours for active and inactive controls.
 */
final class ThemeAttrs
{
	private ThemeAttrs()
	{
	}

	/** The colour an attribute holds in the context's theme (its references resolved); 0 when the theme has none. */
	static int getColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/** The resource (such as a style) an attribute names in the context's theme; 0 when none. */
	static int resolveAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * Attributes read through the returned context resolve against themeResId, such as a toolbar
	 * theme found with resolveAttr.
	 */
	static Context loadTheme(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour: the colour of active controls on the toolbar. */
	static int getControlColor(Context themed)
	{
		TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		try
		{
			// White when the theme has no primary text colour.
			return values.getColor(0, 0xFFFFFFFF);
		} finally
		{
			// Recycled in finally so the array goes back to the pool even if reading it throws.
			values.recycle();
		}
	}

	/** The active colour faded by the theme's disabled alpha: the colour of inactive controls. */
	static int deriveInactive(Context themed, int active)
	{
		TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		try
		{
			// Scales the active colour's own alpha, using 0.5 when the theme has no disabledAlpha.
			// For example, 0.5 × 0xFF rounds to 128, so 0xFFFFFFFF becomes 0x80FFFFFF.
			int alpha = Math.round(values.getFloat(0, 0.5f) * (active >>> 24));
			return (alpha << 24) | (active & 0x00FFFFFF);
		} finally
		{
			values.recycle();
		}
	}
}
