/*
 * Robolectric tests that open the two audio screens, work them through row taps, buttons, the
 * toolbar menu, the seek bar's listener and intents, and check that AudioService's state and each
 * screen's controls agree. Every interaction is followed by host.runStartedServices(), so intents
 * the screen sent to the service are handled before anything is asserted. Time moves only when the
 * main looper is idled. A test that loops over both screens calls startProcess() for each screen,
 * which gives it a new Host and a new broadcast manager. players keeps every MediaPlayer made
 * since the test began, so tests compare its size with a count taken just before the step under
 * test.
 */
package com.elrerex.jordinsparkssongs;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrerex.jordinsparkssongs.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback: the screens drive AudioService, and Robolectric's MediaPlayer, the stand-in
 * for the audio device, plays every track for three minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The two screens the looping tests run over; Audio562387 gets its list from a saved file that
	 * open() writes.
	 */
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio562380.class, Audio562387.class);
	private final Application app = RuntimeEnvironment.getApplication();
	/** Every MediaPlayer the service makes, the newest last. */
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * Replaced by each startProcess(), so assertions go to the service of the current round.
	 */
	private Host host;

	@Before
	public void setUp() throws Exception {
		// Runs once before each test; looping tests call startProcess() again at the start of each
		// round.
		startProcess();
	}

	/** A fresh process: no receivers left by an earlier one. */
	private void startProcess() throws Exception {
		// Clearing LocalBroadcastManager's private static singleton makes the next getInstance()
		// build a new one, so screens from an earlier round no longer receive the service's
		// broadcasts.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		host = new Host(app);
		// The create listener is static and is replaced on each call, so only one listener
		// appends; the list itself is never cleared within a test.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/**
	 * Opens the screen and runs what it starts. Audio562387's list comes from its manager's saved
	 * file, which keeps it from expanding over the network and gives it a remote track at row 1.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
		if (type == Audio562387.class) {
			// The file must be written before setup() runs the screen's creation.
			saveAudio562387List(app);
		}
		// setup() takes the activity through create, start and resume; the services it started run
		// only on the next line.
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		host.runStartedServices();
		return screen;
	}

	/** The saved list of Audio562387, as its manager would have written it; CacheTest opens it too. */
	static void saveAudio562387List(Application app) throws Exception {
		// The four arrays run in parallel, one entry per track: uri, title, an empty third field
		// and type. This gives row 0 an asset, row 1 a remote track and row 2 a live stream.
		Playlist.PlaylistBuilder tracks = new Playlist.PlaylistBuilder("Audio562387/playlist_1", "More").addTracks(
				new String[] {"bundled_sample.mp3", "http://audio.example.com/a.mp3", "http://stream.example.com:8000/live"},
				new String[] {"Bundled", "Remote", "Live"}, new String[] {"", "", ""}, new String[] {"asset", "remote", "live_stream"});
		tracks.ownerClassName = Audio562387.class.getName();
		new Playlist.PlaylistStore(tracks.build()).save(app, "Audio562387_playlist.json");
	}

	private <T extends Activity> T open(Class<T> type) throws Exception {
		return open(type, new Intent(app, type));
	}

	private static View row(Activity screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Returns null for a row that is not laid out; callers ask only for rows 0 to 2.
		return list.getLayoutManager().findViewByPosition(position);
	}

	private static String title(Activity screen, int position) {
		return ((TextView) row(screen, position).findViewById(R.id.row_title)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	private void tap(Activity screen, int position) throws Exception {
		// performClick() returns false when the row has no click listener, so the assertion fails
		// at once if a tap did nothing.
		assertTrue(row(screen, position).performClick());
		host.runStartedServices();
	}

	private void click(Activity screen, int id) throws Exception {
		assertTrue(screen.findViewById(id).performClick());
		host.runStartedServices();
	}

	private void stopFromMenu(Activity screen) throws Exception {
		// Runs the toolbar's stop item as if it were chosen; false means no item with that id
		// handled it.
		assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.stop, 0));
		host.runStartedServices();
	}

	private static void idle(long millis) {
		// Advances the clock by millis and runs every main-looper task due by then, including the
		// screens' periodic updates.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Plays on to the end of the three-minute track. */
	private static void finishTrack() {
		// 180000 ms is three minutes, the track length that the first test reads from the seek
		// bar's max and the "3:00" label.
		idle(180000);
	}

	/** A time in milliseconds, give or take the few that the frames of the screen take. */
	private static void assertNear(int expected, int actual) {
		// The window is [expected, expected + 500): for expected 1000, a progress of 1016 passes
		// and 1500 fails.
		assertTrue(expected + " ms, not " + actual, actual >= expected && actual < expected + 500);
	}

	private void assertPlaying(Activity screen, int position) {
		// Checks the service and the screen together: the playlist index, the title in the
		// controls against the row's own title, and the row's current-track mark.
		assertTrue(host.audioService.isPlaying());
		assertEquals(position, host.audioService.getPlaylist().getCurrentIndex());
		assertEquals(title(screen, position), text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, row(screen, position).findViewById(R.id.row_current).getVisibility());
	}

	/** The controls as stop leaves them, or as a screen shows them while another list plays. */
	private static void assertIdle(Activity screen) {
		// The seek bar and the time label must be back at zero as well as the buttons.
		assertEquals(View.VISIBLE, shown(screen, R.id.play));
		assertEquals(View.GONE, shown(screen, R.id.pause));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void tappingTrackPlaysItAndControlsFollowEachSecond() throws Exception {
		for (Class<? extends Activity> type : SCREENS) {
			startProcess();
			Activity screen = open(type);
			// Row 1 is a remote track on either screen; the loop repeats the same checks for both.
			tap(screen, 1);

			assertPlaying(screen, 1);
			// Only the playing row shows the mark; the others keep their space as INVISIBLE.
			assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.row_current).getVisibility());
			assertEquals(View.GONE, shown(screen, R.id.play));
			assertEquals(View.VISIBLE, shown(screen, R.id.pause));
			SeekBar seekBar = screen.findViewById(R.id.seekbar);
			assertEquals(180000, seekBar.getMax());
			assertEquals("3:00", text(screen, R.id.time_total));
			// Each idle(1000) moves the track on a second, so progress is near 1000 and then 2000,
			// and the label reads "0:01" and then "0:02".
			for (int second = 1; second <= 2; second++) {
				idle(1000);
				assertNear(second * 1000, seekBar.getProgress());
				assertEquals("0:0" + second, text(screen, R.id.time_current));
			}
		}
	}

	@Test
	public void buttonsAndStopActOnServiceAndPausedTimeBlinks() throws Exception {
		for (Class<? extends Activity> type : SCREENS) {
			startProcess();
			Activity screen = open(type);
			tap(screen, 1);
			// Plays five seconds, so that resuming can be checked against a position near 5000.
			idle(5000);

			click(screen, R.id.pause);
			assertTrue(host.audioService.isPaused());
			assertEquals(View.VISIBLE, shown(screen, R.id.play));
			assertEquals(View.GONE, shown(screen, R.id.pause));
			// While paused, the time label blinks with a 500 ms half-period: hidden at once, shown
			// after 500 ms, hidden again after 1000 ms.
			assertEquals(View.INVISIBLE, shown(screen, R.id.time_current));
			idle(500);
			assertEquals(View.VISIBLE, shown(screen, R.id.time_current));
			idle(500);
			assertEquals(View.INVISIBLE, shown(screen, R.id.time_current));

			// Play resumes the paused track where it was, and the blinking ends.
			click(screen, R.id.play);
			assertPlaying(screen, 1);
			assertNear(5000, host.audioService.getPosition());
			idle(500);
			assertEquals(View.VISIBLE, shown(screen, R.id.time_current));
			assertEquals(View.VISIBLE, shown(screen, R.id.pause));

			// Next starts row 2 from the beginning rather than carrying over the position.
			click(screen, R.id.next);
			assertPlaying(screen, 2);
			assertNear(0, host.audioService.getPosition());
			click(screen, R.id.prev);
			assertPlaying(screen, 1);

			// Stop clears the title to an empty string, unlike a screen showing another list,
			// which shows no_track.
			stopFromMenu(screen);
			assertTrue(host.audioService.isStopped());
			assertIdle(screen);
			assertEquals("", text(screen, R.id.track_title));
			// Play, stopped, starts the list's current track over.
			click(screen, R.id.play);
			assertPlaying(screen, 1);
			assertNear(0, host.audioService.getPosition());
		}
	}

	@Test
	public void draggingSeekBarSeeksTrack() throws Exception {
		for (Class<? extends Activity> type : SCREENS) {
			startProcess();
			Activity screen = open(type);
			tap(screen, 1);
			SeekBar seekBar = screen.findViewById(R.id.seekbar);
			// The listener is taken from the shadow so the drag can be replayed in order: touch
			// start, a user change to 60000 ms, then touch end.
			SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
			drag.onStartTrackingTouch(seekBar);
			drag.onProgressChanged(seekBar, 60000, true);
			drag.onStopTrackingTouch(seekBar);
			// idle(0) runs the tasks already posted without moving the clock, so the seek reaches
			// the service.
			idle(0);

			assertNear(60000, host.audioService.getPosition());
			assertEquals(60000, seekBar.getProgress());
			assertEquals("1:00", text(screen, R.id.time_current));
			// Playing on from there, the next update, within two seconds, is past 1:01.
			idle(2000);
			assertEquals("1:01", text(screen, R.id.time_current));
		}
	}

	/** The repeat button sets the mode; Next moves on in any mode, a track's end as the mode says. */
	@Test
	public void trackEndGoesOnAsRepeatSays() throws Exception {
		// Runs once, on Audio562380 only, so there is no startProcess() here.
		Activity screen = open(Audio562380.class);
		tap(screen, 1);
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
		// A replay under ONE_TRACK makes a new MediaPlayer; counting before the track ends checks
		// that exactly one is made.
		int made = players.size();
		finishTrack();
		assertPlaying(screen, 1);
		assertEquals(made + 1, players.size());
		assertNear(0, host.audioService.getPosition());
		click(screen, R.id.next);
		assertPlaying(screen, 2);

		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		finishTrack();
		// Under ALL_TRACKS, the end of row 2, the last row, wraps to row 0.
		assertPlaying(screen, 0);

		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
		finishTrack();
		// With repeat OFF, the end of row 0 goes on to row 1.
		assertPlaying(screen, 1);
		// From row 1 the first Next reaches row 2; the assertion after the second Next shows that
		// it does not wrap past the last row.
		click(screen, R.id.next);
		click(screen, R.id.next);
		assertPlaying(screen, 2);
		// With OFF, the end of the last row stops the service and resets the controls.
		finishTrack();
		assertTrue(host.audioService.isStopped());
		assertIdle(screen);
	}

	/** A screen opened again loads its list from the file, and the service goes on from the track it plays. */
	@Test
	public void screenOpenedAgainKeepsTheServicesPlaceInTheList() throws Exception {
		Activity screen = open(Audio562387.class);
		tap(screen, 0);
		click(screen, R.id.next);
		// Opening again writes the same list file once more, and the new screen must show row 1,
		// where Next left the service.
		Activity again = open(Audio562387.class);
		assertPlaying(again, 1);
		click(again, R.id.next);
		assertPlaying(again, 2);
	}

	@Test
	public void unplayableTrackSendsErrorAfterRetriesAndScreenShowsIt() throws Exception {
		for (Class<? extends Activity> type : SCREENS) {
			startProcess();
			Activity screen = open(type);
			String title = title(screen, 1);
			// ShadowMediaPlayer throws the IOException for this row's data source, so every player
			// the service makes for row 1 fails.
			ShadowMediaPlayer.addException(DataSource.toDataSource(host.audioService.getPlaylist().getItemUri(1)), new IOException("unreachable"));
			int made = players.size();
			tap(screen, 1);

			// Three players means one try and two retries, after which the service stops and shows
			// the error with the row's title.
			assertEquals("one try and two more", made + 3, players.size());
			assertTrue(host.audioService.isStopped());
			assertEquals(app.getString(R.string.error_unable_to_play_track, title), text(screen, R.id.track_title));
			assertIdle(screen);
		}
	}

	/** An error while a track plays is retried on the same track; the retries are counted from the user's last play. */
	@Test
	public void playerErrorsAreRetriedUntilTheTriesAreUsedUp() throws Exception {
		Activity screen = open(Audio562380.class);
		for (int round = 0; round < 2; round++) {
			// Each round starts with a tap; the second round passing shows that the tap resets the
			// retry count.
			tap(screen, 2);
			for (int error = 1; error <= 3; error++) {
				// A second of play before each error, so the error strikes a playing track.
				idle(1000);
				// The newest player is the one playing; an error on it makes the service retry
				// with another player, so the next error goes to a new last element.
				shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
				idle(0);
				// The first two errors are retried on row 2; the third stops the service.
				if (error < 3) {
					assertPlaying(screen, 2);
				}
			}
			assertTrue(host.audioService.isStopped());
			assertEquals(app.getString(R.string.error_unable_to_play_track, title(screen, 2)), text(screen, R.id.track_title));
		}
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
		for (Class<? extends Activity> type : SCREENS) {
			startProcess();
			// The extra names the row to play; no tap is made.
			Activity screen = open(type, new Intent(app, type).putExtra("AutoPlayTrack", 2));
			assertPlaying(screen, 2);
		}
	}

	@Test
	public void screenIgnoresBroadcastsOfAListItDoesNotShow() throws Exception {
		// Round 0 watches Audio562380 while Audio562387 plays, and round 1 does the reverse.
		for (int i = 0; i < 2; i++) {
			startProcess();
			Activity screen = open(SCREENS.get(i));
			Activity other = open(SCREENS.get(1 - i));
			tap(other, 1);
			assertPlaying(other, 1);

			assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
			assertIdle(screen);
			// A second later the watching screen's time still reads "0:00", so it ignored the
			// progress updates for the other list.
			idle(1000);
			assertEquals("0:00", text(screen, R.id.time_current));
		}
	}

	/**
	 * Download-and-play from the track's menu hands the cache a PLAY intent for later. It arrives
	 * while the service holds another list, so the service has the list loaded by its manager
	 * and plays the track from it.
	 */
	@Test
	public void laterPlayIntentLoadsItsListAndPlaysTheTrack() throws Exception {
		Activity screen = open(Audio562387.class);
		assertTrue("loading a list plays nothing by itself", host.audioService.isStopped());
		Activity other = open(Audio562380.class);
		// The item is handed straight to onContextItemSelected; the service it starts gets an
		// intent that carries a PendingIntent under the AUTOPLAY extra.
		RoboMenuItem downloadAndPlay = new RoboMenuItem(1);
		downloadAndPlay.setGroupId(11);
		assertTrue(screen.onContextItemSelected(downloadAndPlay));
		Intent download = shadowOf(app).getNextStartedService();
		PendingIntent play = download.getParcelableExtra("com.elrerex.jordinsparkssongs.extra.AUTOPLAY_INTENT");
		// Tapping on the other screen loads Audio562380's list into the service, so the PLAY
		// intent later finds another list in place.
		tap(other, 0);
		assertPlaying(other, 0);

		// The download is done: the cache sends the PLAY intent.
		play.send();
		host.runStartedServices();
		// The service has switched to the saved list and plays its remote row; the first screen,
		// now showing the playing list, shows that row's title.
		assertEquals("Audio562387/playlist_1", host.audioService.getPlaylist().id);
		assertEquals("http://audio.example.com/a.mp3", host.audioService.getCurrentItem().uri);
		assertTrue(host.audioService.isPlaying());
		assertEquals("Remote", text(screen, R.id.track_title));
	}
}
