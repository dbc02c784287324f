package com.dalvito.daddyyankeenewsongs;

import android.content.Context;

/**
 * The app's own name, shared as "listening to ..." when no track is current: getLabelId gives the
 * resource id of the app's label and getLabel the text for it.
 */
final class AppInfo
{
	private AppInfo()
	{
	}

	static int getLabelId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	static String getLabel(Context context, int labelResId)
	{
		// labelRes is 0 when the label is a plain string rather than a resource. The package
		// manager then supplies it.
		return (labelResId > 0) ? context.getString(labelResId)
				: String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
