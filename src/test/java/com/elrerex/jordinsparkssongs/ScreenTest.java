/*
 * Tests the frame shared by both launcher screens under Robolectric: their title, tracks and
 * controls, the toolbar Share and Go to current track actions, the track context menu's Share,
 * AspectRatioImageView sizing and Glide's decode format. openLauncherEntries builds every activity
 * the launcher resolves for this package and runs the services each one starts; the other tests
 * work on those screens. Shared text is read from the ACTION_SEND intent that sent() takes from
 * the app's started activities, so each share must be read before the next one. host.audioService
 * lets the tests start playback by tapping a row and then change the current item.
 */
package com.elrerex.jordinsparkssongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.elrerex.jordinsparkssongs.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The screens' frame: opening, Share, Go to current track, AspectRatioImageView, Glide. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private Application app;
	private Host host;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A new Host per test, so playback state from one test does not reach the next.
		host = new Host(app);
	}

	/** Each screen, opened as the launcher opens it; the services it starts have run. */
	private List<Activity> openLauncherEntries() throws Exception {
		// Restricted to this package, so only the app's own launcher screens are returned, in the
		// order the package manager lists them.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<Activity> screens = new ArrayList<>();
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			// The resolved class name is loaded and checked to be an Activity before it is built.
			Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
			// Each screen receives a copy of the launcher intent aimed at its own class, as a
			// launcher tap delivers it.
			screens.add(Robolectric.buildActivity(type, new Intent(launcher).setClassName(app, entry.activityInfo.name)).setup().get());
			host.runStartedServices();
		}
		return screens;
	}

	private static Menu menu(Activity screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private String share(Activity screen) {
		assertTrue(menu(screen).performIdentifierAction(R.id.share, 0));
		return sent();
	}

	private String sent() {
		// Takes the next started activity, so repeated shares each read their own intent.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static View row(Activity screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Reads a laid-out row view, which the tests use only for rows already shown.
		return list.getLayoutManager().findViewByPosition(position);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherEntriesOpenEachScreenWithTitleTracksAndControls() throws Exception {
		List<Activity> screens = openLauncherEntries();
		// Exactly two launcher screens, and below they must be Audio562380 then Audio562387.
		assertEquals(2, screens.size());
		String[] titles = {"Jordin Sparks Songs", "More Jordin Sparks Songs"};
		String[] firstTracks = {"Bundled Sample", "More Songs"};
		for (int i = 0; i < 2; i++) {
			Activity screen = screens.get(i);
			assertEquals(new Class<?>[] {Audio562380.class, Audio562387.class}[i], screen.getClass());
			assertEquals(titles[i], ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
			RecyclerView list = screen.findViewById(R.id.recycler);
			// Each screen lists three tracks, the last being the live stream.
			assertEquals(3, list.getAdapter().getItemCount());
			assertEquals(firstTracks[i], ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
			assertEquals("Live Radio", ((TextView) row(screen, 2).findViewById(R.id.row_title)).getText().toString());
			// Nothing is playing on opening, so the player shows the no-track text and zero times.
			assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
			assertEquals("0:00", text(screen, R.id.time_current));
			assertEquals("0:00", text(screen, R.id.time_total));
			// Shuffle and repeat are off: their icons, tinted alike and unlike the active controls.
			ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
			ImageView repeat = screen.findViewById(R.id.indicator_repeat);
			assertEquals(R.drawable.ic_shuffle_black_24dp, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
			assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertEquals(shuffle.getColorFilter(), repeat.getColorFilter());
			assertNotEquals(shuffle.getColorFilter(), ((ImageView) screen.findViewById(R.id.next)).getColorFilter());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.music_controls).getVisibility());
		}
	}

	@Test
	public void shareSendsTheAppNameThenThePlayingThenTheCurrentTrack() throws Exception {
		List<Activity> screens = openLauncherEntries();
		String[] names = {"Jordin Sparks Songs", "More Jordin Sparks Songs"};
		for (int i = 0; i < 2; i++) {
			Activity screen = screens.get(i);
			// With nothing playing, Share sends only the screen's app name.
			assertEquals("Listening to " + names[i], share(screen));
			// Tap the live stream: while it plays, its now-playing text and address are sent.
			row(screen, 2).performClick();
			host.runStartedServices();
			assertTrue(host.audioService.isPlaying());
			// The artist is changed on the playing item, but while it plays the shared text below
			// leaves it out.
			host.audioService.getCurrentItem().artist = "Jordin";
			assertEquals("Listening to Live Radio http://stream.example.com:8000/live", share(screen));
			// Stopped, the screen's current track is described in full.
			assertTrue(menu(screen).performIdentifierAction(R.id.stop, 0));
			host.runStartedServices();
			// After stop, the same track is shared with its artist in parentheses.
			assertEquals("Listening to Live Radio (Jordin) http://stream.example.com:8000/live", share(screen));
		}
	}

	/** Share from the context menu of the track at position, as a long press opens it. */
	private String shareFromContextMenu(Activity screen, int position) {
		assertTrue(row(screen, position).performLongClick());
		ShadowLooper.idleMainLooper();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (app.getString(R.string.audio_context_menu_share).equals(items.getItemAtPosition(i).toString())) {
				assertTrue(shadowOf(items).performItemClick(i));
				return sent();
			}
		}
		// Fails the test when the menu has no Share entry, and leaves the dialog open.
		throw new AssertionError("no Share entry");
	}

	@Test
	public void trackContextMenuShareSendsThatTrack() throws Exception {
		for (Activity screen : openLauncherEntries()) {
			// Row 2 is the live stream on both screens and is shared with its address.
			assertEquals("Listening to Live Radio http://stream.example.com:8000/live", shareFromContextMenu(screen, 2));
		}
	}

	@Test
	public void sharedTrackNamesTitleArtistAlbumYearThenAddressOrTheAddressAlone() throws Exception {
		List<Activity> screens = openLauncherEntries();
		int[] bundled = {0, 1};
		for (int i = 0; i < 2; i++) {
			Activity screen = screens.get(i);
			PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
			AudioItem live = adapter.getItem(2);
			// Missing fields are skipped and the rest are joined by ", " inside the parentheses,
			// then a space and the address follow; for example artist null, album B, year 1999
			// gives "Live Radio (B, 1999) ".
			String[][] cases = {{"A", "B", "1999", "Live Radio (A, B, 1999) "}, {"A", null, "1999", "Live Radio (A, 1999) "},
					{null, "B", "1999", "Live Radio (B, 1999) "}, {null, null, "1999", "Live Radio (1999) "}};
			for (String[] c : cases) {
				live.artist = c[0];
				live.album = c[1];
				live.year = c[2];
				assertEquals("Listening to " + c[3] + live.uri, shareFromContextMenu(screen, 2));
			}
			// With an empty title, no title or details are sent, only the address.
			live.title = "";
			assertEquals("Listening to " + live.uri, shareFromContextMenu(screen, 2));
			// A bundled track has no address to send.
			adapter.getItem(bundled[i]).album = "B";
			assertEquals("Listening to Bundled Sample (B)", shareFromContextMenu(screen, bundled[i]));
		}
	}

	@Test
	public void gotoCurrentTrackShowsItsToast() throws Exception {
		for (Activity screen : openLauncherEntries()) {
			// Cleared so that the toast checked is the one this screen shows.
			ShadowToast.reset();
			assertTrue(menu(screen).performIdentifierAction(R.id.goto_current_track, 0));
			assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		}
	}

	/** Measures an AspectRatioImageView of a 200×100 drawable, padded 10 px, inside an ancestor of 1000×1000. */
	private static String measure(String aspectRatio, String widthRatio, int widthSpec, int heightSpec) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatio, aspectRatio);
		// Ancestor lookup and width ratio are set only when a ratio is passed; otherwise the view
		// sizes from the measure specs alone.
		if (widthRatio != null) attrs.addAttribute(R.attr.parentViewId, "@id/contentAdLayout").addAttribute(R.attr.widthRatio, widthRatio);
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(200, 100);
		view.setImageDrawable(drawable);
		view.setPadding(10, 10, 10, 10);
		FrameLayout ancestor = new FrameLayout(activity);
		// The ancestor takes the id named by parentViewId and a fixed 1000 px width that the width
		// ratio applies to.
		ancestor.setId(R.id.contentAdLayout);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
		FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent);
		parent.addView(view);
		// Measured directly with no layout pass, so only the view's own onMeasure decides the
		// result.
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void aspectRatioImageViewSizesFromItsDrawableWithinTheNamedAncestorsShare() {
		int width = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
		int height = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		int room = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST);
		// Width fixed at 800: content width 780, half of it for the 2:1 drawable is 390, plus 20
		// of padding gives 410.
		assertEquals("800x410", measure("width", null, width, height));
		// Height fixed at 300: content height 280, twice that is 560, plus padding gives 580.
		assertEquals("580x300", measure("height", null, width, height));
		// With both allowed, the height-bound size (580x300) is the one that fits inside both
		// exact specs.
		assertEquals("580x300", measure("width|height", null, width, height));
		// With 800 at most in each direction, the width bound wins: 780 content wide, 390 plus
		// padding high.
		assertEquals("800x410", measure("width|height", null, room, room));
		// Half the ancestor's 1000 px, less padding, bounds the drawable to 480 px.
		assertEquals("500x260", measure("width|height", "0.5", room, room));

		// With no ancestor of that id in a window, the search ends at the window's root view.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView alone = new AspectRatioImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatio, "width")
				.addAttribute(R.attr.parentViewId, "@id/contentAdLayout").addAttribute(R.attr.widthRatio, "0.5").build());
		activity.setContentView(alone);
		alone.measure(width, height);
		// The ratio is not applied here: the width stays at the exact 800 the spec gives.
		assertEquals(800, alone.getMeasuredWidth());
	}

	@Test
	public void glideAppliesTheConfiguredDecodeFormat() throws Exception {
		// getDecodeFormat is private in Glide, so reflection is used to read the format the app's
		// configuration set.
		Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(app)));
	}
}
