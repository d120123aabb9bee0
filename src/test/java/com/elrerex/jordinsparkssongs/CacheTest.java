/*
 * Robolectric tests of the audio cache from end to end. Each test opens a screen or sends
 * AudioCacheService intents, lets Host run the started services, and then checks cache states,
 * files on disk, broadcasts and notifications. setUp makes AsyncTasks run inline, reports Wi-Fi
 * and resets process-wide statics through startProcess. The tests that loop over both screens call
 * startProcess again, so each screen starts clean. pointAt and serve queue one MockWebServer
 * response for each new track address, and download and menu drive a context-menu group at a list
 * position.
 */
package com.elrerex.jordinsparkssongs;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.elrerex.jordinsparkssongs.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache as a user drives it from a screen's context menu, and as a caller drives
 * AudioCacheService with its intents; tracks are fetched from MockWebServer on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Prefixes of the cache service's action, broadcast and extra names.
	 */
	private static final String CACHE = "com.elrerex.jordinsparkssongs.AudioCache.";
	private static final String EXTRA = "com.elrerex.jordinsparkssongs.extra.";
	private static final int MB = 1024 * 1024;
	/**
	 * The tests that loop over SCREENS run against both screens, so both must handle the
	 * context-menu groups in the same way.
	 */
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio562380.class, Audio562387.class);

	private final Application app = RuntimeEnvironment.getApplication();
	private final MockWebServer server = new MockWebServer();
	private Host host;
	/**
	 * Counts the addresses handed out, so each track gets its own path: /songs/1.mp3, /songs/2.mp3
	 * and so on.
	 */
	private int served;

	@Before
	public void setUp() throws Exception {
		server.start();
		// Runs every AsyncTask on the calling thread, so its result is in place when the call
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		network(ConnectivityManager.TYPE_WIFI);
		startProcess();
	}

	/** A fresh process: no maps, receivers or context left by an earlier one. */
	private void startProcess() throws Exception {
		// These statics outlive a single test and are reset by reflection. The field names must
		// match the classes, or getDeclaredField throws NoSuchFieldException.
		clear(AudioCacheService.class, "cacheMaps");
		clear(LocalBroadcastManager.class, "mInstance");
		clear(ConnectivityUtils.class, "appContext");
		// A new Host for each process. The tests reach the services through its cacheService and
		// audioService fields and run queued starts with runStartedServices.
		host = new Host(app);
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	@Test
	public void downloadFromMenuFetchesTrackShowsProgressAndSavesCache() throws Exception {
		Activity screen = open(Audio562380.class);
		final List<Notification> shown = new ArrayList<>();
		listen(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records the download notification as it stands at each PROGRESS broadcast.
				shown.add(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
			}
		}, "com.elrerex.jordinsparkssongs.FileDownloader.broadcast.PROGRESS");
		// Group 12 at position 1 downloads a 3 MB track served by the mock server.
		String uri = download(screen, 1, 3 * MB);

		assertEquals("audio/*", server.takeRequest().getHeader("Accept"));
		// The test expects a single progress update for the 3 MB file, reporting at least 2 MB.
		assertEquals(1, shown.size());
		assertEquals(3 * MB, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS) >= 2 * MB);
		assertEquals(CacheItem.CacheState.DOWNLOADED, host.cacheService.getItem(uri).state);
		assertEquals(3 * MB, new File(host.cacheService.getFilePath(uri)).length());
		// A new loader that reads the saved file shows the result was written to disk, not only
		// held in memory.
		assertTrue(AudioCacheLoader.load(app, "audio_cache.dat").isCached(uri));

		menu(screen, 12, 1);
		assertEquals("already in the cache", 1, server.getRequestCount());
		assertEquals(CacheItem.CacheState.READY, host.cacheService.getItem(uri).state);
		// After a second download the service is expected to have left the foreground.
		String next = download(screen, 1, 1000);
		assertTrue(AudioCacheLoader.load(app, "audio_cache.dat").isCached(next));
		assertTrue(shadowOf(host.cacheService).isForegroundStopped());
	}

	@Test
	public void downloadIntentWorksWithNoScreenOpen() throws Exception {
		String uri = serve(1000);
		// The intent goes straight to the service, with the track address in the FROM_URI extra.
		app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
		host.runStartedServices();

		assertTrue(host.cacheService.isCached(uri));
		assertTrue(new File(host.cacheService.getFilePath(uri)).exists());
	}

	@Test
	public void downloadAndPlayFromMenuPlaysTrackOnceDownloaded() throws Exception {
		for (Class<? extends Activity> type : SCREENS) {
			startProcess();
			// Group 11 downloads the track at position 1 and then plays it.
			String uri = download(open(type), 1, 11, 1000);

			assertTrue(host.cacheService.isCached(uri));
			assertTrue(host.audioService.isPlaying());
			assertEquals(uri, host.audioService.getCurrentItem().uri);
		}
	}

	@Test
	public void cancelFromMenuStopsDownloadUnderWay() throws Exception {
		for (Class<? extends Activity> type : SCREENS) {
			startProcess();
			cancelUnderWay(open(type));
		}

		// A cancel that reaches no download under way is not taken for a download.
		String uri = serve(1000);
		host.cacheService.download(uri);
		host.cacheService.cancelDownload(uri);
		host.runStartedServices();
		assertEquals(CacheItem.CacheState.DOWNLOADED, host.cacheService.getItem(uri).state);
	}

	private void cancelUnderWay(Activity screen) throws Exception {
		// The 3 MB body is throttled to 256 KB per 100 ms, so it takes about 1.2 s and the
		// download is still under way when the cancel arrives.
		String uri = pointAt(screen, 1, new MockResponse().setHeader("Content-Type", "audio/mpeg")
				.setBody(new Buffer().write(new byte[3 * MB])).throttleBody(256 * 1024, 100, TimeUnit.MILLISECONDS));
		screen.onContextItemSelected(item(12, 1));
		Intent download = shadowOf(app).getNextStartedService();
		// The FileDownloader is driven by hand instead of through Host, so that the cancel can be
		// delivered while its worker thread is reading.
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
		downloader.get().onStartCommand(download, 0, 1);
		// takeRequest blocks until the request reaches the server, so the download has begun
		// before the cancel is selected.
		server.takeRequest();
		screen.onContextItemSelected(item(13, 1));
		// Delivers the cancel intent that group 13 queued, as start id 2.
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// It stopped itself, so the system ends it once the download gives up.
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		// The worker thread is reached through IntentService's private looper field. Joining it
		// for up to 10 s waits for the download to give up after destroy quits the looper.
		Field worker = IntentService.class.getDeclaredField("mServiceLooper");
		worker.setAccessible(true);
		downloader.destroy();
		((Looper) worker.get(downloader.get())).getThread().join(10000);
		host.runStartedServices();

		assertEquals(CacheItem.CacheState.CANCELLED, host.cacheService.getItem(uri).state);
		assertFalse(host.cacheService.isCached(uri));
		assertFalse(new File(host.cacheService.getFilePath(uri)).exists());
	}

	@Test
	public void deleteFromMenuRemovesCachedFile() throws Exception {
		for (Class<? extends Activity> type : SCREENS) {
			startProcess();
			deleteCached(open(type));
		}
	}

	private void deleteCached(Activity screen) throws Exception {
		String uri = download(screen, 1, 1000);
		File file = new File(host.cacheService.getFilePath(uri));
		assertTrue(file.exists());
		// With a null receiver, listen collects the matching intents into the list it returns.
		List<Intent> deleted = listen(null, CACHE + "broadcast.DELETED");
		// Group 19 deletes the cached file of the track at position 1.
		menu(screen, 19, 1);

		assertFalse(file.exists());
		assertFalse(host.cacheService.isCached(uri));
		assertEquals(uri, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void playbackGroupsActOnTheCurrentTrackAndStartOverResetsPosition() throws Exception {
		for (Class<? extends Activity> type : SCREENS) {
			startProcess();
			playbackGroups(open(type));
		}
	}

	private void playbackGroups(Activity screen) throws Exception {
		String uri = track(screen, 1).uri;
		// Group 14 plays, 16 pauses, 18 starts over and 17 stops. Pause and stop act only on the
		// current track, while start over resets the progress of whichever track it names.
		menu(screen, 14, 1);
		assertTrue(host.audioService.isPlaying());
		menu(screen, 16, 0);
		assertTrue("pause of another track is ignored", host.audioService.isPlaying());
		menu(screen, 16, 1);
		assertTrue(host.audioService.isPaused());

		// Idling the main looper for 5 s lets playback advance, so the reset to position 0 below
		// is meaningful.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		host.cacheService.setProgress(uri, 5000);
		menu(screen, 18, 1);
		assertEquals(0, host.audioService.getPosition());
		assertEquals(0, host.cacheService.getItem(uri).progress);
		host.cacheService.setProgress(track(screen, 0).uri, 7000);
		menu(screen, 18, 0);
		assertEquals(0, host.cacheService.getItem(track(screen, 0).uri).progress);

		menu(screen, 17, 1);
		assertTrue(host.audioService.isStopped());
	}

	@Test
	public void failedDownloadReportsError() throws Exception {
		List<Intent> errors = listen(null, CACHE + "broadcast.ERROR");
		// One address answers with HTML and the other with 404; both must end as ERROR with no
		// file left behind.
		String refused = pointAt(null, 0, new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html></html>"));
		String missing = pointAt(null, 0, new MockResponse().setResponseCode(404));
		for (String uri : new String[] {refused, missing}) {
			host.cacheService.download(uri);
			host.runStartedServices();
			assertEquals(uri, CacheItem.CacheState.ERROR, host.cacheService.getItem(uri).state);
			assertFalse(new File(host.cacheService.getFilePath(uri)).exists());
		}
		assertEquals(2, errors.size());
	}

	@Test
	public void cacheFileIsSavedAndLoadedBackAfterRestart() throws Exception {
		String uri = "http://audio.example.com/kept.mp3";
		// Selects the cache file first, so the changes below belong to it and SAVE_CACHE writes
		// them.
		host.cacheService.selectCache("audio_cache.dat");
		host.runStartedServices();
		host.cacheService.setPinned(uri, true);
		host.cacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
		app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class));
		host.runStartedServices();
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

		startProcess();
		app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
		host.runStartedServices();
		// LOAD_CACHE alone does not make the track tracked; the track shows up only once the same
		// file is selected.
		assertFalse(host.cacheService.isTracked(uri));
		host.cacheService.selectCache("audio_cache.dat");

		assertTrue(host.cacheService.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, host.cacheService.getItem(uri).state);
	}

	@Test
	public void downloadEndingAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception {
		host.cacheService.selectCache("audio_cache.dat");
		host.runStartedServices();
		String uri = serve(1000);
		host.cacheService.download(uri);
		// The file is switched while the download is still queued, so the result must go to
		// audio_cache.dat, the file that was selected when the download began.
		host.cacheService.selectCache("other_cache.dat");
		List<Intent> downloaded = listen(null, CACHE + "broadcast.DOWNLOADED");
		host.runStartedServices();

		assertFalse(host.cacheService.isTracked(uri));
		assertTrue(AudioCacheLoader.load(app, "audio_cache.dat").isCached(uri));
		assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(shadowOf(host.cacheService).isForegroundStopped());

		// One that fails after the switch is no longer pending either.
		String missing = pointAt(null, 0, new MockResponse().setResponseCode(404));
		host.cacheService.download(missing);
		host.cacheService.selectCache("audio_cache.dat");
		host.runStartedServices();
		assertFalse(host.cacheService.isPending(missing));
		assertTrue(shadowOf(host.cacheService).isForegroundStopped());
	}

	@Test
	public void screensOlderCacheFileIsMergedOnce() throws Exception {
		String uri = "http://audio.example.com/old.mp3";
		// A map saved in the older per-screen file, which starting the screen merges into the
		// shared cache and then deletes.
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setState(uri, CacheItem.CacheState.READY);
		AudioCacheSaver.save(app, "Audio562380_cache.dat", old);
		open(Audio562380.class);
		assertTrue(host.cacheService.isTracked(uri));
		assertFalse(app.getFileStreamPath("Audio562380_cache.dat").exists());

		AudioCacheSaver.save(app, "Audio562380_cache.dat", old);
		// A second start of the screen must not merge again, so the file written after the merge
		// stays.
		Robolectric.buildActivity(Audio562380.class).setup();
		host.runStartedServices();
		assertTrue(app.getFileStreamPath("Audio562380_cache.dat").exists());
	}

	@Test
	public void cacheSyncKeepsDownloadsWhoseFileIsThereAndFollowsThePlayer() throws Exception {
		for (Class<? extends Activity> type : SCREENS) {
			startProcess();
			network(ConnectivityManager.TYPE_WIFI);
			cacheSync(open(type));
		}
	}

	private void cacheSync(Activity screen) throws Exception {
		String uri = download(screen, 1, 1000);
		String other = track(screen, 0).uri;
		assertTrue(host.cacheService.isCached(uri));
		menu(screen, 14, 1);
		host.cacheService.setStatus(other, CacheItem.CacheState.PLAYING);
		// After each PLAYING report the main looper is idled, so whatever that report triggers has
		// run before the states are read.
		ShadowLooper.idleMainLooper();
		assertEquals(CacheItem.CacheState.STREAMING, host.cacheService.getItem(uri).state);
		assertEquals(CacheItem.CacheState.STOPPED, host.cacheService.getItem(other).state);

		// Off Wi-Fi the sync keeps a download whose file exists and drops it only once the file is
		// gone.
		network(ConnectivityManager.TYPE_MOBILE);
		host.cacheService.setStatus(other, CacheItem.CacheState.PLAYING);
		ShadowLooper.idleMainLooper();
		assertTrue("off Wi-Fi the file is still there", host.cacheService.isCached(uri));
		assertTrue(new File(host.cacheService.getFilePath(uri)).delete());
		host.cacheService.setStatus(other, CacheItem.CacheState.PLAYING);
		ShadowLooper.idleMainLooper();
		assertFalse(host.cacheService.isCached(uri));
	}

	/**
	 * Sets a static field to null. For an instance field, set with a null target throws.
	 */
	private static void clear(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	private void network(int type) {
		// Makes the given network type the active, connected network.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Audio562387's list comes from its manager: a fresh saved file keeps it from expanding over
	 * the network, and gives it Audio562380's kinds of track in the same order.
	 */
	private <T extends Activity> T open(Class<T> type) throws Exception {
		if (type == Audio562387.class) {
			PlaybackTest.saveAudio562387List(app);
		}
		T screen = Robolectric.buildActivity(type).setup().get();
		// Runs the service starts queued during the screen's setup before the test acts.
		host.runStartedServices();
		return screen;
	}

	private static AudioItem track(Activity screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// The adapter is also the way the tests reach a track and change it, as pointAt does.
		return ((PlaylistAdapter) list.getAdapter()).getItem(position);
	}

	private static RoboMenuItem item(int group, int position) {
		// The item id carries the list position, and the group id picks the action.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	private void menu(Activity screen, int group, int position) throws Exception {
		// onContextItemSelected must report the item as handled; the queued service starts then
		// run.
		assertTrue(screen.onContextItemSelected(item(group, position)));
		host.runStartedServices();
	}

	/** Serves the response at a new address, which the screen's track takes when a screen is given. */
	private String pointAt(Activity screen, int position, MockResponse response) {
		server.enqueue(response);
		// Each call gets a fresh path, such as /songs/3.mp3. The mock server answers queued
		// responses in order, whatever the path.
		String uri = server.url("/songs/" + (++served) + ".mp3").toString();
		if (screen != null) {
			track(screen, position).uri = uri;
		}
		return uri;
	}

	private String serve(int bytes) {
		// A body of the given number of zero bytes, sent as audio/mpeg.
		return pointAt(null, 0, new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(new byte[bytes])));
	}

	private String download(Activity screen, int position, int bytes) throws Exception {
		return download(screen, position, 12, bytes);
	}

	private String download(Activity screen, int position, int group, int bytes) throws Exception {
		String uri = serve(bytes);
		track(screen, position).uri = uri;
		menu(screen, group, position);
		return uri;
	}

	private List<Intent> listen(BroadcastReceiver receiver, String action) {
		final List<Intent> got = new ArrayList<>();
		IntentFilter filter = new IntentFilter(action);
		// CATEGORY_DEFAULT is added so that the filter also matches intents carrying that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Without a receiver, an anonymous one adds each intent to the returned list, which fills
		// as broadcasts arrive.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver != null ? receiver : new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
		return got;
	}
}
