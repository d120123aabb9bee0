/*
 * Runs the playlist screen of an audio player. It lists the tracks in a RecyclerView, drives a
 * bound AudioService with start-service intents (play, pause, stop, previous, next) and mirrors
 * that service's state in a control bar with seek bar, time texts and play/pause buttons. onStart
 * binds the player and cache services and registers four local broadcast receivers, and onStop
 * saves, unbinds and unregisters them again. The playlist is either built straight from resource
 * arrays or, when it needs expansion, loaded or expanded by Audio562380_PlaylistManager, whose
 * broadcasts swap in the new list and line it up with the one the service plays. A background
 * CacheSyncTask reconciles each track's cache record with the files on disk and with current
 * playback, and the context menu sets a track as ringtone, notification or alarm sound after the
 * needed permissions, shares it, or fetches its metadata into a dialog.
 */
package com.elrerex.jordinsparkssongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio562380 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean enabledByDefault = true;
	
	/**
	 * Translates the player service's local broadcasts into control-bar updates. It is registered
	 * in onStart and unregistered in onStop, so it only reacts while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			
			// Broadcasts are dropped unless this screen's playlist is the one the service plays,
			// so playback started from another list never moves this seek bar, title or buttons.
			if (!isCurrentPlaylistPlaying()) return;
			
			if ("com.example.jordinsparkssongs.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateValue = intent.getStringExtra("com.example.jordinsparkssongs.extra.STATE");
				intent.getIntExtra("com.example.jordinsparkssongs.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlayerState constant; valueOf
				// throws for any other string, and for a missing (null) extra.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
				switch (state) {
				// A new track is about to play: show its title, switch to the pause button, end
				// any pause blinking and rewind the position display to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
			    	setPlayButtonsVisible(true);
			    	stopTitleBlink();
	    			if (seekBar != null) {
					    seekBar.setProgress(0);
					}
	    			setCurrentTimeText("0:00");
					break;
				// onStop nulls seekBar, so it is looked up again here before being reset.
				case Stopped:
					if (seekBar == null) {
					    seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
    					seekBar.setProgress(0);
	    			}
	    			setCurrentTimeText("0:00");
					setPlayButtonsVisible(false);
			    	stopTitleBlink();
					// statusText mirrors the title last set through setTrackTitle; the "no track"
					// message is kept, any real track title is cleared when playback stops.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// updatePlaybackUi re-reads duration and position from the service and restarts
				// the one-second progressUpdater, which stops rescheduling itself whenever
				// playback is not running.
				case Playing:
					updatePlaybackUi();
			    	setPlayButtonsVisible(true);
			    	stopTitleBlink();
					break;
				// Pausing shows the play button and starts blinking the current-time text; the
				// next Preparing, Playing or Stopped broadcast stops the blink.
				case Paused:
			    	setPlayButtonsVisible(false);
			    	startTitleBlink();
					break;
				default:
					break;
				}
				// Every state broadcast redraws all rows so the adapter can show the new play
				// state on the current row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.jordinsparkssongs.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					// The position extra defaults to 0 and is used both as seek-bar progress and
					// as the time text, so it shares its unit with the duration that
					// updatePlaybackUi sets as the seek bar's maximum.
					int position = intent.getIntExtra("com.example.jordinsparkssongs.extra.SEEK_POSITION", 0);
	    			seekBar.setProgress(position);
	    			setCurrentTimeText(TimeFormatter.format(position));
	    		}
			} else if ("com.example.jordinsparkssongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// A null or empty text turns into the "no track" message below.
				String text = intent.getStringExtra("com.example.jordinsparkssongs.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					// While the player is stopped, a non-empty text is blanked unless the title
					// currently shows "no track"; for example, stopped with title "Song A" and
					// text "Song B" arriving, the title becomes empty.
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.example.jordinsparkssongs.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.example.jordinsparkssongs.broadcast.ERROR".equals(intentAction)) {
				// Error messages replace the title; a broadcast without a message leaves the title
				// as it was.
				String errorMessage = intent.getStringExtra("com.example.jordinsparkssongs.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Reports the outcome of SetRingtoneService as a long toast naming the sound type.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// The type defaults to TYPE_RINGTONE; getSoundTypeName throws IllegalArgumentException
			// for any type other than ringtone, notification or alarm.
			int type = intent.getIntExtra("com.example.jordinsparkssongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			
			if ("com.example.jordinsparkssongs.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				// sound_set takes the localized type name as its one format argument.
				Toast.makeText(Audio562380.this, getString(R.string.sound_set, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			} else if ("com.example.jordinsparkssongs.SetRingtoneService.ERROR".equals(intentAction)) {
				Toast.makeText(Audio562380.this, getString(R.string.unable_to_set_sound, getSoundTypeName(type), intent.getStringExtra("com.example.jordinsparkssongs.extra.ERROR_MESSAGE")), Toast.LENGTH_LONG).show();
			}
		}
	}
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Reacts to the playlist manager's load, expand, save and error broadcasts by swapping in the
	 * manager's current playlist and keeping the player service and refresh spinner in step.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			
			if ("com.example.jordinsparkssongs.Audio562380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Computed before this.playlist is replaced, so it compares the service against
				// the old list: true when the service has no playlist or plays the same tracks as
				// the list being replaced.
				boolean playerPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio562380.this.playlist));
				
			    // Preserve repeat and shuffle modes
			    Playlist.RepeatMode repeatMode = getRepeatMode();
			    // getRepeatMode and getShuffleMode read the saved preferences first, so the loaded
			    // list takes the user's chosen modes rather than whatever was stored with it.
			    Playlist.PlaybackOrder shuffleMode = getShuffleMode();
			    
				// The manager hands the result over through a static field rather than in the
				// broadcast; a null there means nothing usable was produced and the screen keeps
				// its old list.
				Playlist loadedPlaylist = Audio562380_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
				    // This updates the reference variable to the new playlist,
				    // but does not transfer the play state from the old playlist.
					Audio562380.this.playlist = loadedPlaylist;
					
					// Set current repeat and shuffle modes
					Audio562380.this.playlist.repeatMode = repeatMode;
					Audio562380.this.playlist.playbackOrder = shuffleMode;
					
					// Synchronize the new playlist's play state with the service's playlist
					syncLoadedPlaylist(Audio562380.this.playlist);
					
					// Refresh the screen with the new playlist
					refreshPlaylistAdapter();
		            // The indicators are redrawn from the modes just copied onto the new list.
		            updateShuffleIndicator(getShuffleMode());
		            updateRepeatIndicator(getRepeatMode());
		            // The freshly loaded list is written back to the playlist file, which goes
		            // through the same static hand-off in savePlaylist.
		            savePlaylist();
		            
    				if (playerPlaying) {
    					// If the playlist is the same as what the music service is playing,
    					// reset the service's playlist without interrupting playback.
		                audioService.setPlaylist(Audio562380.this.playlist);
        				// retryCount is reset whenever the service is given a playlist, here and
        				// in playTrack, onClick and onServiceConnected.
        				audioService.retryCount = 0;
    				}
		        	// Redraws the control bar for the new list; if the service plays a different
		        	// list this shows the "no track" state.
		        	updatePlaybackUi();
		    		// A paused player keeps its blinking time text across a playlist reload.
		    		if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
		    			startTitleBlink();
		            }
				}
			} else if ("com.example.jordinsparkssongs.Audio562380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// When no usable saved playlist could be loaded, the track list is expanded anew;
				// expandPlaylist also shows the refresh spinner.
				expandPlaylist();
			} else if ("com.example.jordinsparkssongs.Audio562380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// Same swap as for a loaded playlist, except that nothing is saved here, because
				// the expand request asked the manager to save after expanding, and the spinner is
				// hidden at the end.
				boolean playerPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio562380.this.playlist));
				
			    // Preserve repeat and shuffle modes
			    Playlist.RepeatMode repeatMode = getRepeatMode();
			    Playlist.PlaybackOrder shuffleMode = getShuffleMode();
			    
				Playlist loadedPlaylist = Audio562380_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
				    // This updates the reference variable to the new playlist,
				    // but does not transfer the play state from the old playlist.
					Audio562380.this.playlist = loadedPlaylist;
					
					// Set current repeat and shuffle modes
					Audio562380.this.playlist.repeatMode = repeatMode;
					Audio562380.this.playlist.playbackOrder = shuffleMode;
					
					// Synchronize the new playlist's play state with the service's playlist
					syncLoadedPlaylist(Audio562380.this.playlist);
					
					// Refresh the screen with the new playlist
					refreshPlaylistAdapter();
		            updateShuffleIndicator(getShuffleMode());
		            updateRepeatIndicator(getRepeatMode());
		            
    				// Only when the service was playing the old version of this list, or had no
    				// list, does it get the new object, so its playback position carries on
    				// uninterrupted.
    				if (playerPlaying) {
    					// If the playlist is the same as what the music service is playing,
    					// reset the service's playlist without interrupting playback.
		                audioService.setPlaylist(Audio562380.this.playlist);
        				audioService.retryCount = 0;
    				}
				}
				// Hidden even when the manager produced no playlist, so the spinner never stays up
				// after an expansion finishes.
				hideRefreshSpinner();
			} else if ("com.example.jordinsparkssongs.Audio562380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.example.jordinsparkssongs.Audio562380.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// The STATUS extra names a PlaylistStatus constant; without it the error is
				// ignored.
				String statusFlag = intent.getStringExtra("com.example.jordinsparkssongs.PlaylistManager.extra.STATUS");
				if (statusFlag != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusFlag);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					// Only an expansion failure needs UI work: the spinner started by
					// expandPlaylist has to be hidden.
					case ERROR_EXPANDING:
		                hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
		
		/**
		 * Callers assign the loaded playlist to this.playlist before calling this. Unless the
		 * service already holds that very list, its place in the same list is carried over.
		 * Returns without touching the service when it plays some other list. When the service
		 * has no playlist, it simply receives the loaded one.
		 */
		private void syncLoadedPlaylist(Playlist loaded) {
			// If the same tracks are in the new and old playlists,
			// transfer the player state and current track.
			
			if (audioService == null || loaded == null) {
				return;
			}
			
			// The list the service holds now; after this method the service holds the loaded list
			// whenever it returns normally.
			Playlist currentPlaylist = audioService.getPlaylist();
			
			// With no service list there is no state to carry over, and the service simply
			// receives the loaded list below.
			if (currentPlaylist != null) {
				Playlist.getActive();
				// When the service already holds this exact object, its index and state are
				// already correct and only the player state is copied.
				if (currentPlaylist != loaded) {
					// Different track sets mean the service is playing some other list, which must
					// not be replaced.
					if (!currentPlaylist.isSameAs(loaded)) {
						return;
					}
					// The service list's index is trusted only if the item there is the track the
					// service is actually on.
					int currentTrack = currentPlaylist.getCurrentIndex();
					// Example: the service list has index 3 but the service is playing a track
					// that sits at 5 in the loaded list; the index is then looked up by track
					// below and becomes 5.
					if (currentTrack == -1 || !AudioItem.areSameTrack(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						int newIndex = -1;
						AudioItem item = audioService.getCurrentItem();
						// With no current item the index stays -1 and the loaded list's own index
						// is left alone.
						if (item != null) {
							// Find the same track in the new playlist
							newIndex = loaded.indexOf(item);
							// A track not found as an item is searched again by its URI alone.
							if (newIndex == -1) {
								newIndex = loaded.indexOf(item.uri);
							}
						}
						currentTrack = newIndex;
					}
					
					// Guards against -1 or an index past the end of the loaded list, which would
					// otherwise move its current index off the list.
					if (loaded.isValidIndex(currentTrack)) {
						loaded.setCurrentIndex(currentTrack);
					}
				}
				
				// Use the current playback state
				loaded.playerState = audioService.getState();
			}
			// From here the service and this screen share one Playlist object, so index changes
			// made by either side are seen by both.
			audioService.setPlaylist(loaded);
			audioService.retryCount = 0;
		}
	}
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Any cache status change or cache load triggers a full resync of the cache records against
	 * the playlist.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			syncCache();
		}
	}
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Runs one pass over the playlist on a background thread, adjusting cache records; its Boolean
	 * result tells onPostExecute whether rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by syncCache before execute; every read of the activity's state goes through this
		 * reference.
		 */
		Audio562380 audio;
		
		/**
		 * Runs on the main thread after the pass; a cancelled pass or one without changes leaves
		 * the list untouched.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean didChanges = (Boolean) result;
			
			// doInBackground returns a Boolean in each path, so this unboxing sees no null.
			if (!isCancelled() && didChanges && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean didChanges = false;
			
			// Both a playlist and a bound cache service are required; otherwise the pass does
			// nothing and reports no changes.
			if (audio.playlist != null && audio.audioCacheService != null) {
				// Read once per pass, so a connectivity change takes effect at the next sync.
				boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
				if (audio.audioService != null) {
					// Whether this screen's list is the one the player is on decides which row, if
					// any, counts as the playing track.
					boolean isPlaying = audio.playlist.isSameAs(audio.audioService.getPlaylist());
					// When another list is playing, rows are compared against AudioItem.empty()
					// instead of the player's item.
					AudioItem playingItem = isPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = audio.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						// Checked before each track so that syncCache can replace a running pass
						// without waiting for the whole list.
						if (isCancelled()) {
							break;
						}
						
						AudioItem aItem = audio.playlist.getItem(i);
						if (aItem != null) {
							String uri = aItem.uri;
							boolean isPlayingTrack = aItem.isSameTrack(playingItem);
							// Tracks without a cache record skip the reconciliation but can still
							// get a playback status below.
							boolean isOnList = audio.audioCacheService.isTracked(uri);
							if (isOnList) {
								// See if there is cache status information
								CacheItem cItem = audio.audioCacheService.getItem(uri);
								// A pinned record whose file has vanished is unpinned; a
								// DOWNLOADED record whose file exists is pinned, and one whose
								// file is gone falls back to NONE.
								if (cItem.pinned) {
									// Pinned item: unpin if the cached file is not available
									boolean isCached = audio.audioCacheService != null && cItem.fileName != null && cItem.fileName.length() > 0 && new File(audio.audioCacheService.getFilePath(cItem.fileName)).exists();
									if (!isCached) {
										audio.audioCacheService.setPinned(uri, false);
										didChanges = true;
									}
								} else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded item: pin it if the cached file is available
									boolean isCached = audio.audioCacheService != null && cItem.fileName != null && cItem.fileName.length() > 0 && new File(audio.audioCacheService.getFilePath(cItem.fileName)).exists();
									if (isCached) {
										audio.audioCacheService.setPinned(uri, true);
									} else {
										audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									// Both outcomes change the record, so the rows are redrawn.
									didChanges = true;
								}
								CacheItem.CacheState cStatus = cItem.state;
								
								// A queued download starts only while downloads are allowed and
								// the item is downloadable and not a live stream.
								if (downloadAllowed && cStatus == CacheItem.CacheState.QUEUED) {
									if (aItem.isDownloadable() && aItem.type.isLiveStream() == false) {
										// Start it downloading
										audio.audioCacheService.download(aItem.uri);
									}
								} else if (cStatus == CacheItem.CacheState.PLAYING || cStatus == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on a row that is not the
									// current track of the playing list is reset to STOPPED.
									if (!isPlaying || !isPlayingTrack) {
										// Restore status flag to stopped
										audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										didChanges = true;
									}
								}
							}
							// The current track's status follows the live player state: streaming,
							// playing from a file, or paused; a stopped player leaves the status
							// as it was.
							if (isPlaying && isPlayingTrack) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									didChanges = true;
								} else if (audio.audioService.isPaused()) {
									audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									didChanges = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the pin and download reconciliation runs,
					// since no row can be the playing one.
					int trackCount = audio.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem aItem = audio.playlist.getItem(i);
						if (aItem != null) {
							String uri = aItem.uri;
							boolean isOnList = audio.audioCacheService.isTracked(uri);
							if (isOnList) {
								// See if there is cache status information
								CacheItem cItem = audio.audioCacheService.getItem(uri);
								if (cItem.pinned) {
									// Pinned item: unpin if the cached file is not available
									boolean isCached = audio.audioCacheService != null && cItem.fileName != null && cItem.fileName.length() > 0 && new File(audio.audioCacheService.getFilePath(cItem.fileName)).exists();
									if (!isCached) {
										audio.audioCacheService.setPinned(uri, false);
										didChanges = true;
									}
								} else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded item: pin it if the cached file is available
									boolean isCached = audio.audioCacheService != null && cItem.fileName != null && cItem.fileName.length() > 0 && new File(audio.audioCacheService.getFilePath(cItem.fileName)).exists();
									if (isCached) {
										audio.audioCacheService.setPinned(uri, true);
									} else {
										audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									didChanges = true;
								}
							}
						}
					}
				}
			} else {
				if (audio.playlist != null) {
					AudioCacheService cache = audio.audioCacheService;
				}
			}
			
			// Autoboxed to Boolean for onPostExecute.
			return didChanges;
		}
	
		@Override
		protected final void onCancelled() {
		}
	}
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Each call cancels the previous pass and starts a fresh task, because an AsyncTask instance
	 * can execute only once.
	 */
	private void syncCache() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// Must be set before execute, because doInBackground reads the activity through this
		// field.
		cacheSyncTask.audio = this;
		cacheSyncTask.execute();
	}
	
	/**
	 * Inflated in onCreateDialog for the track-info dialog and filled in onPrepareDialog;
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
    /**
     * Restored by onCreate from the saved state and applied to the description scroll view after
     * the dialog is laid out.
     */
    int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose information is being fetched; saved across recreation, where a non-null
	 * value tells onCreate the fetch was still in progress.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch; cancelled by the progress dialog's cancel and by onDestroy.
	 */
	MetadataTask pendingTask;
	/**
	 * volatile so a write from any thread is seen by isNewUrl; it is saved and restored with the
	 * instance state.
	 */
	volatile String lastFailedUrl;
    
    private boolean playlistExpandable; // Whether the track list has to be expanded by the playlist manager
    
    /**
     * Requests playback from the first track once the list and service are both ready; onCreate
     * clears it and both autoplay paths reset it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configurationRetained;
    
    /**
     * -1 until onCreate asks AppNames for it; used to look up the app name for share texts.
     */
    int sourceIndex = -1;
    
	/**
	 * This screen leaves window colors to the toolbar swatch handling instead.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Names of the parent screens come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The shared static checker is asked with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio562380_activity_title);
	}

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Only kept while the refresh item exists in the menu; null makes showRefreshSpinner defer the
     * spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before the menu existed; onCreateOptionsMenu honours it
     * and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True for expandable playlists, which keep the refresh menu item; saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is showing; its OK and cancel handlers clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;
	
    /**
     * Static, so one checker instance serves every instance of this screen.
     */
    private static AndromoActivity.AndromoReachabilityChecker parentChecker = new AndromoActivity.AndromoReachabilityChecker();
	
	/**
	 * The list shown by the adapter; after onServiceConnected or syncLoadedPlaylist it can be the
	 * very object the service plays.
	 */
	private Playlist playlist;
	private CacheStatusListener cacheStatusListener;
	
	/**
	 * Set first in onCreate, because onStart and onStop register and unregister every receiver
	 * through it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
    /**
     * -1 means no pending request; otherwise 1, 2 or 3 for ringtone, notification or alarm, with
     * pendingPermissionItem holding the track position.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
   	
	/**
	 * The layout is supplied here and not in onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
    /**
     * Builds the controls, restores saved state, and either builds the playlist at once or asks
     * the playlist manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio562380_activity_title);
		
	    // The controls bar is a ViewStub in the layout and is inflated here from music_controls.
	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null) {
		    stub.setLayoutResource(R.layout.music_controls);
	    	// NO_ID lets the inflated bar keep the id from its own layout, which
	    	// onToolbarSwatchReady looks up.
	    	stub.setInflatedId(View.NO_ID);
	    	// A failed inflate hides the stub so no empty space is left.
	    	if (stub.inflate() == null) {
	    		stub.setVisibility(View.GONE);
	    	}
	    }

	    // The play and pause views may already be cached; each control gets this activity as its
	    // click listener, and missing views are skipped.
	    if (playButton == null) {
	        playButton = (ImageButton) findViewById(R.id.play);
	    }
	    if (playButton != null) {
	        playButton.setOnClickListener(this);
	    }
	    if (pauseButton == null) {
	        pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	        pauseButton.setOnClickListener(this);
	    }
	    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
	    if (prevButton != null) {
	        prevButton.setOnClickListener(this);
	    }
	    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
	    if (nextButton != null) {
	        nextButton.setOnClickListener(this);
	    }
	    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (shuffleButton != null) {
	        shuffleButton.setOnClickListener(this);
	    }
	    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
	    if (repeatButton != null) {
	        repeatButton.setOnClickListener(this);
	    }

        // recyclerView is used without a null check here and elsewhere, so the layout must contain
        // the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so the RecyclerView can skip re-measuring itself on
        // content changes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Kept across calls once set, because the field starts at -1.
        if (sourceIndex == -1) {
        	sourceIndex = AppNames.getSourceIndex(this);
        }
        
        // Records that a track-info fetch was running when the state was saved, which lifts the
        // playlist age limit below.
        boolean hasTrackInfo = false; 
        // Restores what onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState != null) {
        	// Get track info extras from the state
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastFailedUrl = savedInstanceState.getString("LastBad7Html");
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null) {
        		// In progress, will be launched in onPrepareDialog()
        		hasTrackInfo = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to the top when no scroll position was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	// Other saved extras
           	statusText = savedInstanceState.getString("StatusText");
           	// The title is restored before any service state is known; updatePlaybackUi may
           	// replace it later.
           	if (statusText != null) {
           		setTrackTitle(statusText);
           	}
        	// These three flags decide whether the refresh item and spinner appear and whether the
        	// list must be expanded.
        	progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         	refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
        	// An AutoPlayTrack extra names the track to start as soon as the playlist and service
        	// are ready; -1 means none.
        	autoPlayTrackIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
        	activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation, so nothing autoplays unless a path sets it again.
        pendingAutoPlay = false;
        
	    // When the playlist manager is busy with this list, its broadcast will deliver the
	    // playlist, so no new request is made.
	    if (!Audio562380_PlaylistManager.isLoadingOrExpanding(this)) {
		    // Expansion is needed when the track arrays hold entries that must be expanded by the
		    // manager instead of used directly.
		    playlistExpandable = Playlist.needsExpansion(this, R.array.Audio562380_track_types, R.array.Audio562380_track_files);
		    if (playlistExpandable) {
	        	refreshNeeded = true;
		        // Don't restrict the playlist age if showing track info
		    	// or getting track info.
		    	long maxAge = 0;
		    	// Per the comment below, a 0 age means no limit, so a saved list of any age is
		    	// accepted while track info is involved.
		    	if (showingTrackInfo || hasTrackInfo) {
		    		maxAge = 0;
		    	} else {
		    		// A saved playlist older than one day is not used.
		    		maxAge = DateUtils.DAY_IN_MILLIS;
		    	}
		    	
		    	// The result arrives through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
		    	// PlaylistManagerReceiver.
		    	loadPlaylist(maxAge);
		    } else {
			    // For a plain list the playlist is built synchronously from the resource arrays
			    // and shown right away.
			    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			    builder.name = "Audio562380/playlist_0";
		    	// The four arrays are read in parallel, one entry per track.
		    	builder = builder.addTracks(this, R.array.Audio562380_track_files, R.array.Audio562380_track_titles, R.array.Audio562380_track_descriptions, R.array.Audio562380_track_types);
		    	builder.loadPolicy = Playlist.PlaylistLoadPolicy.AUTOMATIC;
			    builder.playbackOrder = getShuffleMode();
			    builder.repeatMode = getRepeatMode();
			    builder.ownerClassName = getClass().getName();
		    	// The name, load policy and owner set on the builder match those used by
		    	// expandPlaylist, so both paths produce comparable lists.
		    	playlist = builder.build();
		    	refreshPlaylistAdapter();
		    }
		} else {
			// Only a fresh start recomputes the flags; a recreation keeps the values restored from
			// the saved state.
			if (savedInstanceState == null) {
				// This is a restart after the app was killed, so refreshNeeded
				// may have initially been set to false. If so, reset it.
			    refreshNeeded = playlistExpandable = Playlist.needsExpansion(this, R.array.Audio562380_track_types, R.array.Audio562380_track_files);
			}
			// An expansion already running gets its spinner back.
			if (Audio562380_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        // onDelayedAdLoad loads the banner into the same layout again.
        AdBannerManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// The rotation is stored in displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyToolbarTheme take its colors from the theme until onToolbarSwatchReady
		// supplies real ones.
		applyToolbarTheme(-1);
    }

    /**
     * Initial tints, overwritten by every applyToolbarTheme call.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    
    // A base color of -1 means the color is taken from the toolbar theme.
    private void applyToolbarTheme(int baseColor) {
	    // Controls that show current state (play, pause, prev, next, title, times) get
	    // activeColor; the shuffle and repeat indicators start in the muted inactiveColor until
	    // their update methods tint them.
	    if (baseColor == -1) {
		    int themeToolbarColorAttr = ThemeUtils.getResourceIdAttribute(this, R.attr.toolbar_theme);
			if (themeToolbarColorAttr != 0) {
				activeColor = ThemeUtils.getSwatchColor(ThemeUtils.getSwatch(this, themeToolbarColorAttr));
			}
	    } else {
			activeColor = baseColor;
	    }
    	// If the theme has no toolbar attribute, the inactive tint equals the active one.
    	inactiveColor = activeColor;
		int themeToolbarColorAttr = ThemeUtils.getResourceIdAttribute(this, R.attr.toolbar_theme);
		// The muted color is derived from the theme swatch together with the active color.
		if (themeToolbarColorAttr != 0) {
	    	inactiveColor = ThemeUtils.getMutedSwatchColor(ThemeUtils.getSwatch(this, themeToolbarColorAttr), activeColor);
		} 

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// These two are retinted again by updateShuffleIndicator and updateRepeatIndicator
		// whenever a mode changes.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
    }
    
    /**
     * The last toolbar base color, kept after it is applied to the controls bar.
     */
    private int swatchColor;
    
    /**
     * Called when the toolbar's colors are known; the bar takes the base color and the controls
     * take the inverse color so they stay readable on it.
     */
    @Override
	protected void onToolbarSwatchReady(int base, int inverse) {
    	// -1 means no base color, and the bar's background is left alone.
    	if (base != -1) {
			swatchColor = base;
			LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsBar != null) {
				controlsBar.setBackgroundColor(swatchColor);
			}
    	}
    	// An inverse of -1 falls back to the theme colors inside applyToolbarTheme.
    	applyToolbarTheme(inverse);
	}
	
	/**
	 * Yields "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}
    
    /**
     * Binds both services and registers all receivers; onStop undoes each of these steps.
     */
    @Override
	public void onStart() {
		super.onStart();
		
        // The stored player type is read each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);
		
	    // Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			// serviceBinding stays true from here until onStop, so a second onStart never binds
			// twice and onStop still unbinds after a disconnect.
			serviceBinding = true;
	        // The PLAYER_TYPE extra is 0 here and in every other play intent of this screen.
	        Intent intent = new Intent("com.example.jordinsparkssongs.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.example.jordinsparkssongs.extra.PLAYER_TYPE", 0);
	        bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is also started, so a running download keeps going after onStop
		// unbinds from it.
		if (!cacheServiceBound) {
			// Started as well as bound, so that a download outlives this screen's unbind in onStop.
			Intent cacheIntent = new Intent("com.elrerex.jordinsparkssongs.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}

        // Create receivers if not already created. 
        // (Activity may have been stopped, then restarted, so onCreate was not called)
        if (audioServiceReceiver == null) {
	        // The filter names the five player broadcasts AudioServiceReceiver handles.
	        IntentFilter filter = new IntentFilter("com.example.jordinsparkssongs.broadcast.STATE_CHANGED");
	        filter.addAction("com.example.jordinsparkssongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.example.jordinsparkssongs.broadcast.POSITION_CHANGED");
	        filter.addAction("com.example.jordinsparkssongs.broadcast.TRACK_CHANGED");
	        filter.addAction("com.example.jordinsparkssongs.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
        }
        
        // Ringtone results reach the screen only while it is started.
        if (setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.example.jordinsparkssongs.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.example.jordinsparkssongs.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	        	localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
	        }
        }
        
        // The playlist manager's five broadcasts go to PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.example.jordinsparkssongs.Audio562380.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.example.jordinsparkssongs.Audio562380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.example.jordinsparkssongs.Audio562380.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.example.jordinsparkssongs.Audio562380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.example.jordinsparkssongs.Audio562380.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	        	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
        }
        
        // Both cache broadcasts only trigger a resync.
        if (audioCacheServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.elrerex.jordinsparkssongs.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("com.elrerex.jordinsparkssongs.AudioCache.broadcast.LOADED");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	        localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        
        // This runs before the bind completes; onServiceConnected calls it again once the service
        // is known.
        updatePlaybackUi();
	}
	
	/**
	 * On a restart an expandable playlist may have changed while the screen was stopped, so the
	 * manager's status file decides what to reload.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Plain playlists built from resources never need reloading.
		if (playlistExpandable) {
			AdBannerManager.refresh();

			// Reads the manager's last recorded status for this playlist.
			PlaylistStatus fileStatus = Audio562380_PlaylistManager.readStatus(this);
			// EXPANDED repeats the expansion; SAVED reloads the file with a one-day limit; any
			// other status leaves the list as it is.
			if (fileStatus == PlaylistStatus.EXPANDED) {
			    expandPlaylist();
			} else if (fileStatus == PlaylistStatus.SAVED) {
		    	// Make sure the playlist is no more than 24 hours old.
			    loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Pausing records the list's scroll position and play state, and clears the configuration flag
	 * set by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// restoreListPosition reads this back whenever the adapter is set or refreshed.
		saveListPosition();
    	
    	configurationRetained = false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Reverses onStart: saves the list, stops the cache sync, unbinds both services and
	 * unregisters every receiver.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Not saved while the manager is still saving or expanding, because its own save will
		// write the file.
		if (playlistExpandable && !Audio562380_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// A pass that is still running would otherwise keep touching this activity's fields after
		// the screen stopped.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
        // Unbind from the service, also while the binding is pending or the service disconnected
        if (serviceBound || serviceBinding) {
	        // serviceBound is true after onServiceConnected; serviceBinding covers a bind still
	        // pending.
	        unbindService(playerConnection);
	        serviceBound = false;
			serviceBinding = false;
        }
        // The cache service keeps running after the unbind because onStart also started it.
        if (cacheServiceBound) {
	        unbindService(cacheConnection);
	        cacheServiceBound = false;
        }
        
        // Disconnect broadcast receivers
        if (audioServiceReceiver != null) {
        	// Each receiver is nulled after unregistering so onStart creates and registers a new
        	// one.
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        
        if (audioCacheServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
        	audioCacheServiceReceiver = null;
        }
        
        // Nulling the title view makes setTrackTitle look it up again, and makes updatePlaybackUi
        // set the title from the service on its next run.
        trackTitleView = null;
        
        // updatePlaybackUi and the Stopped broadcast look the seek bar up again.
        seekBar = null;
        
        // A spinner left on would persist in a menu item the next time the screen shows.
        hideRefreshSpinner();
	}

	/**
	 * Cancels a running metadata fetch and drops the service reference; unbinding already happened
	 * in onStop.
	 */
	@Override
	public void onDestroy() {
        if (pendingTask != null) {
	        pendingTask.cancel(true);
           	pendingTask = null;
        }
        pendingItem = null;
        
        // audioService is not cleared in onStop or by a service disconnect, only here.
        audioService = null;
        
		super.onDestroy();	
	}
	
	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the track-info dialog's contents and the control-bar flags under the keys that
	 * onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		
		// Save onscreen state to the extras bundle
		
    	if (pendingItem != null) {
    		// Written only while a fetch is pending, so onCreate sees null otherwise.
    		savedState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	// Saved so a stream whose metadata failed is not fetched again after recreation.
    	savedState.putString("LastBad7Html", lastFailedUrl);
		
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll position is read only while the dialog is showing; otherwise no position
		// is saved and onCreate defaults to 0.
		if (showingTrackInfo && trackInfoView != null) {
	    	View scrollView = trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null) {
		    	trackInfoScrollY = scrollView.getScrollY();
		    	savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
		    }
		}
		// The dialog's texts are saved even when it is closed.
		savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

		// The spinner request, refresh flag and expandable flag are restored together in onCreate.
		savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// The current title text, shown again by onCreate before the service reconnects.
		savedState.putString("StatusText", statusText);
	}

	/**
	 * All restoring happens in onCreate, so this only calls through.
	 */
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	// ------------------------------------------------------------------------
	// Refresh Playlist
	// ------------------------------------------------------------------------

	private void expandPlaylist() {
		// Asks the playlist manager to expand the track arrays into a full playlist; the result
		// arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast whose status is ERROR_EXPANDING.
		Intent intent = new Intent("com.example.jordinsparkssongs.Audio562380.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio562380_PlaylistManager.class);
	    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    builder.name = "Audio562380/playlist_0";
	    // The template carries the same name, modes and owner as the list built directly in
	    // onCreate.
	    builder.loadPolicy = Playlist.PlaylistLoadPolicy.AUTOMATIC;
	    builder.playbackOrder = getShuffleMode();
	    builder.repeatMode = getRepeatMode();
	    builder.ownerClassName = getClass().getName();
	    // The playlist manager reads this playlist as the template to expand
		Audio562380_PlaylistManager.setCurrentPlaylist(builder.build());
		// The manager gets the array resource ids, not their contents, and reads the arrays
		// itself.
		intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562380_track_files);
		intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562380_track_titles);
		intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562380_track_descriptions);
		intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562380_track_types);
		// The same file name is used by loadPlaylist, savePlaylist and the load intent built for
		// download playback.
		intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.FILENAME", "Audio562380_playlist.json");
		// Saving after expansion is why PLAYLIST_EXPANDED does not save the list itself.
		intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
        // Started with the application context, so the request does not depend on this activity's
        // lifetime.
        startService(intent);
        
        // hideRefreshSpinner is called when the expansion finishes, fails, or the screen stops.
        showRefreshSpinner();
	}
	
	/**
	 * Shows this.playlist in the list, restores the saved scroll position and then carries out a
	 * pending autoplay request.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio562380));
		} else {
			// The adapter is a PlaylistAdapter, because this method is the only place that sets
			// one.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Runs after each adapter update, so a reload scrolls back to the saved row.
		restoreListPosition();
		
		// Autoplay needs both a playlist and a bound service; without them the request waits for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			// An explicit track index wins over pendingAutoPlay and is cleared after one use, so
			// later refreshes do not replay it.
			if (autoPlayTrackIndex >= 0) {
			    // Example: AutoPlayTrack is 2 and the service is stopped, so track 2 starts; if
			    // the service is paused on this same list, nothing restarts.
			    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());			
				// Start playing the track with the given index.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(autoPlayTrackIndex);
				}
				// Cleared even when playback was not started, so the request is dropped rather
				// than retried.
				autoPlayTrackIndex = -1;
			} else if (pendingAutoPlay) {
			    // Same rule as above, playing from the first track.
			    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
			    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
			} else {
				return;
			}
			// Reached only after one of the two autoplay branches ran.
			pendingAutoPlay = false;
		}
	}
	
	/**
	 * A row tap plays that row.
	 */
	@Override
	public final void onTrackClicked(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		getEventKey();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * -1 means no track to autoplay; set from the AutoPlayTrack extra in onCreate.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Selects a track on the local list and tells the service to play it from this list.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The local index moves even when the service is not bound, so the row shows as
			// selected.
			playlist.setCurrentIndex(position);
		}
		// The adapter's item at the position must exist; otherwise nothing is sent to the service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		
		if (item == null || audioService == null) {
			return;
		}
        
        // The service receives this exact list object, so this screen sees the service's later
        // index changes.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        // Clearing the stopped-by-user flag lets the service play again after the user stopped it.
        audioService.setStoppedByUser(false);
        
        // The action string and service class come from the bound service, and TRACK_INDEX selects
        // the track.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.example.jordinsparkssongs.extra.TRACK_INDEX", position);
        startService(intent);

        // Forces updatePlaybackUi to take the title from the service again.
        trackTitleView = null;
        
        // The same play intent is used to bind when no bind is active; onServiceConnected then
        // refreshes the UI.
        if (!serviceBound) {
	        serviceBinding = true;
	        bindService(intent, playerConnection, BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}
	
	// ------------------------------------------------------------------------
	// Modes Preferences
	// ------------------------------------------------------------------------

    private SharedPreferences getPrefs() {
		// Repeat and shuffle modes live in a named preference file, not in this activity's own
		// preferences, which hold the list position.
		return getSharedPreferences("com.example.jordinsparkssongs.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Applies a repeat mode to the service, the local list, the indicator and the stored
     * preferences, then shows the message if there is one.
     */
    private void updateRepeatIndicatorAndPrefs(Playlist.RepeatMode repeatMode, String message) {
    	if (audioService != null) {
    		// The service's mode is set separately because its playlist can be a different object
    		// from the local one.
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}
        updateRepeatIndicator(repeatMode);
 
        SharedPreferences modePrefs = getPrefs();
		if (modePrefs != null) {
			SharedPreferences.Editor editor = modePrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so getRepeatMode sees the new value immediately.
				editor.commit();
			}
		}
        
		if (message != null && message.length() > 0) {
	        showMessage(message);
		}
    }
    
    /**
     * Applies a playback order to both the local and the service's list, reshuffling where needed,
     * then stores it and shows the message.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String message) {
		if (playlist != null) {
	        playlist.playbackOrder = shuffleMode;
	        // Choosing SHUFFLE reshuffles the local list each time; choosing SEQUENTIAL only
	        // changes the order flag here.
	        if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
	        	playlist.shuffle();
	        }
		}
    	// The service may hold its own list, which needs the same order flag.
    	Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
        	servicePlaylist.playbackOrder = shuffleMode;
        	// The service list is shuffled only when its order differs from the local list's, so a
        	// list already in the local order is not shuffled again.
        	if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE &&
        		// It hasn't been shuffled already
        		(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        		servicePlaylist.shuffle();
        	}
        }
        // The indicator, stored value and message follow even when neither list exists.
        updateShuffleIndicator(shuffleMode);
 
        SharedPreferences modePrefs = getPrefs();
		if (modePrefs != null) {
			SharedPreferences.Editor editor = modePrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
        
		if (message != null && message.length() > 0) {
	        showMessage(message);
		}
    }

    /**
     * Saved value first, then the local list, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
		// getSavedRepeatMode returns null only when no preferences object exists, and otherwise
		// defaults to OFF, so the later fallbacks apply only in that case.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
    }
    
    /**
     * Same order of sources as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playbackOrder;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
    }
    
    /**
     * Returns the stored repeat mode, defaulting to OFF when none was saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences modePrefs = getPrefs();
		if (modePrefs != null) {
			String repeatName = modePrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored string is not a RepeatMode constant name.
			return Playlist.RepeatMode.valueOf(repeatName); 
		}
		return null;
    }
    
    private Playlist.PlaybackOrder getSavedShuffleMode() {
		SharedPreferences modePrefs = getPrefs();
		if (modePrefs != null) {
			// The stored name must match a PlaybackOrder constant, or valueOf throws.
			String shuffleModeName = modePrefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
			return Playlist.PlaybackOrder.valueOf(shuffleModeName); 
		}
		return null;
    }
    
	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or to the top when none
	 * was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int index = 0;
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				// scrollToPosition takes effect at the next layout, so it works right after
				// setAdapter.
				layoutManager.scrollToPosition(index);
			}
		}
    }
	    
	/**
	 * Stores the first fully visible row together with the list's player state and current index
	 * in this activity's preferences.
	 */
	private void saveListPosition() {
		int index = 0;
		if (layoutManager != null) {
    		index = layoutManager.findFirstCompletelyVisibleItemPosition();
    		// NO_POSITION, for example with an empty list, is stored as row 0.
    		if (index == RecyclerView.NO_POSITION) {
    			index = 0;
    		}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor == null) {
					return;
				}
				editor.putInt("listIndex", index);
				
				Playlist p = playlist;
				if (p != null) {
					// The list's play state is stored by enum name along with its current index.
					editor.putString("playerState", p.playerState.name());
					editor.putInt("currentTrack", p.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before the screen pauses.
				editor.commit();
			}
	    }
	}
	    
	// ------------------------------------------------------------------------
	// Options Menu
	// ------------------------------------------------------------------------
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, keeps or drops the share and refresh items according to the flags,
        // and shows a spinner requested before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Shown as an action with its own icon; when disabled the item is removed outright.
        if (shareMenuEnabled) {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (item != null) {
        	    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	    	item.setIcon(R.drawable.ic_share_black_24dp);
            	}
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; refreshMenuItem is null
        // otherwise, which makes the spinner calls do nothing.
        if (refreshNeeded) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	// A spinner requested before the menu existed is shown now.
        	if (progressWhenReady) {
        		showRefreshSpinner();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleModeItem != null) {
    		SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
    		if (shuffleModeMenu != null) {
    			int mode = R.id.shuffle_mode_off;
    			// Any order other than SEQUENTIAL checks the "on" entry.
    			if (getShuffleMode() != Playlist.PlaybackOrder.SEQUENTIAL) {
    				mode = R.id.shuffle_mode_on;
    			}
	        	MenuItem item = shuffleModeMenu.findItem(mode);
	        	if (item != null) {
	        		item.setChecked(true);
	        	}
    		}
    	}
    	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    	if (repeatItem != null) {
    		SubMenu repeatMenu = repeatItem.getSubMenu();
    		if (repeatMenu != null) {
    			int mode = R.id.repeat_mode_off;
    			Playlist.RepeatMode repeat = getRepeatMode();
    			// Example: ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all,
    			// and OFF keeps repeat_mode_off.
    			switch (repeat) {
    			case ONE_TRACK:
    				mode = R.id.repeat_mode_single;
    				break;
    			case ALL_TRACKS:
    				mode = R.id.repeat_mode_all;
    				break;
    			default:
    				break;
    			}
	        	MenuItem item = repeatMenu.findItem(mode);
	        	if (item != null) {
	        		item.setChecked(true);
	        	}
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handles the options menu; items not handled here, and the two shuffle items, also go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows a toast.
            case R.id.goto_current_track:
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	handled = true;
            	break;
            // Saving the position first lets the reloaded list scroll back to where the user was.
            case R.id.refresh:
		    	saveListPosition();
            	expandPlaylist();
    			getEventKey();
    			getActivityTitleForAnalytics();
        		handled = true;
        		break;
            // The repeat entries do nothing until a playlist exists, and are then passed to the
            // superclass as unhandled.
            case R.id.repeat_mode_all:
            	if (playlist != null) {
            		updateRepeatIndicatorAndPrefs(Playlist.RepeatMode.ALL_TRACKS, null);
            		handled = true;
            	}
            	break;
            case R.id.repeat_mode_off:
            	if (playlist != null) {
            		updateRepeatIndicatorAndPrefs(Playlist.RepeatMode.OFF, null);
            		handled = true;
            	}
            	break;
            case R.id.repeat_mode_single:
            	if (playlist != null) {
            		updateRepeatIndicatorAndPrefs(Playlist.RepeatMode.ONE_TRACK, null);
            		handled = true;
            	}
            	break;
        	// Builds a share text for the playing track, for the local current track, or for the
        	// app itself, then starts a plain-text send.
        	case R.id.share:
        		String shareText = "";
	            // The service's now-playing text comes first, and the track's URI is appended when
	            // the item allows sharing it.
	            if (audioService != null && audioService.hasActiveTrack()) {
	            	String playing = audioService.getNowPlayingText();
	            	if (playing != null && playing.length() > 0 && !playing.equals(getString(R.string.no_track))) {
	            		shareText = getString(R.string.listening_to, playing);
	            	}
	            	AudioItem currentItem = audioService.getCurrentItem();
	            	// Example: playing text "Song A" with a shareable URI gives the listening_to
	            	// text for "Song A", a space, then the URI.
	            	if (currentItem != null && currentItem.isUrlShareable()) {
	            		if (shareText.length() > 0) shareText += " ";
	            		shareText += currentItem.uri;
	            	}
	    		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	                // With nothing playing, the local list's current track is described instead.
	                shareText = describeTrack(playlist.getCurrentItem());
				}
	       		// An empty text falls back to the listening_to text with the app's name.
	       		if (shareText.length() == 0) {
		            String appName = AppNames.getAppName(this, sourceIndex);
	       			shareText = getString(R.string.listening_to, appName);
	       		}
	       		
	       		// Start share flow
	       		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	       		// Plain text lets the user pick any app that accepts text.
	       		shareIntent.setType("text/plain");
	       		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    			startActivity(shareIntent);
    			handled = true;
        		break;
            // Returning false lets the superclass handle the item too, so the radio check state
            // updates.
            case R.id.shuffle_mode_off:
            	setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            	handled = false; // allow the check state to update
            	break;
            case R.id.shuffle_mode_on:
            	setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
            	handled = false; // allow the check state to update
            	break;
            // Stop is sent to the service only if it is bound, but the item counts as handled
            // either way.
            case R.id.stop:
            	if (audioService != null) {
	            	Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            	startService(serviceIntent);
            	}
            	handled = true;
            	break;
            default:
            	break;
        }
    	// Handled items return true without calling the superclass.
    	return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * True only when the service is bound and plays a list with the same tracks as this screen's.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Builds the long-press menu for a track. Each entry's item id is the track position and its
	 * group id names the action that onContextItemSelected runs.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Positions outside the list get no entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
	            menu.setHeaderTitle(item.title);
	        	// Group 6 is track info, offered only when the track item exists.
	        	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	        } else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
            // The ringtone entry also needs a phone; tablets without telephony only get
            // notification and alarm.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Dispatches context-menu actions by group id, using the item id as the track position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// Items with id -1 are not track entries and go to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item); 
		}
		
		int groupId = item.getGroupId();
		// Track info is shown by opening progress dialog 3, whose onPrepareDialog starts the
		// metadata fetch for pendingItem.
		if (groupId == 6) {
			// Show the track info dialog
            if (playlist != null) {
	            AudioItem itemInfo = playlist.getItem(position);
	            if (itemInfo != null) {
	        		// onPrepareDialog reads the track from pendingItem.
	        		pendingItem = itemInfo;
	        		showDialog(3);
	            }
            }
            return true;
		}
		
	    // Groups 1 to 3 set a sound and first need permission to write system settings; without it
	    // the user is sent to the settings screen and the action resumes in onActivityResult.
	    switch (groupId) {
	    case 1:
            if (ringtoneEnabled) {
	        	// On Android versions before 6.0 canWriteSettings is always true.
	        	if (canWriteSettings()) {
	        	    setRingtoneWithPermission(1, position);
	        	} else {
            		requestWriteSettings(1, position);
				}
            }
            break;
            
	    case 2:
            if (notificationEnabled) {
	        	if (canWriteSettings()) {
	        	    setRingtoneWithPermission(2, position);
	        	} else {
            		requestWriteSettings(2, position);
				}
            }
            break;
            
	    case 3:
            if (alarmEnabled) {
	        	if (canWriteSettings()) {
	        	    setRingtoneWithPermission(3, position);
	        	} else {
            		requestWriteSettings(3, position);
				}
            }
            break;
            
	    // Shares one track by its description.
	    case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
            	if (playlist != null) {
	                AudioItem itemShare = playlist.getItem(position);
	                if (itemShare != null) {
	                    String shareText = describeTrack(itemShare);
	                    // describeTrack wraps its result in the listening_to text, so it is not
	                    // empty here.
	                    if (shareText.length() == 0) {
	                        shareText = getString(R.string.listening_to, AppNames.getAppName(this, sourceIndex));
	                    }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	                } else {
		    	    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                }
	            } else {
		    	    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }

	            if (shareIntent != null) {
		            startActivity(shareIntent);
	            }
    		}
            break;
	    	
	    // Queues the download and attaches a PendingIntent that starts playing the track through
	    // the player service.
	    case 11:
	    	// Play the track while downloading it
		    if (playlist != null) {
			    AudioItem itemDownload = playlist.getItem(position);
			    // Live streams and non-downloadable items are ignored.
			    if (itemDownload != null && itemDownload.isDownloadable() && !itemDownload.type.isLiveStream()) {
	            	// Fresh request codes keep the two PendingIntents from matching earlier ones,
	            	// which would otherwise be reused instead of created with these extras.
	            	int requestCode = RequestIdGenerator.next();
        	    	Playlist cPlaylist = playlist;
        			String cTitle = itemDownload.title;
				    
        		    Intent playIntent = new Intent("com.example.jordinsparkssongs.audio.action.PLAY", null, this, AudioService.class);
        		    playIntent.putExtra("com.example.jordinsparkssongs.extra.TRACK_INDEX", position);
        		    playIntent.putExtra("com.example.jordinsparkssongs.extra.PLAYER_TYPE", 0);
        		    if (cPlaylist != null) {
        			    playIntent.putExtra("com.example.jordinsparkssongs.extra.PLAYLIST_ID", cPlaylist.id);
        		    }
        		    playIntent.putExtra("com.example.jordinsparkssongs.extra.PLAYLIST_MANAGER_PREFIX", Audio562380_PlaylistManager.getActionPrefix());
        		    if (cTitle != null && !cTitle.isEmpty()) {
	    	        	playIntent.putExtra("com.example.jordinsparkssongs.extra.TITLE", cTitle);
    	        	}
        			// A load intent for the saved playlist file travels with the play intent.
        			Intent refreshIntent = Audio562380_PlaylistManager.createLoadIntent(this, "Audio562380_playlist.json");
        			// Wrapped as a service PendingIntent under its own request code.
        			playIntent.putExtra("com.example.jordinsparkssongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIdGenerator.next(), refreshIntent, 0));
        			// The play intent names the track position, player type, playlist id and, when
        			// known, the title.
        			PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
		           	if (intent != null) {
				        // A bound cache service takes the request directly; otherwise a DOWNLOAD
				        // intent with AUTOPLAY set is started.
				        if (audioCacheService != null) {
							audioCacheService.queueDownload(itemDownload.uri, false, true, intent);
				        } else {
			                // The fallback intent carries the same URI and play PendingIntent as
			                // extras.
			                Intent downIntent = new Intent("com.elrerex.jordinsparkssongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            downIntent.putExtra("com.elrerex.jordinsparkssongs.extra.FROM_URI", itemDownload.uri);
				            downIntent.putExtra("com.elrerex.jordinsparkssongs.extra.AUTOPLAY", true);
				            downIntent.putExtra("com.elrerex.jordinsparkssongs.extra.AUTOPLAY_INTENT", intent);
							startService(downIntent);
				        }
		    	    	getEventKey();
		    	    	getActivityTitleForAnalytics();
					} else {
	        			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
		    }
	    	break;
	    	
	    // Queues a plain download with no autoplay.
	    case 12:
	    	// Queue this file for download
		    if (playlist != null) {
			    AudioItem itemDownload = playlist.getItem(position);
			    if (itemDownload != null && itemDownload.isDownloadable() && !itemDownload.type.isLiveStream()) {
			        // Same direct-call-or-intent split as for play-while-downloading.
			        if (audioCacheService != null) {
				        audioCacheService.download(itemDownload.uri);
			        } else {
		                Intent downIntent = new Intent("com.elrerex.jordinsparkssongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			            downIntent.putExtra("com.elrerex.jordinsparkssongs.extra.FROM_URI", itemDownload.uri);
			            downIntent.putExtra("com.elrerex.jordinsparkssongs.extra.AUTOPLAY", false);
						startService(downIntent);
			        }
        		}
	    	}
            break;
		
	    // Cancelling needs a bound cache service; without one nothing happens.
	    case 13:
	    	// Cancel a queued download or the current download
		    if (playlist != null && audioCacheService != null) {
			    AudioItem itemDownload = playlist.getItem(position);
				if (itemDownload != null) {
					audioCacheService.cancelDownload(itemDownload.uri);
	            }
	        }
	    	break;
	    	
        // Groups 14 and 15 both play the selected track.
        case 14:
		    playTrack(position);
        	getEventKey();
        	getActivityTitleForAnalytics();
			break;
	
        case 15:
		    playTrack(position);
        	getEventKey();
        	getActivityTitleForAnalytics();
			break;
	    
        // Pause and stop act only when the selected row is the current track of the list the
        // service is playing.
        case 16:
        	// Pause the selected track if it is the current one
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
			    // The service's retry count and stopped-by-user flag are reset before the pause
			    // intent.
			    audioService.retryCount = 0;
		        audioService.setStoppedByUser(false);
		        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        startService(serviceIntent);
        	}
		    break;
		
        case 17:
        	// Stop the selected track if it is the current one
    		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
			    audioService.retryCount = 0;
		        audioService.setStoppedByUser(false);
		        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        startService(serviceIntent);
        	}
		    break;
		    
        // Restarts the track from zero: the playing track is seeked to 0, and the stored progress
        // is reset for any track when the cache service is bound.
        case 18:
        	// Start over
    		if (audioService != null && playlist != null) {
    			boolean changed = false;
    			// Only the service's current track can be seeked.
    			if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				    audioService.retryCount = 0;
			        audioService.setStoppedByUser(false);
			        audioService.seekTo(0);
		        	if (audioCacheService != null) {
		        		audioCacheService.setProgress(playlist.getItemUri(position), 0);
		        	}
		        	changed = true;
    			} else if (audioCacheService != null) {
	        		// For other tracks only the saved progress is reset, so playback later starts
	        		// from the beginning.
	        		audioCacheService.setProgress(playlist.getItemUri(position), 0);
	        		changed = true;
    			}
    			// Rows are redrawn only when something was reset.
    			if (changed) {
		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null) {
				    	adapter.notifyDataSetChanged();
				    }
    			}
        	}
		    break;
		
        // Deletes the cached file directly or through a DELETE intent to the cache service.
        case 19:
        	// Delete the cached file
        	if (playlist != null) {
        		AudioItem itemDelete = playlist.getItem(position);
        		if (itemDelete != null) {
        			// The fallback intent carries the track's URI.
        			if (audioCacheService != null) {
        				audioCacheService.deleteCached(itemDelete.uri);
        			} else {
	        	        Intent deleteIntent = new Intent("com.elrerex.jordinsparkssongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	        	        deleteIntent.putExtra("com.elrerex.jordinsparkssongs.extra.FROM_URI", itemDelete.uri);
	        	        startService(deleteIntent);
        			}
        		}
        	}
	    	break;
	    	
	    // Unknown groups go to the superclass.
	    default:
	        return super.onContextItemSelected(item);
	    }
	    return true;
	}
	
	/**
	 * Checks storage write permission before setting a sound, remembering the request so it can
	 * resume after the permission dialog.
	 */
	private void setRingtoneWithPermission(int permIndex, int permItem) {
        pendingPermissionRequest = permIndex;
        pendingPermissionItem = permItem;
        // Setting a sound needs external storage write permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    // When Android suggests a rationale, the app's own dialog is shown first; OK triggers
		    // the system request, anything else drops the pending request.
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() { 
		            @Override 
		            public void onClick(DialogInterface dialog, int which) {
	                    switch (which) {
    	                case DialogInterface.BUTTON_POSITIVE:
    	                	// The request code is the sound type 1, 2 or 3, so
    	                	// onRequestPermissionsResult knows which sound to set.
    	                	ActivityCompat.requestPermissions(Audio562380.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                            break;
    	                default:
                            // The negative button and a dismiss both clear the pending request.
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
			            }
		            }
		        }, new DialogInterface.OnCancelListener() { 
		            @Override 
		            public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
		            }
		        });
		    } else {
		    	// Without a rationale the system dialog is requested directly, with the sound type
		    	// as request code.
		    	ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permIndex);
		    }
		} else {
        	// We already have permission
        	switch (permIndex) {
        	// Permission already granted: pendingPermissionItem was just set to permItem, so the
        	// sound is set for that track.
        	case 1:
	            setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
	            break;
    	    case 2:
	            setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
	            break;
		    case 3:
	            setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
	            break;
	        default:
	        	break;
		    }
        	// The pending request is consumed.
        	pendingPermissionRequest = -1;
        	pendingPermissionItem = -1;
        }
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a cancel goes
	 * to the separate listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
	    new android.support.v7.app.AlertDialog.Builder(this)
		    .setMessage(message)
		    .setPositiveButton(android.R.string.ok, listener)
		    .setNegativeButton(android.R.string.cancel, listener)
		    .setOnCancelListener(cancelListener)
		    .create()
		    .show();
	}

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm; a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant of the first requested permission sets the sound.
        switch (requestCode) {
		case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
	        }
			break;
		case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
	        }
			break;
		case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
	        }
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
        }
        // The pending request is cleared whatever the outcome.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }
    
    /**
     * Explains why write-settings access is needed and opens the system screen for this app; the
     * result comes back in onActivityResult under code 50.
     */
    private void requestWriteSettings(int permIndex, int permItem) {
    	pendingPermissionRequest = permIndex;
    	pendingPermissionItem = permItem;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() { 
		    @Override 
		    public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                	// The package: URI opens the settings page for this app only.
                	Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                	i.setData(Uri.parse("package:" + getPackageName()));
                	// Request code 50 is what onActivityResult checks for.
                	startActivityForResult(i, 50);
                    break;
                default:
                	pendingPermissionRequest = -1;
                	pendingPermissionItem = -1;
		        }
		    }
		}, new DialogInterface.OnCancelListener() {
		    @Override 
		    public void onCancel(DialogInterface dialog) {
		    	pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
		    }
		});		                        
    }
    
 	/**
 	 * Write-settings access is a runtime check from Android 6.0 on; older versions grant it at
 	 * install.
 	 */
 	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Set from the default display in onCreate.
	 */
	private int displayRotation = -1;
	
	// ------------------------------------------------------------------------
	// Standard dialogs
	// ------------------------------------------------------------------------
	
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    	// Clears the pending fetch, then fills the track-info fields and shows dialog 2 on the
    	// main thread through the handler.
    	pendingTask = null;
    	pendingItem = null;
		// The handler is created on the main thread with the activity, so the posted code can
		// touch dialogs even when this is called from a fetch callback.
		if (handler != null) {
    	    handler.post(new Runnable() {
    	    	@Override
        	    public final void run() {
					// The progress dialog is removed, not just dismissed, so the next
					// showDialog(3) builds and prepares it again.
					removeDialog(3);
           	        // Stream info adds the current song to the title and fills the status block;
           	        // without info only the title and description are shown.
           	        if (info != null && info != ShoutcastInfo.empty()) {
	    	            String newLine = System.getProperty("line.separator");
        	            // Example: title "Radio X" with current song "Song A" gives "Radio X", a
        	            // blank line, then "Song A".
        	            if (info.getCurrentSong().length() > 0) {
            		        trackInfoTitle = item.title + newLine + newLine + info.getCurrentSong();
					    } else {
    	 	            	trackInfoTitle = item.title;
            	    	}
            		    // The status block lists online or offline, current and unique listeners,
            		    // peak and maximum listeners and bitrate, one per line.
            		    trackInfoShoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
            		    		+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
            		    		+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
            		    		+ getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
        	        			+ getString(R.string.metadata_bitrate, info.bitrate);
        	        } else {
        	        	// No stream info: the stream status section stays hidden.
        	        	trackInfoTitle = item.title;
        	        	trackInfoShoutcast = "";
                	}
        	        	
            	    // Artist, album and year are left empty, so onPrepareDialog hides those
            	    // sections.
            	    trackInfoArtist = "";
            	    trackInfoAlbum = "";
            	    trackInfoYear = "";
            	    trackInfoDescription = item.description;
           		    trackInfoScrollY = 0;
           	        // The scroll position resets to the top for a new track and showingTrackInfo
           	        // is set before the dialog opens, so onPrepareDialog fills it.
           	        showingTrackInfo = true;
            	    // Dialog 2 is filled by onPrepareDialog from the track-info fields.
            	    showDialog(2);
            	    isNewUrl(item.uri);
				}
            });
		}
	}
	    
    /**
     * False for a null URL or for the URL that last failed, so a failing stream is not fetched
     * again right away.
     */
    private boolean isNewUrl(String url) {
		return (url != null && !url.equals(lastFailedUrl));
	}

	/**
	 * Builds dialog 2 (track info) and dialog 3 (progress while the info is fetched).
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch (id) {
    	case 2:
    		// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
    		// reach its children.
    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    		dialog = new android.support.v7.app.AlertDialog.Builder(this)
    			.setCancelable(true)
    			.setView(trackInfoView)
    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    						@Override
		    				public final void onClick(DialogInterface dialog, int which) {
                				// Closing the dialog either way clears showingTrackInfo, so it is
                				// not shown again after recreation.
                				showingTrackInfo = false;
		    				}
    				})
    			.setOnCancelListener(new DialogInterface.OnCancelListener() {
    						@Override
    						public final void onCancel(DialogInterface dialog) {
                				showingTrackInfo = false;
    						}
    				})
                .create();
			break;
		// An indeterminate progress dialog; cancelling it stops the running fetch.
		case 3:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
		    	public final void onCancel(DialogInterface dialog) {
		            // Without a running task nothing is cancelled and the dialog closes normally.
		            if (pendingTask != null) {
		            	pendingTask.cancel(true);
                      	pendingTask = null;
	                    pendingItem = null;
		            	// The dialog is removed so the next request builds it again.
		            	removeDialog(3);
		            }
		        }
        	});
	        break;
        default:
	        dialog = super.onCreateDialog(id);
	        break;
        }
        return dialog;
    }

	/**
	 * For dialog 2, copies the track-info fields into the view; for dialog 3, starts the metadata
	 * fetch for pendingItem.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
    	
        if (id == 2) {
        	// Nothing is filled unless the dialog is meant to be showing.
        	if (!showingTrackInfo || trackInfoView == null) {
        		return;
        	}
          	TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
        	if (text != null) {
        		// An empty title shows the "no title" text.
        		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				    text.setText(trackInfoTitle);
				} else {
           		    text.setText(getString(R.string.track_has_no_title));
           		}
           	}
           	
           	// Show or hide each heading, divider line and text depending on its value
          	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          	View artistDiv = trackInfoView.findViewById(R.id.artist_line);
          	TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          	// Each section's heading, divider and text are shown together or hidden together.
          	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          		if (artistHeading != null) {
          			artistHeading.setVisibility(View.VISIBLE);
       			}
	          	if (artistDiv != null) {
	          		artistDiv.setVisibility(View.VISIBLE);
       			}
          		if (artistView != null) {
			        artistView.setText(trackInfoArtist);
          			artistView.setVisibility(View.VISIBLE);
	            }
          	} else {
          		if (artistHeading != null) {
          			artistHeading.setVisibility(View.GONE);
       			}
	          	if (artistDiv != null) {
	          		artistDiv.setVisibility(View.GONE);
       			}
          		if (artistView != null) {
          			artistView.setVisibility(View.GONE);
	            }
          	}
          	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          	View albumDiv = trackInfoView.findViewById(R.id.album_line);
          	TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
          	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          		if (albumHeading != null) {
          			albumHeading.setVisibility(View.VISIBLE);
       			}
	          	if (albumDiv != null) {
	          		albumDiv.setVisibility(View.VISIBLE);
       			}
          		if (albumView != null) {
			        albumView.setText(trackInfoAlbum);
          			albumView.setVisibility(View.VISIBLE);
	            }
          	} else {
          		if (albumHeading != null) {
          			albumHeading.setVisibility(View.GONE);
       			}
	          	if (albumDiv != null) {
	          		albumDiv.setVisibility(View.GONE);
       			}
          		if (albumView != null) {
          			albumView.setVisibility(View.GONE);
	            }
          	}
          	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          	View yearDiv = trackInfoView.findViewById(R.id.year_line);
          	TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
          	if (trackInfoYear != null && trackInfoYear.length() > 0) {
          		if (yearHeading != null) {
          			yearHeading.setVisibility(View.VISIBLE);
       			}
	          	if (yearDiv != null) {
	          		yearDiv.setVisibility(View.VISIBLE);
       			}
          		if (yearView != null) {
			        yearView.setText(trackInfoYear);
          			yearView.setVisibility(View.VISIBLE);
	            }
          	} else {
          		if (yearHeading != null) {
          			yearHeading.setVisibility(View.GONE);
       			}
	          	if (yearDiv != null) {
	          		yearDiv.setVisibility(View.GONE);
       			}
          		if (yearView != null) {
          			yearView.setVisibility(View.GONE);
	            }
          	}
          	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          	View shoutcastDiv = trackInfoView.findViewById(R.id.shoutcast_line);
          	TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          		if (shoutcastHeading != null) {
          			shoutcastHeading.setVisibility(View.VISIBLE);
       			}
	          	if (shoutcastDiv != null) {
	          		shoutcastDiv.setVisibility(View.VISIBLE);
       			}
          		if (shoutcastView != null) {
			        shoutcastView.setText(trackInfoShoutcast);
          			shoutcastView.setVisibility(View.VISIBLE);
	            }
          	} else {
          		if (shoutcastHeading != null) {
          			shoutcastHeading.setVisibility(View.GONE);
       			}
	          	if (shoutcastDiv != null) {
	          		shoutcastDiv.setVisibility(View.GONE);
       			}
          		if (shoutcastView != null) {
          			shoutcastView.setVisibility(View.GONE);
	            }
          	}
          	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          	View descriptionDiv = trackInfoView.findViewById(R.id.description_line);
          	TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
          	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          		if (descriptionHeading != null) {
          			descriptionHeading.setVisibility(View.VISIBLE);
       			}
	          	if (descriptionDiv != null) {
	          		descriptionDiv.setVisibility(View.VISIBLE);
       			}
          		if (descriptionView != null) {
			        descriptionView.setText(trackInfoDescription);
          			descriptionView.setVisibility(View.VISIBLE);
			        // The saved scroll is applied in a posted runnable so it runs after the
			        // dialog's layout.
			        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			        if (scrollView != null) {
       			    	scrollView.post(new Runnable() {
       			    		@Override
           		       		public final void run() {
					    		scrollView.scrollTo(0, trackInfoScrollY);
       			    		}
    			    	});
				    }
	            }
          	} else {
          		if (descriptionHeading != null) {
          			descriptionHeading.setVisibility(View.GONE);
       			}
	          	if (descriptionDiv != null) {
	          		descriptionDiv.setVisibility(View.GONE);
       			}
          		if (descriptionView != null) {
          			descriptionView.setVisibility(View.GONE);
	            }
          	}
        } else if (id == 3) {
    		// The item chosen in the context menu; a null item just closes the dialog.
    		final AudioItem item = pendingItem;
     		if (item != null) {
        		// Live streams get stream metadata; other tracks get tag metadata from assets or
        		// remote files.
        		if (item.type.isLiveStream()) {
	            	// Read the stream metadata in a background thread
                	if (isNewUrl(item.uri)) {
						// A URL that has not just failed gets a stream metadata fetch.
						pendingItem = item;
						// The listener object fills in the track info when stream data arrives.
						final LiveStreamMetadataTask.Listener streamListener = new Audio562380_StreamInfoListener(Audio562380.this, item);
						MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
							@Override
							public void metadataReady(MetadataTask task) {
							}
							
							@Override
							public void metadataFailed(MetadataTask task, String previousSource) {
								// Status -1 remembers the failing URI so isNewUrl blocks a repeat
								// fetch until a different stream fails.
								streamListener.onStatus(item.uri, -1);
								if (handler != null) {
									handler.post(new Audio562380_ShowPlainTrackInfo(Audio562380.this, item));
								}
							}
							
							@Override
							public void streamInfoReady(MetadataTask task, ShoutcastInfo info) {
								streamListener.onMetadata(info);
							}
						};
						// The stream task runs with the stream URI.
						LiveStreamMetadataTask task = new LiveStreamMetadataTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
						// The progress dialog stays open until a callback closes it.
						return;
        		    }
                	// A stream that just failed shows only title and description, without another
                	// fetch.
                	showTrackInfo(item, ShoutcastInfo.empty());
                	return;
            	}
				// Non-stream tracks: tag metadata is read in the background.
				pendingItem = item;
				// Receives the tags and shows them once read.
				final AudioInfoListener infoListener = new Audio562380_TrackInfoListener(Audio562380.this, item);
				MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
					@Override
					public void metadataReady(final MetadataTask task) {
						// pendingTask and pendingItem are cleared as soon as the tags arrive.
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									// The tags are wrapped in an AudioInfo and handed to the
									// listener on the main thread.
									infoListener.onAudioInfo(new AudioInfo(task));
								}
							});
						}
					}
					
					@Override
					public void metadataFailed(MetadataTask task, String previousSource) {
						// Tags that can't be read close the progress dialog with a message.
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio562380_TrackInfoFailure(Audio562380.this));
						}
					}
					
					@Override
					public void streamInfoReady(MetadataTask task, ShoutcastInfo info) {
						// Stream data found while reading tags shows the stream dialog.
						showTrackInfo(item, info);
					}
				};
				// Tracks stored as app assets are read through an asset file descriptor; all
				// others go through a remote fetch.
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					pendingTask = task;
					try {
						String fileName = item.uri;
						String folder = playlist.folder;
						// Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
						// empty folder uses "a.mp3" alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						// openFd throws an IOException for a missing asset or one it cannot open
						// by descriptor, handled below.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						// The failure closes the progress dialog and shows a toast on the main
						// thread.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									Toast.makeText(Audio562380.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				// Non-asset tracks are read remotely from their URI.
				RemoteMetadataTask task = new RemoteMetadataTask(listener);
				pendingTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// No pending item: the progress dialog is simply closed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
        }
    }

	/**
	 * Back from the system write-settings screen, the saved sound request is retried if access was
	 * granted and dropped if not.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettings.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Retrying goes through the storage permission check again.
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionItem);
				}
			} else {
				// Without access the pending request is dropped.
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
       
    /**
     * Checks storage, playlist, track and device, showing a toast and stopping at the first
     * failure; otherwise hands the track to SetRingtoneService, whose result returns as a
     * broadcast.
     */
    private void setTrackAsSound(int position, int type) {
        // The file is written to external storage, so it must be mounted.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist == null) {
        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	return;
		}
        // An index outside the list is treated like a missing item.
        AudioItem item = playlist.isValidIndex(position) ?
	        playlist.getItem(position) : null;
        if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
        }
        
        // A live stream has no file to use as a sound.
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        
        // Example: on a device with no phone, a ringtone is refused with a message, while
        // notification and alarm sounds go ahead.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service gets the item, its playlist folder for asset paths, and the sound type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.example.jordinsparkssongs.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.example.jordinsparkssongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    	intent.putExtra("com.example.jordinsparkssongs.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }
    
    /**
     * A missing telephony manager is treated as a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService() {
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Localized name of a sound type, used in toasts.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        default:
            // Only the three RingtoneManager types used in this class are accepted.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }
    
	/**
	 * True only when external storage is mounted read-write.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

	/**
	 * Builds a share sentence for a track from its title, artist, album and year, and its URI when
	 * shareable.
	 */
	private String describeTrack(AudioItem item) {
  	    String shareText = "";
        if (item != null) {
            String trackTitle = item.title;
            // A track without a title is described by its URI alone.
            if (trackTitle == null || trackTitle.length() <= 0) {
            	trackTitle = item.uri;
            	if (trackTitle != null && trackTitle.length() > 0) shareText = item.uri;
            } else {
	            String artist = item.artist;
    	        String album = item.album;
        	    String year = item.year;
        	    boolean hasArtist = artist != null && artist.length() > 0;
        	    boolean hasAlbum = album != null && album.length() > 0;
        	    boolean hasYear = year != null && year.length() > 0;
        	    // Extras go in brackets separated by commas. Example: title "Song", artist "A",
        	    // album "B" gives "Song (A, B)"; only an album gives "Song (B)".
        	    if (hasArtist || hasAlbum || hasYear) {
        		    trackTitle += " (";
        		    if (hasArtist) {
            		    trackTitle += artist;
            		    if (hasAlbum) {
            		    	trackTitle += ", " + album;
            		    	if (hasYear) {
            		    		trackTitle += ", " + year;
            		    	}
            		    } else if (hasYear) {
            		    	trackTitle += ", " + year;
            		    }
            	    } else if (hasAlbum) {
            		    	trackTitle += album;
            		    	if (hasYear) {
            		    		trackTitle += ", " + year;
            		    	}
            	    } else if (hasYear) {
        		        trackTitle += year;
        	        }
                    trackTitle += ")";
        	    }
                // The URI is appended after a space only when the item allows sharing it.
                if (item.isUrlShareable()) {
	            	shareText = trackTitle;
	            	if (shareText.length() > 0) shareText += " ";
	            	shareText += item.uri;
		        } else {
	    	    	shareText = trackTitle;
    	    	}
        	}
        }
        // Even an empty description is wrapped in the listening_to text.
        return getString(R.string.listening_to, shareText);
    }
        
    /**
     * Handles the control-bar buttons: play, pause, stop, previous, next and the shuffle and
     * repeat toggles.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
        	return;
    	}
        int id = view.getId();
        // Play gives the local list to the service and plays its current track.
        if (id == R.id.play) {
        	if (audioService != null) {
			    audioService.setPlaylist(playlist);
			    audioService.retryCount = 0;
        	
        		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		        // A null playlist sends track 0; otherwise the list's current index is sent as it
		        // is.
		        intent.putExtra("com.example.jordinsparkssongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		        intent.putExtra("com.example.jordinsparkssongs.extra.PLAYER_TYPE", 0);
		        startService(intent);

    			getEventKey();
    			getActivityTitleForAnalytics();
        	}	
        } else if (id == R.id.pause) {
        	if (audioService != null) {
            	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        startService(intent);
        	}
		} else if (id == R.id.stop) {
			if (audioService != null) {
            	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        startService(intent);
			}
        } else if (id == R.id.prev) {
			// While this list is playing the service moves the track; otherwise only the local
			// current index moves.
			if (isCurrentPlaylistPlaying()) {
            	Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		        startService(intent);
			} else if (playlist != null) {
				// Moving the local index redraws the rows.
				playlist.previous();
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
		    } else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
            	Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		        startService(intent);
			} else if (playlist != null) {
				// The local list advances as a manual move.
				playlist.next(Playlist.AdvanceMode.MANUAL);
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
		    } else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
	    } else if (id == R.id.indicator_shuffle) {
	    	// The toggle switches between SHUFFLE and SEQUENTIAL.
	    	if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
	    		setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    	} else {
		    	setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    	}
	    } else if (id == R.id.indicator_repeat) {
	    	Playlist.RepeatMode repeatMode = getRepeatMode();
	    	// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a message for each step.
	    	switch (repeatMode) {
	    	case OFF:
	    		updateRepeatIndicatorAndPrefs(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    		break;
	    	case ONE_TRACK:
	    		updateRepeatIndicatorAndPrefs(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    		break;
	    	case ALL_TRACKS:
	    		updateRepeatIndicatorAndPrefs(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	    		break;
	    	default:
	    		break;
	    	}
        }
    }

	/**
	 * Set from preferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * One toast is reused so a new message replaces the old one instead of queuing.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing; saved across
     * recreation.
     */
    private String statusText;

	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind starts and cleared only in onStop.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * Switches for the context-menu and options-menu entries.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Which visibility the next blink step applies.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; fetch results and track info are posted
	 * through it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Links this screen to the player service's playlist and carries out any pending autoplay once
	 * the service is bound.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder from this app's AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			// Marks the bind complete; serviceBinding stays set until onStop.
			serviceBound = true;
			updatePlaybackUi();
			// A paused player on this list gets its blinking time text back.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
				startTitleBlink();
			}
			// The two lists are lined up only when both exist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service's list is adopted only if it is non-empty and has the same tracks;
				// an empty or missing service list gets this screen's list instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's object means index changes from either side are seen
					// by both.
					if (playlist.isSameAs(servicePlaylist)) {
						// Use the service's playlist so the play state is shared
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setStoppedByUser(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service had no tracks, so it gets this screen's list.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setStoppedByUser(false);
				}
				// Unlike refreshPlaylistAdapter, autoplay here starts regardless of what the
				// service is doing.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * On bind, selects the shared cache file, merges this playlist's cache file into it, and then
	 * starts a cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheServiceBound = true;
			// The cache file is selected before the merge, so the merge goes into it.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio562380_cache.dat");
			// The first sync runs as soon as the cache service is ready.
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The cache status listener is cleared along with the bound flag.
			cacheServiceBound = false;
			cacheStatusListener = null;
		}
	};
	
	// Toggles the current time text on and off while playback is paused
	private TextBlinker blinkController = new TextBlinker(new Runnable() {
		@Override
		public final void run() {
			// Each run applies blinkVisible, then flips it, so successive runs alternate visible
			// and invisible; the timing comes from TextBlinker.
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				// Flipped only when the view exists.
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Redraws the control bar from the service: a reset "no track" state when this list is not
     * playing, otherwise the duration, position, title and buttons of the current track.
     */
    private void updatePlaybackUi() {
	    // Looked up on each call, because onStop nulls the field.
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
		
    	if (seekBar != null) {
    		// Without a service on this list the bar is reset and disabled.
    		if (audioService == null || !isCurrentPlaylistPlaying()) {
        	    seekBar.setEnabled(false);
        	    seekBar.setProgress(0);
        	    setPlayButtonsVisible(false);
			    setCurrentTimeText("0:00");
	            setTotalTimeText("0:00");
			    // The "no track" text is also what later checks compare against to decide whether
			    // to replace the title.
			    setTrackTitle(getString(R.string.no_track));
    		    stopTitleBlink();
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
        	} else {
        		seekBar.setEnabled(true);
        		if (audioService.hasActiveTrack()) {
        			// The duration sets the seek bar's maximum, so progress uses the same unit as
        			// the position broadcasts.
        			seekBar.setMax(audioService.getDuration());
        			
					// The title is taken from the service only when no view is cached or the title
					// shows "no track".
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            		    setTrackTitle(audioService.getNowPlayingText());
            	    }
        		    
        		    int progress = audioService.getPosition();
        		    // A position of -1 is shown as 0:00.
        		    if (progress != -1) {
	        		    seekBar.setProgress(progress);
	        		    setCurrentTimeText(TimeFormatter.format(progress));
    	    		} else {
    	    			seekBar.setProgress(0);
    	    			setCurrentTimeText("0:00");
        			}
        		    
        		    int duration = audioService.getDuration();
        		    if (duration != -1) {
    		        	setTotalTimeText(TimeFormatter.format(duration));
        		    } else {
        		    	setTotalTimeText("0:00");
    		        }
        		    
        		    if (audioService.isPlaying()) {
        		    	// Starts the one-second updates while playing; progressUpdater keeps
        		    	// rescheduling itself until playback stops.
        		    	seekBar.postDelayed(progressUpdater, 1000);
        		    }
    			} else {
    				seekBar.setProgress(0);
    			}
        	    
        	    // A new listener replaces the old one on each call.
        	    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        			@Override
        			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            			// Only user drags seek, and only when this list is the one playing; the
            			// time text follows the drag anyway.
            			if (fromUser && audioService != null) {
        					if (isCurrentPlaylistPlaying()) {
        						audioService.seekTo(progress);
        					}
        					setCurrentTimeText(TimeFormatter.format(progress));
        				}
        		    }
			
    		        @Override
	    	        public final void onStartTrackingTouch(SeekBar seekBar) {
            		}
        
    		        @Override
			        public final void onStopTrackingTouch(SeekBar seekBar) {
 	           		}
        	    });
        	    
                // The buttons follow the service's actual playing state.
                setPlayButtonsVisible(audioService.isPlaying());
    		}
		}
    }
    
    /**
     * Updates position and time every second while the player plays; it stops rescheduling itself
     * once playback stops and is started again by updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
        public final void run() {
			if (audioService != null) {
	        	if (seekBar != null) {
	        		int progress = audioService.getPosition();
	        		// A -1 position is passed to the seek bar, which clamps it to 0, and the time
	        		// shows 0:00.
	        		if (progress != -1) {
				    	seekBar.setProgress(progress);
				    	setCurrentTimeText(TimeFormatter.format(progress));
	    	    	} else {
	    	    		seekBar.setProgress(progress);
	        			setCurrentTimeText("0:00");
                	}
	        		
	        		// Not playing ends the loop.
	        		if (audioService.isPlaying()) {
	        			seekBar.postDelayed(progressUpdater, 1000);
	        		}
	        	}
        	}
        }
    };

	/**
	 * Shows a progress bar in place of the refresh icon, or remembers the request until the menu
	 * exists.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			progressWhenReady = false;
			return;
		}
		// Show it once the menu item exists
		progressWhenReady = true;
	}

	/**
	 * Restores the refresh icon and drops any deferred spinner request.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, rejecting files older than
	 * maxAge; a 0 age means no limit, as onCreate relies on.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.example.jordinsparkssongs.Audio562380.PlaylistManager.action.LOAD", null, this, Audio562380_PlaylistManager.class);
		intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.FILENAME", "Audio562380_playlist.json");
		// The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Asks the playlist manager to write the current playlist to the playlist file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.example.jordinsparkssongs.Audio562380.PlaylistManager.action.SAVE", null, this, Audio562380_PlaylistManager.class);
		intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.FILENAME", "Audio562380_playlist.json");
		// The list goes through the manager's static field before the service starts, so the
		// manager finds it there.
		Audio562380_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows the pause button only when playing is true and this list is the one playing; otherwise
	 * the play button.
	 */
	private void setPlayButtonsVisible(boolean playing) {
		// Example: playing is true but the service plays another list, so the play button shows.
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				// Pause shown means play is already hidden.
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and mutes it; SHUFFLE tints the current icon active without
	 * changing it.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			case SHUFFLE:
				// The icon is left as it is; only its tint changes.
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF shows the muted repeat icon, ONE_TRACK the repeat-one icon, and ALL_TRACKS the repeat
	 * icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			case ONE_TRACK:
				// Only this mode uses the repeat-one drawable.
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				return;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Shows a short toast, reusing one Toast so quick messages replace each other.
	 */
	private void showMessage(String message) {
		if (message != null && message.length() > 0) {
			// Created lazily with empty text, then given the message.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The time views are looked up once and cached until onStop.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * Records the title in statusText, which later checks and the saved state use, then shows it
	 * if the view can be found.
	 */
	private void setTrackTitle(String text) {
		// statusText changes even when the view is missing, so it can differ from what is on
		// screen.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The time text starts blinking through the TextBlinker.
	 */
	private void startTitleBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Stops the blink and leaves the time text visible; nothing happens before the time view has
	 * been looked up.
	 */
	private void stopTitleBlink() {
		if (blinkController != null && currentTimeText != null) {
			blinkController.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
}
