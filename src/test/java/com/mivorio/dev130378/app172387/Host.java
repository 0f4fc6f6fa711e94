package com.mivorio.dev130378.app172387;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.mivorio.dev130378.app172387.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part for the tests, as a phone would: starts the stub server for the outside
 * servers, runs the services the app starts and binds, waits for their workers, runs AsyncTasks,
 * gives the device mounted storage that the app may write, puts it on Wi-Fi and describes the media: every source plays to the shadow MediaPlayer,
 * and the stub server's files have the tags it writes into them.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private final List<Intent> bindIntents = new ArrayList<>();
	private int startId;
	private final Map<String, String[]> tags = new HashMap<>();

	Host() throws Exception
	{
		// Each test is a new process: no receivers left over from an earlier one.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		StubServer.start();
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<String> lines = new ArrayList<>();
		for (File list : new File("stubs/server/files/audio").listFiles((dir, name) -> name.endsWith(".tsv")))
		{
			lines.addAll(Files.readAllLines(list.toPath()));
		}
		for (String line : lines)
		{
			String[] track = line.split("\t");
			if (!line.startsWith("#") && track.length == 5)
			{
				String url = "http://localhost:8089/audio/" + track[0];
				tags.put(url, Arrays.copyOfRange(track, 1, 5));
				ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, track[1]);
				ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, track[2]);
				ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, track[3]);
				ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, track[4]);
			}
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		bindable(new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, app, AudioService.class));
		bindable(new Intent(app, AudioCacheService.class));
	}

	/** The tags (title, artist, album, year) of a stub server's audio file. */
	String[] tags(String url)
	{
		return tags.get(url);
	}

	/** Lets clients bind the service with such intents. */
	@SuppressWarnings("unchecked")
	private void bindable(Intent intent) throws ClassNotFoundException
	{
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		bindIntents.add(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(cls).onBind(intent));
	}

	/** The running instance of a service, created on first use. */
	<T extends Service> T service(Class<T> cls)
	{
		return cls.cast(controller(cls, new Intent(app, cls)).get());
	}

	private ServiceController<? extends Service> controller(Class<? extends Service> cls, Intent intent)
	{
		return running.computeIfAbsent(cls, c -> Robolectric.buildService(cls, intent).create());
	}

	/** Opens the home screen from the launcher and chooses the entry with the given title. */
	<T extends Activity> T open(Class<T> screen) throws Exception
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		Activity000 home = Robolectric.buildActivity(Activity000.class, launcher).setup().get();
		ListView list = (ListView) home.findViewById(R.id.list);
		String title = app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", app.getPackageName()));
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (title.equals(list.getAdapter().getItem(i)))
			{
				list.performItemClick(null, i, i);
			}
		}
		Intent intent = shadowOf(home).getNextStartedActivity();
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		run();
		return controller.get();
	}

	/**
	 * Delivers each started service intent, as the system would, until none is left, and waits for
	 * the workers of IntentServices. The shadow lists bound intents too: binding starts nothing.
	 */
	@SuppressWarnings("unchecked")
	void run() throws Exception
	{
		run(true);
	}

	/** Delivers the started intents; without waiting, IntentServices work on in the background. */
	void run(boolean waitForWorkers) throws Exception
	{
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (bindIntents.stream().anyMatch(intent::filterEquals))
			{
				continue;
			}
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = controller(cls, intent);
			controller.withIntent(intent).startCommand(0, ++startId);
			Looper worker = null;
			if (controller.get() instanceof IntentService)
			{
				Field field = IntentService.class.getDeclaredField("mServiceLooper");
				field.setAccessible(true);
				worker = (Looper) field.get(controller.get());
				if (waitForWorkers)
				{
					shadowOf(worker).idle();
				}
			}
			// A service that stopped itself is destroyed; an IntentService's worker finishes the
			// intent in hand and drops the rest.
			if (shadowOf(controller.get()).isStoppedBySelf())
			{
				running.remove(cls);
				controller.destroy();
				if (worker != null)
				{
					worker.getThread().join();
				}
			}
			idle();
		}
	}

	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run until the condition holds, for at most ten seconds. */
	void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			idle();
		}
	}
}
