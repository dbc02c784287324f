package com.dalvito.daddyyankeenewsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's listener figures from its Shoutcast server's 7.html page, whose body is
 * one status line: "current listeners,status,peak listeners,max listeners,unique listeners,
 * bitrate,current song". A page without that line is reported to a DataListener as bad HTML;
 * either way the result (TrackInfo.empty() on failure) is delivered, so the screen shows the
 * item's own title and description when the fetch fails.
 */
class LiveStreamInfoTask extends PlaybackTask<String>
{
	/** The page has no status line in its body. */
	static final int ERROR_NO_STATUS_LINE = -1;
	/** The page could not be fetched. */
	static final int ERROR_NOT_FETCHED = -2;
	/** The status line lacks fields or its figures are not numbers. */
	static final int ERROR_BAD_STATUS_LINE = -3;

	private static final int MAX_PAGE_BYTES = 16384;
	private static final int TIMEOUT_MILLISECONDS = 10000;

	/**
	 * onError gets the stream address whose 7.html was unusable (the screens keep it as the last
	 * bad address and do not ask it again) with one of the ERROR_ codes, before onDataLoaded gets
	 * TrackInfo.empty().
	 */
	interface DataListener
	{
		void onDataLoaded(TrackInfo data);

		void onError(String streamUri, int code);
	}

	private final DataListener listener;
	private String streamUri;
	/**
	 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
	 */
	private int error;

	LiveStreamInfoTask(DataListener listener)
	{
		// No TrackInfoCallback: the result goes to the listener in onPostExecute.
		super(null);
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		streamUri = uris[0];
		String page;
		try
		{
			page = fetch(statusPageUrl(streamUri));
		} catch (IOException | IllegalArgumentException e)
		{
			error = ERROR_NOT_FETCHED;
			return TrackInfo.empty();
		}
		TrackInfo info = new TrackInfo();
		error = parse(page, info);
		return (error == 0) ? info : TrackInfo.empty();
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		super.onPostExecute(info);
		// onError comes first, so the screen can mark the address bad before it shows the
		// fallback.
		if (error != 0)
			listener.onError(streamUri, error);
		listener.onDataLoaded(info);
	}

	/** The 7.html address on the stream's own server, e.g. http://host:8000/7.html. */
	static URL statusPageUrl(String streamUri) throws IOException
	{
		URL stream = new URL(streamUri);
		return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
	}

	private static String fetch(URL url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try
		{
			// Shoutcast servers answer 7.html only to browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
			connection.setReadTimeout(TIMEOUT_MILLISECONDS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			try (InputStream in = connection.getInputStream())
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				// The size is checked before each read, so the page can run up to 4095 bytes past
				// 16384.
				while ((out.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1))
					out.write(buffer, 0, count);
				// ISO-8859-1 maps each byte to one char, so any bytes decode without an error.
				return out.toString("ISO-8859-1");
			}
		} finally
		{
			connection.disconnect();
		}
	}

	/** Fills info from the page's status line; returns 0 or an ERROR_ code. */
	static int parse(String page, TrackInfo info)
	{
		String lower = page.toLowerCase(Locale.US);
		int bodyTag = lower.indexOf("<body");
		// Indexes found in the lower-cased copy are used on page, so the tags match in any case.
		// The line starts after the '>' that closes <body.
		int start = (bodyTag != -1) ? lower.indexOf('>', bodyTag) : -1;
		int end = (start != -1) ? lower.indexOf("</body>", start) : -1;
		if (end == -1)
			return ERROR_NO_STATUS_LINE;

		// Limit 7 keeps commas of the song in the last field: "5,1,9,100,7,128,A, B" gives summary
		// "A, B".
		String[] fields = page.substring(start + 1, end).trim().split(",", 7);
		if (fields.length < 7)
			return ERROR_BAD_STATUS_LINE;
		try
		{
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e)
		{
			return ERROR_BAD_STATUS_LINE;
		}
		info.summary = fields[6].trim();
		return 0;
	}
}
