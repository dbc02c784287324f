package com.dalvito.daddyyankeenewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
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
	/** While set, the server holds its answers until it is counted down. */
	volatile CountDownLatch hold;
	/**
	 * The first request to reach the server counts this down. A test replaces the latch to wait
	 * for a later request.
	 */
	volatile CountDownLatch requested = new CountDownLatch(1);
	private final HttpServer server;
	private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	/**
	 * One counter serves every service, so start ids never repeat within a device.
	 */
	private int startId;
	/** The screen launch() opened last. */
	ActivityController<? extends Activity> screen;

	TestDevice() throws IOException
	{
		// Every data source plays for three seconds
		// The app's statics outlive a test: start from no cache and no managed playlist
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		Audio253226_PlaylistManager.setCurrentPlaylist(null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Binding to AudioCacheService returns the binder of the instance built here, so the app
		// and the test share one cache.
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
		server = HttpServer.create();
		// Another build on this machine may hold the port for a while
		for (long end = System.currentTimeMillis() + 120000; ; sleep(200))
			try
			{
				server.bind(new InetSocketAddress("localhost", 8089), 0);
				break;
			} catch (java.net.BindException e)
			{
				if (System.currentTimeMillis() > end)
					throw e;
			}
		// Each request gets its own thread, so a request held on the latch does not block the
		// others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange ->
		{
			// The count goes down before the hold, so a test can see that a request arrived while
			// its answer is still held.
			requested.countDown();
			try
			{
				if (hold != null)
					hold.await();
			} catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			String page = pages.get(exchange.getRequestURI().getPath());
			byte[] body = (page != null) ? page.getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
			// A length of -1 sends no body, while 0 would mean chunked. A 404 and an empty page
			// both go out without a body.
			exchange.sendResponseHeaders((page != null) ? 200 : 404, (body.length > 0) ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
	}

	/** Opens a screen from its MAIN/LAUNCHER entry in the manifest and waits for its playlist's rows. */
	<T extends Activity> T launch(Class<T> screen) throws Exception
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		Intent intent = null;
		// Only MAIN/LAUNCHER activities of this package count. If the class appears twice, the
		// last entry wins.
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0))
			if (info.activityInfo.name.equals(screen.getName()))
				intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
		if (intent == null)
			throw new AssertionError(screen.getSimpleName() + " is no launcher entry");
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		this.screen = controller;
		T activity = controller.get();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		await(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0));
		return activity;
	}

	static View row(Activity activity, int position)
	{
		// Rows are the children of the recycler's first child, counted among the views laid out.
		return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
	}

	/** The context menu a long press on the row builds. */
	static List<MenuItem> rowMenu(Activity activity, int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, position).createContextMenu(menu);
		List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			items.add(menu.getItem(i));
		return items;
	}

	static MenuItem pick(List<MenuItem> menu, int groupId)
	{
		for (MenuItem item : menu)
			if (item.getGroupId() == groupId)
				return item;
		throw new AssertionError("no item of group " + groupId);
	}

	/** Tags a bundled asset with artist, album and year, as MediaMetadataRetriever reads it from its descriptor. */
	void tagAsset(String asset) throws IOException
	{
		// Every descriptor becomes "asset@" plus its offset. That is the key the metadata is filed
		// under, and the offset tells apart assets stored in the same file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor descriptor = app.getAssets().openFd(asset))
		{
			DataSource source = DataSource.toDataSource("asset@" + descriptor.getStartOffset());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test artist");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test album");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		}
	}

	/**
	 * Hands the services the intents started so far, as Android does: one running instance per
	 * service, whose worker (for an IntentService) goes on in the background.
	 */
	void dispatch() throws Exception
	{
		idle();
		// The main looper is idled after each start, so services that an onStartCommand starts are
		// picked up in the same loop.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle())
		{
			String name = intent.getComponent().getClassName();
			// Robolectric lists the bind intents of the two bound services (no action) among the started ones
			if (name.equals(AudioService.class.getName()))
			{
				// An intent without an action is a bind intent and is not passed on.
				if (intent.getAction() != null)
					audio.onStartCommand(intent, 0, ++startId);
			} else if (name.equals(AudioCacheService.class.getName()))
			{
				if (intent.getAction() != null)
					cache.onStartCommand(intent, 0, ++startId);
			}
			else if (running.containsKey(name))
				running.get(name).withIntent(intent).startCommand(0, ++startId);
			else
			{
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
				running.put(name, Robolectric.buildService(type, intent).create().startCommand(0, ++startId));
			}
		}
	}

	/** Runs the services started so far, and those they start in turn, until all is done. */
	void runServices() throws Exception
	{
		for (dispatch(); !running.isEmpty(); dispatch())
		{
			for (ServiceController<? extends Service> controller : running.values())
				if (controller.get() instanceof IntentService)
				{
					// The worker's queue lives on the private mServiceLooper. Idling it runs the
					// queued onHandleIntent calls on this thread.
					Field looper = IntentService.class.getDeclaredField("mServiceLooper");
					looper.setAccessible(true);
					shadowOf((Looper) looper.get(controller.get())).idle();
				}
			// After each pass the instances are dropped, so a later start builds a new instance
			// and runs onCreate again.
			running.clear();
		}
	}

	/** Runs services and main-thread work until done holds, waiting for background tasks (5 s at most). */
	void await(BooleanSupplier done) throws Exception
	{
		await(done, true);
	}

	/** The same, but leaves running services' workers to go on in the background. */
	void await(BooleanSupplier done, boolean finishServices) throws Exception
	{
		// done is checked first, so a condition that already holds returns without running
		// anything.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			if (finishServices)
				runServices();
			else
				dispatch();
		}
	}

	private static void sleep(long milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Override
	public void close()
	{
		// Only the server is stopped. The app's statics are reset by the next constructor.
		server.stop(0);
	}
}
