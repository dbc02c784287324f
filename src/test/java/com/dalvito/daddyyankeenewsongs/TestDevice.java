package com.dalvito.daddyyankeenewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper playing Android's part around the screens: the bound AudioService and
 * AudioCacheService, the services the app starts (run as Android runs them), and the web server
 * on localhost:8089 that the tracks name (feed, files, live stream and its 7.html status page).
 */
final class TestDevice implements AutoCloseable
{
	static final String STATUS_LINE = "<html><body>5,1,9,100,4,128,Morning Show</body></html>";

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	final AudioCacheService cache;
	final Map<String, String> pages = new HashMap<>();
	private final HttpServer server;
	private int startId;

	TestDevice() throws IOException
	{
		// Every data source plays for three seconds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		audio = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));

		String tone = new String(Files.readAllBytes(Paths.get("src/main/assets/Audio253226/tone.wav")), StandardCharsets.ISO_8859_1);
		pages.put("/song.wav", tone);
		pages.put("/episode.wav", tone);
		pages.put("/stream", tone);
		pages.put("/7.html", STATUS_LINE);
		pages.put("/feed.xml", "<rss><channel><title>Local podcast</title><item><title>Episode one</title>"
				+ "<description>The first episode</description><enclosure url=\"http://localhost:8089/episode.wav\" "
				+ "type=\"audio/wav\"/></item></channel></rss>");
		server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
		server.createContext("/", exchange ->
		{
			String page = pages.get(exchange.getRequestURI().getPath());
			byte[] body = (page != null) ? page.getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
			exchange.sendResponseHeaders((page != null) ? 200 : 404, (body.length > 0) ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
	}

	/** Runs the services started so far, and those they start in turn, as Android would. */
	void runServices() throws Exception
	{
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle())
		{
			String name = intent.getComponent().getClassName();
			if ((intent.getAction() == null) && (name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName())))
				continue; // Robolectric lists a bind intent among the started ones
			if (name.equals(AudioService.class.getName()))
				audio.onStartCommand(intent, 0, ++startId);
			else if (name.equals(AudioCacheService.class.getName()))
				cache.onStartCommand(intent, 0, ++startId);
			else
			{
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
				Service service = Robolectric.buildService(type, intent).create().startCommand(0, ++startId).get();
				if (service instanceof IntentService)
				{
					Field looper = IntentService.class.getDeclaredField("mServiceLooper");
					looper.setAccessible(true);
					shadowOf((Looper) looper.get(service)).idle();
				}
			}
		}
	}

	/** Runs services and main-thread work until done holds, waiting for background tasks (5 s at most). */
	void await(BooleanSupplier done) throws Exception
	{
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			runServices();
		}
	}

	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
