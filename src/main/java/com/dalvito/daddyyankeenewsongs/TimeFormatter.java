package com.dalvito.daddyyankeenewsongs;

/**
 * Formats a player time in milliseconds as "m:ss", the form the screens show ("0:00").
 */
final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	static String format(int milliseconds)
	{
		// Negative times show as 0:00, and minutes are not capped, so 3725000 ms gives "62:05".
		// Locale.US keeps the digits ASCII.
		int seconds = Math.max(milliseconds, 0) / 1000;
		return (seconds / 60) + ":" + String.format(java.util.Locale.US, "%02d", seconds % 60);
	}
}
