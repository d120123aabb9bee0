/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. Each step's status goes into a field and into shared preferences, and results go out as
 * local broadcasts. A CANCEL intent is handled early in onStartCommand, on the main thread, while
 * an earlier intent may still be running. It marks the instance cancelled and stops the current
 * store or builder. The static current playlist links the steps: a successful load or expand sets
 * it, and later EXPAND and SAVE intents act on it, so one of those must come first or
 * setCurrentPlaylist must be called.
 */
package com.elrerex.jordinsparkssongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio562380_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy write its state from the main thread while the
     * worker thread is using it. Each load or save replaces it with a new store.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * The name of the last status set goes into the EXTRA_STATUS of every error broadcast.
     * onDestroy reads it to decide whether a save may finish.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only by a CANCEL intent and never cleared here, so later LOAD and EXPAND intents on the
     * same instance also report a cancel.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by all instances of the service and by other classes through the
     * package-private accessors.
     */
    private static Playlist currentPlaylist;

    // Used to send the results as local broadcasts
    private LocalBroadcastManager broadcaster;

    /**
     * IntentService uses this string to name its worker thread.
     */
    public Audio562380_PlaylistManager() {
        super("Audio562380_PlaylistManager");
    }

    /**
     * Other classes can seed this so that a later EXPAND or SAVE intent has a playlist to work on.
     */
    static void setCurrentPlaylist(Playlist playlistToSet) {
        currentPlaylist = playlistToSet;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled, so every broadcast method can rely on it being
        // non-null.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    //
    //  Cancel any loading or expanding still in progress; the loader
    //  is left alone while saving so that the save can finish.
    //
    @Override
    public void onDestroy() {
        if( status != PlaylistStatus.SAVING ) {
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
                // The cancel is signalled only by writing the store's state; the worker sees it
                // later through isCancelled() in loadPlaylist and onHandleIntent.
                playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        // Unlike the store, the builder is cancelled even during SAVING, but only while it is
        // pending or running.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service without one.
        if( intent != null ) {
            final String action = intent.getAction();
            if( ACTION_CANCEL.equals(action) ) {
                cancelled = true;

                // Try to stop IO immediately
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // Requests destruction of the service, so onDestroy runs its own cancel checks as
                // well.
                this.stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on, so it is queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the worker thread; an action matching none of the constants is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if( ACTION_LOAD.equals(action) ) {
                // Written before any work so that isLoadingOrExpanding reports it while the load
                // runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null filename sends ACTION_ERROR with no filename extra; an empty one sends
                // the empty string.
                if( filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation takes priority over a result: even a non-null loaded playlist
                    // is dropped and CANCELLED_LOADING is sent instead.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if( loadedPlaylist != null ) {
                        // On success the status stays FRESH, as loadPlaylist left it.
                        broadcastLoadedPlaylist(filename, loadedPlaylist);
                    }  else {
                        // EXTRA_STATUS then holds what loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastLoadError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand = getCurrentPlaylist();
                String playlistToExpandId = null;

                Playlist expandedPlaylist = null;

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int typesResId = 0;

                String saveFilename = null;
                boolean saveState = false;

                // The id is taken apart from the playlist, so a missing playlist gives a null id
                // in the error broadcast.
                if (playlistToExpand != null) {
                    playlistToExpandId = playlistToExpand.id;
                }

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                } else {
                    // A missing extra leaves the resource id at 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                    saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    saveState = false;

                    // A null filename also passes this test, because "".equals(null) is false. The
                    // flag may then be true, and savePlaylist rejects the null name with
                    // ERROR_SAVING.
                    if (!"".equals(saveFilename)) {
                        // The expanded playlist is saved only when a non-empty filename is passed
                        saveState = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel seen before expanding reports at once and leaves expandedPlaylist
                    // null, so the branches below send no second error.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        expandedPlaylist = expandPlaylist(playlistToExpand, filesResId, titlesResId, descriptionsResId, typesResId);
                    }

                    // Checked after the expansion, because a CANCEL can cancel the builder while
                    // addTracks is running.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast, and the save runs after
                            // it, so the final status is SAVED or ERROR_SAVING when saving was
                            // asked for.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            broadcastExpandedPlaylist(expandedPlaylist);

                            if (saveState) {
                                savePlaylist(expandedPlaylist, saveFilename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistToExpand.id);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // savePlaylist does the validation, so a missing current playlist or filename ends
                // as ERROR_SAVING.
                Playlist playlistToSave = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand(); the queued copy is ignored here.
            }
        }
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an I/O error; the status
     * field then tells them apart, except for a cancel, which leaves LOADING for the caller to
     * replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistStore();
        if( playlistLoader != null ) {
            try {
                // The time is read before the load, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if( playlistLoader.isCancelled() ) {
                    // The caller reports a cancel
                } else if( playlistLoader.hasFailed() ) {
                    // The file holds no playlist
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - playlistLoader.timestamp;

                    // For a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms old, age
                    // > max, so the result is STALE and null. A negative age, meaning a timestamp
                    // in the future, is also stale. A limit of 0, as in createLoadIntent, skips
                    // the check.
                    if( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs ) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Now a fresh playlist
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch: FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING with an ACTION_ERROR
     * broadcast and no attempt to write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(        playlist != null
                && filename != null
                && !"".equals(filename) ) {

            boolean saved = false;

            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader here means the store being saved is the one onDestroy leaves
            // alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if( playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Set only after the save and its broadcast both return, so an IOException
                    // from save skips SAVED and falls to ERROR_SAVING.
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if( !saved ) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            //  Either the playlist or the filename is missing
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Builds a new playlist with the same id, title, source, times and extras as the given one.
     * Its tracks come from the four string-array resources, which go to addTracks. Returns null
     * when the playlist or resources are null.
     */
    private Playlist expandPlaylist(Playlist playlistToExpand,
                                    int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
        Playlist expandedPlaylist = null;
        if( playlistToExpand != null) {
            Resources res = getResources();
            if( res != null ) {
                playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);

                if( playlistBuilder != null ) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] types = res.getStringArray(typesResId);

                    playlistBuilder.source = playlistToExpand.source;
                    playlistBuilder.updatedTime = playlistToExpand.updatedTime;
                    playlistBuilder.generatedTime = playlistToExpand.generatedTime;
                    playlistBuilder.extras = playlistToExpand.extras;

                    expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
                }
            }
        }

        return expandedPlaylist;
    }

    /**
     * Keeps the field and the stored value in step; commit() writes synchronously on the worker
     * thread, so readStatus sees the change once this returns.
     */
    private void setStatus( PlaylistStatus newStatus ) {
        status = newStatus;
        writeStatus("STATUS", status);
    }

    private void writeStatus( String key, PlaylistStatus statusToWrite) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if( editor != null ) {
                editor.putString(key, statusToWrite.name());
                editor.commit();
            }
        }
    }

    /**
     * Static so that other components can ask for the status without binding to the service.
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if( settings != null && settings.contains("STATUS") ) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            foundStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return foundStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus saved = readStatus(context);
        return saved == PlaylistStatus.LOADING || saved == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus saved = readStatus(context);
        return saved == PlaylistStatus.SAVING || saved == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes a maximum age of 0, which turns off the staleness check, so a saved playlist of any
     * age loads. Without the extra, the limit would be one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio562380_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastLoadedPlaylist(String filename, Playlist loadedPlaylist) {
        if (loadedPlaylist != null ) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending because local broadcasts are delivered later; receivers get only
            // the id and must call getCurrentPlaylist for the playlist itself.
            setCurrentPlaylist(loadedPlaylist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends ACTION_PLAYLIST_NOT_LOADED, separate from ACTION_ERROR, for loads that finished with
     * NOT_FOUND, STALE or ERROR_LOADING. Null arguments are left out of the extras.
     */
    private void broadcastLoadError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if( filename != null ) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if( playlistId != null ) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Covers bad input, cancels and expand or save failures; receivers tell them apart by
     * EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if( filename != null ) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if( playlistId != null ) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Like the load broadcast, this makes the expanded playlist current before sending its id.
     */
    private void broadcastExpandedPlaylist(Playlist playlist) {
        if( playlist != null ) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The four request actions and the five broadcast actions are built from this prefix.
     */
    public static final String ACTION_PREFIX = "com.example.jordinsparkssongs.Audio562380.PlaylistManager.";

    /**
     * The name of the shared-preferences file where setStatus keeps the status under the key
     * "STATUS".
     */
    public static final String PLAYLIST_MANAGER_PREFERENCES = "com.example.jordinsparkssongs.Audio562380.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED =  ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR =  ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.example.jordinsparkssongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.example.jordinsparkssongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.example.jordinsparkssongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.jordinsparkssongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TYPES_RES_ID = "com.example.jordinsparkssongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Maximum age of a saved playlist; zero or less disables the staleness check
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.jordinsparkssongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.jordinsparkssongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.example.jordinsparkssongs.PlaylistManager.extra.STATUS";

    // If we get this parameter we'll save the (expanded) playlist after expanding.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.jordinsparkssongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Gives access to the prefix through a method as well as through the public constant.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
