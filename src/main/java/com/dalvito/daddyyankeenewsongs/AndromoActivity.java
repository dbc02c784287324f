package com.dalvito.daddyyankeenewsongs;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the screen's layout through the setContentView() hook, shows
 * the toolbar (the action bar) in the theme's primary colour with an up arrow when a parent
 * screen is reachable, tells the screen the toolbar's colours once its views exist, and calls
 * onDelayedAdLoad after the ad delay.
 */
public abstract class AndromoActivity extends Activity
{
	/**
	 * Delay before onDelayedAdLoad runs, counted from onPostCreate.
	 */
	private static final long AD_DELAY_MILLISECONDS = 1000L;

	/**
	 * Bound to the main looper, so the delayed ad load runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	/** Tells whether a screen can lead up to a parent screen. */
	public static class ThemeHelper
	{
		public ThemeHelper()
		{
		}

		/** True when the screen names a parent screen and the toolbar style has an up arrow. */
		boolean isReachable(Context context, String style)
		{
			// Only the "material" style offers an up arrow. Any other style or context is never
			// reachable.
			return "material".equals(style) && (context instanceof AndromoActivity)
					&& (((AndromoActivity) context).getParentClassNamesArray().length > 0);
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/** Called with the toolbar's background and foreground colours; -1 where there is none. */
	protected void onToolbarSwatchReady(int background, int foreground)
	{
	}

	/** Called once the ad delay has passed after the screen was created. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();

		// Null when the theme has no action bar. Then neither the colour nor the up arrow is set.
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			if (isToolbarEnabled())
			{
				actionBar.setBackgroundDrawable(new ColorDrawable(ThemeAttrs.getColor(this, R.attr.colorPrimary)));
				// The up arrow shows only when the subclass reports a reachable parent. Pressing
				// it finishes this screen.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else
			{
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled())
			onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), -1);
		// Posted once the views exist. onDestroy removes it, so onDelayedAdLoad never runs on a
		// screen destroyed within the first second.
		handler.postDelayed(delayedAdLoad, AD_DELAY_MILLISECONDS);
	}

	@Override
	protected void onDestroy()
	{
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/** Finishes the options menu the screen has inflated. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Up finishes this screen and returns to whatever is below it. No parent screen is
			// started.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The object a screen keeps across a configuration change. */
	public Object onRetainCustomNonConfigurationInstance()
	{
		return null;
	}

	/**
	 * Final, so subclasses keep state through onRetainCustomNonConfigurationInstance instead.
	 */
	@Override
	public final Object onRetainNonConfigurationInstance()
	{
		return onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
}
