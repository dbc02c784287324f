package com.dalvito.daddyyankeenewsongs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it shows no ad. showAd keeps the screen's
 * ad area out of the layout and resume does nothing.
 */
final class AdHelper
{
	private AdHelper()
	{
	}

	static void showAd(Context context, LinearLayout contentAdLayout)
	{
		if (contentAdLayout != null)
			contentAdLayout.setVisibility(View.GONE);
	}

	static void resume()
	{
	}
}
