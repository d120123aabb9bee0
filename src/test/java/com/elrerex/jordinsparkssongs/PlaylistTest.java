/*
 * Robolectric tests of how the two screens and their playlist managers build, expand over HTTPS,
 * save, reload and cancel lists, how shuffle and repeat are set and kept, and how Playlist steps
 * through tracks. setUp makes MockWebServer reachable for the list's host. A one-time self-signed
 * certificate serves as both the server's identity and HttpsURLConnection's only trust anchor, and
 * a ProxySelector routes that host through the server as an HTTP proxy. Each fetch therefore uses
 * two queued responses, the tunnel answer and the real one, which is why request counts rise in
 * twos. Screens opened through open() are tracked so tearDown can destroy them before the proxy
 * and TLS defaults are restored.
 */
package com.elrerex.jordinsparkssongs;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elrerex.jordinsparkssongs.host.Host;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PlaylistTest {
	/**
	 * The file Audio562387's manager saves its list to; the tests delete, age or corrupt it.
	 */
	private static final String FILE = "Audio562387_playlist.json";
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio562380.class, Audio562387.class);
	/**
	 * Static, so the key pair and certificate are made by the first setUp only and reused by later
	 * tests.
	 */
	private static KeyStore store;
	private final Application app = RuntimeEnvironment.getApplication();
	private final MockWebServer server = new MockWebServer();
	/**
	 * Captured at construction, before setUp replaces them, so tearDown can put the JVM-wide
	 * defaults back.
	 */
	private final ProxySelector systemProxy = ProxySelector.getDefault();
	private final SSLSocketFactory systemTls = HttpsURLConnection.getDefaultSSLSocketFactory();
	/**
	 * Controllers of the screens still open, in the order they were opened; close() removes them.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private Host host;

	/** The device's proxy and a trusted certificate lead https://audio.example.com/ to the server. */
	@Before
	public void setUp() throws Exception {
		host = new Host(app);
		if (store == null) {
			KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
			X500Principal name = new X500Principal("CN=audio.example.com");
			cert.setSerialNumber(BigInteger.ONE);
			cert.setIssuerDN(name);
			cert.setSubjectDN(name);
			// Valid from one day before now to one day after; 86400000 ms is a day.
			cert.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
			cert.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
			cert.setPublicKey(keys.getPublic());
			cert.setSignatureAlgorithm("SHA256withRSA");
			store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			// The store holds the private key with its self-signed certificate under a password
			// that keyManagers.init below must repeat.
			store.setKeyEntry("audio", keys.getPrivate(), new char[0], new Certificate[] { cert.generate(keys.getPrivate()) });
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, new char[0]);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trusting only this store means every HTTPS connection made with the default factory
		// accepts just this certificate.
		trustManagers.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		// The second argument makes the server expect a CONNECT from a proxy client and switch to
		// TLS afterwards, which matches the proxy set below.
		server.useHttps(tls.getSocketFactory(), true);
		server.start();
		// Set process-wide, so the app's own HttpsURLConnection calls use it too.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only the list's host goes through the server; every other URI connects directly.
				return Collections.singletonList("audio.example.com".equals(uri.getHost())
						? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.getHostName(), server.getPort())) : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	/** Screens left open would go on hearing the managers' broadcasts in later tests. */
	@After
	public void tearDown() throws Exception {
		// close() removes the controller from screens, so taking index 0 each time ends the loop.
		while (!screens.isEmpty()) {
			close(screens.get(0));
		}
		ProxySelector.setDefault(systemProxy);
		HttpsURLConnection.setDefaultSSLSocketFactory(systemTls);
		server.shutdown();
	}

	/** The next fetch through the proxy gets this response. */
	private void serve(MockResponse response) {
		// The first response answers the proxy's CONNECT and then upgrades the socket to TLS; the
		// second is what the fetch reads.
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
		// Connection: close ends the tunnel after one response, so the next fetch opens a new one
		// and takes the next pair.
		server.enqueue(response.setHeader("Connection", "close"));
	}

	/** more_songs.m3u with songs 1 to count, given relative to the list's address. */
	private void serveSongs(int count) {
		StringBuilder m3u = new StringBuilder("#EXTM3U\n");
		for (int i = 1; i <= count; i++) {
			// For count 2, the body is the header line and then, per song, an #EXTINF line with 60
			// seconds and "Song n", followed by the relative file "songn.mp3".
			m3u.append("#EXTINF:60,Song ").append(i).append("\nsong").append(i).append(".mp3\n");
		}
		serve(new MockResponse().setBody(m3u.toString()));
	}

	private <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
		// setup() runs create, start and resume; the services the screen starts run only through
		// host.runStartedServices().
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		screens.add(controller);
		host.runStartedServices();
		return controller;
	}

	private void close(ActivityController<?> screen) throws Exception {
		screens.remove(screen);
		// Leaving runs pause, stop and destroy in order, and the services they start run
		// afterwards, which is when the list file is written again.
		screen.pause().stop().destroy();
		host.runStartedServices();
	}

	private static RecyclerView list(Activity screen) {
		return screen.findViewById(R.id.recycler);
	}

	private static String titles(Activity screen) {
		PlaylistAdapter adapter = (PlaylistAdapter) list(screen).getAdapter();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Each title is followed by '|', so three tracks give "A|B|C|" and an empty list gives
			// "".
			titles.append(adapter.getItem(i).title).append('|');
		}
		return titles.toString();
	}

	/** The rows that show the current-track mark. */
	private static String marked(Activity screen) {
		// Runs pending layout and binding first; rows not laid out give a null holder and are
		// skipped. Marked rows 0 and 3 would read "03".
		ShadowLooper.idleMainLooper();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list(screen).getAdapter().getItemCount(); i++) {
			RecyclerView.ViewHolder row = list(screen).findViewHolderForAdapterPosition(i);
			if (row != null && row.itemView.findViewById(R.id.row_current).getVisibility() == View.VISIBLE) {
				rows.append(i);
			}
		}
		return rows.toString();
	}

	/** The STATUS extra of each broadcast of the action that a manager sends from now on. */
	private List<String> statuses(String action) {
		List<String> statuses = new ArrayList<>();
		IntentFilter filter = new IntentFilter(action);
		// An intent matches a filter only if the filter has every category the intent carries, so
		// DEFAULT is added for broadcasts sent with it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered with the manager instance current now and never unregistered, so the list
		// keeps growing for the rest of the test.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getStringExtra("com.example.jordinsparkssongs.PlaylistManager.extra.STATUS"));
			}
		}, filter);
		return statuses;
	}

	private static Menu menu(Activity screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	private SharedPreferences modes() {
		return app.getSharedPreferences("com.example.jordinsparkssongs.AudioActivity", Context.MODE_PRIVATE);
	}

	private static Playlist tracks(String... files) {
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			// Entries starting "https:" are typed remote and the rest asset; the file name also
			// serves as title and third field.
			types[i] = files[i].startsWith("https:") ? "remote" : "asset";
		}
		// build() itself expands remote playlist entries, as the expansion test shows by serving
		// their contents before calling this.
		return new Playlist.PlaylistBuilder("test", "Test").addTracks(files, files, files, types).build();
	}

	@Test
	public void listThatNeedsNoExpansionIsBuiltFromTheArraysOnOpen() throws Exception {
		// Audio562380's arrays need no expansion, so its manager records no status and no refresh
		// item is shown.
		Activity screen = open(Audio562380.class).get();

		assertEquals("Bundled Sample|Remote Sample|Live Radio|", titles(screen));
		assertEquals(PlaylistStatus.UNKNOWN, Audio562380_PlaylistManager.readStatus(app));
		assertNull(menu(screen).findItem(R.id.refresh));
	}

	@Test
	public void expandableListIsExpandedShownAndSavedOnFirstOpenAndSavedOnLeaving() throws Exception {
		serveSongs(2);
		ActivityController<Audio562387> screen = open(Audio562387.class);

		// The first request is the proxy CONNECT; the second is the fetch of the m3u.
		server.takeRequest();
		assertEquals("/jordinsparkssongs/more_songs.m3u", server.takeRequest().getPath());
		// The two songs take the place of the m3u entry at the top, ahead of the bundled and live
		// rows.
		assertEquals("Song 1|Song 2|Bundled Sample|Live Radio|", titles(screen.get()));
		// Relative song names resolve against the list's directory.
		assertEquals("https://audio.example.com/jordinsparkssongs/song1.mp3", ((PlaylistAdapter) list(screen.get()).getAdapter()).getItem(0).uri);
		Playlist.PlaylistStore saved = new Playlist.PlaylistStore();
		saved.load(app, FILE);
		assertEquals(4, saved.getPlaylist(app).size());
		assertEquals(PlaylistStatus.SAVED, Audio562387_PlaylistManager.readStatus(app));

		// Deleting the file before close shows that leaving the screen writes it again.
		app.deleteFile(FILE);
		close(screen);
		assertTrue(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void laterOpenLoadsTheFreshFileAndExpandsAgainWhenItIsStaleOrUnreadable() throws Exception {
		serveSongs(2);
		// This first open fetches once, which is two requests; the second open loads the new file
		// and fetches nothing.
		close(open(Audio562387.class));
		ActivityController<Audio562387> screen = open(Audio562387.class);
		assertEquals(2, server.getRequestCount());
		assertEquals("Song 1|Song 2|Bundled Sample|Live Radio|", titles(screen.get()));
		close(screen);

		serveSongs(3);
		// Making the file two days old makes the next open fetch again: requests go from 2 to 4,
		// and the third song appears.
		assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		screen = open(Audio562387.class);
		assertEquals(4, server.getRequestCount());
		assertEquals("Song 1|Song 2|Song 3|Bundled Sample|Live Radio|", titles(screen.get()));
		close(screen);

		serveSongs(1);
		// With text that is not a playlist, the load fails and NOT_LOADED is broadcast with
		// ERROR_LOADING. The list is then expanded again from the single song served, so requests
		// reach 6.
		try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		List<String> notLoaded = statuses(Audio562387_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED);
		assertEquals("Song 1|Bundled Sample|Live Radio|", titles(open(Audio562387.class).get()));
		assertEquals(6, server.getRequestCount());
		assertEquals(Arrays.asList("ERROR_LOADING"), notLoaded);
	}

	/** A play request that waits for its list plays its track from the list as expanded. */
	@Test
	public void playRequestWaitingForAnExpandedListPlaysItsTrack() throws Exception {
		serveSongs(2);
		Activity screen = open(Audio562387.class).get();
		RoboMenuItem downloadAndPlay = new RoboMenuItem(1);
		downloadAndPlay.setGroupId(11);
		// The context item goes straight to onContextItemSelected; the started service's intent
		// carries the PendingIntent that plays the track later.
		assertTrue(screen.onContextItemSelected(downloadAndPlay));
		PendingIntent play = shadowOf(app).getNextStartedService().getParcelableExtra("com.elrerex.jordinsparkssongs.extra.AUTOPLAY_INTENT");
		RoboMenuItem playFirst = new RoboMenuItem(0);
		playFirst.setGroupId(14);
		// The other screen's item plays through the service, so the service holds Audio562380's
		// list before the request is sent.
		assertTrue(open(Audio562380.class).get().onContextItemSelected(playFirst));
		host.runStartedServices();
		assertEquals("Bundled Sample", host.audioService.getCurrentItem().title);

		// With no saved file, the list that the request waits for is expanded again.
		app.deleteFile(FILE);
		serveSongs(2);
		// With the file gone and two songs served again, the request's list is expanded afresh and
		// the service ends on "Song 2".
		play.send();
		host.runStartedServices();
		assertEquals("Song 2", host.audioService.getCurrentItem().title);
	}

	@Test
	public void cancelStopsAnExpansionUnderWayAndReportsIt() throws Exception {
		serveSongs(2);
		Activity screen = open(Audio562387.class).get();
		// This response's headers wait three seconds, which keeps the refresh fetch blocked while
		// CANCEL arrives.
		serve(new MockResponse().setBody("slow.mp3\n").setHeadersDelay(3, TimeUnit.SECONDS));
		menu(screen).performIdentifierAction(R.id.refresh, 0);
		// The refresh intent is taken here and handled by hand instead of through host.
		Intent expand = shadowOf(app).getNextStartedService();
		List<String> reports = statuses(Audio562387_PlaylistManager.BCAST_ERROR);

		IntentServiceController<Audio562387_PlaylistManager> manager = Robolectric.buildIntentService(Audio562387_PlaylistManager.class).create();
		// onHandleIntent blocks on the slow fetch, so it runs on its own thread while this one
		// sends CANCEL.
		Thread worker = new Thread(() -> manager.get().onHandleIntent(expand));
		worker.start();
		// Four requests are the CONNECT and GET of the first open, then the CONNECT and GET of the
		// refresh, so the worker is waiting on the delayed reply when CANCEL is sent.
		for (int i = 0; i < 4; i++) {
			server.takeRequest();
		}
		// onStartCommand is called directly from this thread rather than being queued behind the
		// blocked intent.
		manager.get().onStartCommand(new Intent(Audio562387_PlaylistManager.getActionPrefix() + "action.CANCEL", null, app, Audio562387_PlaylistManager.class), 0, 1);
		// Waiting two seconds, less than the three-second delay, shows that CANCEL cut the fetch
		// short.
		worker.join(2000);
		assertFalse(worker.isAlive());
		// A load that the manager goes on with after CANCEL reports it too, and hands on no list
		manager.get().onHandleIntent(Audio562387_PlaylistManager.createLoadIntent(app, FILE));
		// Delivers the broadcasts the manager posted to the main looper.
		ShadowLooper.idleMainLooper();
		manager.destroy();

		assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"), reports);
		// The screen keeps the list from its first open.
		assertEquals("Song 1|Song 2|Bundled Sample|Live Radio|", titles(screen));
	}

	@Test
	public void refreshSpinsWhileExpandingAndShowsTheNewList() throws Exception {
		serveSongs(2);
		Activity screen = open(Audio562387.class).get();
		MenuItem refresh = menu(screen).findItem(R.id.refresh);

		serveSongs(3);
		menu(screen).performIdentifierAction(R.id.refresh, 0);
		// The refresh item's action view is a ProgressBar from the start of expansion until the
		// result is shown, and is then cleared.
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		host.runStartedServices();
		assertEquals("Song 1|Song 2|Song 3|Bundled Sample|Live Radio|", titles(screen));
		assertNull(refresh.getActionView());

		menu(screen).performIdentifierAction(R.id.refresh, 0);
		// A save by a screen that has no list yet leaves the manager none to expand
		Audio562387_PlaylistManager.setCurrentPlaylist(null);
		host.runStartedServices();
		// The spinner is removed even when expansion fails.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio562387_PlaylistManager.readStatus(app));
		assertNull(refresh.getActionView());
	}

	@Test
	public void shuffleButtonAndMenuSetShuffleWhichIsKeptAcrossRestarts() throws Exception {
		for (Class<? extends Activity> type : SCREENS) {
			serveSongs(2);
			ActivityController<? extends Activity> screen = open(type);
			ImageView indicator = screen.get().findViewById(R.id.indicator_shuffle);
			// The colour filter with shuffle off, kept to compare against after each change.
			Object off = indicator.getColorFilter();

			click(screen.get(), R.id.indicator_shuffle);
			assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
			assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
			assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audioService.getPlaylist().playbackOrder);
			Object on = indicator.getColorFilter();
			assertNotEquals(off, on);

			// Closing and opening again shows that the mode comes back from the preferences: the
			// same filter, and the shuffle-on menu item checked.
			close(screen);
			screen = open(type);
			indicator = screen.get().findViewById(R.id.indicator_shuffle);
			assertEquals(on, indicator.getColorFilter());
			assertTrue(menu(screen.get()).findItem(R.id.shuffle_mode_on).isChecked());

			menu(screen.get()).performIdentifierAction(R.id.shuffle_mode_off, 0);
			assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
			assertEquals(off, indicator.getColorFilter());
			click(screen.get(), R.id.indicator_shuffle);
			// Two clicks turn shuffle on and then off, so the latest toast says off.
			click(screen.get(), R.id.indicator_shuffle);
			assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
			close(screen);
		}
	}

	@Test
	public void repeatButtonStepsThroughTheModesAndTheMenuSetsThem() throws Exception {
		for (Class<? extends Activity> type : SCREENS) {
			serveSongs(2);
			Activity screen = open(type).get();
			ImageView indicator = screen.findViewById(R.id.indicator_repeat);
			Object off = indicator.getColorFilter();
			String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
			String[] modes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
			// Each click moves OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF. The
			// preference, the service and the icon change together, and only ONE_TRACK uses the
			// repeat-one drawable.
			for (int i = 0; i < 3; i++) {
				click(screen, R.id.indicator_repeat);
				assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
				assertEquals(modes[i], modes().getString("REPEAT_MODE", null));
				assertEquals(modes[i], host.audioService.getRepeatMode().name());
				assertEquals(i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
						shadowOf(indicator.getDrawable()).getCreatedFromResId());
			}
			assertEquals(off, indicator.getColorFilter());

			// The menu sets a mode directly rather than stepping through the modes.
			menu(screen).performIdentifierAction(R.id.repeat_mode_all, 0);
			assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
			assertNotEquals(off, indicator.getColorFilter());
			menu(screen).performIdentifierAction(R.id.repeat_mode_off, 0);
			assertEquals("OFF", modes().getString("REPEAT_MODE", null));
			close(screens.get(0));
		}
	}

	@Test
	public void previousAndNextMoveTheListsCurrentTrackWhileTheServiceHasAnotherList() throws Exception {
		for (Class<? extends Activity> type : SCREENS) {
			Playlist other = tracks("https://audio.example.com/other.mp3");
			// The service plays a list with another id, so the screen's buttons must act on the
			// screen's own list.
			host.audioService.setPlaylist(other);
			serveSongs(2);
			Activity screen = open(type).get();

			// Next marks row 0, Next again marks row 1, and Previous marks row 0; the service's
			// list keeps index -1 throughout.
			click(screen, R.id.next);
			assertEquals("0", marked(screen));
			click(screen, R.id.next);
			assertEquals("1", marked(screen));
			click(screen, R.id.prev);
			assertEquals("0", marked(screen));
			assertEquals(-1, other.getCurrentIndex());
			close(screens.get(0));
		}
	}

	@Test
	public void scrollPositionAndPlayerStateAreSavedOnPauseAndTheListScrollsBackOnReturn() throws Exception {
		serveSongs(40);
		ActivityController<Audio562387> screen = open(Audio562387.class);
		// Scrolled far enough that the first fully shown row is past 0.
		list(screen.get()).scrollToPosition(30);
		ShadowLooper.idleMainLooper();
		int top = ((LinearLayoutManager) list(screen.get()).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue(top > 0);
		close(screen);
		// The screen's own preferences file holds the first fully visible row as listIndex, and
		// the player as "Stopped" with track -1, since nothing played.
		SharedPreferences saved = app.getSharedPreferences("Audio562387", Context.MODE_PRIVATE);
		assertEquals(top, saved.getInt("listIndex", 0));
		assertEquals("Stopped", saved.getString("playerState", null));
		assertEquals(-1, saved.getInt("currentTrack", 0));

		RecyclerView back = list(open(Audio562387.class).get());
		ShadowLooper.idleMainLooper();
		LinearLayoutManager layout = (LinearLayoutManager) back.getLayoutManager();
		assertTrue(layout.findFirstVisibleItemPosition() > 0);
		// On return, the saved row is within the visible range.
		assertTrue(layout.findFirstVisibleItemPosition() <= top && top <= layout.findLastVisibleItemPosition());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatModeAndThePlayOrder() {
		Playlist list = tracks("a.mp3", "b.mp3", "c.mp3");
		// A new list has no current row, so a manual next gives 0.
		assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));
		list.setCurrentIndex(2);
		// With repeat OFF, an automatic next at the last row returns -1 and leaves the index at 2,
		// and previous at row 0 stays at 0.
		assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		list.setCurrentIndex(0);
		assertEquals(0, list.previous());

		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats row 0 only for an automatic next; a manual next still goes to 1.
		assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(1, list.next(Playlist.AdvanceMode.MANUAL));

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: from 2, next gives 0, and from 0, previous gives 2.
		assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, list.previous());

		list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		// After shuffle with row 2 current, the next two manual steps give rows 0 and 1 in some
		// order, so they sum to 1. Row 2 follows, and previous returns to the second of them.
		list.shuffle();
		int first = list.next(Playlist.AdvanceMode.MANUAL);
		int second = list.next(Playlist.AdvanceMode.MANUAL);
		assertEquals(1, first + second);
		assertEquals(2, list.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(second, list.previous());
	}

	@Test
	public void expansionListsTheTracksOfRemotePlaylistFilesAndKeepsEntriesItCannotRead() throws Exception {
		// Only Audio562387's track arrays contain entries that need expanding.
		assertFalse(Playlist.needsExpansion(app, R.array.Audio562380_track_types, R.array.Audio562380_track_files));
		assertTrue(Playlist.needsExpansion(app, R.array.Audio562387_track_types, R.array.Audio562387_track_files));
		// Two fetches are queued in order: a PLS listing a relative and an absolute file, then a
		// 404 for the m3u.
		serve(new MockResponse().setBody("[playlist]\nFile1=one.mp3\nTitle1=One\nFile2=https://audio.example.com/b/two.mp3\n"));
		serve(new MockResponse().setResponseCode(404));

		Playlist list = tracks("https://audio.example.com/a/list.pls", "https://audio.example.com/gone.m3u", "local.m3u");
		StringBuilder uris = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			uris.append(list.getItem(i).uri).append(' ');
		}
		// The PLS entry becomes its two files, with the relative one resolved against the list's
		// directory; the unreachable m3u and the asset-typed local.m3u are kept as they were.
		assertEquals("https://audio.example.com/a/one.mp3 https://audio.example.com/b/two.mp3 https://audio.example.com/gone.m3u local.m3u ", uris.toString());
	}

	@Test
	public void storeLoadFailsForAMissingFileAndForFilesThatHoldNoPlaylist() throws Exception {
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		try {
			// A missing file throws FileNotFoundException rather than setting the failed flag.
			store.load(app, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// Neither bad JSON nor a track of an unknown type throws; each leaves hasFailed() true.
		for (String text : new String[] { "not json", "{\"tracks\":[{\"uri\":\"a.mp3\",\"type\":\"VINYL\"}]}" }) {
			try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
				out.write(text.getBytes("UTF-8"));
			}
			store.load(app, "broken.json");
			assertTrue(text, store.hasFailed());
		}
	}
}
