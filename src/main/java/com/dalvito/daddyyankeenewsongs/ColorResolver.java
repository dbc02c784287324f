package com.dalvito.daddyyankeenewsongs;

import android.content.Context;

/**
 * The app's own name, shared as "listening to ..." when no track is current: resolve gives the
 * resource id of the app's label and getDefaultTitle the text for it.
 */
final class ColorResolver
{
	private ColorResolver()
	{
	}

	static int resolve(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	static String getDefaultTitle(Context context, int labelResId)
	{
		return (labelResId > 0) ? context.getString(labelResId)
				: String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
