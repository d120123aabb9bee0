/*
 * Runs one MediaPlayer for the current playlist and drives it from start commands, playlist
 * hand-offs and the player's own callbacks. A PLAY for a list it does not hold sends that list's
 * load PendingIntent and parks the request. The manager's worker thread later calls
 * onPlaylistLoaded, which posts to this service's main-thread handler, and only a list whose id
 * matches the parked one is played. Each track gets a fresh player that is prepared
 * asynchronously: onPrepared starts it, onCompletion asks the playlist for the next row, and
 * onError retries before stopping. Every state change is copied into the playlist and sent as a
 * local broadcast.
 */
package com.elrerex.jordinsparkssongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist through a MediaPlayer. The screens bind to it to read its
 * state, start it with the actions below, and follow it through its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * The STATE extra of STATE_CHANGED holds the name of one of these.
	 */
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PLAY = "com.example.jordinsparkssongs.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.example.jordinsparkssongs.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.example.jordinsparkssongs.audio.action.STOP";
	private static final String ACTION_NEXT = "com.example.jordinsparkssongs.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.example.jordinsparkssongs.audio.action.PREVIOUS";

	private static final String EXTRA_TRACK_INDEX = "com.example.jordinsparkssongs.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.example.jordinsparkssongs.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.example.jordinsparkssongs.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.jordinsparkssongs.extra.PLAYLIST_LOAD_INTENT";

	private static final String BROADCAST_STATE_CHANGED = "com.example.jordinsparkssongs.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.example.jordinsparkssongs.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.example.jordinsparkssongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.example.jordinsparkssongs.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.example.jordinsparkssongs.broadcast.ERROR";
	private static final String EXTRA_STATE = "com.example.jordinsparkssongs.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.example.jordinsparkssongs.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.example.jordinsparkssongs.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.example.jordinsparkssongs.extra.ERROR_MESSAGE";

	/**
	 * How often a track that fails is tried again before ERROR is sent.
	 */
	private static final int MAX_RETRIES = 2;

	/**
	 * The running instance, for the playlist managers' calls.
	 */
	private static AudioService instance;

	/**
	 * Tries of the current track since the last user action; the screens reset it.
	 */
	public int retryCount;
	/**
	 * Set by STOP and by setStoppedByUser; while true, onError stops instead of retrying, and only
	 * setStoppedByUser can clear it.
	 */
	private boolean stoppedByUser;
	/**
	 * Kept across commands: a PLAY without the extra reuses the last value, and every
	 * STATE_CHANGED carries it.
	 */
	private int playerType;

	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";

	/**
	 * A PLAY request for a list this service did not hold waits here until the list is loaded.
	 */
	private String pendingPlaylistId;
	/**
	 * The row to play once the parked list arrives; it is read only while pendingPlaylistId
	 * matches.
	 */
	private int pendingTrackIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Published for the static hand-off methods; onDestroy clears it, so a list that arrives
		// after that is dropped.
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A request naming a list other than the one held waits for that list; no id, or the
			// held id, plays from the current list at once.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The list is loaded by its manager, which hands it on through onPlaylistLoaded.
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				// Without a load intent the list can't be fetched, so the request is not kept.
				if (loadIntent != null) {
					// A later PLAY for another list overwrites these, so only the newest waiting
					// request is served.
					pendingPlaylistId = playlistId;
					pendingTrackIndex = index;
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException ignored) {
						// A cancelled intent means the list will never arrive, so the request is
						// dropped.
						pendingPlaylistId = null;
					}
				}
			} else {
				// A direct play drops any request still waiting, so a late list can't replace what
				// now plays.
				pendingPlaylistId = null;
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// Pause applies only while playing; in Preparing, Paused or Stopped the action is
			// ignored.
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			// Marks the stop as the user's, so an error reported afterwards does not restart the
			// track.
			stoppedByUser = true;
			pendingPlaylistId = null;
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				int next = playlist.next(Playlist.AdvanceMode.MANUAL);
				// -1 means the end of a list that does not repeat; the current track then keeps
				// playing.
				if (next != -1) {
					playTrack(next);
				}
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// For an empty list previous gives -1, and playTrack returns at once because
				// getItem gives null.
				playTrack(playlist.previous());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		instance = null;
		super.onDestroy();
	}

	/**
	 * Called by a playlist manager on its worker thread with a list it has loaded.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		handOn(loaded);
	}

	/**
	 * Called by a playlist manager on its worker thread with a list it has expanded.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		handOn(expanded);
	}

	private static void handOn(final Playlist newPlaylist) {
		// The instance is read once on the worker thread; the posted task runs on the main thread,
		// where the pending fields are also written.
		final AudioService service = instance;
		if (service != null && newPlaylist != null) {
			service.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Only a PLAY request waiting for this list plays it.
					if (newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.setPlaylist(newPlaylist);
						// A newly arrived list starts with a fresh retry budget.
						service.retryCount = 0;
						// play falls back to row 0 when the parked row is outside the new list.
						service.play(service.pendingTrackIndex);
					}
				}
			});
		}
	}

	/**
	 * A paused track resumes when it is asked for again; any other track plays from the start.
	 * An index outside the list plays the first track.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		if (state == PlayerState.Paused && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
			// Setting the index also makes this list the active one.
			playlist.setCurrentIndex(index);
			player.start();
			setState(PlayerState.Playing);
		} else {
			playTrack(index);
		}
	}

	private void playTrack(int index) {
		AudioItem item = playlist.getItem(index);
		// An out-of-range row, including -1, changes nothing.
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		// An untitled track gives an empty now-playing text, which the error message also uses.
		nowPlayingText = item.title != null ? item.title : "";
		// The old player is released before a new one is made, so at most one exists.
		releasePlayer();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		// Preparing is broadcast before the source is set, so a failure below is reported after
		// it.
		setState(PlayerState.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		try {
			if (item.isAsset()) {
				// Bundled tracks are read from the playlist's folder of the assets.
				String folder = playlist.folder;
				// Folder music and uri a.mp3 give music/a.mp3; without a folder the uri is used
				// alone.
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// setDataSource has taken the descriptor's data by now, so it is closed here.
				afd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// Returns at once; onPrepared or onError follows on the main thread.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A failure to open or set the source takes the same retry path as an error from the
			// player.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * The state is kept in the playlist too, so the screens share it.
	 */
	private void setState(PlayerState newState) {
		// The list's copy lets screens read the state without binding.
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Receivers' intent filters must list CATEGORY_DEFAULT, or they won't match these
		// broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * The next track is the playlist's choice, after its repeat mode and play order.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// AUTOMATIC lets ONE_TRACK repeat the same row; -1 at the end of the list stops the
		// player.
		int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
		if (next != -1) {
			playTrack(next);
		} else {
			stop();
		}
	}

	/**
	 * The track is tried again unless the user stopped it or the tries are used up; then the
	 * player stops and ERROR is sent, after STATE_CHANGED so that the screens keep the message.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// With retryCount at 0: the first failure makes it 1 and retries, the second makes it 2
		// and retries, the third stops and sends ERROR, so three tries in all.
		if (!stoppedByUser && retryCount < MAX_RETRIES && playlist != null) {
			retryCount++;
			playTrack(playlist.getCurrentIndex());
			return true;
		}
		stop();
		// The message names the track through nowPlayingText.
		String message = getString(R.string.error_unable_to_play_track, nowPlayingText);
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// The reported position is -1 when no track is active.
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
	}

	public final String getPlayAction() {
		return ACTION_PLAY;
	}

	public final String getPauseAction() {
		return ACTION_PAUSE;
	}

	public final String getStopAction() {
		return ACTION_STOP;
	}

	public final String getNextAction() {
		return ACTION_NEXT;
	}

	public final String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public final Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Only swaps the list; the track that plays goes on.
	 */
	public final void setPlaylist(Playlist playlist) {
		// The new list's playerState is only updated at the next setState.
		this.playlist = playlist;
	}

	public final void setStoppedByUser(boolean stoppedByUser) {
		this.stoppedByUser = stoppedByUser;
	}

	public final PlayerState getState() {
		return state;
	}

	public final boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public final boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public final boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/**
	 * True while a track has been prepared, so that its position and duration can be read.
	 */
	public final boolean hasActiveTrack() {
		return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
	}

	/**
	 * A track that is not bundled with the app plays over the network.
	 */
	public final boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	public final AudioItem getCurrentItem() {
		return currentItem;
	}

	public final String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * In milliseconds, -1 without an active track.
	 */
	public final int getPosition() {
		return hasActiveTrack() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In milliseconds as the player gives it, -1 without an active track.
	 */
	public final int getDuration() {
		return hasActiveTrack() ? player.getDuration() : -1;
	}

	public final void seekTo(int position) {
		if (hasActiveTrack()) {
			// The finished seek is announced through onSeekComplete as POSITION_CHANGED.
			player.seekTo(position);
		}
	}

	public final void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			// Without a list the mode is not kept anywhere, and getRepeatMode reports OFF.
			playlist.repeatMode = repeatMode;
		}
	}

	public final Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public final Playlist.PlaybackOrder getShuffleMode() {
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}
}
