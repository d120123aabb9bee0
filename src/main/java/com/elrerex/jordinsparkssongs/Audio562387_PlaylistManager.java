/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Each job records its progress as a PlaylistStatus
 * in a field and in private shared preferences, so other components can poll it through readStatus
 * and the isBusy helpers without binding to the service. A playlist that is loaded or expanded
 * goes into a static field, and the expand and save actions read their input back from that field,
 * so a load or a setCurrentPlaylist call must come first. Cancel intents are caught on the main
 * thread in onStartCommand, before they are queued, and they flag the store and builder that the
 * worker is using.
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

public class Audio562387_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.example.jordinsparkssongs.Audio562387.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String EXTRA_FILENAME = "com.example.jordinsparkssongs.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.jordinsparkssongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.example.jordinsparkssongs.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.example.jordinsparkssongs.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.jordinsparkssongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.jordinsparkssongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.jordinsparkssongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = "com.example.jordinsparkssongs.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.example.jordinsparkssongs.PlaylistManager.extra.STATUS";
  private static final String BCAST_PREFIX = "com.example.jordinsparkssongs.Audio562387.PlaylistManager.";
  public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BCAST_ERROR = BCAST_PREFIX + "broadcast.ERROR";
  private static final String SHARED_PREFS_NAME = "com.example.jordinsparkssongs.Audio562387.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";
  /**
   * Volatile because the main thread reads these in onStartCommand and onDestroy while the worker
   * thread replaces them.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistStore store;
  /**
   * Only a cancel intent sets this, and nothing here clears it, so it stays set for the rest of
   * this service instance.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so it outlives each service instance; broadcastLoaded and broadcastExpanded overwrite
   * it, and the expand and save actions read it.
   */
  private static Playlist currentPlaylist;

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio562387_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public Audio562387_PlaylistManager() {
    super("Audio562387_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the store is not flagged, so a save that is under way runs to its end.
    if (status != PlaylistStatus.SAVING) {
      if (store != null && (store.isReading() || store.isWriting())) store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // IntentService calls onHandleIntent only after the current job ends, so a cancel must act
      // here, on the main thread, to reach a job that is running.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        final Playlist.PlaylistStore store = this.store;
        if (store != null) store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        final Playlist.PlaylistBuilder expander = this.expander;
        if (expander != null) expander.cancel();

        stopSelf();
      }
    }

    // A cancel intent is still passed on and queued, and onHandleIntent ignores it through an
    // empty branch.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      Resources res;

      Playlist pl;
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String path = intent.getStringExtra(EXTRA_FILENAME);
        // The default is one day. createLoadIntent always sends 0, which turns the age check off.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A missing or empty filename is reported as ERROR_LOADING without touching storage.
        if (path == null || "".equals(path)) {  // flag error
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(path, null);
        } else {
          pl = loadPlaylist(path, maxAgeMillis);
          // Cancellation is checked only after the load returns, from three sources; the expander
          // check also sees a builder left by an earlier expand job in this instance.
          if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(path, null);
          } else if (pl != null) {  // success
            broadcastLoaded(pl, path);
          } else {  // flag error
            // The broadcast carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcastNotLoaded(path);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        boolean save = false;
        String saveAs = null;

        // Expansion works on the static playlist, not on data in the intent; a resource id that is
        // absent defaults to 0.
        pl = currentPlaylist;  // static var from another thread
        if (pl == null) {  // error - flag error
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          final String plId = pl.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          saveAs = intent.getStringExtra(EXTRA_FILENAME);
          // A null saveAs passes the empty-string test, so save then rests on the flag alone, and
          // savePlaylist reports ERROR_SAVING for the null name.
          save = !"".equals(saveAs) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel seen before building is reported here, and pl is set to null; the !cancelled
          // test further down stops a second error broadcast.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pl.id);
            pl = null;
          } else {
            if (pl == null || (res = getResources()) == null) pl = null;
            else {
              // The builder goes into the field before any tracks are added, so a cancel from the
              // main thread can reach it during the build.
              expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
              if (expander == null) pl = null;
              else {
                // Each of the four ids must name a string-array resource, since getStringArray
                // throws for an unknown id such as the default 0.
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descResId);
                final String[] types = res.getStringArray(typesResId);
                // Copying these fields makes the expanded playlist keep the source, times and
                // extras of the one it replaces.
                expander.source = pl.source;
                expander.updatedTime = pl.updatedTime;
                expander.generatedTime = pl.generatedTime;
                expander.extras = pl.extras;
                pl = expander.addTracks(files, titles, descriptions, types).build();
              }
            }
          }
          // A builder cancelled during the build wins over any result and is reported as
          // CANCELLED_EXPANDING.
          if (expander == null || !expander.isCancelled()) {
            if (pl != null) {  // success
              setStatus(PlaylistStatus.EXPANDED);

              // AudioService hears of the new playlist before any broadcast receiver does.
              AudioService.onPlaylistExpanded(pl);

              broadcastExpanded(pl);
              if (save) savePlaylist(pl, saveAs); // attempt to save after broadcasting
            } else if (!cancelled) {  // error; a cancel was reported above
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, plId);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, plId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // If nothing has been loaded, pl is null and savePlaylist reports ERROR_SAVING.
        pl = currentPlaylist;  // static var from another thread
        savePlaylist(pl, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }

  /**
   * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null,
   * and the status records why. The clock is read before the load, so time spent loading does not
   * add to the age. Example: with maxAgeMillis of 86,400,000 (one day) and a timestamp 90,000,000
   * ms old, the age exceeds the limit and the status becomes STALE. A timestamp in the future
   * gives a negative age, which is also STALE. A maxAgeMillis of 0 skips the check.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist pl = null;
    store = new Playlist.PlaylistStore();  // accessible from other threads while loading
    if (store != null) try {
      final long now = System.currentTimeMillis();
      store.load(this, filename);
      // A store cancelled without failing sets no status here; the caller's cancel check reports
      // CANCELLED_LOADING.
      if (!store.isCancelled() && !store.hasFailed()) {
        long age = now - store.timestamp;
        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) setStatus(PlaylistStatus.STALE);
        else {
          pl = store.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(pl);
        }
      } else if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so this catch must come first to yield
      // NOT_FOUND.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      // flag error
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return pl;
  }

  private void savePlaylist(Playlist pl, String filename) {
    if (pl == null || filename == null || "".equals(filename)) {  // error
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);

      // The new store replaces the field; because the status is already SAVING, onDestroy leaves
      // it to finish.
      store = new Playlist.PlaylistStore(pl);
      if (store == null) return;
      try {
        store.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      } catch (IOException e) {
        // flag error
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  //---------------------------------------------------------------------------
  // Custom Events to be handled via other broadcast receivers
  //---------------------------------------------------------------------------

  private void broadcastLoaded(Playlist pl, String filename) {
    if (pl != null) {
      Intent submitted = new Intent();
      submitted.setAction(BCAST_PLAYLIST_LOADED);
      submitted.addCategory(Intent.CATEGORY_DEFAULT);
      // The static playlist is set before sending, so receivers that call getCurrentPlaylist see
      // the new one.
      currentPlaylist = pl;
      submitted.putExtra(EXTRA_FILENAME, filename);
      submitted.putExtra(EXTRA_PLAYLIST_ID, pl.id);

      broadcaster.sendBroadcast(submitted);
    }
  }

  private void broadcastNotLoaded(String filename) {
    Intent submitted = new Intent();
    submitted.setAction(BCAST_PLAYLIST_NOT_LOADED);
    submitted.addCategory(Intent.CATEGORY_DEFAULT);
    // The status travels as its enum name; receivers can turn it back with PlaylistStatus.valueOf.
    submitted.putExtra(EXTRA_STATUS, status.name());
    submitted.putExtra(EXTRA_FILENAME, filename);

    broadcaster.sendBroadcast(submitted);
  }

  private void broadcastExpanded(Playlist pl) {
    if (pl != null) {
      Intent submitted = new Intent();
      submitted.setAction(BCAST_PLAYLIST_EXPANDED);
      submitted.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before the broadcast for the same reason as in broadcastLoaded.
      currentPlaylist = pl;
      submitted.putExtra(EXTRA_PLAYLIST_ID, pl.id);
      broadcaster.sendBroadcast(submitted);
    }
  }

  private void broadcastSaved(String filename) {
    Intent submitted = new Intent();
    submitted.setAction(BCAST_PLAYLIST_SAVED);
    submitted.addCategory(Intent.CATEGORY_DEFAULT);
    submitted.putExtra(EXTRA_FILENAME, filename);

    broadcaster.sendBroadcast(submitted);
  }

  private void broadcastError(String filename, String plId) {
    Intent submitted = new Intent();
    submitted.setAction(BCAST_ERROR);
    submitted.addCategory(Intent.CATEGORY_DEFAULT);
    submitted.putExtra(EXTRA_STATUS, status.name());
    // Filename and id are added only when known, so receivers must handle either being absent.
    if (filename != null) submitted.putExtra(EXTRA_FILENAME, filename);
    if (plId != null) submitted.putExtra(EXTRA_PLAYLIST_ID, plId);

    broadcaster.sendBroadcast(submitted);
  }

  //---------------------------------------------------------------------------
  // Other operations
  //---------------------------------------------------------------------------

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  private void setStatus(PlaylistStatus status) {
    // The field feeds the broadcast extras, and the preference entry lets other components read
    // the status.
    this.status = status;
    storeStatus(STATUS_KEY, status);
  }

  private void storeStatus(String key, PlaylistStatus val) {
    SharedPreferences prefs;
    if ((prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)) != null) {
      SharedPreferences.Editor ed;
      if ((ed = prefs.edit()) != null) {
        ed.putString(key, val.name());
        // commit writes synchronously, so the new status is stored before the broadcast that
        // follows is sent.
        ed.commit();
      }
    }
  }

  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs;
    if ((prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)) != null
            && prefs.contains(STATUS_KEY)) {
      String val = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
      // storeStatus writes val.name(), which valueOf maps back to the same constant.
      status = PlaylistStatus.valueOf(val);
    }

    return status;
  }

  static boolean isExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isBusyLoading(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    // EXPANDING counts as busy here and in isBusySaving, since an expand job may go on to save.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isBusySaving(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filename) {
    // The intent names this service by class, and its action routes it to the load branch of
    // onHandleIntent.
    Intent in = new Intent(ACTION_LOAD, null, context, Audio562387_PlaylistManager.class);
    in.putExtra(EXTRA_FILENAME, filename);
    in.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return in;
  }
}
