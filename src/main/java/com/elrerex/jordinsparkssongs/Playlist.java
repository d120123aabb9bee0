/*
 * Holds a screen's ordered tracks and play settings, and moves a current row through them with
 * next and previous, which walk a play order: the rows in sequence, or a shuffled permutation made
 * on demand. setCurrentIndex also records the list as the static active one, so getActive returns
 * whichever list last moved its cursor. PlaylistBuilder turns a screen's four parallel string
 * arrays into a list, replacing remote .m3u and .pls entries by the tracks they name, and can be
 * cancelled from another thread. PlaylistStore writes a list to a private JSON file and reads it
 * back, including its settings and current row.
 */
package com.elrerex.jordinsparkssongs;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of a screen, with its current track, play order and repeat mode. The current index
 * is a row of the list; in SHUFFLE order next and previous follow a shuffled order of the rows.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

	/**
	 * MANUAL when the user asks for the next track, AUTOMATIC when the player has finished one.
	 */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	public enum PlaylistLoadPolicy { AUTOMATIC }

	/**
	 * One Random is shared by every list's shuffle.
	 */
	private static final Random random = new Random();

	// The playlist whose current track was set last
	private static Playlist active;

	public final String id;
	public final String title;
	public String source;
	public long updatedTime;
	public long generatedTime;
	public Map<String, String> extras;
	// Asset tracks are read from this folder of the assets; empty for the top of the assets
	public String folder = "";
	public String ownerClassName;
	public PlaylistLoadPolicy loadPolicy = PlaylistLoadPolicy.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	/**
	 * A copy of the service's state, written by AudioService.setState while this is its list.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	// The rows in shuffled order, made by shuffle()
	private int[] order;
	/**
	 * -1 until a track is chosen; next from -1 starts at the first row of the play order.
	 */
	private int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
	}

	public static Playlist getActive() {
		return active;
	}

	/**
	 * A list needs expansion, on the playlist manager's worker thread, when one of its entries is
	 * a remote .m3u or .pls file: the builder fetches it and lists its tracks instead.
	 */
	public static boolean needsExpansion(Context context, int typesResId, int filesResId) {
		// types and files are parallel arrays; types must be at least as long as files.
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			if (isPlaylistFile(AudioItem.Type.parse(types[i]), files[i])) {
				return true;
			}
		}
		return false;
	}

	private static boolean isPlaylistFile(AudioItem.Type type, String file) {
		// Asset entries never expand; the match ignores case and covers the whole name, so
		// list.M3U matches but list.m3u?x=1 does not.
		return type != AudioItem.Type.ASSET && file.toLowerCase(Locale.US).matches(".*\\.(m3u|pls)");
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
		active = this;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even while no row is current.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// The first row whose item isSameTrack reports as matching, or -1.
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same list of a screen, whether built, expanded or loaded: the ids match.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	public boolean hasSameOrder(Playlist other) {
		// Two lists that have no shuffled order yet count as having the same order.
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * Makes a new shuffled order, with the current track first.
	 */
	public void shuffle() {
		int[] newOrder = new int[items.size()];
		for (int i = 0; i < newOrder.length; i++) {
			newOrder[i] = i;
		}
		// Fisher-Yates: each step swaps row i with a random row among 0..i, so every permutation
		// is equally likely.
		for (int i = newOrder.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int row = newOrder[i];
			newOrder[i] = newOrder[j];
			newOrder[j] = row;
		}
		// The current row is then swapped to the front: order 2,0,1 with current row 1 becomes
		// 1,0,2. With no current row nothing moves.
		for (int i = 1; i < newOrder.length; i++) {
			if (newOrder[i] == currentIndex) {
				newOrder[i] = newOrder[0];
				newOrder[0] = currentIndex;
			}
		}
		order = newOrder;
	}

	/**
	 * The sequential order is rebuilt as 0..n-1 on every call; the shuffled one is made once and
	 * reused until shuffle runs again.
	 */
	private int[] getPlayOrder() {
		if (playbackOrder == PlaybackOrder.SHUFFLE) {
			if (order == null) {
				shuffle();
			}
			return order;
		}
		int[] rows = new int[items.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = i;
		}
		return rows;
	}

	/**
	 * In SHUFFLE order this reads order, so it needs it to exist; both callers call getPlayOrder
	 * first, which makes it.
	 */
	private int positionOf(int index) {
		if (playbackOrder != PlaybackOrder.SHUFFLE) {
			return isValidIndex(index) ? index : -1;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track of the play order and returns its row. When the player finishes a
	 * track in ONE_TRACK mode the track stays. After the last track only ALL_TRACKS goes back to
	 * the first; otherwise -1 is returned and the current track stays.
	 */
	public int next(AdvanceMode mode) {
		if (items.isEmpty()) {
			return -1;
		}
		// Repeating one track applies only to AUTOMATIC; a MANUAL next still moves on.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		int[] playOrder = getPlayOrder();
		// From -1, meaning no current row or one not in the order, the position becomes 0, the
		// first track.
		int position = positionOf(currentIndex) + 1;
		// Example: three rows in sequence, current row 2, gives position 3, so OFF or ONE_TRACK
		// returns -1 and ALL_TRACKS wraps to row 0.
		if (position >= playOrder.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			position = 0;
		}
		setCurrentIndex(playOrder[position]);
		return currentIndex;
	}

	/**
	 * Moves to the previous track of the play order and returns its row; before the first track
	 * ALL_TRACKS goes to the last, otherwise the first track stays.
	 */
	public int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		int[] playOrder = getPlayOrder();
		// Example: the first position 0 gives -1, so OFF keeps position 0 and ALL_TRACKS jumps to
		// the last position.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? playOrder.length - 1 : 0;
		}
		setCurrentIndex(playOrder[position]);
		return currentIndex;
	}

	/**
	 * Builds a playlist from the four track arrays of a screen. The screens build lists that need
	 * no expansion themselves; the playlist managers build the others on their worker thread,
	 * where cancel() stops the work.
	 */
	public static class PlaylistBuilder {
		public String name;
		public String title;
		public String ownerClassName;
		public PlaylistLoadPolicy loadPolicy = PlaylistLoadPolicy.AUTOMATIC;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String source;
		public long updatedTime;
		public long generatedTime;
		public Map<String, String> extras;

		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * These are volatile because cancel and the state getters run on another thread than
		 * addTracks.
		 */
		private volatile boolean running;
		private volatile boolean built;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;

		/**
		 * Leaves name and title null until they are set; the context is not used.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.name = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			// Each of the other arrays must be at least as long as the files array.
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/**
		 * One track for each entry, except a remote .m3u or .pls file, which gives the tracks it
		 * lists; one that can't be read or lists none stays a track as given.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			// A cancel ends the loop after the current entry; tracks added so far remain, but
			// build then gives null.
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem.Type type = AudioItem.Type.parse(types[i]);
				// Comparing the size afterwards shows whether expansion added anything.
				int count = tracks.size();
				if (isPlaylistFile(type, files[i])) {
					expand(files[i], titles[i], descriptions[i], type);
				}
				if (tracks.size() == count) {
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			// After this, isPending is true again until build or cancel.
			running = false;
			return this;
		}

		private void expand(String file, String title, String description, AudioItem.Type type) {
			// The format is chosen by extension alone; anything not ending in .pls is read as M3U.
			boolean pls = file.toLowerCase(Locale.US).endsWith(".pls");
			String entryTitle = title;
			try {
				URL url = new URL(file);
				// Kept in a field so that cancel can disconnect it from another thread and end a
				// blocked read.
				connection = (HttpURLConnection) url.openConnection();
				// Ten-second connect and read timeouts bound how long one entry can hold up the
				// build.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try {
					String line;
					while (!cancelled && (line = reader.readLine()) != null) {
						line = line.trim();
						if (pls) {
							// Only FileN= lines give tracks, each with the entry's own title;
							// File2=song.mp3 is resolved against the .pls file's own URL.
							if (line.matches("(?i)file\\d+=.+")) {
								tracks.add(new AudioItem(new URL(url, line.substring(line.indexOf('=') + 1).trim()).toString(), title, description, type));
							}
						} else if (line.startsWith("#EXTINF") && line.indexOf(',') >= 0) {
							// An #EXTINF line's text after the comma titles only the next URI
							// line; the title then reverts to the entry's.
							entryTitle = line.substring(line.indexOf(',') + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#")) {
							// Relative lines resolve against the playlist's URL; other lines
							// starting with # are skipped.
							tracks.add(new AudioItem(new URL(url, line).toString(), entryTitle, description, type));
							entryTitle = title;
						}
					}
				} finally {
					reader.close();
				}
			} catch (IOException | RuntimeException e) {
				// The entry stays as given; a cancel's disconnect may surface as either
			} finally {
				// Read into a local because cancel may also use it; clearing the field keeps
				// cancel from reaching a finished connection.
				HttpURLConnection c = connection;
				if (c != null) {
					c.disconnect();
				}
				connection = null;
			}
		}

		/**
		 * Null once cancelled.
		 */
		public Playlist build() {
			if (cancelled) {
				return null;
			}
			// The tracks are copied, so later additions to the builder don't change a built list.
			Playlist playlist = new Playlist(name, title, new ArrayList<>(tracks));
			playlist.ownerClassName = ownerClassName;
			playlist.loadPolicy = loadPolicy;
			playlist.playbackOrder = playbackOrder;
			playlist.repeatMode = repeatMode;
			playlist.source = source;
			playlist.updatedTime = updatedTime;
			playlist.generatedTime = generatedTime;
			playlist.extras = extras;
			if (playbackOrder == PlaybackOrder.SHUFFLE) {
				// A new list has no current row, so the shuffle has nothing to move to the front.
				playlist.shuffle();
			}
			built = true;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !running && !built && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files and loads it back. A manager sets state to
	 * CANCELLED from another thread to stop a load.
	 */
	public static class PlaylistStore {
		public enum StoreState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so that a CANCELLED set by another thread is seen by the read loop.
		 */
		public volatile StoreState state = StoreState.IDLE;
		// When the loaded file was last written
		public long timestamp;
		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isReading() {
			return state == StoreState.READING;
		}

		public boolean isWriting() {
			return state == StoreState.WRITING;
		}

		public boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == StoreState.FAILED;
		}

		/**
		 * Null until a load succeeds, unless the store was made with a list; the context is not
		 * used.
		 */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file; a file that is not a playlist
		 * leaves the store FAILED.
		 */
		public void load(Context context, String filename) throws IOException {
			state = StoreState.READING;
			StringBuilder text = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
			// The file's last-modified time, in milliseconds.
			timestamp = context.getFileStreamPath(filename).lastModified();
			try {
				String line;
				// Cancel is checked between lines; a cancelled load returns with the playlist
				// unchanged.
				while (state != StoreState.CANCELLED && (line = reader.readLine()) != null) {
					text.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
			if (state == StoreState.CANCELLED) {
				return;
			}
			try {
				playlist = fromJson(new JSONObject(text.toString()));
				state = StoreState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = StoreState.FAILED;
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = StoreState.WRITING;
			String text;
			try {
				// One space of indentation per level.
				text = toJson(playlist).toString(1);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any existing file of that name.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// DONE is set only after the stream has been written and closed.
			state = StoreState.DONE;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
						.put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
			}
			return new JSONObject().put("id", playlist.id).put("title", playlist.title).put("source", playlist.source)
					.put("updatedTime", playlist.updatedTime).put("generatedTime", playlist.generatedTime)
					.put("extras", playlist.extras != null ? new JSONObject(playlist.extras) : null)
					.put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
					.put("loadPolicy", playlist.loadPolicy.name()).put("repeatMode", playlist.repeatMode.name())
					.put("playbackOrder", playlist.playbackOrder.name()).put("currentIndex", playlist.currentIndex)
					.put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				// type is required: a missing one throws JSONException and an unknown one
				// IllegalArgumentException; the other track fields default to null.
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null), track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				items.add(item);
			}
			Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
			playlist.source = json.optString("source", null);
			// A missing time reads back as 0.
			playlist.updatedTime = json.optLong("updatedTime");
			playlist.generatedTime = json.optLong("generatedTime");
			JSONObject extras = json.optJSONObject("extras");
			if (extras != null) {
				playlist.extras = new HashMap<>();
				for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
					String key = keys.next();
					playlist.extras.put(key, extras.getString(key));
				}
			}
			playlist.folder = json.optString("folder", "");
			playlist.ownerClassName = json.optString("ownerClassName", null);
			playlist.loadPolicy = PlaylistLoadPolicy.valueOf(json.getString("loadPolicy"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			// The shuffled order is not saved, so a loaded SHUFFLE list makes a new one on its
			// first next or previous.
			playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
			// Set directly rather than through setCurrentIndex, so a loaded list does not become
			// the active one; an out-of-range row just gives no current item.
			playlist.currentIndex = json.optInt("currentIndex", -1);
			return playlist;
		}
	}
}
