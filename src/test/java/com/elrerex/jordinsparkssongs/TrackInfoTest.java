/*
 * Drives each of the two playlist screens through the Track info flow under Robolectric. A long
 * press opens the context menu, and picking Track info shows a progress dialog. read() then runs
 * the queued background reads and the main looper to reach the info dialog or a toast. Tags come
 * from ShadowMediaMetadataRetriever entries keyed by data source, and live-stream figures come
 * from a MockWebServer whose queued responses are used in order. Each test loops over both
 * screens, so the screen index also picks the track's position from BUNDLED, REMOTE or LIVE.
 */
package com.elrerex.jordinsparkssongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elrerex.jordinsparkssongs.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Track info: the track context menu's Track info on each screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
	/** Robolectric prepares a managed dialog only when it creates it; the real Activity, run here, prepares it on each show and restore. */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		/**
		 * The Activity this shadow is attached to; the reflector calls below run its own methods
		 * on it.
		 */
		@RealObject Activity real;

		/**
		 * Each override hands the call to Activity's own code, so the framework's managed-dialog
		 * bookkeeping runs instead of ShadowActivity's.
		 */
		@Implementation protected boolean showDialog(int id, Bundle args) { return reflector(Dialogs.class, real).showDialog(id, args); }
		@Implementation protected void showDialog(int id) { reflector(Dialogs.class, real).showDialog(id); }
		@Implementation protected void removeDialog(int id) { reflector(Dialogs.class, real).removeDialog(id); }
		@Implementation protected void dismissDialog(int id) { reflector(Dialogs.class, real).dismissDialog(id); }

		@ForType(Activity.class)
		interface Dialogs {
			@Direct boolean showDialog(int id, Bundle args);
			@Direct void showDialog(int id);
			@Direct void removeDialog(int id);
			@Direct void dismissDialog(int id);
		}
	}

	/**
	 * Index 0 is Audio562380 and 1 is Audio562387; open(), the position arrays and the per-screen
	 * expected texts all use this index.
	 */
	private static final Class<?>[] SCREENS = {Audio562380.class, Audio562387.class};
	// Positions of the bundled file and of the remote file on each screen
	private static final int[] BUNDLED = {0, 1}, REMOTE = {1, 0}, LIVE = {2, 2};
	private Application app;
	private Host host;
	/**
	 * Tasks handed to the AsyncTask executor wait here in the order they were submitted until
	 * read() runs them on the test thread.
	 */
	private final List<Runnable> background = new ArrayList<>();
	/**
	 * Only the live-stream tests start it; tearDown shuts it down after every test.
	 */
	private final MockWebServer server = new MockWebServer();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// open() and the rotation test use it to run the services a screen started after each
		// setup or recreate.
		host = new Host(app);
		// The reads wait here until read() runs them, so a test can act while one is under way.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// A file descriptor becomes "asset@" plus its offset, so an asset starting at offset 1024
		// is looked up as "asset@1024". This is the same key the bundled-file test builds from the
		// asset's start offset, so tags added for that key reach the reader.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// A request that a test doesn't expect is answered 404 at once.
		((QueueDispatcher) server.getDispatcher()).setFailFast(true);
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private ActivityController<? extends Activity> open(int screen) throws Exception {
		// setup() takes the activity through create, start and resume, and the class is picked by
		// screen index 0 or 1.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(SCREENS[screen].asSubclass(Activity.class)).setup();
		// Runs the services the screen started during setup before the test acts on it.
		host.runStartedServices();
		return controller;
	}

	/**
	 * Tests use the item to key tags by its uri and to change its fields before asking for Track
	 * info.
	 */
	private static AudioItem track(Activity screen, int position) {
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	/** Long-presses the track and picks Track info; returns the dialog that then shows. */
	private Dialog trackInfo(Activity screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// findViewByPosition gives null for a row that is not laid out, which fails here. The long
		// press must also be handled, or the assertion fails.
		assertTrue(list.getLayoutManager().findViewByPosition(position).performLongClick());
		// Lets posted work run so the context menu is showing before it is read.
		ShadowLooper.idleMainLooper();
		// Menu entries are matched by their text, not their position, so a change in menu order
		// doesn't break the test.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (app.getString(R.string.audio_context_menu_track_info).equals(items.getItemAtPosition(i).toString())) {
				// The click must be handled. The dialog that shows after it is the progress
				// dialog.
				assertTrue(shadowOf(items).performItemClick(i));
				return ShadowDialog.getLatestDialog();
			}
		}
		// Reached when no entry's text equals the Track info string.
		throw new AssertionError("no Track info entry");
	}

	/** Runs the reads under way, then the main thread; returns the dialog that then shows. */
	private Dialog read() {
		// The list is checked again after each task, so a task queued while another runs is also
		// run before the main looper is idled.
		while (!background.isEmpty()) {
			background.remove(0).run();
		}
		// Handles what the reads posted to the main thread before the latest dialog is taken.
		ShadowLooper.idleMainLooper();
		// When no new dialog shows, as after a failed or cancelled read, this is still the
		// progress dialog; the tests check that with assertSame.
		return ShadowDialog.getLatestDialog();
	}

	private static void assertProgress(Dialog dialog) {
		assertTrue(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		// The message is compared literally, ellipsis character included.
		assertEquals("Getting track info…", shadowOf((ProgressDialog) dialog).getMessage().toString());
	}

	/** The info dialog's rows, a row that is hidden (with its heading) as null. */
	private static List<String> rows(Dialog dialog) {
		// A dialog that has been dismissed fails here, even if its texts would match.
		assertTrue(dialog.isShowing());
		List<String> rows = new ArrayList<>();
		// The title has no heading and is always read as text.
		rows.add(((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		// This order fixes the order of every expected list: title, artist, album, year,
		// shoutcast, description.
		int[][] ids = {{R.id.artist_heading, R.id.artist_text}, {R.id.album_heading, R.id.album_text},
				{R.id.year_heading, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_text},
				{R.id.description_heading, R.id.description_text}};
		for (int[] row : ids) {
			TextView text = dialog.findViewById(row[1]);
			// A heading must have its text's visibility, so a hidden row with a visible heading
			// fails.
			assertEquals(text.getVisibility(), dialog.findViewById(row[0]).getVisibility());
			// Both INVISIBLE and GONE give null.
			rows.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
		}
		return rows;
	}

	/**
	 * List.equals compares this fixed-size list element by element with the ArrayList from
	 * rows(Dialog), nulls included.
	 */
	private static List<String> rows(String... values) {
		return java.util.Arrays.asList(values);
	}

	@Test
	public void bundledFileShowsProgressThenItsTagsAndTheDescription() throws Exception {
		DataSource asset = DataSource.toDataSource("asset@" + app.getAssets().openFd("bundled_sample.mp3").getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Tagged Title");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Jordin Sparks");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Battlefield");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2009");
		// Audio562380 titles the dialog with the track's title, Audio562387 with the file's own.
		String[] titles = {"Bundled Sample", "Tagged Title"};
		for (int i = 0; i < 2; i++) {
			Activity screen = open(i).get();
			Dialog progress = trackInfo(screen, BUNDLED[i]);
			assertProgress(progress);
			Dialog info = read();
			// The progress must be closed once the read has run, and the info is a different
			// dialog.
			assertFalse(progress.isShowing());
			assertEquals(rows(titles[i], "Jordin Sparks", "Battlefield", "2009", null, "A short track that comes with the app"), rows(info));
		}
	}

	@Test
	public void remoteFileIsReadOverItsUrlAndOnlyRowsWithAValueShow() throws Exception {
		for (int i = 0; i < 2; i++) {
			Activity screen = open(i).get();
			AudioItem remote = track(screen, REMOTE[i]);
			// No title, album or year tag: the track's title stands, and those rows hide.
			ShadowMediaMetadataRetriever.addMetadata(remote.uri, METADATA_KEY_ARTIST, "Remote Artist");
			// Checked while the read is still queued in background and has not run.
			assertProgress(trackInfo(screen, REMOTE[i]));
			assertEquals(rows(remote.title, "Remote Artist", null, null, null, remote.description), rows(read()));
		}
	}

	@Test
	public void yearTagThatIsADateShowsItsYear() throws Exception {
		for (int i = 0; i < 2; i++) {
			Activity screen = open(i).get();
			AudioItem remote = track(screen, REMOTE[i]);
			// An MP4 file's year tag holds its date tag.
			ShadowMediaMetadataRetriever.addMetadata(remote.uri, METADATA_KEY_YEAR, "2008-05-12T07:00:00Z");
			trackInfo(screen, REMOTE[i]);
			// The year row must show 2008 from the stored value 2008-05-12T07:00:00Z.
			assertEquals(rows(remote.title, null, null, "2008", null, remote.description), rows(read()));
		}
	}

	@Test
	public void fileThatCannotBeReadOrFoundClosesTheProgressWithAMessage() throws Exception {
		for (int i = 0; i < 2; i++) {
			Activity screen = open(i).get();
			// Every read of this uri throws IllegalArgumentException from the shadow retriever.
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track(screen, REMOTE[i]).uri), new IllegalArgumentException());
			Dialog progress = trackInfo(screen, REMOTE[i]);
			// No info dialog followed, so the latest dialog is still the progress.
			assertSame(progress, read());
			assertFalse(progress.isShowing());
			assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			// A bundled file that isn't there
			track(screen, BUNDLED[i]).uri = "missing.mp3";
			progress = trackInfo(screen, BUNDLED[i]);
			assertSame(progress, read());
			assertFalse(progress.isShowing());
			// Screen 0 reports a missing bundled file with a string resource, and screen 1 with
			// the file name.
			String[] messages = {app.getString(R.string.error_could_not_get_selected_item), "missing.mp3"};
			assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void liveStreamShowsItsServersStatisticsOnlineOrOffline() throws Exception {
		server.start();
		for (int i = 0; i < 2; i++) {
			// In 3,1,7,100,2,128 the test expects 3 listeners, online, 7 peak, 100 max, 2 unique
			// and 128 kbps. The song text after the figures is added to the title. Two responses
			// are queued per screen, one for each ask.
			server.enqueue(new MockResponse().setBody("<html><body>3,1,7,100,2,128,Artist - Song, Live</body></html>"));
			server.enqueue(new MockResponse().setBody("<html><body>0,0,4,100,1,64,</body></html>"));
			Activity screen = open(i).get();
			// The live track points at the mock server. The request checked below asks for
			// /7.html, not /live.
			track(screen, LIVE[i]).uri = server.url("/live").toString();
			assertProgress(trackInfo(screen, LIVE[i]));
			Dialog info = read();
			assertEquals(rows("Live Radio\n\nArtist - Song, Live", null, null, null,
					"Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
					"A live stream"), rows(info));
			// takeRequest gives requests in arrival order, so this is the first ask's request.
			assertEquals("/7.html", server.takeRequest().getPath());
			// Asked again, the same dialog shows the server's new figures.
			info.cancel();
			trackInfo(screen, LIVE[i]);
			assertEquals(rows("Live Radio", null, null, null,
					"Stream is offline\nListeners: 0 (1 unique)\nPeak listeners: 4\nMax listeners: 100\nBitrate: 64 kbps",
					"A live stream"), rows(read()));
			assertEquals("/7.html", server.takeRequest().getPath());
		}
	}

	@Test
	public void liveStreamThatCannotBeReadShowsTheTracksOwnInfoAndIsNotFetchedAgain() throws Exception {
		server.start();
		for (int i = 0; i < 2; i++) {
			// Only one response is queued. With fail-fast, any later request would also get 404,
			// so the request count, not the response, shows whether a second fetch happened.
			server.enqueue(new MockResponse().setResponseCode(404));
			Activity screen = open(i).get();
			track(screen, LIVE[i]).uri = server.url("/live").toString();
			// Counted after the screen opens, so only requests from Track info are measured.
			int requests = server.getRequestCount();
			for (int ask = 0; ask < 2; ask++) {
				assertProgress(trackInfo(screen, LIVE[i]));
				Dialog info = read();
				assertEquals(rows("Live Radio", null, null, null, null, "A live stream"), rows(info));
				// On both asks the count stays one above the start, so the second ask sends no
				// request.
				assertEquals(requests + 1, server.getRequestCount());
				info.cancel();
			}
		}
	}

	@Test
	public void cancellingTheProgressCancelsTheReadAndNoInfoFollows() throws Exception {
		for (int i = 0; i < 2; i++) {
			Activity screen = open(i).get();
			ShadowMediaMetadataRetriever.addMetadata(track(screen, REMOTE[i]).uri, METADATA_KEY_ARTIST, "Remote Artist");
			Dialog progress = trackInfo(screen, REMOTE[i]);
			// Cancelled while the read is still queued, before read() runs it.
			progress.cancel();
			// No info dialog shows, even though the artist tag was there to read.
			assertSame(progress, read());
			assertFalse(progress.isShowing());
		}
	}

	@Test
	public void turningTheDeviceKeepsTheReadTheDialogItsTextsAndScroll() throws Exception {
		for (int i = 0; i < 2; i++) {
			ActivityController<? extends Activity> controller = open(i);
			AudioItem remote = track(controller.get(), REMOTE[i]);
			// A hundred copies of the line make the text far taller than the dialog, so the scroll
			// view can move 300 pixels.
			remote.description = new String(new char[100]).replace("\0", "A long description.\n");
			ShadowMediaMetadataRetriever.addMetadata(remote.uri, METADATA_KEY_ALBUM, "Battlefield");
			trackInfo(controller.get(), REMOTE[i]);
			// Turned while reading: the read starts again for the new screen.
			controller.recreate();
			// Runs the services the new screen started.
			host.runStartedServices();
			// The new screen shows a progress dialog of its own.
			assertProgress(ShadowDialog.getLatestDialog());
			List<String> shown = rows(remote.title, null, "Battlefield", null, null, remote.description);
			Dialog info = read();
			assertEquals(shown, rows(info));
			ScrollView scroll = info.findViewById(R.id.scrollview);
			scroll.scrollTo(0, 300);
			// Idles so the scroll is applied before its position is read.
			ShadowLooper.idleMainLooper();
			assertEquals(300, scroll.getScrollY());
			// Turned while showing
			controller.recreate();
			host.runStartedServices();
			// read() is not called here: the texts and scroll position must already be in place on
			// the new screen's dialog.
			info = ShadowDialog.getLatestDialog();
			assertEquals(shown, rows(info));
			assertEquals(300, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
		}
	}
}
